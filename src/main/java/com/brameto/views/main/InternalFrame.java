/*
 * Main-window panel that holds a JDesktopPane and registers itself as
 * ApplicationParams.AppMainWindow. It creates internal frames for server, client, received-data
 * and configuration panels. Each frame is placed on a cascade that steps 20 pixels per window and
 * wraps after ten. The frame is then added at the requested layer, selected and shown. Server and
 * client panels get an identifier built from the current time and a random number, and each panel
 * also acts as its frame's listener.
 */
package com.brameto.views.main;

import com.brameto.common.utils.StringUtil;
import com.brameto.views.main.manager.ApplicationParams;
import com.brameto.views.network.JPanelClient;
import com.brameto.views.network.JPanelConfig;
import com.brameto.views.network.JPanelServer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameListener;

/**
 * A panel with a desktop holding a number of internal frames.
 */
public class InternalFrame extends JPanel {
	
	// Location and size information for the initial frame positions.
	private static final int PALETTE_X = 20;
	private static final int PALETTE_Y = 20;
	private static final int PALETTE_WIDTH = 250;
	private static final int PALETTE_HEIGHT = 250;
	/**
	 * The first frame sits to the right of the palette area: 20 + 250 + 20 = 290.
	 */
	private static final int FRAME0_X = PALETTE_X + PALETTE_WIDTH + 20;
	private static final int FRAME0_Y = PALETTE_Y;
	/**
	 * Counts every frame ever created. RemoveFrame does not lower it, so the cascade position
	 * keeps moving forward.
	 */
	private int windowCount = 0;
	private JDesktopPane desktop;
	//layer优先级，越数字越高显示优先级越在上面
	public static final Integer DEMO_FRAME_LAYER = 2;
	public static final Integer PALETTE_LAYER = 3;
	//高宽
	public static final int FRAME_WIDTH = 900;
	public static final int FRAME_HEIGHT = 720;
	// 高宽
	private static final int MAIN_FRAME_WIDTH = 1280;
	private static final int MAIN_FRAME_HEIGHT = 640;
	private static final int SELECTOR_WIDTH = 0;
	// panel的高宽
	private static final int PANEL_HEIGHT = MAIN_FRAME_HEIGHT + 160;
	private static final int PANEL_WIDTH = MAIN_FRAME_WIDTH;
	private static final Border EMPTY_BORDER = new EmptyBorder(0, 0, 0, 0);
	private static final Border PANEL_BORDER = new EmptyBorder(10, 10, 10, 10);
	/**
	 * Sets a global reference, so constructing a second InternalFrame replaces the first one
	 * there.
	 */
	public InternalFrame() {
		setLayout(new BorderLayout());
		setBorder(EMPTY_BORDER);
		setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		desktop = new JDesktopPane();
		add(desktop, BorderLayout.CENTER);
		ApplicationParams.AppMainWindow = this;
	}
	
	/**
	 * Only detaches the frame from the desktop. windowCount and the frame's listener are left
	 * unchanged.
	 */
	public void RemoveFrame(JInternalFrame internalFrame){
		desktop.remove(internalFrame);
	}
	
	public JInternalFrame CreateFrame(String title, final JPanel content,
                                      Integer layer, int width,int height,InternalFrameListener listener) {
		final JInternalFrame internalFrame = new JInternalFrame();
		internalFrame.setTitle(title);
		internalFrame.setClosable(true);
		internalFrame.setMaximizable(true);
		internalFrame.setIconifiable(true);
		internalFrame.setResizable(true);
		
		// cascade new frames, wrapping every 10 windows
		internalFrame.setBounds(FRAME0_X + 20 * (windowCount % 10), FRAME0_Y
				+ 20 * (windowCount % 10), width, height);
		
		
		internalFrame.addInternalFrameListener(listener);
		internalFrame.setContentPane(content);
		// The count is increased after setBounds. The first frame therefore sits at (290, 20), the
		// second at (310, 40), and the eleventh (count 10) returns to (290, 20) because 10 % 10 =
		// 0.
		windowCount++;

		desktop.add(internalFrame, layer);
		// A listener can veto selection. The veto is ignored, and the frame is still shown.
		try {
			internalFrame.setSelected(true);
		} catch (PropertyVetoException e) {
		}
		internalFrame.show();
		return internalFrame;
	}
	
	public JInternalFrame createServerFrame(String title, Integer layer,int width, int height) {
		int max = 9999;
		int min = 1000;
	    // Math.random() is in [0, 1), so sid ranges from 1000 to 9998, and 9999 never occurs.
	    int sid = (int)(Math.random()*(max-min)+min);
		// The id is the current time to the second, then "_", then sid. Two frames opened in the
		// same second share an id only if their sid values match.
		final JPanelServer content = new JPanelServer(StringUtil.getDateNow("yyyyMMddHHmmss")+"_"+sid);
		// The panel is both the content pane and the frame's listener, so it receives its own
		// frame's events, such as closing.
		return CreateFrame( title,  content,  layer,  width,  height, content);
		

	}
	
	public JInternalFrame createClientFrame(String title, Integer layer,int width, int height) {
		int max = 9999;
		int min = 1000;
	    int sid = (int)(Math.random()*(max-min)+min);
		// Uses the same id scheme as the server frame.
		final JPanelClient content = new JPanelClient(StringUtil.getDateNow("yyyyMMddHHmmss")+"_"+sid);
		return CreateFrame( title,  content,  layer,  width,  height, content);

	}
	
	public JInternalFrame createRecvFrame(String title, final JPanel content,Integer layer,int width, int height) {
		// No listener is attached, so the panel gets no frame events.
		return CreateFrame( title,  content,  layer,  width,  height, null);

	}
	
	public JInternalFrame createConfigFrame(String title, Integer layer,int width, int height) {
		final JPanelConfig content = new JPanelConfig();
		return CreateFrame( title,  content,  layer,  width,  height, null);

	}

}
