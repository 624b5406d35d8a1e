/*
 * Staff panel for one player's stats and inventory, built from a begin frame that gives the player
 * name, a header value, six stat values, gold and titanium. Each Apply or action button sends a
 * text command through the send callback, and replies come back through accept, which rebuilds the
 * item list. items and rows are filled in step so a list index picks the matching item frame, and
 * edit turns a personal artifact's formula into dialog choices and sends the edited one.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.melvazo.net.Wire;
import org.melvazo.shared.ArtifactFormula;

final class StaffInspector extends JPanel {
    final Consumer<String> send;
    final String player;
    /**
     * Parallel to rows: entry i is the frame behind list row i, so both are cleared and appended
     * together.
     */
    final List<Wire.Frame> items = new ArrayList<>();
    final DefaultListModel<String> rows = new DefaultListModel<>();
    final JList<String> inventory = new JList<>(rows);
    StaffInspector(Wire.Frame begin, Consumer<String> send) {
        super(new BorderLayout(12, 12));
        this.send = send;
        player = begin.at(0);
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        JPanel stats = new JPanel(new GridLayout(0, 3, 10, 10));
        String[] keys = {"level", "religionLevel", "strength", "constitution", "dexterity", "intelligence"};
        String[] labels = {"Level", "Religion level", "Strength", "Constitution", "Dexterity", "Intelligence"};
        for (int i = 0; i < keys.length; i++) {
            // The loop index is copied to an effectively final local for the listener lambda.
            int field = i;
            stats.add(new JLabel(labels[i]));
            // Each spinner starts at frame field i+2 with a floor of 0 and a cap of 540 for level,
            // 150 for religion level and 1000000 for the other four stats.
            JSpinner spin = new JSpinner(new SpinnerNumberModel(Integer.parseInt(begin.at(i + 2)), 0, i == 0 ? 540 : i == 1 ? 150 : 1000000, 1));
            stats.add(spin);
            JButton apply = new JButton("Apply");
            apply.addActionListener(ignored -> {
                try {
                    // commitEdit pushes typed but uncommitted text into the model first; if that
                    // text doesn't parse, the click sends nothing.
                    spin.commitEdit();
                    send.accept("\\player_edit " + ClientPanel.quotedArgument(player) + " " + keys[field] + " " + spin.getValue());
                } catch (ParseException ignored2) {
                }
            });
            stats.add(apply);
        }
        JPanel top = new JPanel(new BorderLayout(0, 12));
        // The header shows frame field 1, with gold from field 8 and titanium from field 9.
        top.add(new JLabel(begin.at(1) + " · Gold: " + begin.at(8) + " · Titanium: " + begin.at(9)), BorderLayout.NORTH);
        top.add(stats);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(inventory));
        JPanel actions = new JPanel(new GridLayout(1, 3, 10, 10));
        for (String label : new String[]{"Refresh items", "Edit artifact", "Remove item"}) {
            JButton button = new JButton(label);
            button.putClientProperty("titan.primary", true);
            button.addActionListener(ignored -> {
                // Refresh needs no selection; the other two actions need a selected row and do
                // nothing without one.
                if (label.equals("Refresh items")) {
                    send.accept("\\admin_items " + ClientPanel.quotedArgument(player));
                    return;
                }
                int index = inventory.getSelectedIndex();
                if (index < 0) return;
                Wire.Frame item = items.get(index);
                if (label.equals("Edit artifact")) {
                    edit(item);
                    return;
                }
                String count = JOptionPane.showInputDialog(this, "Quantity to remove (owned: " + item.at(3) + ")");
                // The quantity must be a positive whole number with no leading zeros, so "0" and
                // "05" are rejected, as is a cancelled prompt.
                if (count == null || !count.matches("[1-9][0-9]*")) return;
                // Removal is sent only after confirmation and names the item by field 1, while the
                // dialog shows field 2.
                if (JOptionPane.showConfirmDialog(this, "Permanently remove " + count + " × " + item.at(2) + "?", "Remove item", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) send.accept("\\admin_item_remove " + ClientPanel.quotedArgument(player) + " " + ClientPanel.quotedArgument(item.at(1)) + " " + count);
            });
            actions.add(button);
        }
        add(actions, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(700, 560));
    }
    void accept(Wire.Frame frame) {
        // STAFF_ITEMS_BEGIN starts a fresh list; later STAFF_ITEM frames are kept only when field
        // 0 names this panel's player.
        if (frame.op().equals("STAFF_ITEMS_BEGIN")) {
            rows.clear();
            items.clear();
        } else if (frame.op().equals("STAFF_ITEM") && frame.at(0).equals(player)) {
            items.add(frame);
            // A non-empty field 4 marks the item as a personal artifact, listed as quantity × name
            // with a tag.
            rows.addElement(frame.at(3) + " × " + frame.at(2) + (frame.at(4).isEmpty() ? "" : " [Personal artifact]"));
        }
    }
    void edit(Wire.Frame item) {
        // Field 4 holds the artifact formula; a null parse result means the selected item isn't a
        // personal artifact.
        ArtifactFormula.Spec existing = ArtifactFormula.parse(item.at(4));
        if (existing == null) {
            JOptionPane.showMessageDialog(this, "Select a personal artifact.");
            return;
        }
        JPanel panel = new JPanel(new GridLayout(0, 2, 10, 10));
        JComboBox<String> type = new JComboBox<>(ArtifactFormula.TYPES);
        type.setSelectedIndex(existing.type());
        JComboBox<Integer> level = new JComboBox<>(ArtifactFormula.LEVELS);
        JComboBox<Integer> grade = new JComboBox<>(ArtifactFormula.GRADES);
        level.setSelectedItem(existing.level());
        grade.setSelectedItem(existing.grade());
        panel.add(new JLabel("Equipment type"));
        panel.add(type);
        panel.add(new JLabel("Level"));
        panel.add(level);
        panel.add(new JLabel("Grade"));
        panel.add(grade);
        List<JComboBox<String>> stats = new ArrayList<>();
        // The four stat slots are preselected from the existing spec's a to d values, used as
        // indices into the labels list.
        int[] values = new int[]{existing.a(), existing.b(), existing.c(), existing.d()};
        for (int i = 0; i < 4; i++) {
            JComboBox<String> stat = new JComboBox<>(ArtifactFormula.LABELS);
            stat.setSelectedIndex(values[i]);
            stats.add(stat);
            panel.add(new JLabel("Stat " + (i + 1)));
            panel.add(stat);
        }
        // Cancelling or closing the dialog leaves the item unchanged.
        if (JOptionPane.showConfirmDialog(this, panel, "Edit " + item.at(2) + " — artwork retained", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        // The new spec takes indices for type and stats and the chosen values for level and grade,
        // and its id is sent as the replacement formula for the item named by field 1.
        ArtifactFormula.Spec edited = new ArtifactFormula.Spec(type.getSelectedIndex(), (int) level.getSelectedItem(), (int) grade.getSelectedItem(), stats.get(0).getSelectedIndex(), stats.get(1).getSelectedIndex(), stats.get(2).getSelectedIndex(), stats.get(3).getSelectedIndex());
        send.accept("\\admin_art_edit " + ClientPanel.quotedArgument(player) + " " + ClientPanel.quotedArgument(item.at(1)) + " " + ClientPanel.quotedArgument(edited.id()));
    }
}
