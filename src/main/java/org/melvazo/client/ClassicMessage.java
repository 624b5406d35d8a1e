/*
 * Shows a heading, a read-only scrolling body of text and one Close button in a panel with a fixed
 * preferred size. The heading is centred above the body, and the body wraps at word boundaries.
 * The Close button only runs the caller's Runnable, so hiding or removing the panel is up to that
 * callback. When the skin supplies an image, it is stretched over the whole background.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

final class ClassicMessage extends JPanel {
    final ClassicSkin skin;
    final JLabel title; final JTextArea body;

    ClassicMessage(ClassicSkin skin, String heading, String text, Runnable close) {
        super(new BorderLayout(8, 10));
        this.skin = skin;
        setBorder(BorderFactory.createEmptyBorder(26, 28, 24, 28));
        setPreferredSize(new Dimension(510, 360));
        title = new JLabel(heading, SwingConstants.CENTER);
        title.setFont(new Font("Arial", Font.BOLD, 14));
        title.setForeground(new Color(35,45,28));
        add(title, BorderLayout.NORTH);
        body = new JTextArea(text);
        body.setName("Message body"); body.setEditable(false);
        body.setLineWrap(true); body.setWrapStyleWord(true);
        body.setFont(new Font("Arial", Font.PLAIN, 12));
        body.setBackground(new Color(224,224,201));
        body.setForeground(new Color(31,42,28)); body.setMargin(new Insets(8,8,8,8));
        // Puts the caret at the start so the scroll pane opens on the first line of a long
        // message.
        body.setCaretPosition(0);
        add(new JScrollPane(body));
        JButton ok = new JButton("Close"); ok.addActionListener(e -> close.run());
        JPanel buttons = new JPanel(); buttons.setOpaque(false); buttons.add(ok);
        add(buttons, BorderLayout.SOUTH);
    }
    @Override protected void paintComponent(Graphics g) {
        // The image is drawn after the default fill and before the child components, so it sits
        // behind the title, body and button. A null image leaves the plain background.
        super.paintComponent(g); BufferedImage image = skin.image("BigPanelBkg.Picture");
        if (image != null) g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
    }
}
