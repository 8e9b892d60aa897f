package com.brameto.views.network.ui;

import javax.swing.JTextPane;

/**
 * 发送编辑框
 */
public class STextPane extends JTextPane {
}
