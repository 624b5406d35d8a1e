/*
 * Shows a small prompt naming the inviting clan, with Accept and Decline buttons. Each button
 * reports the player's choice once to the decision consumer, true for accept and false for
 * decline; closing any surrounding dialog is left to the caller.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

final class ClassicClanInvitation extends JPanel {
  final JButton accept = new JButton("Accept"), decline = new JButton("Decline");

  ClassicClanInvitation(String clanName, Consumer<Boolean> decision) {
    super(new BorderLayout(8,12)); setBackground(new Color(224,224,201)); setBorder(BorderFactory.createEmptyBorder(14,14,14,14)); setPreferredSize(new Dimension(320,130));
    var text = new JTextArea("You have been invited to join the clan\n" + clanName); text.setEditable(false); text.setOpaque(false); text.setLineWrap(true); text.setWrapStyleWord(true); text.setFont(new Font("Arial", Font.PLAIN, 13)); add(text, BorderLayout.CENTER);
    var buttons = new JPanel(new GridLayout(1,2,8,0)); buttons.setOpaque(false); buttons.add(accept); buttons.add(decline); add(buttons, BorderLayout.SOUTH);
    // Each button only reports its choice, so a second click would call the consumer again unless
    // the caller closes or disables the panel.
    accept.addActionListener(e -> decision.accept(true)); decline.addActionListener(e -> decision.accept(false));
  }
}
