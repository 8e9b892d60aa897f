/*
 * Turns each inbound ChannelBuffer into a byte array holding all of its readable bytes, and passes
 * any other message through unchanged.
 */
package com.brameto.net.server.factory;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

public class ServerReadBytesDecoder extends OneToOneDecoder {
	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		if (!(msg instanceof ChannelBuffer)) {
			return msg;
		}
		return doDecode((ChannelBuffer) msg);
	}

	protected byte[] doDecode(ChannelBuffer buffer) {
		byte[] buf = null;
		int limit = buffer.readableBytes();
		// An empty buffer returns null, and OneToOneDecoder forwards nothing for a null result.
		// readBytes also moves the buffer's reader index to its end.
		if (limit >= 1) {
			buf = new byte[limit];
			buffer.readBytes(buf);

		}
		return buf;

	}

}
