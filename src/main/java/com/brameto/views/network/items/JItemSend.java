/*
 * A Swing panel where the user writes command text and sends it to every selected and connected
 * network channel, with the results logged to the attached JItemRecv. The Send button and the
 * timed-send checkbox both copy the editor text into messages and submit doSendOnce or doSendTask
 * to an executor created on first use. sendMessageToServer splits messages at <s-N> pause markers
 * and skips segments starting with #. It expands $(...) and *(...) placeholders through doMessage
 * and getValueRange, and send turns each result into bytes and writes it to the channels.
 * isTaskRun lets only one send task run at a time, the running loop re-reads isTime, and
 * currentIndexs keeps each $() placeholder's position between sends until the next key release.
 */
package com.brameto.views.network.items;

import com.brameto.common.log.LogManager;
import com.brameto.common.utils.StringUtil;
import com.brameto.net.base.NetChannel;
import com.brameto.views.network.factory.UiFactory;
import com.brameto.views.network.tools.FileUtil;
import com.brameto.views.network.ui.ComBoxItemBean;
import com.brameto.views.network.ui.STextPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class JItemSend extends JPanel {

    protected static final Logger logger = Logger.getLogger(JItemSend.class);
    private final JSplitPane splitPane;

    private boolean isTime; //是否开启了自动发送任务
    private boolean isHex; //发送的数据是否是16进制的
    /**
     * Only 2 and 4 reach the channel as a length size; any other value is sent as 0.
     */
    private int headerSize; //网络包头部带的长度位，可取值0,2,4

    private final AtomicBoolean isTaskRun = new AtomicBoolean(false); //自动发送任务是否在运行
    private String messages = ""; //要发送的指令内容
    /**
     * Holds one entry per $() placeholder, in the order the placeholders appear, and each entry is
     * the index of the value to use next.
     */
    private ArrayList<Integer> currentIndexs; //指令解析器中当前使用的值的索引

    private JItemRecv recv;
    /**
     * Keyed channel map; send writes to its values, and while it is null sendMessageToServer
     * returns without sending.
     */
    private Map<String, NetChannel> list;
    private JComboBox<ComBoxItemBean> pcbHeaderSize;
    private JCheckBox cbIsHex;
    private JCheckBox cbIsTime;
    private STextPane tbContentSend;
    private JLabel tbByteCount; //发送框中字节数量的显示窗口
    private JSpinner tbTime; //自动发送时间间隔的设置窗口
    private JButton openButton;
    private JButton saveButton;
    /**
     * Created on the first send or timed start as a cached pool, so sends and their sleeps run off
     * the event thread.
     */
    private ExecutorService executor;

    public JItemSend() {
        setLayout(new BorderLayout());

        JPanel left = createLeftSplitPaneControls();
        JPanel right = createRightSplitPaneControls();

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        splitPane.setContinuousLayout(true);
        splitPane.setOneTouchExpandable(false);
        splitPane.setDividerLocation(160);
        splitPane.setDividerSize(5);
        this.add(splitPane, BorderLayout.CENTER);
        this.setBackground(Color.white);

        currentIndexs = new ArrayList<>();
    }

    public boolean getIsHex() {
        return isHex;
    }

    public void setRecvItem(JItemRecv itemRecv) {
        recv = itemRecv;
    }

    public void setChannels(Map<String, NetChannel> channelsList){
        this.list = channelsList;
    }

    /**
     * The flag is inverted: true disables the combo box and false enables it, and both reset to
     * the first entry with headerSize 0.
     */
    public void enableHeaderSize(boolean enable) {
        pcbHeaderSize.setSelectedIndex(0);
        headerSize = 0;
        pcbHeaderSize.setEnabled(!enable);
    }

    /**
     * 描述：指令解析
     *
     * @param msg 要解析的原始指令
     * @return 返回可以发送的指令
     */
    private String doMessage(String msg) {
        // *(...) takes a random value from its range, while $(...) steps through its range using
        // the matching currentIndexs entry. For example "A$(1-3)" gives A1, A2, A3 and then A1
        // again on four sends. In hex mode each chosen value is read as a decimal byte and written
        // as two hex digits, so "$(10,255)" gives 0A and then FF.
        Random random = new Random();
        String rule = "(\\$|\\*)\\(.*?\\)";
        int i = 0;//用于表示$(...)中值的索引
        Pattern r = Pattern.compile(rule);
        Matcher match = r.matcher(msg);
        // The pattern is lazy and stops at the first ")", so each match covers exactly one
        // placeholder.
        while (match.find()) {
            String value = match.group();
            String item;
            if (value.contains("*")) {
                String newValue = value.replace("*(", "");
                newValue = newValue.replace(")", "");
                String[] values = getValueRange(newValue);
                int index = random.nextInt(values.length);
                item = values[index];
            } else {
                String newValue = value.replace("$(", "");
                newValue = newValue.replace(")", "");
                String[] values = getValueRange(newValue);
                int currentIndex = 0;
                // A placeholder seen for the first time gets a new entry starting at 0; i counts
                // only $() placeholders, so *() ones do not shift the positions.
                if (i < currentIndexs.size()) {
                    currentIndex = currentIndexs.get(i);
                } else {
                    currentIndexs.add(currentIndex);
                }
                // Wraps to the first value when the cursor has passed the end, and also when the
                // range got shorter since the last send.
                if (currentIndex >= values.length) {
                    currentIndex = 0;
                    currentIndexs.set(i, 0);
                }
                item = values[currentIndex];
                int index = currentIndexs.get(i);
                // Stores the index after the one just used, so the next send moves one step along.
                currentIndexs.set(i, ++index);
                i++;
            }
            String beginMsg = msg.substring(0, match.start());
            String endMsg = msg.substring(match.start() + value.length());
            if (isHex) {
                try {
                    int intValue = Integer.valueOf(item, 10);
                    // A value outside 0-255, or one that is not a decimal number, writes an error
                    // and returns an empty string, which send ignores.
                    if (intValue >= 0 && intValue <= 255) {
                        byte hexValue = (byte) intValue;
                        msg = beginMsg + String.format("%02X", hexValue) + endMsg;
                    } else {
                        recv.WriteMessage("Java版16进制Byte字节取值范围是0-255，请检查后重试", Color.red);
                        return "";
                    }
                } catch (Exception e) {
                    recv.WriteMessage("Java版16进制Byte字节取值范围是0-255，请检查后重试", Color.red);
                    return "";
                }
            } else {
                msg = beginMsg + item + endMsg;
            }
            // 替换后的指令需要重新匹配
            match = r.matcher(msg);
        }
        return msg;
    }

    /**
     * 描述：解析规则
     *
     * @param item 要解析的规则内容
     */
    private String[] getValueRange(String item) {
        // Commas are checked first, so "1-3,7" gives the literal items "1-3" and "7" without
        // expanding the range. Otherwise "3-6" expands to 3, 4, 5, 6, and text with no comma or
        // dash is its own single value.
        try {
            if (item.contains(",")) {
                return item.split(",");
            }
            if (item.contains("-")) {
                String[] bounds = item.split("-");
                if (bounds.length > 1) {
                    int first = Integer.parseInt(bounds[0]);
                    int last = Integer.parseInt(bounds[1]);
                    // The range includes both ends: "3-6" gives 6 - 3 + 1 = 4 values, and a
                    // reversed range such as "6-3" gives -2, which raises the error below.
                    int count = last - first + 1;
                    if (count < 1)
                        throw new IllegalArgumentException(item);
                    String[] value = new String[count];
                    for (int i = 0; i < count; i++) {
                        value[i] = (first + i) + "";
                    }
                    return value;
                } else {
                    // Text such as "5-" splits into a single part, so the dash is dropped and "5"
                    // is the only value.
                    return new String[]{item.replace("-", "")};
                }
            }
            return new String[]{item};
        } catch (Exception e) {
            recv.WriteMessage("规则解析失败！请检查后重试:" + item, Color.red);
            // A failed rule becomes one empty value, so the caller's random pick and index still
            // find an element.
            return new String[]{""};
        }
    }

    /**
     * 描述：发送单条指令
     *
     * @param msg 要发送的指令
     */
    private void send(String msg) {
        // Null or empty text, including the empty result of a failed placeholder expansion, sends
        // nothing and logs nothing.
        if(StringUtil.isNull(msg)){
            return;
        }
        // In hex mode the text is parsed by StringUtil; otherwise it is encoded with the platform
        // default charset.
        byte[] message = isHex ? StringUtil.stringToByteArray(msg) : msg.getBytes();
        boolean isSend = false;
        Collection<NetChannel> clients = list.values();
        // Every channel that is both selected and connected gets the same byte array, and one such
        // channel is enough to count the send as done.
        for(NetChannel client : clients){
            if(client.isSelected() && client.isConnected()){
                if(headerSize == 2 || headerSize == 4){
                    client.sendContentWithLength(message, headerSize);
                }else{
                    client.sendContentWithLength(message, 0);
                }
                isSend = true;
            }
        }
        if(recv != null){
            if(isSend) {
                String info = "S-[" + StringUtil.getDateNow("HH:mm:ss") + "] --> " + msg;
                recv.WriteMessage(info,Color.red);
            }
            else {
                String info = "发送失败！未发现可用连接！";
                recv.WriteMessage(info,Color.red);
            }
        }
    }

    /**
     * 描述：按顺序发送全部指令
     */
    private void sendMessageToServer(){
        if(StringUtil.isNull(messages))
            return;

        if (this.list == null)
            return;

        // Only CRLF pairs are removed, so lines written on separate rows join into one command
        // unless a marker separates them.
        messages = messages.replace("\r\n","");

        // "AA<s-500>BB<s->CC" splits into AA, BB and CC, and the loop below fills the pause list
        // as "500", "" and an unset last slot. So AA is followed by a 500 ms pause and BB and CC
        // by none.
        String[] msgList = messages.split("<s-[0-9]*>");
        String[] sleepList = new String[msgList.length];

        String rule = "<s-([0-9]*)>";
        int j = 0;
        Pattern r = Pattern.compile(rule);
        Matcher match = r.matcher(messages);
        // The pattern has one group, so each marker found stores its digits in the next pause
        // slot, in text order.
        while (match.find()) {
            int groupCount = match.groupCount();
            if(groupCount == 1){
                String sleepTime = match.group(1);
                sleepList[j] = sleepTime;
                j++;
            }
        }
        for(int i = 0; i < msgList.length; i++){
            String message = msgList[i];
            // A skipped # segment also skips the pause that follows it.
            if(message.startsWith("#"))
                continue;
            // 使用$()或者*()并设置了范围的情况下开启解析
            if(message.contains("*(") || (message.contains("$(")))
                if(message.contains("-") || message.contains(","))
                {
                    String msg = doMessage(message);
                    send(msg);
                }
                else
                    send(message);
            else
                send(message);
            // "<s->" splits without a pause.
            if(!StringUtil.isNull(sleepList[i])){
                try {
                    // The pause is in milliseconds and runs on the executor thread, so the UI
                    // stays responsive.
                    Thread.sleep(Integer.parseInt(sleepList[i]));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 描述：开始定时发送任务
     * @param interval 任务执行时间间隔
     */
    private void doSendTask(String interval) {
       // isTaskRun stops a single send and a timed task from running at once on the executor. It
       // is tested and set in one step, so of two tasks started together only one runs.
       if (!isTaskRun.compareAndSet(false, true)) {
            UiFactory.createMessageDialog("错误", "发送任务正在执行", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A null or empty interval falls back to 1000 ms, and anything below 5 ms is refused with
        // a dialog; that path also clears isTaskRun, or no send could start again.
        String time = interval;
        if (interval == null) {
            time = "1000";
        }
        if (StringUtil.isNull(time)) {
            time = "1000";
        }
        if (Integer.parseInt(time) < 5) {
            UiFactory.createMessageDialog("错误", "间隔时间最少为5毫秒", JOptionPane.WARNING_MESSAGE);
            isTaskRun.set(false);
            return;
        }
        // The do-while sends at least once; isTime is re-read after each pass and after each
        // sleep, so unticking stops the loop after the current pass or pause.
        do {
            sendMessageToServer();
            if (!isTime)
                break;
            try {
                Thread.sleep(Integer.parseInt(time));
            } catch (Exception e) {
                // If the sleep fails it waits a fixed 1000 ms and keeps looping.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }
        while (isTime);
        // Clearing the flag here lets the next single or timed send start.
        isTaskRun.set(false);
    }

    /**
     * 描述：开始单次发送任务
     */
    private void doSendOnce() {
        if (!isTaskRun.compareAndSet(false, true)) {
            UiFactory.createMessageDialog("错误", "发送任务正在执行", JOptionPane.WARNING_MESSAGE);
            return;
        }
        sendMessageToServer();
        // The flag is cleared before doSendTask is called below, because doSendTask sets it itself
        // and would otherwise refuse to start.
        isTaskRun.set(false);
        // 定时发送在单次发送进行中被勾选时, 单次发送结束后开始定时任务
        if (isTime)
            doSendTask(tbTime.getValue().toString());
    }

    /**
     * 描述：统计要发送的指令长度并显示在了用户界面上
     */
    private void statisticsByteCount(){
        String text = tbContentSend.getText();
        if(StringUtil.isNull(text)){
            tbByteCount.setText("0");
            return;
        }
        // Hex text counts space-separated tokens, so "0A FF 10" shows 3; plain text counts
        // characters, not encoded bytes.
        int count = (isHex ? text.trim().split(" ").length : text.length());
        tbByteCount.setText(count + "");
    }

    private JPanel createRightSplitPaneControls() {
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.setMinimumSize(new Dimension(0, 0));

        STextPane editor = new STextPane();
        editor.setEditable(true);
        editor.setBorder(null);
        editor.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {

            }
            @Override
            public void keyPressed(KeyEvent e) {

            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Any edit resets every $() cursor, so the next send starts each range at its
                // first value again.
                if(currentIndexs.size() != 0)
                    currentIndexs.clear();
                statisticsByteCount();
            }
        });
        tbContentSend = editor;
        JScrollPane scroller = new JScrollPane();
        JViewport vp = scroller.getViewport();
        vp.add(editor);
        controlPanel.add(scroller);

        Box box = UiFactory.createHorizontalBox();
        JLabel label = new JLabel("0");
        label.setSize(new Dimension(30,30));
        tbByteCount = label;
        box.add(label);
        box.add(Box.createHorizontalGlue());
        // The editor text is copied into messages on the event thread before the task is
        // submitted, so the task sends that copy.
        box.add(UiFactory.createPanel(UiFactory.createButton("发送", e -> {
            if(StringUtil.isNull(tbContentSend.getText())){
                return;
            }
            messages = tbContentSend.getText();
            if (executor == null)
                executor = Executors.newCachedThreadPool();
            executor.submit(this::doSendOnce);
        }), 75, 30));
        controlPanel.add(box);

        return controlPanel;
    }

    /**
     * 描述：Hex发送按钮选中状态改变后的回调方法
     */
    private class CbIsHexItemListener implements ItemListener{

        /**
         * Switching hex mode converts the whole editor text while keeping placeholders as typed.
         * When hex is turned on, the text before each placeholder goes through
         * StringUtil.byteArrayToString and a space is added after it and after the placeholder.
         * When hex is turned off, that text is parsed back with StringUtil.stringToByteArray.
         */
        @Override
        public void itemStateChanged(ItemEvent e) {

            isHex = cbIsHex.isSelected();

            String text = tbContentSend.getText().trim();
            if(StringUtil.isNull(text)) //如果文本是空的，就不需要转换了，直接离开
            {
                messages = "";
                return;
            }
            try {
                String tempValue = text;
                String msgValue = "";
                String rule = "(\\$|\\*)\\(.*?\\)";
                boolean flag;
                do {
                    Pattern r = Pattern.compile(rule);
                    Matcher match = r.matcher(tempValue);
                    flag = match.find();
                    if(flag) {
                        String value = match.group();
                        String beginMsg = tempValue.substring(0, match.start());
                        String endMsg = tempValue.substring(match.start() + value.length());

                        if(cbIsHex.isSelected()) {
                            if(!StringUtil.isNull(beginMsg))
                                beginMsg = StringUtil.byteArrayToString(beginMsg.getBytes()) + " ";
                            value = value + " ";
                        }else {
                            if(!StringUtil.isNull(beginMsg))
                                beginMsg = new String(StringUtil.stringToByteArray(beginMsg));
                        }
                        msgValue += beginMsg + value;
                        tempValue = endMsg;
                    }else{
                        if(StringUtil.isNull(tempValue)) {
                            // When the text ends with a placeholder, only the trailing space added
                            // after it is trimmed.
                            msgValue = msgValue.trim();
                        }
                        else {
                            if(cbIsHex.isSelected())
                                msgValue += StringUtil.byteArrayToString(tempValue.getBytes());
                            else
                                msgValue += new String(StringUtil.stringToByteArray(tempValue));
                        }
                    }
                } while (flag);
                tbContentSend.setText(msgValue);
            } catch (Exception ex) {
                LogManager.LogError(logger, "catch a exception:" + ex.getMessage());
            }
            // Refreshed even after a failed conversion, so messages always matches the editor.
            messages = tbContentSend.getText();
        }
    }

    private JPanel createLeftSplitPaneControls() {
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.setMinimumSize(new Dimension(0, 0));

        Box box = UiFactory.createVerticalBox();
        cbIsHex = UiFactory.createCheckBox("HEX发送",new CbIsHexItemListener());
        box.add(cbIsHex);
        controlPanel.add(box);

        box = UiFactory.createVerticalBox();
        ArrayList<ComBoxItemBean> dataList = new ArrayList<>();
        dataList.add(new ComBoxItemBean("0","无长度位"));
        dataList.add(new ComBoxItemBean("2","2长度位"));
        dataList.add(new ComBoxItemBean("4","4长度位"));
        // The chosen entry's key, "0", "2" or "4", becomes headerSize; a missing or non-numeric
        // key falls back to 0.
        pcbHeaderSize = (UiFactory.createComboBox(100,dataList, e->{
            ComBoxItemBean bean = (ComBoxItemBean) pcbHeaderSize.getSelectedItem();
            String size = bean.getKey();
            if(StringUtil.isNull(size)){
                headerSize = 0;
            }else if(!StringUtil.isNumber(size)){
                headerSize = 0;
            }else{
                headerSize = Integer.parseInt(size);
            }
            messages = tbContentSend.getText();
        }));
        box.add(UiFactory.createPanel("长度：", pcbHeaderSize));
        tbTime = UiFactory.createSpinner(100, 1000, 10, 100000, 100);
        box.add(UiFactory.createPanel("间隔：" , tbTime));
        controlPanel.add(box);

        box = UiFactory.createVerticalBox();
        // Ticking the box stores the current editor text in messages before any timed task reads
        // it.
        cbIsTime = UiFactory.createCheckBox("定时发送", e -> {
            messages = tbContentSend.getText();
            if (cbIsTime.isSelected()) {
                isTime = true;
                // A task already running picks up the new isTime value: a timed task keeps looping
                // and a single send starts the timed task when it ends. Only when no task runs is
                // one started here.
                if(!isTaskRun.get()){
                    if (executor == null)
                        executor = Executors.newCachedThreadPool();
                    executor.submit(()->{
                        doSendTask(tbTime.getValue().toString());
                    });
                }
            } else {
                // Unticking only clears the flag; a running timed loop sees it after its current
                // pass or pause and then ends.
                isTime = false;
            }
        });
        box.add(cbIsTime);
        controlPanel.add(box);

        box = UiFactory.createHorizontalBox();
        box.add(Box.createRigidArea(UiFactory.HGAP5));
        // A loaded file replaces the editor text; an empty or unreadable file shows a dialog and
        // leaves the editor unchanged.
        openButton = UiFactory.createButton("载入文件",(e -> {
            if(openButton == null){
                return;
            }
            JFileChooser fileChooser = new JFileChooser();
            int returnVal = fileChooser.showOpenDialog(openButton);
            if(returnVal != JFileChooser.APPROVE_OPTION)
                return;
            String path = fileChooser.getSelectedFile().getAbsolutePath();
            String data = FileUtil.ReadText(path);
            if(StringUtil.isNull(data)) {
                UiFactory.createMessageDialog("提示", "无数据", JOptionPane.WARNING_MESSAGE);
                return;
            }
            tbContentSend.setText(data);
        }));
        box.add(UiFactory.createPanel(openButton, 80, 30));
        box.add(Box.createRigidArea(UiFactory.HGAP5));
        // Saves the editor text as typed, with send_config.msg as the suggested name, and reports
        // the result in a dialog.
        saveButton = UiFactory.createButton("保存数据",(e -> {
            if(tbContentSend.getText().length() < 1)
            {
                UiFactory.createMessageDialog("提示", "当前无数据, 导出操作取消", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The open button is used as the parent of the save dialog, so the dialog is shown
            // only once that button exists.
            if(openButton == null){
                return;
            }
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setSelectedFile(new File("send_config.msg"));
            int returnVal = fileChooser.showSaveDialog(openButton);
            if(returnVal != JFileChooser.APPROVE_OPTION)
                return;
            String path = fileChooser.getSelectedFile().getAbsolutePath();
            boolean flag = FileUtil.SaveText(path, tbContentSend.getText());
            UiFactory.createMessageDialog("提示", flag ? "保存成功":"保存失败", JOptionPane.WARNING_MESSAGE);
        }));
        box.add(UiFactory.createPanel(saveButton, 80, 30));
        box.add(Box.createHorizontalGlue());
        controlPanel.add(box);

        controlPanel.add(Box.createVerticalGlue());

        return controlPanel;
    }

}
