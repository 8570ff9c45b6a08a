/*
 * Reaches private fields of the installer's windows by reflection and clicks their buttons on the
 * event thread. Clicks that open a modal dialog go through invokeLater, because invokeAndWait
 * would not return until that dialog closed; the main thread then answers the dialog by polling
 * the showing windows. Every wait polls up to 300 times, 100 ms apart, about 30 seconds, and a
 * timeout ends the process through check with exit code 1.
 */
package com.adobe.amp.connector.connectorinstaller.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the installer's windows under an X display, run by ConnectorInstallerIT from wsconfig.jar:
 * the main frame must list the configured site; its Remove takes it away; the add dialog, with the
 * control script set in the advanced dialog, installs it again. Exits 1 with a message on a fault.
 */
public class ConfigFrameDriver {

	public static void main(String[] args) throws Exception {
		// Arguments in the order ConnectorInstallerIT passes them: Apache directory, site name,
		// control script.
		String dir = args[0], site = args[1], script = args[2];
		ConfigFrame.run();
		ConfigFrame frame = waitForWindow(ConfigFrame.class);
		// There must be exactly one entry, and it must name the site in parentheses, as -list
		// prints it.
		JList<?> list = field(frame, "configList");
		check(list.getModel().getSize() == 1 && list.getModel().getElementAt(0).toString().contains("(" + site + ")"),
				"the main frame does not list " + site);

		// Remove acts on the selected entry, so the selection is made first and waited for.
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
		// invokeLater because Remove shows modal message boxes; invokeAndWait would block until
		// they were answered.
		SwingUtilities.invokeLater(() -> ((AbstractButton) field(frame, "removeButton")).doClick());
		answer(JOptionPane.NO_OPTION); // no restart
		answer(JOptionPane.OK_OPTION); // removed
		waitUntil(() -> list.getModel().getSize() == 0, "Remove left the entry");

		SwingUtilities.invokeLater(() -> ((AbstractButton) field(frame, "addButton")).doClick());
		AddConfigDialog add = waitForWindow(AddConfigDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			JTextField dirFld = field(add, "webServerDirFld");
			dirFld.setText(dir);
			// postActionEvent runs the field's action listeners as if Enter were pressed, so the
			// dialog takes up the typed directory.
			dirFld.postActionEvent();
		});
		// The advanced dialog is modal too, so its button is clicked without waiting.
		SwingUtilities.invokeLater(() -> ((AbstractButton) field(add, "advanceButton")).doClick());
		AdvDialog adv = waitForWindow(AdvDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) field(adv, "apacheScriptPathFld")).setText(script);
			((AbstractButton) field(adv, "okButton")).doClick();
		});
		// closing the advanced dialog lists the sites again, so the site is chosen after it
		SwingUtilities.invokeAndWait(() -> {
			((JComboBox<?>) field(add, "apacheWebSiteCombo")).setSelectedItem(site);
			((AbstractButton) field(add, "okButton")).doClick();
		});
		answer(JOptionPane.NO_OPTION); // no restart
		// Installed means one entry again and the add dialog disposed.
		waitUntil(() -> list.getModel().getSize() == 1 && !add.isDisplayable(), "the add dialog did not install " + site);
		// An explicit exit ends the process, since the AWT event thread keeps the JVM alive.
		System.exit(0);
	}

	/**
	 * Answers the next message box.
	 */
	private static void answer(int option) throws Exception {
		// One-element array so the lambda can hand the found pane out.
		JOptionPane[] pane = new JOptionPane[1];
		waitUntil(() -> (pane[0] = find(JOptionPane.class)) != null, "no message box");
		// Printed into the merged output, which the integration test shows when it fails.
		System.out.println("answering: " + pane[0].getMessage());
		// Setting the pane's value closes the option dialog that shows it.
		SwingUtilities.invokeAndWait(() -> pane[0].setValue(option));
		// Waiting until the pane is hidden keeps the next answer from finding this same box again.
		waitUntil(() -> !pane[0].isShowing(), "the message box stays");
	}

	/**
	 * Returns the first component of the type in the showing windows, searched depth first, or
	 * null.
	 */
	private static <T> T find(Class<T> type) {
		for (Window w : Window.getWindows()) {
			T found = w.isShowing() ? find(w, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Checks c itself before its children, so a window of the asked type is found as itself.
	 */
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Keeps the last showing window of the type in getWindows order and waits until there is one.
	 */
	private static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
		Object[] window = new Object[1];
		waitUntil(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					window[0] = w;
				}
			}
			return window[0] != null;
		}, type.getSimpleName() + " does not open");
		return type.cast(window[0]);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A condition that may throw, which a Supplier could not.
	 */
	private interface Condition {
		boolean holds() throws Exception;
	}

	private static void waitUntil(Condition c, String fault) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (c.holds()) {
				return;
			}
			Thread.sleep(100);
		}
		check(false, fault);
	}

	/**
	 * Prints the fault to stderr and exits with code 1 when ok is false.
	 */
	private static void check(boolean ok, String fault) {
		if (!ok) {
			System.err.println(fault);
			System.exit(1);
		}
	}
}
