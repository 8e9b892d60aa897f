/*
 * Builds a new Netty pipeline for each channel. When the header size is 2 or 4, inbound data is
 * split into frames by a length prefix that is then removed, and a matching prefix is added to
 * outbound messages. Each inbound buffer becomes a byte array, and writes pass through a chunked
 * writer. If an executor is given, the handler runs on it. The same handler instance is added to
 * every pipeline.
 */
package com.brameto.net.server.factory;

import java.util.concurrent.ExecutorService;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;

public class ServerPipelineFactory implements ChannelPipelineFactory {

	protected static final int MAX_FRAME_LENGTH = 65535;
	private static final int LENGTH_FIELD_OFFSET = 0;
	private final ExecutorService executor;

	private final ChannelUpstreamHandler handler;

	private int headerSize;

	public ServerPipelineFactory(int headersize,
			final ExecutorService executor, final ChannelUpstreamHandler handler) {
		this.headerSize = headersize;
		this.executor = executor;
		this.handler = handler;
	}

	@Override
	public ChannelPipeline getPipeline() {
		ChannelPipeline pipeline = Channels.pipeline();
		// Any other header size, such as 0, adds no framing, so reads reach the byte decoder in
		// whatever pieces they arrive.
		if (this.headerSize == 2 || this.headerSize == 4) {
			// lengthAdjustment is 0, so MAX_FRAME_LENGTH covers the prefix as well: with a 4-byte
			// header the body can be at most 65531 bytes.
			pipeline.addLast("frameLengthDecoder", new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH,
					LENGTH_FIELD_OFFSET, this.headerSize, 0, this.headerSize));

			// 在消息前添加长度字段，长度字段占headerSize个字节
			pipeline.addLast("frameEncoder", new LengthFieldPrepender(this.headerSize));
		}

		pipeline.addLast("bytesReadDecoder", new ServerReadBytesDecoder());

		pipeline.addLast("chunkedWriter", new ChunkedWriteHandler());
		if (executor != null) {
			// Placed after the decoders, so only the final handler's work moves off the I/O
			// threads.
			pipeline.addLast("executor", new ExecutionHandler(executor));
		}

		// This single handler is shared by all channels, so it must be safe to use from many
		// connections at once.
		pipeline.addLast("handler", handler);
		return pipeline;

	}
}
