/*
 * Represents one accepted connection on the server side as a NetChannel. The constructor records
 * the remote peer's IP, port and channel id. The send methods copy text or bytes into a new buffer
 * and write it to the Netty channel. init, create and setAutoConnect do nothing, since the channel
 * already exists, and shutDown closes it only while it is connected. Send errors are logged, not
 * thrown.
 */
package com.brameto.net.server.tools;

import com.brameto.common.log.LogManager;
import com.brameto.net.base.NetChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

public class JsonServerClient extends NetChannel {

	private String id;
	/**
	 * Holds the remote peer's address as read from the channel.
	 */
	private String serverIp;
	private int serverPort;
	private Channel channel;
	protected final static Logger logger = Logger.getLogger(JsonServerClient.class);

	public JsonServerClient(Channel channel) {

		this.channel = channel;

		try {
			SocketAddress point = channel.getRemoteAddress();
			InetSocketAddress ipPoint = (InetSocketAddress) point;
			InetAddress ip = ipPoint.getAddress();
			this.serverIp = ip.getHostAddress();
			this.serverPort = ipPoint.getPort();
			// The whole channel id, the same key that NetServerManager files the client under.
			id = String.valueOf(channel.getId());
		} catch (Exception e) {
			// Used when the remote address cannot be read or is not an InetSocketAddress; id is
			// set after the address, so it stays null in this case.
			this.serverIp = "0.0.0.0";
			this.serverPort = 0;
		}

	}

	/**
	 * Returns a display label for the connection state.
	 */
	public String isConnectText() {
		return this.isConnected() ? "已连接" : "断开";
	}

	@Override
	public boolean isConnected() {
		if (channel == null) {
			return false;
		}
		return channel.isConnected();

	}

	@Override
	public void init() {

	}

	@Override
	public void create() {

	}

	@Override
	public void shutDown() {
		if (!this.isConnected()) {
			return;
		}
		channel.close();

	}

	@Override
	public void sendByteContent(byte[] content) {
		// Null or empty content is dropped without any log entry, unlike the not-connected case
		// below it.
		if (content == null || content.length <= 0) {
			return;
		}
		if (!this.isConnected()) {
			LogManager.LogError(logger, "Socket is not connect, SendRequest error");
			return;
		}
		try {
			CommitResponse(content, false);
		} catch (Exception ex) {
			LogManager.LogError(logger, "SCK发送请求时捕获异常:" + ex.getMessage());
		}
	}

	@Override
	public void sendJsonContent(String content) {
		if (content == null || content.length() <= 0) {
			return;
		}
		if (!this.isConnected()) {
			LogManager.LogError(logger, "Socket is not connect, SendRequest error");
			return;
		}
		try {
			CommitResponse(content, false);
		} catch (Exception ex) {
			LogManager.LogError(logger, "SCK发送请求时捕获异常:" + ex.getMessage());
		}
	}

	public void CommitResponse(String content, boolean needClose) {
		// getBytes uses the JVM's default charset, so the bytes sent depend on platform settings.
		byte[] contentBuffer = content.getBytes();
		CommitResponse(contentBuffer, needClose);
	}

	/**
	 * Copies content into a new heap ByteBuffer before wrapping it. Only exceptions thrown at
	 * write time are logged, because the write finishes asynchronously. When needClose is true,
	 * the CLOSE listener closes the channel once the write completes; both send methods pass
	 * false.
	 */
	public void CommitResponse(byte[] content, boolean needClose) {
		try {

			// Returns silently on a null channel or null content. An empty array still writes an
			// empty buffer.
			if (channel == null || content == null) {
				return;
			}
			int limit = content.length;
			ByteBuffer returnBuffer = ByteBuffer.allocate(limit);
			returnBuffer.put(content, 0, limit);
			returnBuffer.rewind();
			ChannelBuffer duplicateBuffer = ChannelBuffers.wrappedBuffer(returnBuffer);
			ChannelFuture writeFuture = channel.write(duplicateBuffer);
			if (needClose) {
				writeFuture.addListener(ChannelFutureListener.CLOSE);
			}
		} catch (Exception ex) {
			LogManager.LogError(logger, "Send Error : " + ex.getMessage());
		}
	}

	@Override
	public void setAutoConnect(boolean flag) {

	}

	public String getServerIp() {
		return serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public String getId() {
		return id;
	}

}
