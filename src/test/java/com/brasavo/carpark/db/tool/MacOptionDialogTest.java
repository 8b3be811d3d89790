package com.brasavo.carpark.db.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Needs a display (Xvfb under CI). */
class MacOptionDialogTest {

	@AfterEach
	void closeDialogs() throws Exception {
		disposeDialogs();
	}

	@Test
	void confirmButtonsRunTheirOwnActionAndClose() throws Exception {
		assertEquals("ok", choose("确定"));
		assertEquals("cancel", choose("取消"));
	}

	/** Shows a modal confirm dialog as Main does, clicks one button, and says which action ran. */
	private static String choose(String button) throws Exception {
		StringBuffer ran = new StringBuffer();
		SwingUtilities.invokeLater(() -> MacOptionDialog.showConfirmDialog(null, "重置密码", "?",
				() -> ran.append("cancel"), "取消", () -> ran.append("ok"), "确定", true));
		MacOptionDialog dialog = awaitDialog();
		click(dialog, button);
		assertFalse(onEdt(dialog::isDisplayable));
		return ran.toString();
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/** The dialog on screen, once one is shown. */
	static MacOptionDialog awaitDialog() throws Exception {
		for (int i = 0; i < 200; i++) {
			MacOptionDialog shown = onEdt(() -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof MacOptionDialog && window.isShowing()) return (MacOptionDialog) window;
				}
				return null;
			});
			if (shown != null) return shown;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog shown");
	}

	/** Clicks the button with that text, which must have been laid out where a user can click it. */
	static void click(MacOptionDialog dialog, String text) throws Exception {
		onEdt(() -> {
			for (Component c : dialog.getBody().getComponents()) {
				if (c instanceof JButton && text.equals(((JButton) c).getText())) {
					assertTrue(dialog.getBody().getBounds().contains(c.getBounds()) && !c.getBounds().isEmpty());
					((JButton) c).doClick();
				}
			}
			return null;
		});
	}

	static void disposeDialogs() throws Exception {
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof MacOptionDialog) window.dispose();
			}
			return null;
		});
	}

	/** The dialog's text once its close button is enabled again, that is once the work has ended. */
	static String awaitResult(MacOptionDialog dialog) throws Exception {
		for (int i = 0; i < 600; i++) {
			String text = onEdt(() -> dialog.getCloseButton().isEnabled() ? dialog.getConsole().getText() : null);
			if (text != null) return text;
			Thread.sleep(50);
		}
		throw new AssertionError("not ended: " + dialog.getConsole().getText());
	}
}
