/*
 * Runs a network server on a chosen port and header length, shows its traffic and lists its
 * connected clients. The first button click builds a JsonContentServer from the port spinner and
 * header combo box and wires the received, connect and disconnect handlers. It also hands the
 * client map to the send pane, and later clicks call create or shutDown on that same server. The
 * click does not update the button text or lock the inputs: the periodic tick does this by
 * comparing server.isConnected with currentStatus. Received bytes go to the receive pane, which
 * may return an automatic reply that is written back on the same channel.
 */
package com.brameto.views.network;

import com.brameto.business.OnTimeTickListener;
import com.brameto.business.ServerTimeTickManager;
import com.brameto.common.utils.StringUtil;
import com.brameto.net.base.NetChannel;
import com.brameto.net.base.events.OnReceivedEvent;
import com.brameto.net.server.NetServerManager;
import com.brameto.net.server.tools.JsonContentServer;
import com.brameto.net.server.tools.JsonServerClient;
import com.brameto.views.network.factory.UiFactory;
import com.brameto.views.network.items.JItemRecv;
import com.brameto.views.network.items.JItemSend;
import com.brameto.views.network.tables.client.ClientTable;
import com.brameto.views.network.tables.client.ClientTableModel;
import com.brameto.views.network.ui.ComBoxItemBean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.table.TableCellEditor;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;

/**
 * Of the InternalFrameListener methods, only the closing event does any work.
 */
public class JPanelServer extends JPanel implements OnTimeTickListener, InternalFrameListener {
    private final static Insets insets = new Insets(4, 8, 4, 8);
    public final static String PanelName = "PanelServer";
    /**
     * 防止高频率操作
     */
    private boolean uLock;
    /**
     * Null until the first click. It is set back to null when the port or header size changes
     * while currentStatus is false, so the next click builds a server with the new values.
     */
    private JsonContentServer server;
    /**
     * 为true时按钮启动服务，否则停止服务
     */
    private boolean tryConnection = true;
    /**
     * 当前连接状态
     */
    private boolean currentStatus;
    private JItemRecv recvItem;
    private JItemSend sendItem;
    /**
     * The keys are 0, 2 or 4, and the selected key becomes the header length passed to the server.
     */
    private JComboBox<ComBoxItemBean> pcbHeaderSize;
    private JSpinner portInfo;

