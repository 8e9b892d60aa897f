/*
 * Wraps a NetServerManager for one port and header size. The constructor creates the manager and
 * starts the server at once. The other methods pass client lookup, connection state, shutdown and
 * event registration on to the manager.
 */
package com.brameto.net.server.tools;

import com.brameto.net.base.NetChannel;
import com.brameto.net.base.events.OnActiveEvent;
import com.brameto.net.base.events.OnInActiveEvent;
import com.brameto.net.base.events.OnReceivedEvent;
import com.brameto.net.server.NetServerManager;

import java.util.Collection;
import java.util.Map;

public class JsonContentServer {

	private int serverPort;
	private int headerSize;

	public int getServerPort() {
		return serverPort;
	}

	private NetServerManager netServer;

	public JsonContentServer(int port, int headersize) {
		this.serverPort = port;
		this.headerSize = headersize;
		init();
		// create depends on init having set netServer first; otherwise it would silently start
		// nothing.
		create();
	}

	public Map<String, NetChannel> getClients() {
		if (netServer != null) {
			return netServer.getChannels();
		}
		// Null is returned only if init has not run.
		return null;
	}

	public void init() {
		netServer = new NetServerManager();
	}

	public boolean isConnected() {
		if (netServer == null) {
			return false;
		} else {
			return netServer.isConnected();
		}
	}

	/**
	 * Returns early while the server is connected, so a second call does not start a second server
	 * on the same port.
	 */
	public void create() {
		if (this.isConnected()) {
			return;
		}
		if (netServer != null) {
			netServer.createServer(this.serverPort, this.headerSize);
		}
	}

	public void shutDown() {
		if (!this.isConnected()) {
			return;
		}
		if (netServer == null) {
			return;
		}
		// Each client channel is closed before the manager itself shuts down.
		Collection<NetChannel> clients = netServer.getChannels().values();
		for (NetChannel channel : clients) {
			channel.shutDown();
		}
		netServer.shutDown();

	}

	public void addReceivedEvent(OnReceivedEvent event) {
		netServer.addReceivedEvent(event);
	}

	public void addActiveEvent(OnActiveEvent event) {
		netServer.addActiveEvent(event);
	}

	public void addInActiveEvent(OnInActiveEvent event) {
		netServer.addInActiveEvent(event);
	}

}
