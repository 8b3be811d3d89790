/*
 * Builds a borderless, round-cornered dialog with a gradient title bar and a body panel beneath
 * it, all sized from the screen height. `init` must run once before the dialog is shown: it lays
 * out the title bar and body, calls the `init0` hook so subclasses can fill the body, sets the
 * icon and places the window. Dragging the title panel moves the window through three fields
 * shared by the mouse listeners. The `onDispose` hook always runs before the window is released.
 */
package com.brasavo.carpark.db.tool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.RoundRectangle2D;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Mac OS 风格窗体
 */
public class MacDialog extends JDialog {
	private static final long serialVersionUID = -3603740086675563225L;
	protected JPanel rootPanel;
	protected SpringLayout rootPanelLayout;
	protected JLabel titleLabel = new JLabel();
	protected MacTitlePanel titlePanel;
	protected JPanel bodyPanel = new JPanel();
	protected JLabel closeLabel;

	/**
	 * 获取标题高度, 默认是0.04111111111111111 * 屏幕高度<br/>
	 * <b>注意:</b>要根据你设置的字体大小来自定义高度, 使"中文"字体显示在标题中间位置
	 * 
	 * @return 标题条高度
	 */
	public int getTitleBarHeight() {
		// For a screen height of 900 this gives round(37.0) = 37 pixels; subclasses may override
		// it when their title font needs a different bar height.
		Dimension screenSize = SwingUtil.getScreenSize();
		// 标题条高度
		return (int) Math.round(0.04111111111111111 * screenSize.height);
	}

	/**
	 * @see {@link java.awt.Dialog#Dialog()}
	 */
	public MacDialog() {
		super();
	}