    private JButton btnLink;
    private JTable dataGridLinkList;
    public String serverName;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * The argument is appended to PanelName to form serverName and prefixed with server_ to form
     * the log file name. For example, an argument of 1 gives PanelServer1 and server_1. The
     * receive and send panes are stacked with the divider at 460 pixels, and the control column
     * sits to their right at 670 pixels.
     */
    public JPanelServer(String serverName) {
        this.setLayout(new BorderLayout());
        this.recvItem = new JItemRecv();
        this.recvItem.setMinimumSize(new Dimension(0, 0));
        this.sendItem = new JItemSend();
        this.sendItem.setMinimumSize(new Dimension(0, 0));
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.recvItem, this.sendItem);
        splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        splitPane.setContinuousLayout(true);
        splitPane.setOneTouchExpandable(false);
        splitPane.setDividerLocation(460);
        splitPane.setDividerSize(5);
        JPanel control = createControl();
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, splitPane, control);
        split.setContinuousLayout(true);
        split.setOneTouchExpandable(false);
        split.setDividerLocation(670);
        split.setDividerSize(5);
        this.add(split, BorderLayout.CENTER);
        this.setBackground(Color.white);
        this.serverName = PanelName + serverName;
        this.recvItem.setLogFileName("server_"+serverName);
        this.sendItem.setRecvItem(this.recvItem);
        // The panel stays registered with the tick manager singleton until its frame closes, and
        // its tick method runs on every tick.
        ServerTimeTickManager.getInstance().addListener(this);
    }

    private JPanel createControl() {
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.setMinimumSize(new Dimension(0, 0));
        Box box = UiFactory.createHorizontalBox();
        // 端口与长度设置区域
        Box div0 = UiFactory.createVerticalBox();
        portInfo = UiFactory.createSpinner(70,6666, 1, 100000, 1);
        portInfo.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Changing the port while stopped drops the built server, so the next click
                // rebuilds it on the new port. While the server is running, the tick handler has
                // disabled this spinner.
                if (!currentStatus && server != null) {
                    server = null;
                }
            }
        });
        div0.add(UiFactory.createPanel("端口：", portInfo));
        //创建下拉框
        ArrayList<ComBoxItemBean> dataList = new ArrayList<>();
        dataList.add(new ComBoxItemBean("0", "无"));
        dataList.add(new ComBoxItemBean("2", "2位"));
        dataList.add(new ComBoxItemBean("4", "4位"));
        // Like the port spinner, this drops a stopped server. It also turns the header-length
        // option of both panes off for key 0 and on for 2 or 4.
        pcbHeaderSize = UiFactory.createComboBox(70, dataList, (e) -> {
            if (!currentStatus && server != null) {
                server = null;
            }
            ComBoxItemBean bean = (ComBoxItemBean) pcbHeaderSize.getSelectedItem();
            String value = bean.getKey();
            if (value.equals("0")) {
                recvItem.enableHeaderSize(false);
                sendItem.enableHeaderSize(false);
            } else {
                recvItem.enableHeaderSize(true);
                sendItem.enableHeaderSize(true);
            }
        });
        div0.add(UiFactory.createPanel("长度：", pcbHeaderSize));
        box.add(div0);
        //按钮组
        Box div1 = UiFactory.createVerticalBox();
        btnLink = UiFactory.createButton("启动", (e) -> {
            // uLock rejects a click while the previous one is still being handled. Each return
            // below clears it again.
            if (uLock) {
                UiFactory.createMessageDialog("提示", "操作正在进行， 请稍后！", JOptionPane.WARNING_MESSAGE);
                return;
            }
            uLock = true;
            // With no server, a click builds and wires one, then returns; the JsonContentServer
            // constructor already starts it. Later clicks stop or start that server.
            if (server == null) {
                String port = portInfo.getValue().toString();
                if (StringUtil.isNull(port)) {
                    uLock = false;
                    UiFactory.createMessageDialog("提示", "端口不能为空！", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (!StringUtil.isNumber(port)) {
                    uLock = false;
                    UiFactory.createMessageDialog("提示", "端口必须为数字！", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Only 2 to 5 digits up to 65535 are accepted, so the port must be from 10 to
                // 65535. For example, "100000" has 6 digits and "70000" is too big.
                if (port.length()<2||port.length()>5||Integer.parseInt(port)>65535) {
                    uLock = false;
                    UiFactory.createMessageDialog("提示", "端口范围为10-65535！", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                ComBoxItemBean bean = (ComBoxItemBean) pcbHeaderSize.getSelectedItem();
                String headerSize = bean.getKey();
                int size;
                // A missing or non-numeric key falls back to a header length of 0.
                if (StringUtil.isNull(headerSize)) {
                    size = 0;
                } else if (!StringUtil.isNumber(headerSize)) {
                    size = 0;
                } else {
                    size = Integer.parseInt(headerSize);
                }
                server = new JsonContentServer(Integer.parseInt(port), size);
                server.addReceivedEvent(new JsonMessageHandler());
                // Connect and disconnect events both rebuild the client table, queued to the event
                // dispatch thread whichever thread raises them.
                server.addActiveEvent((client,net)->{
                    SwingUtilities.invokeLater(this::refreshLinkList);
                });
                server.addInActiveEvent((client,net)->{
                    SwingUtilities.invokeLater(this::refreshLinkList);
                });
                // The send pane is given server.getClients(), the same map whose entries the
                // checkbox column updates.
                sendItem.setChannels(server.getClients());
                uLock = false;
                return;
            }
            // Only the tick handler sets tryConnection, so a click acts on the state seen at the
            // last tick.
            if (tryConnection) {
                server.create();
            } else {
                server.shutDown();
            }
            uLock = false;
        });
        div1.add(UiFactory.createPanel(btnLink, 75, 70));
        box.add(div1);
        controlPanel.add(box);
        //连接
        ClientTable table = new ClientTable();
        dataGridLinkList = table.getTable();
        // Column 1 is the checkbox column. When an edit there ends, the new value is copied into
        // the selected flag of the client whose id is in column 0 of the selected row, found
        // through server.getClients().
        TableCellEditor editor=dataGridLinkList.getColumnModel().getColumn(1).getCellEditor();
        editor.addCellEditorListener(new CellEditorListener() {
            @Override
            public void editingStopped(ChangeEvent e) {
                int row=dataGridLinkList.getSelectedRow();
                if(row!=-1)
                {
                    String id = dataGridLinkList.getValueAt(row, 0).toString();
                    boolean value = (Boolean)editor.getCellEditorValue();
                    server.getClients().get(id).setSelected(value);
                }
            }

            @Override
            public void editingCanceled(ChangeEvent e) {
            }
        });
        controlPanel.add(table);
        controlPanel.add(Box.createHorizontalGlue());
        return controlPanel;
    }

    /**
     * Rebuilds every row from scratch. The model data is cleared and shown empty first, then one
     * row is added per JsonServerClient: id, selected flag, IP and port. Other channel types are
     * skipped.
     */
    private void refreshLinkList() {
        if (server == null) {
            return;
        }
        dataGridLinkList.removeAll();
        ClientTableModel model=(ClientTableModel)dataGridLinkList.getModel();
        model.getDataVector().clear();
        model.fireTableDataChanged();
        dataGridLinkList.updateUI();
        for (NetChannel client : server.getClients().values()) {
            if (client instanceof JsonServerClient) {
                JsonServerClient c = (JsonServerClient) client;
                Vector<Object> vector = new Vector<>();
                vector.add(c.getId());
                vector.add(c.isSelected());
                vector.add(c.getServerIp().replace("/",""));
                vector.add(c.getServerPort());
                model.addRow(vector);
            }
        }
    }

    /**
     * 时间驱动
     */
    @Override
    public void OnServerTimeTickEvent() {
        // Called on each tick. Nothing changes until isConnected differs from currentStatus, so
        // the message and the control updates happen once per transition.
        if (server == null) {
            return;
        }
        if (server.isConnected()) {
            if(currentStatus){
                return;
            }
            // While running, the button means stop, and the port and header inputs are locked so
            // the running server cannot be discarded.
            btnLink.setText("停止");
            tryConnection = false;
            recvItem.WriteMessage("已启动服务");
            currentStatus = true;
            portInfo.setEnabled(false);
            pcbHeaderSize.setEnabled(false);
        } else {
            if(!currentStatus){
                return;
            }
            // While stopped, the button starts the same server object again, and the inputs reopen
            // so that changing one discards it.
            btnLink.setText("启动");
            tryConnection = true;
            recvItem.WriteMessage("已停止服务", Color.red);
            currentStatus = false;
            portInfo.setEnabled(true);
            pcbHeaderSize.setEnabled(true);
        }

    }

    @Override
    public void internalFrameOpened(InternalFrameEvent e) {

    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
        // Closing the frame removes the panel from the tick manager and stops the server.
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
     * For each received message, an automatic reply, if the receive pane returns one, is sent back
     * on the same channel first. Then the message is passed to the receive pane, and a sent reply
     * is logged in red afterwards.
     */
    private class JsonMessageHandler implements OnReceivedEvent {
        @Override
        public void messageReceived(Object sender, Channel channel, String message, Object content) {
            boolean callbackFlag = false;
            // content must be a byte array, otherwise this cast throws.
            String callbackContent = recvItem.doAutoCallback((byte[]) content);
            // A reply is only sent when the receive pane returns non-empty text and the event
            // comes from a NetServerManager.
            if (!StringUtil.isNull(callbackContent) && sender instanceof NetServerManager) {
                // In hex mode the reply text is converted by StringUtil.stringToByteArray.
                // Otherwise String.getBytes encodes it with the platform default charset.
                byte[] sendBuffer = sendItem.getIsHex() ? StringUtil.stringToByteArray(callbackContent) : callbackContent.getBytes();
                // Reply text that is not hex pairs gives no bytes in hex mode, and nothing is sent.
                if (sendBuffer != null) {
                    ChannelBuffer duplicateBuffer = ChannelBuffers.wrappedBuffer(sendBuffer);
                    channel.write(duplicateBuffer);
                    callbackFlag = true;
                }
            }
            // This runs whether or not a reply was sent. Only the log line below depends on
            // callbackFlag.
            recvItem.doJsonMessageHandler((byte[]) content,channel);
            if (!callbackFlag) {
                return;
            }
            try {
                // The reply log line is written after a 5 ms pause, and an interrupt just ends the
                // pause early.
                Thread.sleep(5);
            } catch (Exception ex) {
                //ignore
            }
            // A reply of OK sent at 09:15:30 is logged as A-[09:15:30] --> OK.
            String info = "A-[" + StringUtil.getDateNow("HH:mm:ss") + "] --> " + callbackContent;
            recvItem.WriteMessage(info, Color.red);
        }
    }

    /**
     * Setting server to null after shutDown makes any later refresh or tick return early.
     */
    private void shutdown() {
        ServerTimeTickManager.getInstance().removeListener(this);
        if (server != null) {
            server.shutDown();
            server = null;
        }
    }
}
