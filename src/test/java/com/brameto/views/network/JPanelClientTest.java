/*
 * Drives the client window end to end against a real JsonContentServer peer on a free local port.
 * Each test opens a JPanelClient, sets its port spinner, clicks its buttons and then waits on the
 * status pane text and on the server's client map. The peer's receive handler decodes every
 * payload as UTF-8 into the received list, which the auto-reply test polls. startPeer sets the
 * server field per test and stopServer shuts it down after each test; tests that never start a
 * peer leave it null.
 */
package com.brameto.views.network;

import com.brameto.net.server.tools.JsonContentServer;
import com.brameto.views.WindowTestSupport;
import com.brameto.views.network.items.JItemRecv;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.brameto.net.NetTestSupport.freePort;
import static com.brameto.net.NetTestSupport.waitFor;
import static com.brameto.views.WindowTestSupport.addReplyRule;
import static com.brameto.views.WindowTestSupport.clickLater;
import static com.brameto.views.WindowTestSupport.closeDialog;
import static com.brameto.views.WindowTestSupport.closeFrame;
import static com.brameto.views.WindowTestSupport.field;
import static com.brameto.views.WindowTestSupport.first;
import static com.brameto.views.WindowTestSupport.open;
import static com.brameto.views.WindowTestSupport.press;
import static com.brameto.views.WindowTestSupport.run;
import static com.brameto.views.WindowTestSupport.waitForPane;
import static com.brameto.views.WindowTestSupport.waitForPaneMatch;
import static org.junit.Assert.assertEquals;

public class JPanelClientTest {

    private JsonContentServer server;
    /**
     * Synchronized so the server's receive callback can add while the test thread calls contains
     * on the same list.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class, before any window is opened.
        WindowTestSupport.start();
    }

    @After
    public void stopServer() {
        // Null when the test started no peer, as in invalidAddressIsRefused.
        if (server != null) {
            server.shutDown();
        }
    }

    private void startPeer(int port) throws InterruptedException {
        server = new JsonContentServer(port, 0);
        // Content arrives as a byte array, so an incoming "pong" is stored as the string "pong".
        server.addReceivedEvent((sender, channel, message, content) -> received.add(new String((byte[]) content, StandardCharsets.UTF_8)));
        // Blocks until the peer listens, so the window's connect cannot reach the port before the
        // server is bound.
        waitFor("peer server listens", server::isConnected);
    }

    private static JPanelClient clientWindow(int port) throws Exception {
        JPanelClient panel = open(JPanelClient.class);
        // Components are looked up by the text of their label.
        JSpinner portField = field(panel, "端口：");
        run(() -> portField.setValue(port));
        return panel;
    }

    private JPanelClient connectedClientWindow() throws Exception {
        int port = freePort();
        startPeer(port);
        JPanelClient panel = clientWindow(port);
        // clickLater is used wherever the outcome is awaited afterwards (a pane line or a dialog);
        // press is used where the test goes straight on.
        clickLater(panel, "连接");
        waitForPane(panel, "已连接到服务器");
        return panel;
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        JPanelClient panel = connectedClientWindow();
        // Waiting for the server to register the client first makes the later isEmpty check prove
        // that the client left, not that it never arrived.
        waitFor("server sees the client", () -> server.getClients().size() == 1);
        clickLater(panel, "断开");
        waitForPane(panel, "已断开连接");
        waitFor("server sees it leave", () -> server.getClients().isEmpty());
    }

    @Test
    public void invalidAddressIsRefused() throws Exception {
        JPanelClient panel = open(JPanelClient.class);
        JTextField ip = field(panel, "IP：");
        // 300 is outside the 0-255 range of one address part, so the window refuses it before any
        // connection is tried.
        run(() -> ip.setText("300.1.1.1"));
        clickLater(panel, "连接");
        assertEquals("请输入有效的IP地址！", closeDialog());
        JSpinner port = field(panel, "端口：");
        run(() -> {
            ip.setText("127.0.0.1");
            // 70000 is above 65535, the top of the range the expected message gives.
            port.setValue(70000);
        });
        clickLater(panel, "连接");
        assertEquals("端口范围为1-65535！", closeDialog());
    }

    @Test
    public void autoReconnectConnectsOnceTheServerIsUp() throws Exception {
        int port = freePort();
        JPanelClient panel = clientWindow(port);
        // Auto reconnect is ticked while nothing listens on the port yet.
        press(panel, "自动重连");
        clickLater(panel, "连接");
        // The pause lets the first attempt fail before the peer appears, so the connection can
        // only come from a retry.
        Thread.sleep(300);
        startPeer(port);
        waitForPane(panel, "已连接到服务器");
    }

    @Test
    public void autoReplyAnswersTheServer() throws Exception {
        JPanelClient panel = connectedClientWindow();
        JItemRecv recv = first(panel, JItemRecv.class);
        // The rule maps the incoming "ping" to the reply "pong"; pressing the checkbox after it
        // switches auto reply on.
        addReplyRule(recv, "ping", "pong");
        press(recv, "自动回传");

        waitFor("server sees the client", () -> server.getClients().size() == 1);
        // The map was just checked to hold one entry, so this is the window's connection.
        server.getClients().values().iterator().next().sendJsonContent("ping");
        waitFor("reply reaches the server", () -> received.contains("pong"));
        // The reply is also logged in the pane as "A-[hh:mm:ss] --> pong".
        waitForPaneMatch(panel, "A-\\[\\d\\d:\\d\\d:\\d\\d] --> pong");
    }

    @Test
    public void closingTheWindowDisconnects() throws Exception {
        JPanelClient panel = connectedClientWindow();
        waitFor("server sees the client", () -> server.getClients().size() == 1);
        // Closing the frame must drop the connection without clicking 断开 first.
        closeFrame(panel);
        waitFor("client is gone", () -> server.getClients().isEmpty());
    }
}
