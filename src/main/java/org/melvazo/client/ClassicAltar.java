/*
 * Shows the altar at one location and lets the player adopt or disown that altar's religion.
 * refresh reads a religion frame by field position and enables the buttons only while the player
 * is at this altar. Each button sends an action code together with the location, and feedback
 * shows the result. paintComponent draws the background, then the icon for the altar's religion.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.util.function.BiConsumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.melvazo.net.Wire;

final class ClassicAltar extends JPanel {
	final ClassicSkin skin;
	/**
	 * location is the place name fixed at construction; religion is the latest frame, which
	 * painting also reads.
	 */
	final String location; Wire.Frame religion;
	final JLabel title = new JLabel("", JLabel.CENTER), details = new JLabel("", JLabel.CENTER), penalty = new JLabel("", JLabel.CENTER), status = new JLabel("", JLabel.CENTER), souls = new JLabel("", JLabel.CENTER); final JButton adopt = new JButton("ADOPT"), disown = new JButton("DISOWN");
	ClassicAltar(ClassicSkin skin, Wire.Frame place, Wire.Frame religion, BiConsumer<String, String> action) {
		this.skin = skin; location = place.at(0); setLayout(null); setPreferredSize(new Dimension(550, 350)); setName("Classic altar");
		title.setBounds(65, 100, 420, 24); details.setBounds(65, 130, 420, 25); penalty.setBounds(65, 161, 420, 25); status.setBounds(65, 255, 420, 35); souls.setBounds(65, 188, 420, 22); add(souls); add(title);
		add(details); add(penalty); add(status); adopt.setBounds(149, 220, 85, 22); disown.setBounds(320, 220, 85, 22); adopt.setName("Adopt religion"); disown.setName("Disown religion"); add(adopt); add(disown);
		adopt.addActionListener(e -> action.accept("RELIGION_ADOPT", location));
		// In a headless environment no dialog can be shown, so the disown is sent without
		// confirmation.
		disown.addActionListener(e -> { if (GraphicsEnvironment.isHeadless() || JOptionPane.showConfirmDialog(this, "Disowning permanently removes your religion levels, experience and cult lessons.", "Disown religion", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) action.accept("RELIGION_DISOWN", location); });
		// Styles only the children added so far.
		for (var child : getComponents()) { child.setFont(new Font("Arial", Font.PLAIN, 12)); child.setForeground(new Color(28, 38, 29)); if (child instanceof JButton) child.setBackground(new Color(224, 224, 201)); }
		refresh(place, religion);
	}
	void refresh(Wire.Frame place, Wire.Frame value) {
		religion = value;
		// The Sun and Moon counts need at least 12 fields, and Order and Chaos need at least 14.
		souls.setText(value != null && value.fields().size() > 11 ? "Souls this week: Sun " + value.at(10) + " / Moon " + value.at(11) + (value.fields().size() > 13 ? " / Order " + value.at(12) + " / Chaos " + value.at(13) : "") : "");
		// Field 9 is the altar's religion and field 0 the player's, which is empty when the player
		// has none. Adopt needs no current religion; disown needs the player's religion to match
		// this altar's.
		boolean here = place != null && location.equals(place.at(0)) && value != null && !value.at(9).isEmpty(); adopt.setEnabled(here && value.at(0).isEmpty()); disown.setEnabled(here && value.at(0).equals(value.at(9)));
		if (!here) { title.setText("Return to this altar to use it."); repaint(); return; }
		title.setText("Altar of the " + value.at(9)); details.setText(value.at(0).isEmpty() ? "Adoption requires level 15 and the corresponding heart." : value.at(0) + "  Level " + value.at(1) + "  Religion XP " + value.at(2) + " / " + value.at(7));
		penalty.setText(value.at(0).isEmpty() ? "Sun: Sinner. Moon: Zombie. Order: Repentant. Chaos: Deadman." : "Penalty points: " + value.at(3) + " / 3 — " + (Boolean.parseBoolean(value.at(4)) ? "Active" : "Inactive")); repaint();
	}
	/**
	 * The label renders HTML to centre wrapped text, so the message is escaped first; the tooltip
	 * keeps the raw text.
	 */
	void feedback(String message, boolean error) { status.setForeground(error ? new Color(245, 130, 118) : new Color(126, 224, 143)); status.setText("<html><center>" + escape(message) + "</center></html>"); status.setToolTipText(message); }
	private static String escape(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
	/**
	 * Any altar religion other than Sun, Moon or Order draws the Chaos icon.
	 */
	@Override protected void paintComponent(java.awt.Graphics graphics) { super.paintComponent(graphics); skin.draw(graphics, "AltarBackground.Picture", 0, 0); if (religion != null && !religion.at(9).isEmpty()) skin.draw(graphics, switch (religion.at(9)) { case "Sun" -> "AltarSun.Picture"; case "Moon" -> "AltarMoon.Picture"; case "Order" -> "OrderIcon.Picture"; default -> "ChaosIcon.Picture"; }, 236, 21); }
}
