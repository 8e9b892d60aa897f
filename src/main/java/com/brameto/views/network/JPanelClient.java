/*
 * Swing panel that drives one socket client: a control row (IP, port, length-header size,
 * auto-reconnect, connect button) sits above a split of received and send areas. On first use the
 * connect button creates the client through JsonSocketFactory under the name "Client"; later
 * clicks start or shut it down. The ServerTimeTickManager tick polls isConnected and is the only
 * place that switches the button label, input enabling, currentStatus and tryConnection. Changing
 * IP, port or header size while disconnected drops the client, so the next click rebuilds it, and
 * closing the frame unregisters the tick and closes the client.
 */
package com.brameto.views.network;

import com.brameto.business.OnTimeTickListener;
import com.brameto.business.ServerTimeTickManager;
import com.brameto.common.utils.StringUtil;
import com.brameto.net.base.NetChannel;
import com.brameto.net.base.events.OnReceivedEvent;
import com.brameto.net.client.NetClientManager;
import com.brameto.net.client.tools.JsonContentClient;
import com.brameto.net.client.tools.JsonSocketFactory;
import com.brameto.views.network.factory.UiFactory;
import com.brameto.views.network.items.JItemRecv;
import com.brameto.views.network.items.JItemSend;
import com.brameto.views.network.ui.ComBoxItemBean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import org.jboss.netty.channel.Channel;

/**
 * Json 客户端界面
 */
public class JPanelClient extends JPanel implements OnTimeTickListener, InternalFrameListener {
    private static final Insets insets = new Insets(4, 8, 4, 8);
    public static final String PanelName = "PanelClient";
    /**
     * Null until the first click creates a client, and reset to null when settings change while
     * disconnected or when the frame closes; non-null means the next click connects or disconnects
     * instead of creating.
     */
    private NetChannel currentClient;
    /**
     * 是否进行连接操作
     */
    private boolean tryConnection = true;
    /**
     * 是否自动连接
     */
    private boolean connAlways;
    /**
     * 防误操作锁定
     */
    private boolean uLock;
    /**
     * 当前状态
     */
    private boolean currentStatus;
    /**
     * 客户端工厂
     */
    private JsonSocketFactory factory;
    /**
     * 消息显示工具
     */
    private JItemRecv recvItem;
    /**
     * 发送工具
     */
    private JItemSend sendItem;
    /**
     * 半包长度判定位
     */
    private JComboBox<ComBoxItemBean> pcbHeaderSize;
    //自动重连接
    private JCheckBox cbIsConnAlways;
    //连接/断开 按钮
    private JButton btnLink;
    /**
     * IP地址
     */
    private JTextField ipInfo;
    /**
     * 服务器端口
     */
    private JSpinner portInfo;
    /**
     * Socket客户端名称
     */
    private String clientName;

    public String getClientName() {
        return this.clientName;
    }

    /**
     * 设置 Socket客户端名称
     * @param clientName: Socket客户端名称
     */
    public void setClientName(String clientName) {
        // Stores the name as given, without the PanelName prefix the constructor adds: built with
        // "1", getClientName returns "PanelClient1", but after setClientName("1") it returns "1".
        this.clientName = clientName;
    }

    /**
     * 构造函数
     *
     * @param clientName Socket客户端名称
     */
    public JPanelClient(String clientName) {
        setLayout(new BorderLayout());
        //消息显示
        recvItem = new JItemRecv();
        recvItem.setMinimumSize(new Dimension(0, 0));
        //消息Send
        sendItem = new JItemSend();
        sendItem.setMinimumSize(new Dimension(0, 0));
        //聊天消息区
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, recvItem, sendItem);
        splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        splitPane.setContinuousLayout(true);
        splitPane.setOneTouchExpandable(false);
        // The receive area gets the top 460 pixels of the inner split, and the outer split below
        // gives the control row 41 pixels.
        splitPane.setDividerLocation(460);
        splitPane.setDividerSize(5);
        //Json客户端配置
        JPanel control = createControl();
        //Json客户端界面布局
        JSplitPane content = new JSplitPane(JSplitPane.VERTICAL_SPLIT, control, splitPane);
        content.setContinuousLayout(true);
        content.setOneTouchExpandable(false);
        content.setDividerLocation(41);
        content.setDividerSize(5);
        add(content, BorderLayout.CENTER);
        setBackground(Color.WHITE);

