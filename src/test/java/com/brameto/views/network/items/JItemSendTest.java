/*
 * Uses ServerWindowPeerCase's panel and peer: each test sets the editor text, clicks 发送 and reads
 * an exact number of bytes from the peer's input stream, so each step takes only its own send.
 * Covers the character count label, HEX conversion, the length prefix and how a frame header on a
 * new window disables it, send templates with $(a-b) ranges, <s-n> pauses and # comments and their
 * errors, timed sending, and saving and loading the editor text.
 */
package com.brameto.views.network.items;

import com.brameto.views.ServerWindowPeerCase;
import com.brameto.views.network.JPanelServer;
import com.brameto.views.network.ui.ComBoxItemBean;
import com.brameto.views.network.ui.STextPane;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.brameto.views.WindowTestSupport.all;
import static com.brameto.views.WindowTestSupport.chooseFile;
import static com.brameto.views.WindowTestSupport.clickLater;
import static com.brameto.views.WindowTestSupport.closeDialog;
import static com.brameto.views.WindowTestSupport.editorText;
import static com.brameto.views.WindowTestSupport.field;
import static com.brameto.views.WindowTestSupport.first;
import static com.brameto.views.WindowTestSupport.onEdt;
import static com.brameto.views.WindowTestSupport.open;
import static com.brameto.views.WindowTestSupport.press;
import static com.brameto.views.WindowTestSupport.readBytes;
import static com.brameto.views.WindowTestSupport.recvText;
import static com.brameto.views.WindowTestSupport.run;
import static com.brameto.views.WindowTestSupport.setEditor;
import static com.brameto.views.WindowTestSupport.waitForPane;
import static com.brameto.views.WindowTestSupport.waitForPaneMatch;
import static com.brameto.views.WindowTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Sends from a server window to a plain socket peer.
 */
