package com.brameto.views;

import com.brameto.views.main.InternalFrame;
import com.brameto.views.main.manager.ApplicationManager;
import com.brameto.views.main.manager.ApplicationParams;
import com.brameto.views.network.JPanelClient;
import com.brameto.views.network.JPanelConfig;
import com.brameto.views.network.JPanelServer;
import com.brameto.views.network.items.JItemRecv;
import com.brameto.views.network.items.JItemSend;
import com.brameto.views.network.ui.STextPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import static com.brameto.net.NetTestSupport.waitFor;

/**
 * Drives the windows as a user would: finds controls by their text, clicks them on the Swing
 * thread and reads what the panes show. Starts the program's own init once, with its logs in a
 * temporary folder.
 */
public class WindowTestSupport {

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        ApplicationParams.LOG_PATH = Files.createTempDirectory("tcp-tester-logs").toString();
        ApplicationManager.init();
        started = true;
    }

    /** Opens a window through a new desktop, as the menu does, and returns its content panel. */
    public static <T> T open(Class<T> type) throws Exception {
        return onEdt(() -> {
            InternalFrame desktop = new InternalFrame();
            JInternalFrame frame;
            if (type == JPanelServer.class) {
                frame = desktop.createServerFrame("TCP服务端", InternalFrame.DEMO_FRAME_LAYER, InternalFrame.FRAME_WIDTH, InternalFrame.FRAME_HEIGHT);
            } else if (type == JPanelClient.class) {
                frame = desktop.createClientFrame("TCP客户端", InternalFrame.DEMO_FRAME_LAYER, InternalFrame.FRAME_WIDTH, InternalFrame.FRAME_HEIGHT);
            } else {
                frame = desktop.createConfigFrame("规则配置", InternalFrame.DEMO_FRAME_LAYER, InternalFrame.FRAME_WIDTH, InternalFrame.FRAME_HEIGHT);
            }
            return type.cast(frame.getContentPane());
        });
    }

    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    public static void run(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /** Every component of the type below root, in tree order. */
    public static <T> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof JInternalFrame) {
            found.addAll(all(((JInternalFrame) root).getContentPane(), type));
        } else if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    public static <T> T first(Component root, Class<T> type) {
        return all(root, type).get(0);
    }

    public static AbstractButton button(Component root, String text) {
        for (AbstractButton button : all(root, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no control " + text);
    }

    /** The field that a label such as "端口：" stands for. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Component root, String label) {
        for (JLabel each : all(root, JLabel.class)) {
            if (label.equals(each.getText())) {
                return (T) each.getLabelFor();
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Clicks later on the Swing thread, so a modal dialog that the click opens does not block. */
    public static void clickLater(Component root, String text) {
        AbstractButton button = button(root, text);
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Clicks and waits until the click's own listeners have run. */
    public static void press(Component root, String text) throws Exception {
        run(button(root, text)::doClick);
    }

    /** Opens a server window, sets its port and starts it through its button. */
    public static JPanelServer startServerWindow(int port) throws Exception {
        JPanelServer panel = open(JPanelServer.class);
        JSpinner portField = field(panel, "端口：");
        run(() -> portField.setValue(port));
        clickLater(panel, "启动");
        waitForPane(panel, "已启动服务");
        return panel;
    }

    /** Opens the pane's rule window through 回传规则 and adds a rule that answers the keyword. */
    public static void addReplyRule(JItemRecv recv, String keyword, String reply) throws Exception {
        clickLater(recv, "回传规则");
        waitFor("rule window opens", () -> !all(ApplicationParams.AppMainWindow, JPanelConfig.class).isEmpty());
        JPanelConfig config = first(ApplicationParams.AppMainWindow, JPanelConfig.class);
        JTextField key = field(config, "关键字:");
        JTextField content = field(config, "内  容:");
        run(() -> {
            key.setText(keyword);
            content.setText(reply);
        });
        press(config, "添加条件");
    }

    /** A plain socket peer connected to the port, with reads bounded in time. */
    public static Socket peer(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        socket.setTcpNoDelay(true);
        return socket;
    }

    /** A plain socket peer of the server window, once the window lists it. */
    public static Socket listedPeer(JPanelServer panel, int port) throws Exception {
        Socket socket = peer(port);
        JTable table = first(panel, JTable.class);
        waitFor("the peer is listed", () -> table.getRowCount() == 1);
        return socket;
    }

    public static void closeFrame(Component panel) throws Exception {
        JInternalFrame frame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, panel);
        run(frame::doDefaultCloseAction);
    }

    public static String paneText(Component root) throws Exception {
        JTextPane pane = all(root, JTextPane.class).stream().filter(p -> !(p instanceof STextPane)).findFirst().get();
        return onEdt(pane::getText);
    }

    public static String recvText(Component panel) throws Exception {
        return paneText(first(panel, JItemRecv.class));
    }

    public static void waitForPane(Component panel, String text) throws Exception {
        waitForPaneMatch(panel, Pattern.quote(text));
    }

    /** Waits until a line of the panel's receive pane contains a match of the pattern. */
    public static void waitForPaneMatch(Component panel, String regex) throws Exception {
        Pattern pattern = Pattern.compile(regex);
        waitUntil("pane shows " + regex, () -> pattern.matcher(recvText(panel)).find());
    }

    /** waitFor for conditions that read the windows or files and so may throw. */
    public static void waitUntil(String message, Callable<Boolean> condition) throws Exception {
        waitFor(message, () -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static void setEditor(Component panel, String text) throws Exception {
        STextPane editor = first(first(panel, JItemSend.class), STextPane.class);
        run(() -> editor.setText(text));
    }

    public static String editorText(Component panel) throws Exception {
        return onEdt(first(first(panel, JItemSend.class), STextPane.class)::getText);
    }

    private static <T extends Component> T visibleDialogContent(Class<T> type) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor("a dialog with " + type.getSimpleName() + " opens", () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && !all(window, type).isEmpty()) {
                    found.set(all(window, type).get(0));
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** Reads the open message or confirm dialog, answers it with the option and returns its text. */
    public static String answerDialog(int option) throws Exception {
        JOptionPane pane = visibleDialogContent(JOptionPane.class);
        return onEdt(() -> {
            String message = String.valueOf(pane.getMessage());
            pane.setValue(option);
            return message;
        });
    }

    public static String closeDialog() throws Exception {
        return answerDialog(JOptionPane.OK_OPTION);
    }

    /** Chooses the file in the open file dialog and returns the name that the dialog offered. */
    public static String chooseFile(File file) throws Exception {
        JFileChooser chooser = visibleDialogContent(JFileChooser.class);
        return onEdt(() -> {
            File offered = chooser.getSelectedFile();
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return offered == null ? null : offered.getName();
        });
    }

    /** Waits until no hidden frame that owned a dialog of this title is left holding native resources. */
    public static void waitForDialogOwnersReleased(String title) throws Exception {
        waitFor("owner frames of " + title + " dialogs are released",
                () -> Arrays.stream(Frame.getFrames()).noneMatch(f -> f.isDisplayable() && title.equals(f.getTitle())));
    }

    /** Reads everything a peer socket has sent until it has at least count bytes. */
    public static byte[] readBytes(InputStream in, int count) throws Exception {
        byte[] data = new byte[count];
        int read = 0;
        while (read < count) {
            int n = in.read(data, read, count - read);
            if (n < 0) {
                throw new AssertionError("peer closed after " + read + " bytes");
            }
            read += n;
        }
        return data;
    }
}
