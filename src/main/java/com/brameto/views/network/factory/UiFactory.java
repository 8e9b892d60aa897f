/*
 * Static helpers that build Swing widgets with fixed sizes and top-left alignment, so that forms
 * made from nested BoxLayout boxes line up. Text boxes, combo boxes, spinners and button panels
 * get the same maximum and preferred size, which keeps BoxLayout from stretching them. createPanel
 * pairs a label with a control, or wraps a button in a fixed-size cell. The two dialog helpers
 * block the caller until the user answers.
 */
package com.brameto.views.network.factory;

import com.brameto.views.network.ui.ComBoxItemBean;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

public class UiFactory {
    /**
     * Gap sizes for Box.createRigidArea: the named size lies on one axis and the other axis is 1
     * pixel, so a gap barely adds to the box's cross size.
     */
    public static final Dimension HGAP5 = new Dimension(5,1);
    public static final Dimension HGAP3 = new Dimension(3,1);
    public static final Dimension VGAP5 = new Dimension(1,5);
    public static final Dimension VGAP10 = new Dimension(1,10);
    public static final Dimension HGAP15 = new Dimension(15,1);
    public static final Dimension VGAP15 = new Dimension(1,15);

    /**
     * 创建垂直放置的盒子
     * @return Box
     */
    public static Box createVerticalBox() {
        Box box = Box.createVerticalBox();
        // BoxLayout offsets children whose alignments differ, so every box made here uses 0 (left
        // and top) to line up with the other boxes from this factory.
        box.setAlignmentX(0f);
        box.setAlignmentY(0f);
        return box;
    }

    /**
     * 创建水平放置的盒子
     * @return Box
     */
    public static Box createHorizontalBox() {
        Box box = Box.createHorizontalBox();
        box.setAlignmentX(0f);
        box.setAlignmentY(0f);
        return box;
    }

    /**
     * The frame is never made visible. It only owns the modal dialog, which blocks until
     * dismissed, and is disposed with it.
     */
    public static void createMessageDialog(String title, String info, int messageType) {
        JFrame frame = new JFrame(title);
        frame.setSize(400, 400);
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JOptionPane.showMessageDialog(frame, info, title, messageType);
        frame.dispose();
    }

    /**
     * Blocks until answered and returns the JOptionPane result: YES_OPTION, NO_OPTION,
     * CANCEL_OPTION, or CLOSED_OPTION if the window is closed. The owner frame is disposed before
     * returning.
     */
    public static int createConfirmDialog(String title, String info) {
        JFrame frame = new JFrame(title);
        frame.setSize(400, 400);
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        int result = JOptionPane.showConfirmDialog(frame, info, title, JOptionPane.YES_NO_CANCEL_OPTION);
        frame.dispose();
        return result;
    }

    /**
     * 创建复选框按钮JCheckBox
     * @param name 名称
     * @param item 选择事件处理方法
     * @return JCheckBox
     */
    public static JCheckBox createCheckBox(String name, ItemListener item) {
        JCheckBox checkBox = new JCheckBox(name);
        // Starts unchecked, and setSelected(false) on an unchecked box fires no item event, so the
        // listener only sees user changes.
        checkBox.setSelected(false);
        checkBox.addItemListener(item);
        return checkBox;
    }

    /**
     * 创建按钮组件JButton
     * @param name 名称
     * @param action 事件方法
     * @return JButton
     */
    public static JButton createButton(String name, ActionListener action) {
        JButton button = new JButton(name);
        button.addActionListener(action);
        return button;
    }

    /**
     * 创建文本框JTextField
     * @param width 最大宽度
     * @return JTextField
     */
    public static JTextField createTextBox(int width) {
        JTextField textBox = new JTextField();
        // Maximum and preferred sizes are set together so that BoxLayout keeps the field at a
        // height of 30 and a width of at most `width`, instead of stretching it to fill the row.
        textBox.setMaximumSize( new Dimension(width, 30));
        textBox.setPreferredSize(new Dimension(width, 30));
        return textBox;
    }

    /**
     * 创建下拉单框表JComboBox
     * @param width 宽度
     * @param list 显示数据
     * @param action 事件
     * @return JComboBox<ComBoxItemBean>
     */
    public static JComboBox<ComBoxItemBean> createComboBox(int width, ArrayList<ComBoxItemBean> list, ActionListener action) {
        // A null list gives an empty combo box; callers can add items to it later.
        if(list == null) list = new ArrayList<>();
        // The array sized to the list lets toArray fill it in place, giving the typed array that
        // the JComboBox constructor needs.
        ComBoxItemBean[] beans = new ComBoxItemBean[list.size()];
        JComboBox<ComBoxItemBean> comboBox = new JComboBox<>(list.toArray(beans));
        comboBox.addActionListener(action);
        // The renderer shows each bean's getValue() text instead of its toString(). A null value,
        // as when nothing is selected, renders as an empty cell.
        comboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

                String html;
                if (value == null) {
                    html = "";
                } else {
                    ComBoxItemBean item = (ComBoxItemBean) value;
                    html = item.getValue();
                }
                return super.getListCellRendererComponent(list, html, index, isSelected, cellHasFocus);
            }
        });
        comboBox.setMaximumSize(new Dimension(width, 30));
        comboBox.setPreferredSize(new Dimension(width, 30));
        return comboBox;
    }

    /**
     * 创建数值控制区JSpinner
     * @param width 宽度
     * @param value 初始值
     * @param min 最小值
     * @param max 最大值
     * @param step 步进
     * @return JSpinner
     */
    public static JSpinner createSpinner(int width, int value, int min, int max, int step) {
        // SpinnerNumberModel throws IllegalArgumentException unless min <= value <= max, so a bad
        // range fails right here.
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, min, max, step));
        spinner.setMaximumSize( new Dimension(width, 30));
        spinner.setPreferredSize(new Dimension(width, 30));
        return spinner;
    }

    /**
     * 创建打包组件JPanel
     * @param name 名称
     * @param component 组件
     * @return JPanel
     */
    public static JPanel createPanel(String name, Component component) {
        JLabel label = new JLabel(name);
        label.setLabelFor(component);
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(3,3,3,3));
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        // The panel uses BoxLayout, which ignores the BorderLayout constraints. The label, a
        // 5-pixel gap and the component are laid out left to right in the order they are added.
        panel.add(label, BorderLayout.WEST);
        panel.add(Box.createRigidArea(HGAP5));
        panel.add(component, BorderLayout.CENTER);
        return panel;
    }

    /**
     * 创建打包按钮组件JPanel
     * @param button 按钮
     * @param width 最大宽度
     * @param height 最大高度
     * @return JPanel
     */
    public static JPanel createPanel(JButton button, int width, int height) {
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(0,3,0,3));
        // A 1x1 GridLayout makes the button fill the whole panel inside the 3-pixel side borders,
        // so the panel's fixed width and height decide the button's size.
        panel.setLayout(new GridLayout(1,1));
        panel.setMaximumSize(new Dimension(width, height));
        panel.setPreferredSize(new Dimension(width,height));
        panel.add(button);
        return panel;
    }
}