public class JItemSendTest extends ServerWindowPeerCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JItemSend send;
    private InputStream in;

    @Before
    public void findItem() throws Exception {
        // The superclass @Before has already connected the peer.
        send = first(panel, JItemSend.class);
        in = peer.getInputStream();
    }

    /** Clicks 发送, reads what the peer gets and lets the send task finish. */
    private String sendAndRead(int bytes) throws Exception {
        clickLater(panel, "发送");
        String got = new String(readBytes(in, bytes), StandardCharsets.UTF_8);
        Thread.sleep(100);
        return got;
    }

    @Test
    public void sendReachesThePeerAndEchoes() throws Exception {
        setEditor(panel, "hello");
        STextPane editor = first(send, STextPane.class);
        // The count label is found as the send item's JLabel whose text is all digits.
        JLabel count = all(send, JLabel.class).stream().filter(l -> l.getText().matches("\\d+")).findFirst().get();
        KeyEvent typed = new KeyEvent(editor, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_O, 'o');
        // A released-key event is passed straight to the editor's key listeners; "hello" has 5
        // characters, so the label must read "5".
        run(() -> Arrays.stream(editor.getKeyListeners()).forEach(listener -> listener.keyReleased(typed)));
        assertEquals("5", onEdt(count::getText));
        assertEquals("hello", sendAndRead(5));
        waitForPaneMatch(panel, "S-\\[\\d\\d:\\d\\d:\\d\\d] --> hello");
    }

    @Test
    public void hexSendTurnsTextIntoPairsAndSendsTheBytes() throws Exception {
        setEditor(panel, "hi");
        press(send, "HEX发送");
        // Turning HEX on rewrites the editor as spaced pairs, 'h' 0x68 and 'i' 0x69, while the
        // bytes sent are still "hi"; turning it off restores the text.
        assertEquals("68 69", editorText(panel));
        assertEquals("hi", sendAndRead(2));
        press(send, "HEX发送");
        assertEquals("hi", editorText(panel));
    }

    @Test
    public void lengthTwoPrefixesTheSendOnARawLink() throws Exception {
        JComboBox<ComBoxItemBean> length = field(send, "长度：");
        // Index 1 puts a two-byte length ahead of the data: "ab" goes out as 0, 2, 'a', 'b'.
        run(() -> length.setSelectedIndex(1));
        setEditor(panel, "ab");
        clickLater(panel, "发送");
        assertArrayEquals(new byte[]{0, 2, 'a', 'b'}, readBytes(in, 4));

        JPanelServer framed = open(JPanelServer.class);
        // The header box is the one whose first item has the value "无".
        JComboBox<?> header = all(framed, JComboBox.class).stream()
                .filter(c -> "无".equals(((ComBoxItemBean) c.getItemAt(0)).getValue())).findFirst().get();
        // Choosing a header disables the length box and resets it to its first entry.
        run(() -> header.setSelectedIndex(1));
        JComboBox<?> framedLength = field(first(framed, JItemSend.class), "长度：");
        assertFalse(onEdt(framedLength::isEnabled));
        assertEquals(0, (int) onEdt(framedLength::getSelectedIndex));
    }

    @Test
    public void templatesPausesAndCommentsShapeTheSends() throws Exception {
        // Each click sends the next value of the range: 1, then 2, then 3.
        setEditor(panel, "$(1-3)");
        assertEquals("1", sendAndRead(1));
        assertEquals("2", sendAndRead(1));
        assertEquals("3", sendAndRead(1));

        // The pause splits the send into two writes; the peer reads "AB" while the pane shows A
        // and B on lines of their own.
        setEditor(panel, "A<s-50>B");
        assertEquals("AB", sendAndRead(2));
        waitForPaneMatch(panel, "--> A\\r\\n");
        waitForPaneMatch(panel, "--> B\\r\\n");

        // The part after # up to the pause is left out of both the send and the pane; only "kept"
        // goes out.
        setEditor(panel, "#skip<s-10>kept");
        assertEquals("kept", sendAndRead(4));
        assertFalse(recvText(panel).contains("skip"));

        // A pause with no number still sends both parts.
        setEditor(panel, "a<s->b");
        assertEquals("ab", sendAndRead(2));

        // A descending range fails to parse, and the next send still works.
        setEditor(panel, "$(3-2)");
        clickLater(panel, "发送");
        waitForPane(panel, "规则解析失败！请检查后重试:3-2");
        setEditor(panel, "after");
        assertEquals("after", sendAndRead(5));

        // 300 and 301 are above 255, the largest value one byte can hold, so HEX mode refuses
        // them.
        setEditor(panel, "$(300-301)");
        press(send, "HEX发送");
        clickLater(panel, "发送");
        waitForPane(panel, "Java版16进制Byte字节取值范围是0-255，请检查后重试");
    }

    @Test
    public void timedSendRepeatsUntilUnticked() throws Exception {
        setEditor(panel, "t");
        JSpinner interval = field(send, "间隔：");
        run(() -> interval.setValue(50));
        press(send, "定时发送");
        // Three repeats at interval 50 must arrive while the box is ticked.
        assertEquals("ttt", new String(readBytes(in, 3), StandardCharsets.UTF_8));
        press(send, "定时发送");
        // After unticking, wait, drop whatever was already in flight, wait again, and nothing more
        // may arrive.
        Thread.sleep(300);
        in.skip(in.available());
        Thread.sleep(300);
        assertEquals(0, in.available());

        // The 300 pause keeps the single send running when the timer is ticked, so the timed task
        // follows on from it.
        setEditor(panel, "s<s-300>");
        clickLater(panel, "发送");
        assertEquals("s", new String(readBytes(in, 1), StandardCharsets.UTF_8));
        press(send, "定时发送");
        assertEquals("the single send hands over to the timed task", "ss", new String(readBytes(in, 2), StandardCharsets.UTF_8));
        press(send, "定时发送");
    }

    @Test
    public void savedDataLoadsBack() throws Exception {
        File file = new File(folder.getRoot(), "send.msg");
        setEditor(panel, "saved line");
        clickLater(send, "保存数据");
        // chooseFile returns the name the save chooser proposed, send_config.msg, though the test
        // then picks its own file.
        assertEquals("send_config.msg", chooseFile(file));
        assertEquals("保存成功", closeDialog());

        setEditor(panel, "");
        clickLater(send, "载入文件");
        chooseFile(file);
        // Trimmed because the loaded text may hold whitespace around the saved line.
        waitUntil("editor holds the file", () -> editorText(panel).trim().equals("saved line"));
    }
}
