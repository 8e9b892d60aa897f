/*
 * Netty 3 upstream handler that forwards connect, disconnect, idle, exception and message events
 * from the channel to its NetClientManager. Every callback does nothing when no manager was given,
 * and it logs rather than rethrows any exception raised while forwarding. Idle and exception
 * events also close the channel, but only after the manager has been told, so the manager still
 * sees the channel open.
 */
package com.brameto.net.client;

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

public class NetClientHandler extends IdleStateAwareChannelHandler
{
    protected static final Logger logger = Logger.getLogger(NetClientHandler.class);

    /**
     * Fixed at construction; if null, the handler ignores all events.
     */
    private NetClientManager _manager;

    public NetClientHandler(NetClientManager manager)
    {
        _manager = manager;
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
    {
        try {
            if (_manager == null) {
                return;
            }

            Channel channel = ctx.getChannel();
            // Here the manager records this channel as its current one, which its isConnected and
            // send rely on.
            _manager.onChannelConnected(channel);
        } catch (Exception ex) {
            LogManager.LogError(logger, "Catch an exception : " + ex.getMessage());
        }
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
    {
        try {
            if (_manager == null) {
                return;
            }

            Channel channel = ctx.getChannel();
            _manager.onChannelClosed(channel);
        } catch (Exception ex) {
            LogManager.LogError(logger, "Catch an exception : " + ex.getMessage());
        }
    }

    @Override
    public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception
    {
        try {
            if (_manager == null) {
                return;
            }

            Channel channel = ctx.getChannel();
            _manager.channelIdleState(channel, e.getState());
            // The channel is closed for every idle state the event reports, whether reader, writer
            // or both.
            channel.close();
        } catch (Exception ex) {
            LogManager.LogError(logger, "Catch an exception : " + ex.getMessage());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception
    {
        try {
            if (_manager == null) {
                return;
            }

            Channel channel = ctx.getChannel();
            _manager.channelExceptionCaught(channel, e.getCause());
            // After this close, the manager's isConnected reports false, so a later doConnect can
            // start a new connection.
            channel.close();
        } catch (Exception ex) {
            LogManager.LogError(logger, "Catch an exception : " + ex.getMessage());
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
    {
        try {
            if (_manager == null) {
                return;
            }

            Channel channel = ctx.getChannel();
            // The message is passed on exactly as the earlier pipeline stages produced it.
            _manager.messageReceived(channel, e.getMessage());
        } catch (Exception ex) {
            LogManager.LogError(logger, "Catch an exception : " + ex.getMessage());
        }
    }

    /**
     * Write completions are ignored; the outcome of a write is only available through the future
     * that write returns.
     */
    @Override
    public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) throws Exception
    {
    }
}
