/*
 * Callback run when a Netty channel disconnects, given the channel and text.
 */
package com.brameto.net.base.events;

import org.jboss.netty.channel.Channel;

public interface OnInActiveEvent {
    void onConnectionClosed(Channel channel,String info);
}
