/*
 * Builds a receive panel that shows incoming network messages and optionally filters, logs or
 * auto-answers them. On the left, checkboxes copy their state into boolean fields and text fields
 * take interceptor conditions. On the right sit the condition strip and a styled text pane.
 * doJsonMessageHandler turns raw bytes into a prefixed line, offers it to the interceptor, and
 * otherwise passes it to doLogShow. doLogShow appends on the Swing event thread, caps the pane at
 * MaxLogLine lines and can copy each line to a log file. doAutoCallback matches the received data
 * against the configured rules and returns the first matching reply.
 */
package com.brameto.views.network.items;

import com.brameto.common.log.LogManager;
import com.brameto.common.utils.StringUtil;
import com.brameto.views.main.InternalFrame;
import com.brameto.views.main.manager.ApplicationParams;
import com.brameto.views.network.JPanelConfig;
import com.brameto.views.network.factory.UiFactory;
import com.brameto.views.network.tools.InterceptorBuilder;
import com.brameto.views.network.tools.InterceptorBuilderArgs;
import com.brameto.views.network.tools.InterceptorTools;
import com.brameto.views.network.tools.ModelUtils;
import com.brameto.views.network.ui.ComBoxItemBean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Random;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

public class JItemRecv extends JPanel {

    protected final static Logger logger = Logger.getLogger(JItemRecv.class);
    public static final int FontLogSize = 14;
    /**
     * 日志行
     */
    private int logLineCount;
    /**
     * 最大行数保存
     */
    private static final int MaxLogLine = 1000;
    /**
     * 是否按十六进制显示接收信息
     */
    private boolean isHexReceive;
    /**
     * 是否移除四位长度符
     */
    private boolean isRemoveFourLength;
    /**
     * 是否自动回传数据
     */
    private boolean isAutoCallback;
    /**
     * 是否记录日志
     */
    private boolean isLogging;
    /**
     * 是否停止接收
     */
    private boolean isStopReceive;
    /**
     * 日志文件名
     */
    private String logFileName;
    /**
     * 拦截器
     */
    private InterceptorBuilder interceptor;
    /**
     * 分隔面板
     */
    private final JSplitPane splitPane;
    /**
     * 配置管理器
     */
    private JPanelConfig config;
    /** 规则名 */
    private JTextField tbRuleName;
    /** 截取值 */
    private JTextField tbCondition;
    /** 截取位置 */
    private JTextField tbIndex;
    /** 规则选择 */
    private JComboBox<ComBoxItemBean> pcbRule;
    /** 添加条件 */
    private JButton btnAddCondition;
    /** 清除条件 */
    private JButton btnClearCondition;
    /** 条件容器 */
    private JPanel spConditions;
    /** 是否分发 */
    private JCheckBox cbIsDistribute;
    /** 是否移除四位长度符 */
    private JCheckBox cbIsRemoveFourLength;
    /** 实时接收显示区 */
    private JTextPane rtReceiveInfo;
    /** 十六进制接收 */
    private JCheckBox cbIsHexReceive;
    /** 自动回传 */
    private JCheckBox cbIsAutoCallback;
    /** 是否记录日志 */
    private JCheckBox cbIsLogging;
    /** 停止接收信息 */
    private JCheckBox cbIsStopReceive;

    public JItemRecv() {
        setLayout(new BorderLayout());

        // The left and right panels must be built first: builderInterceptor reads the fields they
        // assign, and WriteMessage needs rtReceiveInfo. Changing this order would pass nulls or
        // drop the first message.
        JPanel left = createLeftSplitPaneControls();
        JPanel right = createRightSplitPaneControls();

        //创建水平分割的分割面板
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        splitPane.setBorder(new EmptyBorder(0,0,0,0));
        //连续不断地重绘
        splitPane.setContinuousLayout(true);
        splitPane.setOneTouchExpandable(false);
        //分割面板的分割条的位置
        splitPane.setDividerLocation(160);
        //分割条的宽度
        splitPane.setDividerSize(5);

        add(splitPane, BorderLayout.CENTER);
        setBackground(Color.white);

        builderInterceptor();
        // config is created here but is only read later, by the rule button and by
        // getAutoCallbackRules, so it exists before either can run.
        config = new JPanelConfig();
        Random rand = new Random();
        // rand.nextInt(30) picks an index from 0 to 29, so each panel opens with one of the
        // strings from ModelUtils.getModel.
        String model = ModelUtils.getModel(rand.nextInt(30));
        WriteMessage(model);
    }

