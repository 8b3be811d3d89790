/*
 * Builds alert and confirm dialogs on the borderless base dialog: a read-only wrapping text area
 * above one or two buttons, all sized from the screen. The static `show` methods choose the owner
 * window, store each button and its callback on a new instance, then call `init`. `init` sizes the
 * dialog with `getDialogSize` from the message and calls back into `init0`, which lays out the
 * body. A button click disposes the dialog first, then runs its callback.
 */
package com.brasavo.carpark.db.tool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MacOptionDialog extends MacDialog {
	private static final long serialVersionUID = -364059810689901455L;
	private JButton closeButton;
	private JButton okButton;
	private Runnable closeRun;
	private Runnable okRun;
	/**
	 * Captured once per instance and used for every font, margin and size below, so a screen
	 * change after construction is not reflected.
	 */
	private Dimension screenSize = SwingUtil.getScreenSize();
	private JTextArea console = new JTextArea();

	public MacOptionDialog() {
		super();
	}

	public MacOptionDialog(Window owner, String title, boolean modal) {
		// The base title is passed as null and the text goes into the custom title label, because
		// the dialog draws its own title bar.
		super(owner, null, modal);
		if (title != null) {
			titleLabel.setText(title);
		}
	}

	public MacOptionDialog(Frame owner, String title, boolean modal) {
		super(owner, null, modal);
		if (title != null) {
			titleLabel.setText(title);
		}
	}

	public MacOptionDialog(Dialog owner, String title, boolean modal) {
		super(owner, null, modal);
		if (title != null) {
			titleLabel.setText(title);
		}
	}

	@Override
	protected void init0(JPanel body, Dimension bodySize, Component parentComponent) {
		// Requires `closeButton` to be set before `init` runs, since it is used at once;
		// `okButton` is optional, and when it is null only a close button is laid out.
		body.setLayout(new XYLayout());
		// 关闭
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Dispose runs first and the callback sits in `finally`, so `closeRun` still
					// runs after the window is gone, even if dispose throws.
					MacOptionDialog.this.dispose();
				} finally {
					if (closeRun != null) {
						closeRun.run();
					}
				}
			}
		});
		// For a 1080 high screen this gives round(18.47) = 18 points.
		int buttonFontSize = (int) Math.round(0.017105263157894738 * screenSize.height);
		Font fontButton = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),
				Font.PLAIN, buttonFontSize);
		String closeButtonText = closeButton.getText();
		if (closeButtonText == null || closeButtonText.length() == 0) {
			closeButtonText = "关闭";
		}
		// The extra characters are only measured, never shown, so each button is wider than its
		// label by their width.
		closeButtonText += "你好";
		//按钮宽度, 按文字长度计算
		int closeButtonWidth = SwingUtil.getStringFontSize(closeButtonText, fontButton).width;
		int okButtonWidth = closeButtonWidth;
		if (this.okButton != null) {
			String okButtonText = okButton.getText();
			if (okButtonText != null && okButtonText.length() > 0) {
				okButtonText += "你好";
				// When both padded labels have the same length the OK button reuses the close
				// width, keeping the two buttons the same size.
				if (okButtonText.length() != closeButtonText.length()) {
					okButtonWidth = SwingUtil.getStringFontSize(okButtonText, fontButton).width;
				}
			}
		}
		int rightButtonHeight = (int) Math.round(0.03333333333333333 * screenSize.height);
		closeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		closeButton.setFont(fontButton);
		closeButton.setForeground(new Color(38, 38, 38));// 字体颜色
		closeButton.setBackground(new Color(239, 239, 239));// 背景色
		int buttonBottom = (int) Math.round(0.022222222222222223 * screenSize.height);
		int buttonRight = (int) Math.round(0.015625 * screenSize.width);
		// Example: body height 227, button height 36 and bottom margin 24 put the buttons at y
		// 167.
		int rightButtonY = bodySize.height - rightButtonHeight - buttonBottom;
		int rightButtonX;
		// With one button it is placed against the right margin; with two, OK takes the right slot
		// and the close button sits to its left.
		if (this.okButton == null) {
			rightButtonX = bodySize.width - closeButtonWidth - buttonRight;
			body.add(closeButton, new XYConstraints(rightButtonX, rightButtonY, closeButtonWidth, rightButtonHeight));
		} else {
			// 确定
			okButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			okButton.setFont(fontButton);
			okButton.setForeground(new Color(255, 255, 255));// 字体颜色
			okButton.setBackground(new Color(20, 138, 224));// 背景色
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						MacOptionDialog.this.dispose();
					} finally {
						if (okRun != null) {
							okRun.run();
						}
					}
				}
			});

			rightButtonX = bodySize.width - okButtonWidth - buttonRight;
			// 确定按钮靠右
			body.add(okButton, new XYConstraints(rightButtonX, rightButtonY, okButtonWidth, rightButtonHeight));
			// 取消按钮位置
			int buttonGap = (int) Math.round(0.0078125 * screenSize.width); // 按钮间距
			// On a 1920 wide screen the gap is 15, so the close button ends 15 pixels left of the
			// OK button.
			body.add(closeButton, new XYConstraints(rightButtonX - closeButtonWidth - buttonGap, rightButtonY, closeButtonWidth,
					rightButtonHeight));
		}

		// The text area and scroll pane take the body color so the message blends into the body; a
		// null background leaves the defaults in place.
		Color cl = body.getBackground();
		if (cl != null) {
			console.setBorder(BorderFactory.createEmptyBorder());
			console.setBackground(cl);
		}
		console.setForeground(Color.decode("#2b425b"));
		int fontSize = (int) Math.round(0.018229166666666668 * screenSize.height); // 字体大小
		console.setFont(new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),
				Font.PLAIN, fontSize));
		console.setLineWrap(true);        //激活自动换行功能 
		console.setEditable(false);       //禁止编辑 
		console.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// For a 1080 high screen the inset is 11, so the text area starts at (11,11) and is 22
		// narrower than the body.
		int topx = (int) Math.round(0.010526315789473684 * screenSize.height); // 内容距离顶部的距离
		int leftx = topx;
		JScrollPane scrollPane = new JScrollPane(console, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		if (cl != null) {
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
			scrollPane.setBackground(cl);
			scrollPane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		int widthx = bodySize.width - leftx * 2;
		// Subtracting two insets ends the scroll pane 11 pixels above the buttons, for example at
		// y 156 when the buttons are at y 167.
		int heighty = rightButtonY - topx*2;
		body.add(scrollPane, new XYConstraints(leftx, topx, widthx, heighty));
		scrollPane.setPreferredSize(new Dimension(widthx, heighty));
	}

	/**
	 * mac风格的模式窗体提示
	 * 
	 * @param parentComponent 父组件
	 * @param titile          标题
	 * @param msg             内容
	 * @param closeClick      关闭后执行
	 * @param closeButonText  按钮文字
	 * @param modal           是否为模式窗体
	 */
	public static MacOptionDialog showAlertDialog(Component parentComponent, String titile, String msg,
			Runnable closeClick, String closeButonText, boolean modal) {
		// Delegates with a null background color, so the body keeps its own color.
		return showAlertDialog(parentComponent, titile, msg, closeClick, closeButonText, null, modal);
	}

	/**
	 * 根据信息内容长度决定弹出窗体大小
	 * 
	 * @param msg         消息内容
	 * @param screenSize  屏幕大小
	 * @return 窗体大小
	 */
	private static Dimension getDialogSize(String msg, Dimension screenSize) {
		// On a 1920x1080 screen the minimum dialog is 540x264, and a null or empty message returns
		// it unchanged.
		int minDialogHeight = (int) Math.round(0.24444444444444444 * screenSize.height);
		int minDialogWidth = (int) Math.round(0.28125 * screenSize.width);
		if (msg == null || msg.length() == 0) {
			return new Dimension(minDialogWidth, minDialogHeight);
		}
		int maxContentWidth = (int) Math.round(0.3515625 * screenSize.width);
		int minContentHeight = (int) Math.round(0.12666666666666668 * screenSize.height);
		int minContentWidth = (int) Math.round(0.26796875 * screenSize.width);
		// `String.split` drops trailing empty strings, so blank lines at the end of a message add
		// no height.
		String[] lines = msg.split("\\n");
		int fontSize = (int) Math.round(0.018229166666666668 * screenSize.height); // 字体大小
		Font font = new Font(SwingUtil.getFontFamily("微软雅黑,Microsoft YaHei UI,Microsoft YaHei,宋体"),
				Font.PLAIN, fontSize);
		Dimension d1;
		int oneLineHeight = SwingUtil.getStringFontSize("你", font).height;
		int fontTotalHeight = 0;
		int fontTotalWidth = minContentWidth;
		for (int i = 0; i < lines.length; i++) {
			String str = lines[i];
			// An empty line adds the height of a single measured character.
			if (str.length() == 0) {
				fontTotalHeight += oneLineHeight;
				continue;
			}
			// Measures each line with one trailing space appended before comparing it with the
			// width limit.
			d1 = SwingUtil.getStringFontSize(str + " ", font);
			if (d1.width <= maxContentWidth) {
				fontTotalHeight += d1.height;
				if (d1.width > fontTotalWidth) {
					fontTotalWidth = d1.width;
				}
			} else {
				if (fontTotalWidth != maxContentWidth) {
					fontTotalWidth = maxContentWidth;
				}
				int wrappedLines = d1.width % maxContentWidth == 0 ? d1.width / maxContentWidth : (d1.width / maxContentWidth + 1);
				fontTotalHeight += wrappedLines * d1.height;
			}
		}
		// 调整内容高度
		if (fontTotalHeight > minContentHeight) {
			// Grows the dialog in proportion: content 200 high against a 137 minimum gives
			// round(264 / 137 * 200) = 385, capped at the screen height minus 200.
			int nHeight = (int) Math.round((((double) minDialogHeight) / minContentHeight) * fontTotalHeight);
			// 最大不超过屏幕高度减200
			if (nHeight > screenSize.height - 200) {
				nHeight = screenSize.height - 200;
			}
			minDialogHeight = nHeight;
		}
		// Example: content 675 wide against a 515 minimum gives round(540 / 515 * 675) = 708.
		if (fontTotalWidth > minContentWidth) {
			minDialogWidth = (int) Math.round((((double) minDialogWidth) / minContentWidth) * fontTotalWidth);
		}
		return new Dimension(minDialogWidth, minDialogHeight);
	}

	public JButton getCloseButton() {
		return closeButton;
	}

	public JTextArea getConsole() {
		return console;
	}

	/**
	 * mac风格的模式窗体提示
	 * 
	 * @param parentComponent 父组件
	 * @param titile          标题
	 * @param msg             内容
	 * @param closeClick      关闭后执行
	 * @param closeButonText  按钮文字
	 * @param bgColor         背景颜色
	 * @param modal           是否为模式窗体
	 */
	public static MacOptionDialog showAlertDialog(Component parentComponent, String titile, String msg,
			Runnable closeClick, String closeButonText, Color bgColor, boolean modal) {
		Window window = SwingUtil.getWindowForComponent(parentComponent);
		MacOptionDialog dialog;
		// `Frame` and `Dialog` are both `Window` subclasses, so they are tested first to reach the
		// matching constructor; with no window the dialog has no owner.
		if (window instanceof Frame) {
			dialog = new MacOptionDialog((Frame) window, titile, modal);
		} else if (window instanceof Dialog) {
			dialog = new MacOptionDialog((Dialog) window, titile, modal);
		} else if (window instanceof Window) {
			dialog = new MacOptionDialog(window, titile, modal);
		} else {
			dialog = new MacOptionDialog();
		}
		if (closeButonText == null || closeButonText.length() == 0) {
			closeButonText = "关 闭";
		}
		// The callback and button must be stored before `init`, because `init0` reads them while
		// laying out the body.
		dialog.closeRun = closeClick;
		dialog.closeButton = new JButton(closeButonText);
		dialog.init(getDialogSize(msg, dialog.screenSize), parentComponent);
		// 设置展示内容
		if (msg != null) {
			dialog.console.setText(msg);
		}
		// Applied after `init`, so the given color replaces the colors `init0` copied from the
		// body.
		if (bgColor != null) {
			dialog.console.setBackground(bgColor);
			dialog.bodyPanel.setBackground(bgColor);
		}
		dialog.setAlwaysOnTop(true);
		// Swing's `setVisible(true)` on a modal dialog blocks until the dialog closes, so a modal
		// call returns only afterwards.
		dialog.setVisible(true);
		return dialog;
	}

	/**
	 * mac风格的模式确定提示框
	 * 
	 * @param parentComponent 父组件
	 * @param titile          标题
	 * @param msg             内容
	 * @param cancelClick     取消后执行
	 * @param cancelButonText 取消按钮文字
	 * @param okClick         确定执行
	 * @param okButonText     确定按钮文字
	 * @param modal           是否为模式对话框
	 */
	public static MacOptionDialog showConfirmDialog(Component parentComponent, String titile, String msg,
			Runnable cancelClick, String cancelButonText, Runnable okClick, String okButonText, boolean modal) {
		// Delegates with a null background color, leaving the colors set by `init0`.
		return showConfirmDialog(parentComponent, titile, msg, cancelClick, cancelButonText, okClick, okButonText,
				null, modal);
	}

	/**
	 * mac风格的模式确定提示框
	 * 
	 * @param parentComponent 父组件
	 * @param titile          标题
	 * @param msg             内容
	 * @param cancelClick     取消后执行
	 * @param cancelButonText 取消按钮文字
	 * @param okClick         确定执行
	 * @param okButonText     确定按钮文字
	 * @param bgColor         背景颜色
	 * @param modal           是否为模式对话框
	 */
	public static MacOptionDialog showConfirmDialog(Component parentComponent, String titile, String msg,
			Runnable cancelClick, String cancelButonText, Runnable okClick, String okButonText, Color bgColor,
			boolean modal) {
		Window window = SwingUtil.getWindowForComponent(parentComponent);
		MacOptionDialog dialog;
		if (window instanceof Frame) {
			dialog = new MacOptionDialog((Frame) window, titile, modal);
		} else if (window instanceof Dialog) {
			dialog = new MacOptionDialog((Dialog) window, titile, modal);
		} else if (window instanceof Window) {
			dialog = new MacOptionDialog(window, titile, modal);
		} else {
			dialog = new MacOptionDialog();
		}
		if (cancelButonText == null || cancelButonText.length() == 0) {
			cancelButonText = "取 消";
		}
		// Cancel uses the close button slot and callback, and OK gets its own; both must be set
		// before `init` so `init0` lays out two buttons.
		dialog.closeRun = cancelClick;
		dialog.closeButton = new JButton(cancelButonText);
		if (okButonText == null || okButonText.length() == 0) {
			okButonText = "确 定";
		}
		dialog.okRun = okClick;
		dialog.okButton = new JButton(okButonText);

		dialog.init(getDialogSize(msg, dialog.screenSize), parentComponent);
		if (msg != null) {
			dialog.console.setText(msg);
		}
		if (bgColor != null) {
			dialog.console.setBackground(bgColor);
			dialog.bodyPanel.setBackground(bgColor);
		}
		dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
		return dialog;
	}

}
