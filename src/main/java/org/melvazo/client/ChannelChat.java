/*
 * A tabbed chat panel with one read-only styled pane per channel. channel routes each incoming
 * line to a pane by its bracketed prefix, and append draws it with emoji icons and trims old text.
 * Typed text goes to the sender together with the title of the selected tab. The Staff pane stays
 * in the map even while its tab is hidden, and setStaffAccess decides both whether the tab is
 * shown and whether staff lines are kept.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

final class ChannelChat extends JPanel {
    final JTabbedPane tabs = new JTabbedPane();
    final Map<String, JTextPane> panes = new LinkedHashMap<>();
    final JTextField input = new JTextField();
    boolean staffAccess;

    ChannelChat(BiConsumer<String, String> sender) {
        super(new BorderLayout());
        setBackground(TitanTheme.FIELD);
        // This list sets the tab order; Staff is added here and then removed again by
        // setStaffAccess(false) below.
        for (String name : List.of("World", "Trade", "Private", "Party", "Clan", "Alliance", "Staff")) {
            JTextPane pane = new JTextPane();
            pane.setEditable(false);
            pane.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 13));
            pane.setBackground(getBackground());
            panes.put(name, pane);
            tabs.addTab(name, new JScrollPane(pane));
        }
        setStaffAccess(false);
        add(tabs);

        JButton say = new JButton("SAY");
        JPanel bar = new JPanel(new BorderLayout());
        bar.add(say, BorderLayout.WEST);
        bar.add(input);
        bar.add(ChatEmoji.button(input), BorderLayout.EAST);
        add(bar, BorderLayout.SOUTH);
        // Blank or whitespace-only input is ignored; otherwise the stripped text goes out with the
        // tab title, for example ("Party", "hi"), and the field is cleared only after sending.
        Runnable send = () -> { var text = input.getText().strip(); if (!text.isEmpty()) { sender.accept(tabs.getTitleAt(tabs.getSelectedIndex()), text); input.setText(""); } };
        say.addActionListener(e -> send.run()); input.addActionListener(e -> send.run());
    }

    /**
     * Examples: "[Clan] hi" gives Clan and "[Group] x" gives Party; any other line, including one
     * starting with "[Party]", falls to World.
     */
    static String channel(String line) {
        for (String name : List.of("Trade", "Private", "Clan", "Alliance", "Staff")) {
            if (line.startsWith("[" + name + "]")) return name;
        }
        return line.startsWith("[Group]") ? "Party" : "World";
    }

    void setStaffAccess(boolean allowed) {
        staffAccess = allowed;
        var index = tabs.indexOfTab("Staff");
        if (!allowed && index >= 0) tabs.removeTabAt(index);
        else if (allowed && index < 0) tabs.addTab("Staff", new JScrollPane(panes.get("Staff")));
        // A re-granted Staff tab is appended last, and revoking access also wipes the staff
        // history.
        if (!allowed) panes.get("Staff").setText("");
    }

    void clear() { panes.values().forEach(pane -> pane.setText("")); input.setText(""); }
    void append(String line, Color color) { append(line, color, ""); }

    void append(String line, Color color, String prefix) {
        // Without staff access, staff lines are dropped before they reach the hidden pane.
        if (channel(line).equals("Staff") && !staffAccess) return;
        JTextPane pane = panes.get(channel(line));
        var document = pane.getStyledDocument(); var style = new SimpleAttributeSet(); StyleConstants.setForeground(style, color);
        try {
            ChatEmoji.insert(document, prefix + line + "\n", style);
            // Once the pane holds more than 40,000 characters, the oldest 10,000 are cut, so
            // 40,050 shrinks to 30,050.
            if (document.getLength() > 40_000) document.remove(0, 10_000);
        } catch (BadLocationException error) { throw new IllegalStateException(error); }
        ClientPanel.followChat(pane);
    }
}
