/*
 * Drives the currency adjustment dialog through its Swing option panes. It fills the form with a
 * gold amount that is not a number, checks and dismisses the error, corrects the reopened form and
 * accepts the confirmation. It asserts that nothing is sent before the confirmation and that both
 * adjustments go out as quoted, escaped commands.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.melvazo.client.SwingDriver.all;
import static org.melvazo.client.SwingDriver.await;
import static org.melvazo.client.SwingDriver.edt;
import static org.melvazo.client.SwingDriver.pane;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class CurrencyAdjustmentTest {
	@Test
	void aBadAmountIsRefusedWithTheFormKeptAndTheCorrectedOneSent() throws Exception {
		// A thread-safe list, because the send callback may run on a different thread from the one
		// that reads the list.
		List<String> sent = new CopyOnWriteArrayList<>();
		SwingUtilities.invokeLater(() -> CurrencyAdjustment.open(null, "Aria \"the Bold\"", sent::add));
		JOptionPane form = pane(JPanel.class);
		edt(() -> { List<JTextField> fields = all(form, JTextField.class); fields.get(1).setText("12x"); fields.get(2).setText("-5"); form.setValue(JOptionPane.OK_OPTION); return null; });
		JOptionPane error = pane(String.class);
		assertEquals("The gold amount must be a whole number, such as 500 or -500.", error.getMessage());
		edt(() -> { error.setValue(JOptionPane.OK_OPTION); return null; });
		JOptionPane again = pane(JPanel.class);
		// Only the gold field is corrected here. The titanium -5 typed before the refusal is still
		// in the form, as the second expected command shows.
		edt(() -> { all(again, JTextField.class).get(1).setText("+500"); again.setValue(JOptionPane.OK_OPTION); return null; });
		JOptionPane confirm = pane(String.class);
		assertEquals(List.of(), sent);
		edt(() -> { confirm.setValue(JOptionPane.OK_OPTION); return null; });
		await("the adjustments to be sent", () -> sent.size() == 2);
		// The name's inner quotes become \" inside the outer quotes, and the gold amount keeps its
		// + sign.
		assertEquals(List.of("\\currency_adjust \"Aria \\\"the Bold\\\"\" GOLD +500", "\\currency_adjust \"Aria \\\"the Bold\\\"\" TITANIUM -5"), sent);
	}
}
