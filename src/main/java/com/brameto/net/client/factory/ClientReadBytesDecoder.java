package com.brameto.net.client.factory;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * <p>字节流解码器</p>
 * 
 */
public class ClientReadBytesDecoder extends OneToOneDecoder {

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		// Messages that are not buffers pass through unchanged.
		if (!(msg instanceof ChannelBuffer)) {
			return msg;
		}
		// 返回解码后内容
		return doDecode((ChannelBuffer) msg);
	}

	/**
	 * 读取解码数据
	 * @param in
	 * @return
	 */
	protected byte[] doDecode(ChannelBuffer in) {
		// 获取可读字节长度
		int capacity = in.readableBytes();
		// An empty buffer returns null, which OneToOneDecoder does not forward upstream.
		byte[] bytes = null;

		// 判定可读字节是否有效
		if (capacity > 0) {
			// 解析读取字节流
			bytes = new byte[capacity];
			in.readBytes(bytes);
		}
		return bytes;
	}
}
