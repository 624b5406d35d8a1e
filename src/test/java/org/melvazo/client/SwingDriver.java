package org.melvazo.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test helpers that drive Swing screens on the event thread. */
final class SwingDriver {
	/** Runs the work on the event thread and hands back its result or its failure. */
	static <T> T edt(Callable<T> work) throws Exception {
		// The list carries the result out of the lambda, including a null result.
		List<T> result = new ArrayList<>();
		// Checked exceptions are wrapped to pass through the Runnable. Errors such as failed
		// assertions are rethrown unchanged, so they report directly.
		try { SwingUtilities.invokeAndWait(() -> { try { result.add(work.call()); } catch (Exception exception) { throw new RuntimeException(exception); } }); }
		catch (InvocationTargetException failure) { if (failure.getCause() instanceof Error error) throw error; throw new Exception(failure.getCause()); }
		return result.get(0);
	}

	/** Waits up to ten seconds for the condition, checked on the event thread. */
	static void await(String what, BooleanSupplier condition) throws Exception {
		// The condition is checked before the deadline, so one already true never sleeps.
		// Otherwise it is polled every 50 ms.
		for (long end = System.currentTimeMillis() + 10_000; !edt(condition::getAsBoolean); Thread.sleep(50))
			if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
	}

	/**
	 * Depth-first over all descendants. The root itself is never included.
	 */
	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container nested) found.addAll(all(nested, type));
		}
		return found;
	}

	/** Waits for a showing option pane whose message is of the given type. */
	static JOptionPane pane(Class<?> message) throws Exception {
		JOptionPane[] found = new JOptionPane[1];
		await("a dialog showing a " + message.getSimpleName(), () -> {
			// Only showing windows are searched, and the last matching pane found wins.
			for (Window window : Window.getWindows()) if (window.isShowing()) for (JOptionPane pane : all(window, JOptionPane.class))
				if (message.isInstance(pane.getMessage())) found[0] = pane;
			return found[0] != null;
		});
		return found[0];
	}
}