    public void setLogFileName(String name){
        logFileName = name;
    }
    /**
     * 重置并设置清除四位长度符选项，启用时该选项不可用
     * @param Checked 是否启用
     */
    public void enableHeaderSize(boolean Checked) {
        cbIsRemoveFourLength.setSelected(false);
        isRemoveFourLength = false;
        cbIsRemoveFourLength.setEnabled(!Checked);
    }
    /**
     * 获取自动回传设置的规则
     * @return Map<String, String>
     */
    public Map<String, String> getAutoCallbackRules() {
        return config.GetRules();
    }
    /**
     * 构建拦截条件
     */
    private void builderInterceptor() {
        InterceptorBuilderArgs args = new InterceptorBuilderArgs();
        args.setUser(this);
        args.setRuleName(tbRuleName);
        args.setCondition(tbCondition);
        args.setIndex(tbIndex);
        args.setRule(pcbRule);
        args.setCommit(btnAddCondition);
        args.setClear(btnClearCondition);
        args.setInterceptorContainer(spConditions);
        args.setIsDistribute(cbIsDistribute);
        interceptor = new InterceptorBuilder(args);
    }

    public void WriteMessage(String data) {
        doLogShow(rtReceiveInfo,data, Color.BLUE);
    }

    public void WriteMessage(String data, Color foregroundColor) {
        doLogShow(rtReceiveInfo, data, foregroundColor);
    }
    /**
     * 收到信息回调处理方法
     * @param e 数据
     * @param channel 通道
     */
    public void doJsonMessageHandler(byte[] e, Channel channel) {
        try {
            // While paused, incoming data is dropped rather than queued.
            if (isStopReceive) {
                return;
            }
            byte[] data;
            //剔除四位长度位
            if (isRemoveFourLength) {
                // Only payloads longer than four bytes are stripped. For example, 10 bytes become
                // the 6 bytes from index 4 on, while a payload of 4 bytes or fewer is kept whole.
                if (e.length > 4) {
                    data = new byte[e.length - 4];
                    System.arraycopy(e, 4, data, 0, data.length);
                } else {
                    data = e;
                }
            } else {
                data = e;
            }
            String info;
            if (isHexReceive) {
                info = StringUtil.byteArrayToString(data);
            } else {
                // Without hex mode, the bytes are decoded with the platform's default charset.
                info = new String(data);
            }

            SocketAddress point = channel.getRemoteAddress();
            InetSocketAddress ipPoint = (InetSocketAddress)point;
            // IPv4 or IPv6 alike.
            InetAddress ip = ipPoint.getAddress();
            // InetAddress.toString gives "hostname/literal", or "/literal" when no name is known.
            // Removing the slash leaves just the address in the common case.
            String host = ip.toString();
            int port = ipPoint.getPort();
            // The prefix reads as R-[HH:mm:ss]-[host:port] --> , and the same prefix goes to the
            // interceptor and to the displayed line.
            String sPrex = "R-[" + StringUtil.getDateNow("HH:mm:ss") + "]-[" + host.replace("/", "") +":" + port + "] --> " ;
            // When the interceptor reports that it handled the line, it is not shown in this pane.
            if (interceptor.CheckReceive(sPrex, info, isHexReceive)) {
                return;
            }
            //显示信息
            WriteMessage(sPrex + info);
        } catch (Exception ex) {
            // Any failure, such as a remote address that is not an InetSocketAddress, is logged,
            // and that message is skipped.
            LogManager.LogError(logger,"Catch an exception : " + ex.getMessage());
        }
    }
    /**
     * 显示日志信息
     * @param richTxtBox 日志显示区域
     * @param info 日志内容
     * @param foregroundColor 颜色
     */
    private void doLogShow(JTextPane richTxtBox, String info, Color foregroundColor) {
        if (richTxtBox == null)  return;
        try {
            // All work is deferred to the event thread, so calls from network threads never touch
            // the document or logLineCount directly. The isLogging and logFileName values are read
            // when the task runs.
            SwingUtilities.invokeLater(() -> {
                // Null or empty text is neither logged nor shown.
                if(StringUtil.isNull(info)) return;
                // 勾选记录日志时，显示的每一行同时追加到日志目录下的 logFileName.log
                if (isLogging) {
                    try {
                        // The file is LOG_PATH/<logFileName>.log, and it is created on first write
                        // and appended to after that. A write failure is only logged, and the line
                        // is still shown.
                        Files.write(Paths.get(ApplicationParams.LOG_PATH, logFileName + ".log"),
                                (info + ApplicationParams.LINE_SEP).getBytes(ApplicationParams.CHARSET),
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    } catch (IOException e) {
                        LogManager.LogError(logger, "写入日志文件失败:" + logFileName);
                    }
                }
                // The cap is checked before the insert, so the line that would be the 1001st lands
                // in an empty pane and the count restarts at 1.
                if (logLineCount >= MaxLogLine) {
                    richTxtBox.setText("");
                    logLineCount = 0;
                }
                logLineCount++;
                SimpleAttributeSet set = new SimpleAttributeSet();
                StyleConstants.setItalic(set,false);
                StyleConstants.setForeground(set, foregroundColor);
                StyleConstants.setFontSize(set, FontLogSize);
                Document doc = richTxtBox.getStyledDocument();
                try {
                    doc.insertString(doc.getLength(), info + "\r\n", set);
                    // The caret is moved to the end so the scroll pane follows the newest line.
                    richTxtBox.setCaretPosition(doc.getLength());
                } catch (BadLocationException e) {
                    LogManager.LogError(logger, "插入文字位置不对:" + info);
                }
            });
        } catch (Exception ex) {
            LogManager.LogError(logger, "显示文字发生异常:" + info);
        }
    }
    /**
     * 自动回传信息
     * @param data 回传信息
     * @return 反馈信息
     */
    public String doAutoCallback(byte[] data) {
        String result = null;
        // Returns null when auto reply is off, when the data is null or empty, or when no rule
        // matches.
        if (!isAutoCallback) return result;
        if (data == null || data.length <= 0) return result;
        Map<String, String> map = getAutoCallbackRules();
        //开启自动反馈功能
        for (String key : map.keySet()) {
            String str;
            // Each key has the form condition@rest, and keys without an "@" are skipped. For
            // "abc@2", the check gets "abc" and "@2", with the "@" put back; any parts after a
            // second "@" are ignored.
            String[] infos = key.split("@");
            if (infos.length < 2) continue;
            // The data is rendered the same way as the display, hex or text, so rule conditions
            // are compared in the mode the user sees.
            if (isHexReceive) {
                str = StringUtil.byteArrayToString(data);
            } else {
                str = new String(data);
            }
            if (InterceptorTools.DoCheckValue(infos[0], '@' + infos[1], str, isHexReceive)) {
                // The first matching key wins, in the map's iteration order.
                result = map.get(key);
                break;
            }
        }
        return result;
    }
    // right分隔面板区域: 条件容器、接收信息显示区
    private JPanel createRightSplitPaneControls() {
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        spConditions = new JPanel();
        spConditions.setLayout(new BoxLayout(spConditions, BoxLayout.X_AXIS));
        spConditions.setAlignmentX(0f);
        spConditions.setAlignmentY(0f);
        // The large width with a height of 30 lets the condition strip span the pane while
        // BoxLayout keeps it one row tall.
        spConditions.setMaximumSize(new Dimension(2000, 30));
        controlPanel.add(spConditions);
        JTextPane editor = new JTextPane();
        editor.setEditable(false);
        editor.setBorder(null);
        JScrollPane scroller = new JScrollPane();
        // A zero minimum size lets the split divider shrink this side fully.
        scroller.setMinimumSize(new Dimension(0, 0));
        JViewport vp = scroller.getViewport();
        // Adding the editor to the viewport makes it the scrolled view.
        vp.add(editor);
        rtReceiveInfo = editor;
        controlPanel.add(scroller);

        return controlPanel;
    }

    // left分隔面板控制区域: 勾选控制、添加分条件、添加分条件结果区等
    private JPanel createLeftSplitPaneControls() {
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.setMinimumSize(new Dimension(0, 0));
        // add CommonLayout Control
        {
            Box box = UiFactory.createVerticalBox();
            // Each checkbox listener copies its selected state into the matching field, which the
            // message handlers read later.
            cbIsHexReceive = UiFactory.createCheckBox("HEX接收", (ItemEvent e) -> isHexReceive = cbIsHexReceive.isSelected());
            box.add(cbIsHexReceive);

            cbIsRemoveFourLength = UiFactory.createCheckBox("清除四位长度符", (ItemEvent e) -> isRemoveFourLength = cbIsRemoveFourLength.isSelected());
            box.add(cbIsRemoveFourLength);

            cbIsLogging = UiFactory.createCheckBox("是否记录日志", (ItemEvent e) -> isLogging = cbIsLogging.isSelected());
            box.add(cbIsLogging);

            cbIsStopReceive = UiFactory.createCheckBox("暂停接收信息", (ItemEvent e) -> isStopReceive = cbIsStopReceive.isSelected());
            box.add(cbIsStopReceive);

            cbIsAutoCallback = UiFactory.createCheckBox("自动回传", (ItemEvent e) -> isAutoCallback = cbIsAutoCallback.isSelected());
            box.add(cbIsAutoCallback);

            controlPanel.add(box);

            box = UiFactory.createVerticalBox();
            box.add(UiFactory.createPanel(UiFactory.createButton("回传规则", (ActionEvent e) -> {
                InternalFrame control = ApplicationParams.AppMainWindow;
                // Nothing happens when no main window has been registered. Otherwise the shared
                // config object is opened for editing in a new frame.
                if(control == null) return;
                control.createRecvFrame("规则配置", config, InternalFrame.DEMO_FRAME_LAYER, InternalFrame.FRAME_WIDTH, InternalFrame.FRAME_HEIGHT);
            }), 170, 30));
            box.add(Box.createRigidArea(UiFactory.VGAP5));
            box.add(UiFactory.createPanel(UiFactory.createButton("清空面板", (ActionEvent e) -> {
                rtReceiveInfo.setText("");
                // The count is reset together with the text so the 1000-line cap restarts from
                // zero.
                logLineCount = 0;
            }), 170, 30));
            box.add(Box.createRigidArea(UiFactory.VGAP5));
            controlPanel.add(box);
        }

        {
            // 分隔条件
            Box box = UiFactory.createVerticalBox();
            tbRuleName = UiFactory.createTextBox(100);
            box.add(UiFactory.createPanel("规则名：", tbRuleName));

            tbCondition = UiFactory.createTextBox(100);
            box.add(UiFactory.createPanel("条件：  ", tbCondition));

            tbIndex = UiFactory.createTextBox(100);
            box.add(UiFactory.createPanel("位置：  ", tbIndex));

            // The combo box starts empty, and its action listener does nothing.
            pcbRule = UiFactory.createComboBox(100, null, (ActionEvent e) -> {
            });
            box.add(UiFactory.createPanel("规则：  ", pcbRule));

            controlPanel.add(box);
        }
        {
            // 是否分发
            Box box = UiFactory.createVerticalBox();
            cbIsDistribute = UiFactory.createCheckBox("是否分发(新窗口显示)", (ItemEvent e) -> {
            });
            box.add(cbIsDistribute);

            controlPanel.add(box);
        }
        {
            // 操作按钮
            Box box = UiFactory.createHorizontalBox();
            box.add(Box.createRigidArea(UiFactory.HGAP5));
            // The add and clear buttons get no listener here. They reach the interceptor through
            // builderInterceptor.
            btnAddCondition = UiFactory.createButton("添加条件", null);
            box.add(UiFactory.createPanel(btnAddCondition, 80, 30));
            box.add(Box.createRigidArea(UiFactory.HGAP5));
            btnClearCondition = UiFactory.createButton("清空条件", null);
            box.add(UiFactory.createPanel(btnClearCondition, 80, 30));
            // Glue soaks up the extra width so both button cells stay on the left.
            box.add(Box.createHorizontalGlue());
            controlPanel.add(box);
        }
        return controlPanel;
    }
}
