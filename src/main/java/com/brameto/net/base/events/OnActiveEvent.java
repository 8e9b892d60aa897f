/*
 * Callback run when a Netty channel connects, given the channel and text.
 */
package com.brameto.net.base.events;

import org.jboss.netty.channel.Channel;

public interface OnActiveEvent {
    void onConnectionOpen(Channel channel,String ipAddress);
}
