/*
 * Shows text as a scrolling, read-only log pane with a clear button below it. Callers pass
 * messages to writeMessage, and each message is queued to the Swing event dispatch thread, where
 * it is styled italic at size 14 in the chosen color and appended at the end. A line counter is
 * reset by the button and by the 1000-line cap, and it is only read and written on that thread,
 * because both the button action and the queued tasks run there.
 */
package com.brameto.views.network;

import com.brameto.common.log.LogManager;
import com.brameto.common.utils.StringUtil;
import com.brameto.views.network.factory.UiFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

public class JPanelRecvDistribute extends JPanel {
    protected static final Logger logger = Logger.getLogger(JPanelRecvDistribute.class);
    private JTextPane rtInfo;
    public static final String PanelName = "RecvDistribute";

    public final static  int fontLogSize = 14;
    /// <summary>
    /// 记录日志行数
    /// </summary>
    private int logLineCount;
    /// <summary>
    /// 最大日志行数
    /// </summary>
    private static final int maxLogLine = 1000;

    /**
     * The text pane is placed in the scroll pane's viewport, and the clear button sits in a
     * vertical box between two UiFactory gaps. The zero minimum sizes let an enclosing layout
     * shrink the panel all the way.
     */
    public JPanelRecvDistribute() {
        this.setLayout(new BorderLayout());
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.setMinimumSize(new Dimension(0, 0));
        //日志显示
        rtInfo = new JTextPane();
        rtInfo.setEditable(false);
        rtInfo.setBorder(null);
        JScrollPane scrollPanel = new JScrollPane();
        scrollPanel.setMinimumSize(new Dimension(0, 0));
        JViewport vp = scrollPanel.getViewport();
        vp.add(rtInfo);
        controlPanel.add(scrollPanel);
        Box box = UiFactory.createVerticalBox();
        box.add(Box.createRigidArea(UiFactory.VGAP5));
        JButton button = UiFactory.createButton("清空面板",(e)->{
            // The counter is reset together with the text, so the 1000-line cap starts counting
            // from the cleared pane.
            rtInfo.setText("");
            logLineCount = 0;
        });
        box.add(UiFactory.createPanel(button,2000,30));
        box.add(Box.createRigidArea(UiFactory.VGAP5));
        controlPanel.add(box);
        this.add(controlPanel, BorderLayout.CENTER);
        this.setBackground(Color.white);
    }

    /**
     * 输出默认信息到界面上。
     * 默认颜色为蓝色。
     * @param message 要输出的信息。
     */
    public void writeMessage(String message) {
        // 信息显示默认颜色:蓝色:信息
        doLogShow(rtInfo, message, Color.BLUE);
    }
    /**
     * 输出信息到界面上。
     * @param message 要输出的信息。
     * @param color 显示的颜色。
     */
    public void writeMessage(String message,Color color) {
        doLogShow(rtInfo, message, color);
    }

    /**
     * A null pane is ignored. The outer catch only covers the invokeLater call itself, because
     * exceptions thrown later inside the queued task happen on the event dispatch thread, outside
     * this try.
     */
    private void doLogShow(JTextPane richTxtBox, String info, Color color) {
        if (richTxtBox == null) {
            return;
        }
        try {
            //保证执行任务都在事件调度线程中
            SwingUtilities.invokeLater(()->{
                // Empty messages are dropped before they reach the counter, so they never count
                // toward the cap.
                if (StringUtil.isNull(info)) {
                    return;
                }
                //设置每1000写入日志,然后重置
                if (logLineCount >= maxLogLine) {
                    richTxtBox.setText("");
                    logLineCount = 0;
                }
                logLineCount++;
                SimpleAttributeSet set = new SimpleAttributeSet();
                StyleConstants.setItalic(set, true);
                StyleConstants.setForeground(set, color);
                StyleConstants.setFontSize(set, fontLogSize);
                Document doc = richTxtBox.getStyledDocument();
                try {
                    // Each message gets a CRLF and is inserted at the current end. Moving the
                    // caret there afterwards keeps the scroll pane showing the newest line.
                    doc.insertString(doc.getLength(), info + "\r\n", set);
                    richTxtBox.setCaretPosition(doc.getLength());
                } catch (BadLocationException e1) {
                    LogManager.LogError(logger, "插入文字位置不对:" + info);
                }
            });
        } catch (Exception e) {
            LogManager.LogError(logger, "显示文字发生异常:" + info);
        }
    }
}
