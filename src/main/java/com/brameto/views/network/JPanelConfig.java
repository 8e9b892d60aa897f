/*
 * Panel for editing a set of match rules, each mapping a key to content text; the key is built
 * from the selected filter's key, an optional rule name and index, and a keyword. Rules are kept
 * twice: as key/value rows in dt for the table and file saving, and in the rules map returned by
 * GetRules. addContent is the only place either grows, and loading clears both together, so they
 * hold the same keys. Rules can be loaded from a file (appended or replacing) and saved, and the
 * table is rebuilt from dt after each change.
 */
package com.brameto.views.network;

import com.brameto.common.utils.StringUtil;
import com.brameto.views.network.factory.UiFactory;
import com.brameto.views.network.tables.config.ConfigTable;
import com.brameto.views.network.tables.config.ConfigTableModel;
import com.brameto.views.network.tools.FileUtil;
import com.brameto.views.network.tools.InterceptorTools;
import com.brameto.views.network.ui.ComBoxItemBean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * 快捷配置管理器
 */
public class JPanelConfig extends JPanel {
    public static final String PanelName = "PanelConfig";
    private ArrayList<Map<String, Object>> dt; //规则数据集合
    private Map<String, String> rules;
    private JTextField key;
    private JTextField rule;
    private JTextField index;
    private JComboBox<ComBoxItemBean> filter;
    private JTextField content;
    private JButton btnAdd;
    private JButton btnLoad;
    private JButton btnSave;
    private JTable table;

    /**
     * Returns the field itself rather than a copy, so later edits made in this panel show through
     * to the caller.
     */
    public Map<String, String> GetRules() {
        return rules;
    }

