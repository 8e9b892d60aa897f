/*
 * Tests JPanelServer against plain java.net.Socket peers: starting and stopping the listener, the
 * port range check, one table row per client, unticking rows so sends have no target, auto reply
 * and stopping when the window closes. listens probes a port by opening and closing a loopback
 * connection. Table rows are matched by column 3, which holds each peer's local port, and column
 * 2, which holds its address.
 */
package com.brameto.views.network;

import com.brameto.views.WindowTestSupport;
import com.brameto.views.network.items.JItemRecv;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.brameto.net.NetTestSupport.freePort;
import static com.brameto.net.NetTestSupport.waitFor;
import static com.brameto.views.WindowTestSupport.addReplyRule;
import static com.brameto.views.WindowTestSupport.button;
import static com.brameto.views.WindowTestSupport.clickLater;
import static com.brameto.views.WindowTestSupport.closeDialog;
import static com.brameto.views.WindowTestSupport.closeFrame;
import static com.brameto.views.WindowTestSupport.field;
import static com.brameto.views.WindowTestSupport.first;
import static com.brameto.views.WindowTestSupport.open;
import static com.brameto.views.WindowTestSupport.peer;
import static com.brameto.views.WindowTestSupport.press;
import static com.brameto.views.WindowTestSupport.readBytes;
import static com.brameto.views.WindowTestSupport.recvText;
import static com.brameto.views.WindowTestSupport.run;
import static com.brameto.views.WindowTestSupport.setEditor;
import static com.brameto.views.WindowTestSupport.startServerWindow;
import static com.brameto.views.WindowTestSupport.waitForDialogOwnersReleased;
import static com.brameto.views.WindowTestSupport.waitForPane;
import static com.brameto.views.WindowTestSupport.waitForPaneMatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JPanelServerTest {

    @BeforeClass
    public static void start() throws Exception {
        WindowTestSupport.start();
    }

    /**
     * A refused connection throws IOException and yields false; true only means something accepted
     * on the port.
     */
    private static boolean listens(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void startListensAndStopStops() throws Exception {
        int port = freePort();
        JPanelServer panel = startServerWindow(port);
        assertTrue(listens(port));
        clickLater(panel, "停止");
        waitForPane(panel, "已停止服务");
        button(panel, "启动");
        // Once stopped, the port must refuse connections.
        assertFalse(listens(port));
    }

    @Test
    public void oneDigitPortIsRefused() throws Exception {
        JPanelServer panel = open(JPanelServer.class);
        JSpinner port = field(panel, "端口：");
        // 7 has one digit and is below the lower bound of 10 in the message; 70000 on the next try
        // is above 65535.
        run(() -> port.setValue(7));
        clickLater(panel, "启动");
        assertEquals("端口范围为10-65535！", closeDialog());
        run(() -> port.setValue(70000));
        clickLater(panel, "启动");
        assertEquals("端口范围为10-65535！", closeDialog());
        waitForDialogOwnersReleased("提示");
        // The pause gives a wrongly started server time to write its start line before the pane is
        // checked.
        Thread.sleep(1500);
        assertFalse(recvText(panel).contains("已启动服务"));
    }

    /**
     * Gathers column 3 of every row as a string; as a set it ignores row order and hides
     * duplicates, which is why the row count is checked separately.
     */
    private static Set<String> listedPorts(JTable table) {
        Set<String> ports = new HashSet<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            ports.add(String.valueOf(table.getValueAt(row, 3)));
        }
        return ports;
    }

    @Test
    public void connectedClientsGetOneRowEachAndUntickingLeavesThemOutOfSends() throws Exception {
        int port = freePort();
        JPanelServer panel = startServerWindow(port);
        JTable table = first(panel, JTable.class);
        // One peer comes in over IPv4 loopback and the other over IPv6 loopback "::1", as the
        // expected address pair shows.
        try (Socket peer = peer(port); Socket other = new Socket("::1", port)) {
            Set<String> both = new HashSet<>(Arrays.asList(
                    String.valueOf(peer.getLocalPort()), String.valueOf(other.getLocalPort())));
            waitFor("both clients' rows", () -> listedPorts(table).equals(both));
            // The extra pause after the ports match gives any duplicate row time to appear, which
            // the count check would then catch.
            Thread.sleep(500);
            assertEquals(2, table.getRowCount());
            assertEquals(both, listedPorts(table));
            // InetAddress.getHostAddress writes IPv6 loopback in full, "0:0:0:0:0:0:0:1", not as
            // "::1".
            assertEquals(new HashSet<>(Arrays.asList("127.0.0.1", "0:0:0:0:0:0:0:1")),
                    new HashSet<>(Arrays.asList(table.getValueAt(0, 2), table.getValueAt(1, 2))));
            run(() -> {
                // For each row: select it, open the editor of column 1 and click its checkbox to
                // untick that client.
                for (int row = 0; row < 2; row++) {
                    table.setRowSelectionInterval(row, row);
                    table.editCellAt(row, 1);
                    ((JCheckBox) table.getEditorComponent()).doClick();
                }
            });
            // With both rows unticked, the send has no target and the pane reports the failure.
            setEditor(panel, "nobody");
            clickLater(panel, "发送");
            waitForPane(panel, "发送失败！未发现可用连接！");
        }
        // Leaving the try closes both sockets, and each row must go with its client.
        waitFor("the row goes with the client", () -> table.getRowCount() == 0);
    }

    @Test
    public void autoReplyAnswersAMatchingMessage() throws Exception {
        int port = freePort();
        JPanelServer panel = startServerWindow(port);
        JItemRecv recv = first(panel, JItemRecv.class);
        addReplyRule(recv, "ping", "pong");
        press(recv, "自动回传");

        try (Socket peer = peer(port)) {
            // The raw bytes go out with no framing; reading exactly 4 bytes takes the whole "pong"
            // reply.
            peer.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
            assertEquals("pong", new String(readBytes(peer.getInputStream(), 4), StandardCharsets.UTF_8));
        }
        waitForPaneMatch(panel, "A-\\[\\d\\d:\\d\\d:\\d\\d] --> pong");
    }

    @Test
    public void closingTheWindowStopsTheServer() throws Exception {
        int port = freePort();
        JPanelServer panel = startServerWindow(port);
        closeFrame(panel);
        // Closing the frame must stop the listener, so the probe is eventually refused.
        waitFor("server stops", () -> !listens(port));
    }
}