        // The stored name carries the PanelName prefix, while the log file name below uses the raw
        // argument, e.g. "client_1"; the constructor also registers the panel for clock ticks,
        // which stay active until shutdown removes it.
        this.clientName = PanelName + clientName;
        //客户端连接工厂
        factory = new JsonSocketFactory();

        //设置日志文件名称
        recvItem.setLogFileName("client_" + clientName);
        //发送编辑功能监听Recv区域变化
        sendItem.setRecvItem(recvItem);
        // 服务器时钟工具
        ServerTimeTickManager.getInstance().addListener(this);
    }

    /**
     * Builds the control row from three boxes (connection fields, the auto-reconnect box, the
     * connect button), followed by horizontal glue.
     */
    private JPanel createControl() {
        //数据配置面板
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
        controlPanel.setMinimumSize(new Dimension(0, 0));
        Box box = UiFactory.createHorizontalBox();
        //ip地址
        ipInfo = UiFactory.createTextBox(150);
        ipInfo.setText("127.0.0.1");
        ipInfo.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {

            }

            @Override
            public void keyPressed(KeyEvent e) {

            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Any key release in the IP box, even one that changes nothing, discards an
                // existing client while disconnected; auto-connect is turned off before the
                // reference is dropped so the old client does not reconnect by itself.
                if (currentStatus || currentClient == null)
                    return;
                factory.removeClient("Client");
                factory.clearHandler("Client");
                //需要停止客户端 自动重连接
                currentClient.setAutoConnect(false);
                currentClient = null;
            }
        });
        box.add(UiFactory.createPanel("IP：", ipInfo));
        //端口地址
        portInfo = UiFactory.createSpinner(80, 6666, 1, 100000, 1);
        // Same reset as the IP box, so the next click creates a client with the new port.
        portInfo.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (currentStatus || currentClient == null)
                    return;
                factory.removeClient("Client");
                factory.clearHandler("Client");
                //需要停止客户端 并且 自动重连接
                currentClient.setAutoConnect(false);
                currentClient = null;
            }
        });
        box.add(UiFactory.createPanel("端口：", portInfo));
        //半包处理配置
        ArrayList<ComBoxItemBean> dataList = new ArrayList<>();
        dataList.add(new ComBoxItemBean("0", "无长度位"));
        dataList.add(new ComBoxItemBean("2", "2长度位"));
        dataList.add(new ComBoxItemBean("4", "4长度位"));
        pcbHeaderSize = UiFactory.createComboBox(100, dataList, e -> {
            // Changing the header size while disconnected drops the client so the next click
            // rebuilds it with the new size.
            if (!currentStatus && currentClient != null) {
                factory.removeClient("Client");
                factory.clearHandler("Client");
                currentClient = null;
            }
            ComBoxItemBean bean = (ComBoxItemBean) pcbHeaderSize.getSelectedItem();
            String value = bean.getKey();
            // Key "0" turns off the length-header field in both the receive and send areas; "2"
            // and "4" turn it on.
            if (value.equals("0")) {
                recvItem.enableHeaderSize(false);
                sendItem.enableHeaderSize(false);
            } else {
                recvItem.enableHeaderSize(true);
                sendItem.enableHeaderSize(true);
            }
        });
        box.add(UiFactory.createPanel(" ", pcbHeaderSize));
        controlPanel.add(box);
        box = UiFactory.createHorizontalBox();
        box.setAlignmentX(0.5f);
        //自动重连
        cbIsConnAlways = UiFactory.createCheckBox("自动重连",
                e -> {
                    // connAlways is always recorded, but it is applied at once only to an
                    // existing, disconnected client; otherwise it takes effect at the next connect
                    // click or client creation.
                    connAlways = cbIsConnAlways.isSelected();
                    if (currentStatus || currentClient == null)
                        return;
                    currentClient.setAutoConnect(connAlways);
                });
        box.add(cbIsConnAlways);
        controlPanel.add(box);
        box = UiFactory.createHorizontalBox();
        box.add(Box.createRigidArea(UiFactory.HGAP5));
        btnLink = UiFactory.createButton("连接", new BtnLinkClickListener());
        box.add(UiFactory.createPanel(btnLink, 100, 30));
        box.add(Box.createRigidArea(UiFactory.HGAP5));
        controlPanel.add(box);
        controlPanel.add(Box.createHorizontalGlue());
        return controlPanel;
    }

    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
        // Closing is the only frame event here that triggers cleanup.
        shutdown();
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameIconified(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameDeiconified(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameActivated(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameDeactivated(InternalFrameEvent e) {
    }

    /**
     * Handles each received message: content is cast to byte[], offered to the receive area's
     * auto-reply check, and then always shown through doJsonMessageHandler.
     */
    public class JsonMessageHandler implements OnReceivedEvent {

        @Override
        public void messageReceived(Object sender, Channel channel, String message, Object content) {
            //默认无回应
            boolean callbackFlag = false;
            //开启自动回应功能 且一直信息匹配成功
            String callbackContent = recvItem.doAutoCallback((byte[]) content);
            // A reply is sent only when the check returns text and the sender is a
            // NetClientManager; in hex mode the text is converted with stringToByteArray,
            // otherwise it is sent as a string.
            if (!StringUtil.isNull(callbackContent) && sender instanceof NetClientManager) {
                NetClientManager manager = (NetClientManager) sender;
                boolean isHexSend = sendItem.getIsHex();
                if (isHexSend) {
                    manager.send(StringUtil.stringToByteArray(callbackContent), false);
                } else {
                    manager.send(callbackContent, false);
                }
                callbackFlag = true;
            }
            recvItem.doJsonMessageHandler((byte[]) content, channel);
            // Without a reply nothing more is logged; with one, the calling thread pauses 5 ms and
            // the reply is written in red as "A-[HH:mm:ss] --> " followed by the text.
            if (!callbackFlag)
                return;
            //延时一下
            try {
                Thread.sleep(5);
            } catch (Exception e) {
            }
            String info = "A-[" + StringUtil.getDateNow("HH:mm:ss") + "] --> " + callbackContent;
            recvItem.WriteMessage(info, Color.red);
        }

    }

    private class BtnLinkClickListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // uLock rejects a click while the previous one is still marked in progress; every
            // return path below resets it to false.
            if (uLock) {
                //提示太频繁
                UiFactory.createMessageDialog("提示", "操作正在进行， 请稍后！",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            uLock = true;
            if (currentClient == null) {//创建客户端
                // Checks run in order (empty fields, dotted IPv4 form on the trimmed text, digits
                // only, then port range), and each failure shows its own error dialog.
                String ip = ipInfo.getText();
                String port = portInfo.getValue().toString();
                if (StringUtil.isNull(ip) || StringUtil.isNull(port)) {
                    uLock = false;
                    //IP地址和端口号不能为空！
                    UiFactory.createMessageDialog("错误", "IP地址和端口不能为空！", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                //正则表达式验证ip
                if (!Pattern.matches("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$", ip.trim())) {
                    uLock = false;
                    //请输入有效的IP地址！
                    UiFactory.createMessageDialog("错误", "请输入有效的IP地址！", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (!StringUtil.isNumber(port)) {
                    uLock = false;
                    //端口必须为数字！
                    UiFactory.createMessageDialog("错误", "端口必须为数字！", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Accepts 1 to 5 characters up to 65535, e.g. "6666"; "100000", the spinner's upper
                // limit, and "70000" fail here.
                if (port.length() < 1 || port.length() > 5 || Integer.parseInt(port) > 65535) {
                    uLock = false;
                    //端口范围为1-65535！
                    UiFactory.createMessageDialog("错误", "端口范围为1-65535！", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // The header size comes from the selected key ("0", "2" or "4"); an empty or
                // non-numeric key falls back to 0.
                ComBoxItemBean bean = (ComBoxItemBean) pcbHeaderSize.getSelectedItem();
                String headerSize = bean.getKey();
                int size;
                if (StringUtil.isNull(headerSize)) {
                    size = 0;
                } else {
                    if (!StringUtil.isNumber(headerSize)) {
                        size = 0;
                    } else {
                        size = Integer.parseInt(headerSize);
                    }
                }
                // This branch creates and registers the client and gives the send area the
                // factory's clients, but does not call create(); starting the connection is left
                // to the next click.
                currentClient = factory.createClient("Client", ip.trim(), Integer.parseInt(port), connAlways, size);
                factory.addHandler("ClientEvent", new JsonMessageHandler());
                //Channel赋值
                sendItem.setChannels(factory.getClients());
                uLock = false;
            } else {//开启或关闭客户端
                // tryConnection stays true until a tick sees the client connected, so the button
                // starts the client; after that it shuts the client down with auto-connect off so
                // it stays down.
                if (tryConnection) {//启动连接
                    //本次连接是否为自动重连
                    currentClient.setAutoConnect(connAlways);
                    currentClient.create();
                } else {
                    //需要停止客户端 并且 自动重连接
                    currentClient.setAutoConnect(false);
                    currentClient.shutDown();
                }
                uLock = false;
            }
        }

    }

    /**
     * 时钟循环处理
     */
    @Override
    public void OnServerTimeTickEvent() {
        // currentStatus holds the last observed state, so the label, enabling and log line change
        // only on a transition. For example, a connected client seen while currentStatus is false
        // switches the button to "断开", disables the inputs and sets currentStatus, and later
        // connected ticks return early.
        if (this.currentClient == null)
            return;
        if (this.currentClient.isConnected()) {
            if (this.currentStatus)
                return;
            this.btnLink.setText("断开");
            this.tryConnection = false;
            this.recvItem.WriteMessage("已连接到服务器");
            this.currentStatus = true;
            this.ipInfo.setEnabled(false);
            this.portInfo.setEnabled(false);
            this.pcbHeaderSize.setEnabled(false);
            this.cbIsConnAlways.setEnabled(false);
        } else {
            // Disconnection is handled the same way in reverse, re-enabling the inputs so settings
            // can be changed and the client rebuilt.
            if (!this.currentStatus)
                return;
            this.btnLink.setText("连接");
            this.tryConnection = true;
            this.recvItem.WriteMessage("已断开连接", Color.red);
            this.currentStatus = false;
            this.ipInfo.setEnabled(true);
            this.portInfo.setEnabled(true);
            this.pcbHeaderSize.setEnabled(true);
            this.cbIsConnAlways.setEnabled(true);
        }
    }

    /**
     * Called when the internal frame is closing. Registrations, the panel's own tick listener
     * among them, are removed even without a client, and auto-connect is turned off before close
     * so the client does not reconnect afterwards.
     */
    private void shutdown() {
        ServerTimeTickManager.getInstance().removeListener(this);
        factory.removeClient("Client");
        factory.clearHandler("Client");
        if (currentClient != null) {
            currentClient.setAutoConnect(false);
            // Only a JsonContentClient is closed explicitly; any other NetChannel is just dropped
            // after auto-connect is turned off.
            if (currentClient instanceof JsonContentClient) {
                ((JsonContentClient) currentClient).close();
            }
            currentClient = null;
        }
    }

}