    public JPanelConfig() {
        setLayout(new BorderLayout());
        //初始化各个组件
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.setMinimumSize(new Dimension(0, 0));
        Box top = UiFactory.createHorizontalBox();
        Box left = UiFactory.createVerticalBox();
        Box leftTop = UiFactory.createHorizontalBox();
        key = UiFactory.createTextBox(180);
        leftTop.add(UiFactory.createPanel("关键字:", key));
        rule = UiFactory.createTextBox(100);
        leftTop.add(UiFactory.createPanel("规则名:", rule));
        index = UiFactory.createTextBox(80);
        leftTop.add(UiFactory.createPanel("下标:", index));
        filter = UiFactory.createComboBox(100, InterceptorTools.GetTypes(),null);
        leftTop.add(UiFactory.createPanel("", filter));
        left.add(leftTop);
        Box leftBottom = UiFactory.createHorizontalBox();
        content = UiFactory.createTextBox(565);
        leftBottom.add(UiFactory.createPanel("内  容:", content));
        left.add(leftBottom);
        top.add(left);
        Box right = UiFactory.createHorizontalBox();
        btnAdd = UiFactory.createButton("添加条件", null);
        right.add(UiFactory.createPanel(btnAdd, 80, 70));
        btnLoad = UiFactory.createButton("加载文件", null);
        right.add(UiFactory.createPanel(btnLoad, 80, 70));
        btnSave = UiFactory.createButton("保存文件", null);
        right.add(UiFactory.createPanel(btnSave, 80, 70));
        top.add(right);
        controlPanel.add(top);
        //表格配置
        ConfigTable tablePanel = new ConfigTable();
        table = tablePanel.getTable();
        controlPanel.add(tablePanel);
        add(controlPanel, BorderLayout.CENTER);
        setBackground(Color.WHITE);

        dt = new ArrayList<>();
        rules = new HashMap<>();
        // Empty content is refused with a dialog, while an empty keyword makes the click do
        // nothing; an index, when given, must be digits.
        btnAdd.addActionListener((e) -> {
            //验证必填字段是否有填写
            if (StringUtil.isNull(content.getText())) {
                UiFactory.createMessageDialog("错误", "内容值不能为空", JOptionPane.ERROR_MESSAGE);
                return;
            }
            String condition = key.getText();
            String ruleName = rule.getText();
            String ruleIndex = index.getText();
            if (StringUtil.isNull(condition))
                return;
            if (!StringUtil.isNull(ruleIndex)) {
                if (!StringUtil.isNumber(ruleIndex)) {
                    //位置下标必须为纯数字
                    UiFactory.createMessageDialog("错误", "位置下标必须为纯数字", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // With filter key F and keyword "abc", four key shapes result: no name or index gives
            // "Fabc"; index 2 alone gives "2Fabc" (an index below 1 is refused); name "r" alone
            // gives "r:0Fabc"; name "r" with index 3 gives "r:3Fabc".
            if (StringUtil.isNull(ruleName) && StringUtil.isNull(ruleIndex)) {
                doAddCondition("0", condition);
            } else if (StringUtil.isNull(ruleName) && !StringUtil.isNull(ruleIndex)) {
                if (Integer.parseInt(ruleIndex) < 1) {
                    //位置下标必须大于0
                    UiFactory.createMessageDialog("错误", "位置下标必须大于0", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                doAddCondition(ruleIndex, condition);
            } else if (!StringUtil.isNull(ruleName) && StringUtil.isNull(ruleIndex)) {
                doAddCondition(ruleName + ":0", condition);
            } else {
                // No lower bound is checked here, so name "r" with index 0 is accepted and gives
                // the same key as name "r" alone.
                doAddCondition(ruleName + ":" + ruleIndex, condition);
            }
            refresh();
        });
        btnLoad.addActionListener((e) -> {
            if (btnLoad == null)
                return;
            JFileChooser fileChooser = new JFileChooser();
            int returnVal = fileChooser.showOpenDialog(btnLoad);
            if (returnVal != JFileChooser.APPROVE_OPTION)
                return;
            String path = fileChooser.getSelectedFile().getAbsolutePath();
            Map<String, Object> dataList = FileUtil.ReadConfigFile(path);
            // An empty result from ReadConfigFile stops with a warning before the
            // append-or-replace question is asked.
            if (dataList.size() < 1) {
                UiFactory.createMessageDialog("警告", "无数据", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // A confirm result of 0 appends to the current rules, and any other result clears dt
            // and rules first; each key already present shows its own error dialog and keeps its
            // existing value.
            int result = UiFactory.createConfirmDialog("提示", "是否追加,注意!所有重复键会被忽略");
            if (result != 0) {
                dt.clear();
                rules.clear();
            }
            for (String key : dataList.keySet()) {
                // Each loaded value is stored as its toString text.
                addContent(key, dataList.get(key).toString());
            }
            refresh();
        });
        btnSave.addActionListener((e) -> {
            // Saving an empty set is refused before any file dialog opens.
            if (dt.size() < 1) {
                UiFactory.createMessageDialog("警告", "当前无数据, 导出操作取消", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (btnSave == null)
                return;
            JFileChooser fileChooser = new JFileChooser();
            // The save dialog proposes "rule.Config", and the result dialog uses the warning icon
            // for both success and failure.
            fileChooser.setSelectedFile(new File("rule.Config"));
            int returnVal = fileChooser.showSaveDialog(btnSave);
            if (returnVal != JFileChooser.APPROVE_OPTION)
                return;
            String path = fileChooser.getSelectedFile().getAbsolutePath();
            boolean flag = FileUtil.WriteConfigFile(path, dt);
            UiFactory.createMessageDialog("提示", flag ? "保存成功" : "保存失败", JOptionPane.WARNING_MESSAGE);
            refresh();
        });
    }

    /**
     * Empties the model's rows, then re-adds one row per dt entry in insertion order (key, then
     * value), so the table mirrors dt.
     */
    private void refresh() {
        table.removeAll();
        ConfigTableModel model = (ConfigTableModel) table.getModel();
        model.getDataVector().clear();
        model.fireTableDataChanged();
        table.updateUI();
        model.fireTableDataChanged();
        for (Map<String, Object> client : dt) {
            Vector<Object> vector = new Vector<>();
            vector.add(client.get("key"));
            vector.add(client.get("value"));
            //追加行数据
            model.addRow(vector);
        }
    }

    private void doAddCondition(String index, String condition) {
        ComBoxItemBean bean= (ComBoxItemBean) filter.getSelectedItem();
        String nCondition = bean.getKey() + condition;
        String key;
        // Index "0" means no name and no index, so the key is just the filter key plus the
        // keyword; any other index string, including "r:0", is put in front.
        if (index.equals("0")) {
            key = nCondition;
        } else {
            key = index + nCondition;
        }
        addContent(key, content.getText());
    }

    /**
     * A linear scan over dt rejects a duplicate key with a dialog and keeps the first value;
     * otherwise the pair is added to dt and rules together.
     */
    private void addContent(String key, String value) {
        for (Map<String, Object> row : dt) {
            if (!row.get("key").equals(key))
                continue;
            //关键字'key'已存在
            UiFactory.createMessageDialog("错误", "关键字'" + key + "'已存在", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Map<String, Object> dr = new HashMap<>();
        dr.put("key", key);
        dr.put("value", value);
        dt.add(dr);
        rules.put(key, value);
    }

}
