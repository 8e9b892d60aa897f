/*
 * Builds a new Netty 3 pipeline for each channel: optional length-prefix framing, a decoder that
 * turns each inbound buffer into a byte array, chunked writing, an optional hand-off to the
 * executor, and last the caller's handler. Every pipeline from one factory shares the header size,
 * executor and handler given to the constructor.
 */
package com.brameto.net.client.factory;

import java.util.concurrent.ExecutorService;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;

/**
 * <p>管道工厂</p>
 * 
 */
public class ClientPipelineFactory implements ChannelPipelineFactory {

	/**
	 * 最大长度
	 */
	protected static final int MAX_FRAME_LENGTH = 65535;
	/**
	 * 长度偏移量
	 */
	private static final int LENGTH_FIELD_OFFSET = 0;

	/**
	 * 线程池
	 */
	protected final ExecutorService executor;
	/**
	 * 处理逻辑
	 */
	protected final ChannelUpstreamHandler handler;
	/**
	 * 头长度
	 */
	private int headerSize;

	/**
	 * 创建一个ClientPipelineFactory实例
	 * @param _headerSize
	 * @param _executor
	 * @param _handler
	 */
	public ClientPipelineFactory(int _headerSize, ExecutorService _executor, ChannelUpstreamHandler _handler) {
		this.headerSize = _headerSize;
		this.executor = _executor;
		this.handler = _handler;
	}

	@Override
	public ChannelPipeline getPipeline() {
		// 生成管道对象
		ChannelPipeline pipeline = Channels.pipeline();

		// Only 2- or 4-byte headers turn on framing. Any other value, such as 0, leaves the stream
		// unframed, so the byte decoder gets whatever chunks TCP delivers. The decoder reads the
		// length at offset 0 and strips it: header 00 05 then five bytes yields just those five
		// bytes.
		if (headerSize == 2 || headerSize == 4) {
			// 设置通道解码器
			pipeline.addLast("frameLengthDecoder",
					new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, LENGTH_FIELD_OFFSET, headerSize, 0, headerSize));
			// 设置通道编码器
			pipeline.addLast("frameEncoder", new LengthFieldPrepender(headerSize));
		}

		// 添加字节流读取执行器
		pipeline.addLast("bytesReadDecoder", new ClientReadBytesDecoder());
		// 添加分块写处理器
		pipeline.addLast("chunkedWriter", new ChunkedWriteHandler());

		// 多线程并发控制
		if (executor != null) {
			// Placed before the handler so the handler's upstream events run on executor threads;
			// with a null executor they stay on the I/O thread.
			pipeline.addLast("executor", new ExecutionHandler(executor));
		}

		// 添加用户处理类
		pipeline.addLast("handler", handler);
		return pipeline;
	}
}
