/*
 * Shows a modal form prefilled with the given login and keeps reopening it until the user cancels
 * or submits valid input. Each non-empty, non-zero amount becomes one command string, built with
 * ClientPanel.quotedArgument for the login. The user must confirm the full list before every
 * command goes to send in gold-then-Titanium order.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.GridLayout;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** The staff form that adds gold or Titanium to a player's balance, or removes it, with one \currency_adjust per currency. */
final class CurrencyAdjustment {
	private static final String TITLE = "Add / remove currency";

	static void open(Component parent, String login, Consumer<String> send) {
		JTextField who = new JTextField(login, 18), gold = new JTextField(18), titanium = new JTextField(18);
		JPanel form = new JPanel(new GridLayout(0, 2, 12, 12));
		form.add(new JLabel("Login")); form.add(who); form.add(new JLabel("Gold (+ adds, - removes)")); form.add(gold); form.add(new JLabel("Titanium (+ adds, - removes)")); form.add(titanium);
		// The same text fields are reused on each pass, so after an error dialog the form reopens
		// with what the user typed.
		while (JOptionPane.showConfirmDialog(parent, form, TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			String name = who.getText().strip(), problem = name.isEmpty() ? "Enter the player's login." : null;
			List<String> commands = new ArrayList<>();
			for (String[] amount : new String[][] {{"GOLD", gold.getText().strip(), "gold"}, {"TITANIUM", titanium.getText().strip(), "Titanium"}}) {
				if (amount[1].isEmpty()) continue;
				// Only the first problem found is reported. The pattern takes an optional sign and
				// digits only, so "+500" passes but "5.5" or "1e3" is rejected.
				if (!amount[1].matches("[-+]?\\d+")) { if (problem == null) problem = "The " + amount[2] + " amount must be a whole number, such as 500 or -500."; continue; }
				// BigInteger tests for zero without overflow on long digit strings, so "0", "-0"
				// and "000" are dropped. The amount is sent as typed, so "+500" keeps its plus
				// sign.
				if (new BigInteger(amount[1]).signum() != 0) commands.add("\\currency_adjust " + ClientPanel.quotedArgument(name) + " " + amount[0] + " " + amount[1]);
			}
			if (problem == null && commands.isEmpty()) problem = "Enter a gold or Titanium amount other than 0.";
			if (problem != null) { JOptionPane.showMessageDialog(parent, problem, TITLE, JOptionPane.ERROR_MESSAGE); continue; }
			if (JOptionPane.showConfirmDialog(parent, "Send these adjustments?\n" + String.join("\n", commands), TITLE, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
				commands.forEach(send);
			// Also reached when the confirmation is cancelled, so that closes the form without
			// sending anything.
			return;
		}
	}
}
