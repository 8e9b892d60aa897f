/*
 * Gives each subclass test a newly started server window on a free port with one raw socket peer
 * already listed in it, and closes both after the test. The program's one-time start runs before
 * the class's tests, and WindowTestSupport.start itself ignores repeat calls.
 */
package com.brameto.views;

import com.brameto.views.network.JPanelServer;

import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import static com.brameto.net.NetTestSupport.freePort;
import static com.brameto.views.WindowTestSupport.closeFrame;
import static com.brameto.views.WindowTestSupport.listedPeer;
import static com.brameto.views.WindowTestSupport.startServerWindow;

/**
 * Base for tests that run a started server window with a plain socket peer listed in it.
 */
public abstract class ServerWindowPeerCase {

    protected JPanelServer panel;
    protected Socket peer;

    @BeforeClass
    public static void start() throws Exception {
        WindowTestSupport.start();
    }

    @Before
    public void connectPeer() throws Exception {
        int port = freePort();
        panel = startServerWindow(port);
        // listedPeer returns only once the window's table shows one row, so each test starts with
        // the peer visible.
        peer = listedPeer(panel, port);
    }

    @After
    public void close() throws Exception {
        peer.close();
        closeFrame(panel);
    }
}
