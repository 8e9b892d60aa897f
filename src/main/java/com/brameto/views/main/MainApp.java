/*
 * Starts the program: runs ApplicationManager.init on the calling thread, then builds the main
 * window on the Swing event thread. The window's content is a single InternalFrame. Each of the
 * three menu items asks it for a server, client or rule-config frame at the same layer and size.
 * Closing the window exits the JVM.
 */
package com.brameto.views.main;

import com.brameto.views.main.manager.ApplicationManager;

import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * 程序入口: 初始化后显示主窗体, 菜单用于打开服务端、客户端和规则配置窗口
 */
public class MainApp {

	public static void main(String[] args) {
		ApplicationManager.init();
		// init has already returned here, so it completes before any frame is built.
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("TCP测试工具");
			InternalFrame desktop = new InternalFrame();
			frame.setContentPane(desktop);

			JMenu menu = new JMenu("新建");
			addItem(menu, "TCP服务端", e -> desktop.createServerFrame("TCP服务端",
					InternalFrame.DEMO_FRAME_LAYER, InternalFrame.FRAME_WIDTH, InternalFrame.FRAME_HEIGHT));
			addItem(menu, "TCP客户端", e -> desktop.createClientFrame("TCP客户端",
					InternalFrame.DEMO_FRAME_LAYER, InternalFrame.FRAME_WIDTH, InternalFrame.FRAME_HEIGHT));
			addItem(menu, "规则配置", e -> desktop.createConfigFrame("规则配置",
					InternalFrame.DEMO_FRAME_LAYER, InternalFrame.FRAME_WIDTH, InternalFrame.FRAME_HEIGHT));
			JMenuBar menuBar = new JMenuBar();
			menuBar.add(menu);
			frame.setJMenuBar(menuBar);

			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			// pack sizes the window before centering, because setLocationRelativeTo(null) centers
			// using the current size.
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}

	private static void addItem(JMenu menu, String title, ActionListener action) {
		JMenuItem item = new JMenuItem(title);
		item.addActionListener(action);
		menu.add(item);
	}
}
