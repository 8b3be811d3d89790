/*
 * Stateless static helpers that answer sizing and lookup questions for Swing screens from the AWT
 * toolkit and graphics environment: the screen and text sizes, which font to use, and which window
 * owns a component.
 */
package com.brasavo.carpark.db.tool;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Swing 工具方法
 */
public class SwingUtil {

	public static Dimension getScreenSize() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	/**
	 * @param families 逗号分隔的字体名称
	 * @return 本机已有的第一个字体, 都没有时返回总是存在的 Dialog 字体
	 */
	public static String getFontFamily(String families) {
		// Entries are trimmed before an exact, case-sensitive match, so "X, Y" tests "X" and then
		// "Y".
		List<String> available = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		for (String family : families.split(",")) {
			if (available.contains(family.trim())) {
				return family.trim();
			}
		}
		return Font.DIALOG;
	}

	/**
	 * @return 文字在该字体下的宽度和高度
	 */
	public static Dimension getStringFontSize(String text, Font font) {
		// A throwaway label supplies metrics for any font without needing a shown component.
		FontMetrics metrics = new JLabel().getFontMetrics(font);
		return new Dimension(metrics.stringWidth(text), metrics.getHeight());
	}

	/**
	 * @return 包含该组件的窗体; 没有组件时, 与 Swing 的 JOptionPane 一样返回共用的隐藏窗体
	 */
	public static Window getWindowForComponent(Component component) {
		if (component == null) {
			return JOptionPane.getRootFrame();
		}
		if (component instanceof Window) {
			return (Window) component;
		}
		// Gives null when the component is not yet inside any window.
		return SwingUtilities.getWindowAncestor(component);
	}
}
