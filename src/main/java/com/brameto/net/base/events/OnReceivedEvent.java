/*
 * Callback handed each received message with sender, Netty channel and text.
 */
package com.brameto.net.base.events;

import org.jboss.netty.channel.Channel;

public interface OnReceivedEvent {
    void messageReceived(Object sender, Channel channel, String ipAddress, Object message);
}
