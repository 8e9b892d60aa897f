/*
 * Runs the real entry point and checks the result through the visible main window. Startup must
 * have created the three log files, the menu items must open one frame of each kind, and the
 * server and client frames must show a hint as the first line of their receive pane.
 * WindowTestSupport.start runs first, so LOG_PATH points at a temporary folder before the
 * program's init runs.
 */
package com.brameto.views.main;

import com.brameto.views.WindowTestSupport;
import com.brameto.views.main.manager.ApplicationParams;
import com.brameto.views.network.JPanelClient;
import com.brameto.views.network.JPanelConfig;
import com.brameto.views.network.JPanelServer;
import com.brameto.views.network.tools.ModelUtils;

import java.awt.Frame;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;

import org.junit.Test;

import static com.brameto.net.NetTestSupport.waitFor;
import static com.brameto.views.WindowTestSupport.first;
import static com.brameto.views.WindowTestSupport.onEdt;
import static com.brameto.views.WindowTestSupport.recvText;
import static com.brameto.views.WindowTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainAppTest {

    /**
     * The main window is the showing JFrame whose content pane is an InternalFrame, as main builds
     * it; this returns null until it shows.
     */
    private static JFrame mainWindow() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && frame instanceof JFrame && ((JFrame) frame).getContentPane() instanceof InternalFrame) {
                return (JFrame) frame;
            }
        }
        return null;
    }

    @Test
    public void menuOpensTheThreeWindowsAndEachPaneStartsWithAHint() throws Exception {
        WindowTestSupport.start();
        MainApp.main(new String[0]);
        waitFor("main window shows", () -> mainWindow() != null);
        for (String log : new String[]{"access.log", "error.log", "verbose.log"}) {
            assertTrue(log, new File(ApplicationParams.LOG_PATH, log).exists());
        }

        JFrame frame = mainWindow();
        JMenu menu = onEdt(() -> frame.getJMenuBar().getMenu(0));
        // Each click runs on the Swing thread and is waited for, so all frames exist before they
        // are read.
        for (int i = 0; i < menu.getItemCount(); i++) {
            run(menu.getItem(i)::doClick);
        }
        JDesktopPane desktop = first(frame.getContentPane(), JDesktopPane.class);
        JInternalFrame[] frames = onEdt(desktop::getAllFrames);
        // Three distinct content classes prove one frame of each kind opened.
        Set<Class<?>> contents = Arrays.stream(frames).map(f -> f.getContentPane().getClass()).collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList(JPanelServer.class, JPanelClient.class, JPanelConfig.class)), contents);

        Set<String> hints = new HashSet<>();
        // Thirty indexes wrap over the eight hints several times, so the set holds all of them.
        for (int i = 0; i < 30; i++) {
            hints.add(ModelUtils.getModel(i));
        }
        for (JInternalFrame each : frames) {
            if (!(each.getContentPane() instanceof JPanelConfig)) {
                // The first line, split on LF or CRLF, must equal one hint exactly; config frames
                // are left out of this check.
                String firstLine = recvText(each.getContentPane()).split("\r?\n")[0];
                assertTrue(firstLine, hints.contains(firstLine));
            }
        }
    }
}