	/**
	 * @see {@link java.awt.Dialog#Dialog(Frame, String, boolean)}
	 */
	public MacDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	/**
	 * @see {@link java.awt.Dialog#Dialog(Dialog, String, boolean)}
	 */
	public MacDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	/**
	 * @see {@link java.awt.Dialog#Dialog(Window, String, Dialog.ModalityType)}
	 */
	public MacDialog(Window owner, String title, boolean modal) {
		super(owner, title, modal ? Dialog.DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
	}

	/**
	 * @return the bodyPanel
	 */
	public JPanel getBody() {
		return bodyPanel;
	}

	/**
	 * MAC风格标题
	 */

	protected static class MacTitlePanel extends JPanel {

		private static final long serialVersionUID = 2025164943829413628L;
		private static final Color topColor = new Color(231, 229, 231);
		private static final Color bottomColor = new Color(209, 207, 209);

		@Override
		protected void paintComponent(Graphics g) {
			// The gradient is drawn after the default painting, so it covers the plain background,
			// running from the top color at y 0 to the bottom color at the panel's full height.
			super.paintComponent(g);
			Graphics2D g1 = (Graphics2D) g;
			int height = this.getHeight();
			int width = this.getWidth();
			// 使用渐变绘制背景。
			GradientPaint paint = new GradientPaint(0, 0, topColor, 0, height, bottomColor);
			g1.setPaint(paint);
			// 填充整个面板
			g1.fillRect(0, 0, width, height);
		}
	}

	/**
	 * 初始化主体内容
	 * 
	 * @param body                显示主体容器
	 * @param panelSize           主体大小
	 * @param parentComponent
	 */
	protected void init0(JPanel body, Dimension panelSize, Component parentComponent) {
	}

	/**
	 * 设置标题
	 * 
	 * @param titleBarHeight
	 */
	protected void setTitle(int titleBarHeight) {
		// Fills the center of a `BorderLayout` on the title panel, leaving `EAST` free for the
		// close label; `titlePanel` must exist already, so this only works from inside `init`.
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setVerticalAlignment(SwingConstants.CENTER);
		titleLabel.setForeground(Color.BLACK);
		// 字体大小
		int fontSize = this.getTitleFontSize(titleBarHeight);
		// 选择的字体样式 :Font.PLAIN 1:Font.BOLD
		titleLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.BOLD, fontSize));
		titlePanel.setLayout(new BorderLayout());
		titlePanel.add(titleLabel, BorderLayout.CENTER);
	}

	/**
	 * 可以自定义标题文字大小,且更改"标题条高度"
	 * 
	 * @param titleBarHeight 标题条高度
	 * @return 标题字体大小
	 */
	protected int getTitleFontSize(int titleBarHeight) {
		// With a 37 pixel bar this gives round(16.0) = 16 points.
		return (int) Math.round(0.43243243243243246 * titleBarHeight);
	}

	/**
	 * 显示关闭按钮 (显示在标题条右边)
	 * 
	 * @param titleBarHeight 标题条高度
	 */
	protected void showCloseButton(int titleBarHeight) {
		// 加关闭按钮
		final JLabel closeLabel = new JLabel();
		closeLabel.setText("  \u3128 ");
		// With a 37 pixel bar this gives round(23.26) = 23 points.
		int fontSize = (int) Math.round(0.6285714285714286 * titleBarHeight);
		// 选择的字体样式 :Font.PLAIN 1:Font.BOLD
		closeLabel.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"), Font.PLAIN, fontSize));
		closeLabel.setForeground(new Color(237, 120, 118));
		closeLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		closeLabel.setToolTipText("点击关闭窗体");
		titlePanel.add(closeLabel, BorderLayout.EAST);
		// Clicking disposes the dialog, which also runs `onDispose`; entering turns the text red
		// and leaving restores the starting color.
		closeLabel.addMouseListener(new MouseAdapter() {
			Color normalColor = new Color(237, 120, 118);

			@Override
			public void mouseClicked(MouseEvent e) {
				MacDialog.this.dispose();
			}

			public void mouseEntered(MouseEvent e) {
				Color current = ((Component) e.getSource()).getForeground();
				Color hoverColor = Color.RED;
				// The color is only set when it differs, so repeated enter events cause no extra
				// repaint.
				if (current == null || !hoverColor.equals(current)) {
					((Component) e.getSource()).setForeground(hoverColor);
				}
			}

			public void mouseExited(MouseEvent e) {
				Color current = ((Component) e.getSource()).getForeground();
				if (current == null || !normalColor.equals(current)) {
					((Component) e.getSource()).setForeground(normalColor);
				}
			}
		});
	}

	/**
	 * dispose前执行
	 */
	protected void onDispose() {
	}

	@Override
	public void dispose() {
		try {
			// Runs the hook first; `super.dispose()` sits in `finally`, so the window is still
			// released when the hook throws.
			this.onDispose();
		} finally {
			super.dispose();
		}
	}


	public void setTitleInfo(String title) {
		// Off the event thread the update is queued with `invokeLater`, so the label changes
		// later, not before this call returns.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					MacDialog.this.setTitleInfo0(title);
				}
			});
		} else {
			setTitleInfo0(title);
		}
	}

	private void setTitleInfo0(String title) {
		// Treats null as "" on both sides, so a null title shows an empty label, and the text is
		// only set when it changes.
		String t = titleLabel.getText();
		if (t == null) {
			t = "";
		}
		if (title == null) {
			title = "";
		}
		if (!t.equals(title)) {
			titleLabel.setText(title);
		}
	}

	private volatile AtomicBoolean inited = new AtomicBoolean(false);

	public void init(Dimension dialogSize, Component parentComponent) {
		// The compare-and-set lets only the first call through; later calls return at once and
		// ignore their size and parent.
		if (!inited.compareAndSet(false, true)) {// 只允许初始化一次, Cas式锁
			return;
		}
		// Swing only allows `setUndecorated` before the dialog becomes displayable, so `init` must
		// run before the first `setVisible`.
		this.setUndecorated(true); // 去掉窗体边框
		this.setResizable(false);
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		/***** 窗体大小 ******/
		this.setSize(dialogSize);
		// 实现窗口圆角
		RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0D, 0D, getWidth(),
				getHeight(), 20D, 20D);
		// The round-corner shape uses the size set just above, with 20 pixel arcs; resizing later
		// does not update it.
		this.setShape(shape);

		rootPanel = new JPanel();
		rootPanel.setBackground(new Color(236, 236, 236));
		this.getContentPane().add(rootPanel);
		this.getRootPane().setForeground(new Color(236, 236, 236));
		rootPanelLayout = new SpringLayout();
		rootPanel.setLayout(rootPanelLayout);
		SpringLayout.Constraints panelCons = rootPanelLayout.getConstraints(rootPanel);
		titlePanel = new MacTitlePanel();
		titlePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(193, 192, 193)));
		rootPanel.add(titlePanel);
		// 添加窗体拖动移动的事件监听
		addDragable(titlePanel);
		// 标题条约束
		SpringLayout.Constraints titleCons = rootPanelLayout.getConstraints(titlePanel);
		// This one height positions both the title bar and the body's top edge, so the body starts
		// exactly below the bar.
		int titleBarHeight = this.getTitleBarHeight();
		// 设置标题
		this.setTitle(titleBarHeight);
		titleCons.setHeight(Spring.constant(titleBarHeight));
		titleCons.setX(Spring.constant(0));
		titleCons.setY(Spring.constant(0));
		// Ties the root panel's east edge to the title panel's east edge.
		panelCons.setConstraint(SpringLayout.EAST, Spring.sum(titleCons.getConstraint(SpringLayout.EAST), Spring.constant(0)));
		bodyPanel.setBackground(rootPanel.getBackground());
		rootPanel.add(bodyPanel);

		SpringLayout.Constraints bodyCons = rootPanelLayout.getConstraints(bodyPanel);
		// Example: a 540x264 dialog with a 37 pixel bar gets a 540x227 body at y 37; the same size
		// is passed to `init0`.
		bodyCons.setHeight(Spring.constant(dialogSize.height - titleBarHeight));
		bodyCons.setX(Spring.constant(0));
		bodyCons.setY(Spring.constant(titleBarHeight));
		bodyCons.setWidth(Spring.constant(dialogSize.width));
		this.init0(bodyPanel, new Dimension(dialogSize.width, dialogSize.height - titleBarHeight), parentComponent);

		// 修改窗体图标
		URL imageUrl = this.getClass().getResource("lock.png");
		if (imageUrl != null) {
			ImageIcon logo = new ImageIcon(imageUrl);
			this.setIconImage(logo.getImage());
		}
		// 定位在父组件或屏幕中央
		if (parentComponent != null) {
			this.setLocationRelativeTo(parentComponent);
		} else {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Centers on the screen and clamps to 0, so a dialog 2000 wide on a 1920 screen starts
			// at x 0 instead of -40.
			int x = (screenSize.width - dialogSize.width) / 2;
			int y = (screenSize.height - dialogSize.height) / 2;
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
			this.setLocation(x, y);
		}

	}

	///////// -------------软件窗口拖动Start ------[[------//
	private volatile boolean isMoveDragged = false;
	private volatile Point loc = null; // 窗口坐标
	private volatile Point pressPoint = null; // 鼠标坐标

	/**
	 * The press point is relative to the title panel, which moves with the window, so each drag
	 * offset is measured from the same spot on the panel.
	 */
	private void addDragable(Component component) {
		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				isMoveDragged = false;
				if (MacDialog.this.getCursor().getType() == Cursor.MOVE_CURSOR) {
					MacDialog.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// 仅在默认光标状态下开始拖动
				if (MacDialog.this.getCursor() == null || MacDialog.this.getCursor().getType() == Cursor.DEFAULT_CURSOR) {
					pressPoint = new Point(e.getX(), e.getY());
					isMoveDragged = true;
					MacDialog.this.setCursor(new Cursor(Cursor.MOVE_CURSOR));
				}

			}
		});
		component.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				if (isMoveDragged) {
					// Example: window at (100,100), pressed at (10,5), dragged to (15,8) gives a
					// new location of (105,103).
					loc = new Point(MacDialog.this.getLocation().x + e.getX() - pressPoint.x,
							MacDialog.this.getLocation().y + e.getY() - pressPoint.y);
					MacDialog.this.setLocation(loc);
				}
			}
		});
	}
	///////// -------------软件窗口拖动 End ------]]------//

}
