/*
 * Adapts Netty 3 channel events for one server to NetServerManager callbacks. Connect, disconnect,
 * received-message and exception events are forwarded with the context's channel, while idle and
 * write-completion events are ignored. Each forwarding method catches and logs its own exceptions,
 * so a failing manager callback never leaves the handler.
 */
package com.brameto.net.server;

import com.brameto.common.log.LogManager;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;

/**
 * <p>服务端处理类</p>
 * 
 */
public class NetServerHandler extends IdleStateAwareChannelHandler {

	/**
	 * 日志对象
	 */
	protected static final Logger logger = Logger.getLogger(NetServerHandler.class);

	/**
	 * 服务器管理类
	 */
	private NetServerManager server;

	/**
	 * 创建一个NetServerHandler实例
	 * @param _server 服务器管理类
	 */
	public NetServerHandler(NetServerManager _server) {
		this.server = _server;
	}

	/**
	 * 连接建立
	 */
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		try {
			// 获得通道对象
			Channel channel = ctx.getChannel();
			// 通道激活处理
			server.onChannelActive(channel);
		} catch (Exception ex) {
			LogManager.LogError(logger, "Catch an exception : " + ex.getMessage());
		}
	}

	/**
	 * 连接断开
	 */
	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// The manager is notified before the close, so inactive listeners still receive the
		// channel and the manager has already dropped its clientsDict entry.
		try {
			// 获得通道对象
			Channel channel = ctx.getChannel();
			// 通道停用处理
			server.onChannelInactive(channel);
			// 关闭通道
			channel.close();
		} catch (Exception ex) {
			LogManager.LogError(logger, "Catch an exception : " + ex.getMessage());
		}
	}

	/**
	 * 通道空闲
	 */
	@Override
	public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception {

	}

	/**
	 * 异常捕获
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		// The manager is told first, then the connection is closed. If the context gives no
		// channel, the event's own channel is closed instead, so any exception reaching this
		// handler ends its connection.
		try {
			// 获得通道对象
			Channel channel = ctx.getChannel();
			// 通道异常处理
			server.onChannelException(channel, e.getCause());
			// 判定通道对象
			if (channel != null) {
				// 关闭管道
				channel.close();
			} else {
				// 获得管道，并关闭
				e.getChannel().close();
			}
		} catch (Exception ex) {
			LogManager.LogError(logger, "Catch an exception : " + ex.getMessage());
		}
	}

	/**
	 * 接收消息
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// The manager acts only on byte[] messages; any other message type passes through this
		// call with no effect.
		try {
			// 获得通道对象
			Channel channel = ctx.getChannel();
			// 处理接收消息
			server.onChannelMessage(channel, e.getMessage());
		} catch (Exception ex) {
			LogManager.LogError(logger, "Catch an exception : " + ex.getMessage());
		}
	}

	/**
	 * 写入完成
	 */
	@Override
	public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) throws Exception {

	}
}
