/*
 * Turns the widgets held in an InterceptorBuilderArgs into a set of receive filters. Each added
 * condition is filed under a key built from the rule name and position fields. Every key gets one
 * combo box in the interceptor container, listing the conditions added under it, with a
 * right-click menu to open its distributor window or remove the key. CheckReceive tests incoming
 * text against the selected condition of every key and forwards matches to that key's distributor.
 * The maps comboxs, conditions and distributes all share these keys.
 */
package com.brameto.views.network.tools;

import com.brameto.common.utils.StringUtil;
import com.brameto.views.main.InternalFrame;
import com.brameto.views.main.manager.ApplicationParams;
import com.brameto.views.network.JPanelRecvDistribute;
import com.brameto.views.network.factory.UiFactory;
import com.brameto.views.network.ui.ComBoxItemBean;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.collections.map.HashedMap;

public class InterceptorBuilder {

    /**
     * Follows the check box only after the box fires an action; until then it stays false,
     * whatever the box shows.
     */
    private boolean isDistribute;
    public InterceptorBuilder(InterceptorBuilderArgs args)
    {
        this.args = args;
        this.args.getCommit().addActionListener(new AddConditionActionListener());
        // Clear drops every key from all three maps and empties the container; repaint and
        // updateUI then refresh the emptied panel.
        this.args.getClear().addActionListener(e -> {
            conditions.clear();
            comboxs.clear();
            distributes.clear();

            args.getInterceptorContainer().removeAll();
            args.getInterceptorContainer().repaint();
            args.getInterceptorContainer().updateUI();

        });
        this.args.getIsDistribute().addActionListener(e -> isDistribute = args.getIsDistribute().isSelected());

        // Fills the rule combo from InterceptorTools.GetTypes; DoAddCondition later reads its
        // selected item.
        InitComBox();
    }

    private class AddConditionActionListener implements ActionListener{

        @Override
        public void actionPerformed(ActionEvent e) {
            // The limit counts keys, not conditions, and is checked first, so once ten keys exist
            // even a condition for an existing key is refused.
            if(comboxs.size() >= 10)
            {
                UiFactory.createMessageDialog("错误","最多只能添加10个条件",JOptionPane.ERROR_MESSAGE);
                return;
            }

            String ruleName = args.getRuleName().getText();
            String condition = args.getCondition().getText();
            String indexValue = args.getIndex().getText();
            // An empty condition is ignored without a message.
            if(StringUtil.isNull(condition)) return;
            if(!StringUtil.isNull(indexValue) && !StringUtil.isNumber(indexValue))
            {
                UiFactory.createMessageDialog("错误","位置下标必须为纯数字",JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Key format: with neither field the key is "0"; position 3 alone gives "3"; name "a"
            // alone gives "a:0"; both give "a:3". With a name, position 0 passes and gives the
            // same key as an empty position.
            if(StringUtil.isNull(ruleName) && StringUtil.isNull(indexValue))
                DoAddCondition("0",condition);
            else if(StringUtil.isNull(ruleName) && !StringUtil.isNull(indexValue) )
            {
                if(Integer.parseInt(indexValue) < 1)
                {
                    UiFactory.createMessageDialog("错误","位置下标必须大于0",JOptionPane.ERROR_MESSAGE);
                    return;
                }
                DoAddCondition(indexValue,condition);
            }
            else if(!StringUtil.isNull(ruleName)  && StringUtil.isNull(indexValue))
                DoAddCondition(ruleName+":"+"0",condition);
            else
                DoAddCondition(ruleName+":"+indexValue,condition);
        }
    }

    /**
     * On first use of a key this creates its combo box and menu. It then opens or drops the key's
     * distributor according to isDistribute, and finally adds the rule key plus the condition text
     * to the key's set and selects it.
     */
    private void DoAddCondition(String index,String condition)
    {
        // 条件面板
        if(!conditions.containsKey(index)) {
            Map<String, ComBoxItemBean> items = new HashMap<>();
            conditions.put(index, items);

            // The combo's action listener does nothing; the selection matters only when
            // CheckReceive reads it.
            JComboBox<ComBoxItemBean> combox = UiFactory.createComboBox(100, null, event -> {

            });

            comboxs.put(index, combox);
            args.getInterceptorContainer().add(Box.createRigidArea(UiFactory.HGAP3));
            args.getInterceptorContainer().add(combox);

            PopupMenu popupMenu = new PopupMenu();
            MenuItem menuItem1 = new MenuItem();
            MenuItem menuItem2 = new MenuItem();
            menuItem1.setLabel("打开分发器");
            // The menu item's name carries the key, so the listeners below know which box they act
            // on.
            menuItem1.setName(index);
            menuItem1.addActionListener(new DistributeActionListener());

            menuItem2.setLabel("关闭分发器");
            menuItem2.setName(index);
            menuItem2.addActionListener(new CloseMActionListener());

            popupMenu.add(menuItem1);
            popupMenu.add(menuItem2);
            combox.add(popupMenu);
            combox.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    int mods = e.getModifiers();
                    // Only a right-button press opens the menu.
                    if ((mods & InputEvent.BUTTON3_MASK) != 0) {
                        popupMenu.show(combox, e.getX(), e.getY());
                    }
                }
            });
        }

