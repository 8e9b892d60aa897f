/*
 * Carries the widgets that InterceptorBuilder works with. commit, clear, isDistribute and Rule
 * must be set before the builder is constructed, because its constructor attaches listeners to the
 * first three and fills Rule. The builder reads the text fields, Rule and the container again each
 * time commit fires.
 */
package com.brameto.views.network.tools;

import com.brameto.views.network.ui.ComBoxItemBean;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class InterceptorBuilderArgs {

    private JPanel user;
    private JTextField ruleName;
    private JTextField condition;
    /**
     * Position text: it must be digits only, and at least 1 when the rule name is empty.
     */
    private JTextField index;
    /**
     * The selected item's key is prefixed to each condition text.
     */
    private JComboBox<ComBoxItemBean> Rule;
    private JButton commit;
    private JButton clear;
    /**
     * Receives one combo box per condition key, each preceded by a fixed gap.
     */
    private JPanel interceptorContainer;
    /**
     * The builder reads the selected state of this box when it fires an action.
     */
    private JCheckBox isDistribute;

    public JPanel getUser() {
        return user;
    }

    public void setUser(JPanel user) {
        this.user = user;
    }

    public JTextField getRuleName() {
        return ruleName;
    }

    public void setRuleName(JTextField ruleName) {
        this.ruleName = ruleName;
    }

    public JTextField getCondition() {
        return condition;
    }

    public void setCondition(JTextField condition) {
        this.condition = condition;
    }

    public JTextField getIndex() {
        return index;
    }

    public void setIndex(JTextField index) {
        this.index = index;
    }

    public JComboBox<ComBoxItemBean> getRule() {
        return Rule;
    }

    public void setRule(JComboBox<ComBoxItemBean> rule) {
        Rule = rule;
    }

    public JButton getCommit() {
        return commit;
    }

    public void setCommit(JButton commit) {
        this.commit = commit;
    }

    public JButton getClear() {
        return clear;
    }

    public void setClear(JButton clear) {
        this.clear = clear;
    }

    public JPanel getInterceptorContainer() {
        return interceptorContainer;
    }

    public void setInterceptorContainer(JPanel interceptorContainer) {
        this.interceptorContainer = interceptorContainer;
    }

    public JCheckBox getIsDistribute() {
        return isDistribute;
    }

    public void setIsDistribute(JCheckBox isDistribute) {
        this.isDistribute = isDistribute;
    }
}
