/*
 * Builds on ServerWindowPeerCase, which supplies a server window panel and a connected peer
 * socket; each test writes from the peer and checks the receive pane. Covers the sender label for
 * IPv4 and IPv6, the HEX, length-strip and pause toggles, clearing the pane, writing the log file,
 * and keeping condition matches out of the pane while forwarding them to a JPanelRecvDistribute
 * window. Each toggle is pressed once to switch it on and again to switch it back off, so later
 * steps run with the options as they were.
 */
package com.brameto.views.network.items;

import com.brameto.views.ServerWindowPeerCase;
import com.brameto.views.main.manager.ApplicationParams;
import com.brameto.views.network.JPanelRecvDistribute;
import com.brameto.views.network.JPanelServer;

import java.awt.Component;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

import static com.brameto.views.WindowTestSupport.all;
import static com.brameto.views.WindowTestSupport.field;
import static com.brameto.views.WindowTestSupport.first;
import static com.brameto.views.WindowTestSupport.paneText;
import static com.brameto.views.WindowTestSupport.press;
import static com.brameto.views.WindowTestSupport.recvText;
import static com.brameto.views.WindowTestSupport.run;
import static com.brameto.views.WindowTestSupport.waitForPane;
import static com.brameto.views.WindowTestSupport.waitForPaneMatch;
import static com.brameto.views.WindowTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Receives in a server window what a plain socket peer sends.
 */
public class JItemRecvTest extends ServerWindowPeerCase {

    private JItemRecv recv;
    private OutputStream out;

    @Before
    public void findItem() throws Exception {
        // JUnit runs the superclass @Before first, so panel and peer are already set here.
        recv = first(panel, JItemRecv.class);
        out = peer.getOutputStream();
    }

    /** Sends and waits long enough that the next write is read apart from this one. */
    private void peerSends(byte[] data) throws Exception {
        out.write(data);
        Thread.sleep(200);
    }

    private void peerSends(String text) throws Exception {
        peerSends(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Fills the pane to one line short of its limit, clears it, and checks that the next two lines both stay. */
    private static void clearingStartsTheLineCountAgain(Component pane, Consumer<String> write) throws Exception {
        run(() -> { });
        // Splitting on CRLF with limit -1 keeps the empty string after the last break, so
        // "a\r\nb\r\n" gives 3 parts and minus 1 gives 2 lines; filler is written until 999 lines
        // are shown.
        for (int shown = paneText(pane).split("\r\n", -1).length - 1; shown < 999; shown++) {
            write.accept("filler");
        }
        press(pane, "清空面板");
        // Had clearing not reset the count, these two lines would take the pane past its limit and
        // the exact check below would fail.
        write.accept("first after clearing");
        write.accept("second after clearing");
        run(() -> { });
        // The expected text shows every written line ending in CRLF.
        assertEquals("first after clearing\r\nsecond after clearing\r\n", paneText(pane));
    }

    @Test
    public void receivedTextShowsWithItsSenderAndHonoursTheReceiveOptions() throws Exception {
        peerSends("hello");
        // A received line reads "R-[hh:mm:ss]-[address:port] --> text", the port being the peer's
        // local port.
        waitForPaneMatch(panel, "R-\\[\\d\\d:\\d\\d:\\d\\d]-\\[127\\.0\\.0\\.1:" + peer.getLocalPort() + "] --> hello");
        // peer.getPort() is the server's port, so this second client reaches the same window over
        // IPv6.
        try (Socket v6 = new Socket("::1", peer.getPort())) {
            v6.getOutputStream().write("from v6".getBytes(StandardCharsets.UTF_8));
            waitForPaneMatch(panel, "]-\\[0:0:0:0:0:0:0:1:" + v6.getLocalPort() + "] --> from v6");
        }

        press(recv, "HEX接收");
        peerSends("hi");
        // 'h' and 'i' are bytes 0x68 and 0x69, shown as spaced hex pairs.
        waitForPane(panel, "--> 68 69");
        press(recv, "HEX接收");

        press(recv, "清除四位长度符");
        // The first four bytes hold the length 2; with the option on only "ok" is shown.
        peerSends(new byte[]{0, 0, 0, 2, 'o', 'k'});
        waitForPane(panel, "--> ok");
        press(recv, "清除四位长度符");

        press(recv, "暂停接收信息");
        peerSends("quiet");
        press(recv, "暂停接收信息");
        // "loud" appearing proves receiving resumed, and by then "quiet", written while paused,
        // must not be in the pane.
        peerSends("loud");
        waitForPane(panel, "--> loud");
        assertFalse(recvText(panel).contains("quiet"));

        press(recv, "清空面板");
        assertEquals("", recvText(panel));
        // The pane's own WriteMessage is the writer, so the line count is the one the pane keeps.
        clearingStartsTheLineCountAgain(recv, recv::WriteMessage);
    }

    @Test
    public void tickedRecordLogWritesShownLinesToThePaneLogFile() throws Exception {
        press(recv, "是否记录日志");
        peerSends("logged line");
        waitForPane(panel, "--> logged line");
        // The log is named from the server name with the PanelName prefix removed, as
        // server_<rest>.log under LOG_PATH.
        String name = panel.getServerName().substring(JPanelServer.PanelName.length());
        File log = new File(ApplicationParams.LOG_PATH, "server_" + name + ".log");
        waitUntil("log file holds the line", () -> log.exists()
                && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("--> logged line"));
    }

    @Test
    public void conditionKeepsMatchesOutOfThePaneAndForwardsThem() throws Exception {
        // The label text, trailing spaces included, must match exactly for the lookup.
        JTextField condition = field(recv, "条件：  ");
        run(() -> condition.setText("secret"));
        press(recv, "是否分发(新窗口显示)");
        // Distribution is ticked before "secret" is added as a condition.
        press(recv, "添加条件");

        peerSends("secret one");
        peerSends("plain");
        waitForPane(panel, "--> plain");
        // "plain" showing first means "secret one", written earlier, has been handled and kept out
        // of the pane.
        assertFalse(recvText(panel).contains("secret one"));
        JPanelRecvDistribute distributor = first(ApplicationParams.AppMainWindow, JPanelRecvDistribute.class);
        waitUntil("distributor gets the match", () -> paneText(distributor).contains("--> secret one"));
        // The distributor window keeps the same line limit and is reset by its own clear button.
        clearingStartsTheLineCountAgain(distributor, distributor::writeMessage);

        press(recv, "清空条件");
        // Clearing removes every condition's combo box and leaves only the rule type box.
        assertEquals("only the rule type box stays", 1, all(recv, JComboBox.class).size());
        peerSends("secret two");
        // With no condition left, a matching message shows in the pane again.
        waitForPane(panel, "--> secret two");
    }
}