        // 后台分发器面板
        if(isDistribute)
        {
            // An existing distributor for the key is reused, but createRecvFrame is still called
            // on every add while distribution is on.
            if(!distributes.containsKey(index))
            {
                JPanelRecvDistribute distribute = new JPanelRecvDistribute();
                distributes.put(index,distribute);
            }
            InternalFrame control = ApplicationParams.AppMainWindow;
            // Colons are dropped from the title, e.g. "a:3" gives "消息分发:a3". Without a main
            // window no frame opens, but the condition is still added below.
            String name = index.replace(":","");
            if(control != null)
                control.createRecvFrame("消息分发:"+name,
                        distributes.get(index),InternalFrame.DEMO_FRAME_LAYER, InternalFrame.FRAME_WIDTH, InternalFrame.FRAME_HEIGHT);
        }
        else
            distributes.remove(index);

        Map<String, ComBoxItemBean> values = conditions.get(index);
        ComBoxItemBean bean = (ComBoxItemBean) args.getRule().getSelectedItem();

        // The stored condition is the selected rule's key prefixed to the text; for example, rule
        // key "X" and text "ab" give "Xab".
        String nCondition = bean.getKey() + condition;
        JComboBox<ComBoxItemBean> box = comboxs.get(index);
        if(!values.containsKey(nCondition))
        {
            // Under key "0" the bean's second value is the condition alone; under other keys it is
            // prefixed with the key, for example "a:3Xab".
            ComBoxItemBean itemBean = index.equals("0")?
                    new ComBoxItemBean(nCondition,nCondition):
                    new ComBoxItemBean(nCondition,index+nCondition);
            values.put(nCondition,itemBean);
            // The box is rebuilt from a HashMap, so item order follows hashing, not the order the
            // conditions were added.
            box.removeAllItems();
            for(ComBoxItemBean i : values.values())
                box.addItem(i);

            comboxs.get(index).setSelectedItem(itemBean);
        }
        else
            comboxs.get(index).setSelectedItem(values.get(nCondition));
    }

    private class DistributeActionListener implements ActionListener{

        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens the key's distributor window even when distribution is off, creating a
            // distributor if needed. It does nothing without a main window.
            MenuItem item = (MenuItem)e.getSource();
            if(item == null) return;
            String index = item.getName();
            if(index == null || StringUtil.isNull(index))  return;

            InternalFrame control = ApplicationParams.AppMainWindow;
            if(control == null) return;

            String name = index.replace(":","");
            if(!distributes.containsKey(index))
            {
                JPanelRecvDistribute distribute = new JPanelRecvDistribute();
                distributes.put(index, distribute);
            }
            control.createRecvFrame("消息分发:"+name, distributes.get(index),
                    InternalFrame.DEMO_FRAME_LAYER, InternalFrame.FRAME_WIDTH, InternalFrame.FRAME_HEIGHT);
        }
    }

    private class CloseMActionListener implements ActionListener{
        @Override
        public void actionPerformed(ActionEvent e) {
            MenuItem item = (MenuItem)e.getSource();
            if(item == null) return;
            String index = item.getName();
            if(index == null || StringUtil.isNull(index))  return;

            // A key already removed, for example by Clear, is ignored.
            if(!comboxs.containsKey(index)) return;
            args.getInterceptorContainer().remove(comboxs.get(index));
            args.getInterceptorContainer().updateUI();

            InternalFrame control = ApplicationParams.AppMainWindow;

            conditions.remove(index);
            comboxs.remove(index);
            if(distributes.containsKey(index))
            {
                // A distributor has a frame only when a main window opened one.
                if(control != null)
                    ((JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, distributes.get(index))).dispose();
                distributes.remove(index);
            }
        }
    }

    private void InitComBox()
    {
        for(ComBoxItemBean bean : InterceptorTools.GetTypes())
            args.getRule().addItem(bean);
    }

    public boolean CheckReceive(String prefix,String info,boolean isHex)
    {
        // With no keys, nothing matches.
        if(comboxs.size() < 1)return false;
        boolean result = false;
        // Every key is tested with no early exit, so each matching key's distributor gets the
        // message; the result is true if any key matched.
        for (String index : comboxs.keySet())
        {
            JComboBox<ComBoxItemBean> comBox = comboxs.get(index);
            // Every box has a selection, because DoAddCondition selects an item after adding it.
            // DoCheckValue receives the key and the stored condition string.
            String value = ((ComBoxItemBean) Objects.requireNonNull(comBox.getSelectedItem())).getKey();
            boolean flag = InterceptorTools.DoCheckValue(index,value,info,isHex);
            result = result || flag;

            if(flag)// 分发
            {
                if(distributes.containsKey(index))
                    distributes.get(index).writeMessage(prefix+info);
            }
        }

        return result;
    }


    /**
     * Although declared last, these fields are initialized before the constructor body runs, so
     * the maps exist when the listeners are registered.
     */
    private InterceptorBuilderArgs args;
    private Map<String,JComboBox<ComBoxItemBean>> comboxs = new HashedMap();
    private Map<String,Map<String, ComBoxItemBean>> conditions = new HashedMap();
    private Map<String,JPanelRecvDistribute> distributes = new HashedMap(); // 消息分发器
}
