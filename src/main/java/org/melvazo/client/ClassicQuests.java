/*
 * Lists quest frames from a supplier and shows the selected one's details. Accept, complete and
 * abandon actions are sent as a command type plus the quest id (field 0). The list can be narrowed
 * to one giver and to quests actionable in the current room. refresh rebuilds rows and the visible
 * names in the same order, so a list index is also a rows index. It then restores the previous
 * selection by quest id, and describe fills the text and enables the buttons. Callers must call
 * refresh or giver after the supplied data or the room changes.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import org.melvazo.net.Wire.Frame;

final class ClassicQuests extends JPanel {
    final DefaultListModel<String> names = new DefaultListModel<>();
    final JList<String> list = new JList<>(names);
    final JTextArea details = new JTextArea();
    final JCheckBox nearby = new JCheckBox("Current region only", true);
    final JButton accept = new JButton("Accept");
    final JButton complete = new JButton("Claim reward");
    final JButton abandon = new JButton("Abandon");
    /**
     * Holds the filtered frames backing the list model; it starts empty so refresh can safely read
     * an old selection before the first load.
     */
    List<Frame> rows = List.of(); final Supplier<List<Frame>> source;
    final Supplier<String> room;
    /** Whether the quest can be accepted where the player currently is. */
    boolean acceptHere(Frame quest) { return quest.fields().size()>22 ? Boolean.parseBoolean(quest.at(21)) : quest.at(3).equals(room.get()); }
    /**
     * Uses the same two formats: long frames read the flag at index 22. Shorter frames need at
     * least 16 fields and match field 15 with the room, so frames of 15 fields or fewer are never
     * completable here.
     */
    boolean completeHere(Frame quest) { return quest.fields().size()>22 ? Boolean.parseBoolean(quest.at(22)) : quest.fields().size()>15 && quest.at(15).equals(room.get()); }
    /**
     * An empty name turns the giver filter off.
     */
    void giver(String name) { giver = name; refresh(); }
    final BiConsumer<String, String> command;
    /**
     * selected is the id of the last described quest; refresh falls back to it when the list has
     * no valid selection.
     */
    String selected = ""; String giver = "";

    ClassicQuests(ClassicSkin skin, Supplier<List<Frame>> source, Supplier<String> room, BiConsumer<String, String> command) {
        this.source = source; this.room = room; this.command = command; setLayout(new BorderLayout(8,8));
        setBorder(BorderFactory.createEmptyBorder(20,20,20,20)); setBackground(new Color(225,224,197));
        setPreferredSize(new Dimension(620,380)); nearby.setOpaque(false); add(nearby, BorderLayout.NORTH);
        details.setEditable(false); details.setLineWrap(true); details.setWrapStyleWord(true);
        details.setBackground(getBackground()); details.setFont(new Font("Arial", Font.PLAIN, 12));
        var split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), new JScrollPane(details));
        split.setDividerLocation(225); add(split);
        JPanel actions = new JPanel(); actions.setOpaque(false); actions.add(accept); actions.add(complete); actions.add(abandon);
        add(actions, BorderLayout.SOUTH);
        list.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) describe(); });
        nearby.addActionListener(e -> refresh());
        accept.addActionListener(e -> send("QUEST_ACCEPT")); complete.addActionListener(e -> send("QUEST_COMPLETE"));
        // The first refresh runs inside the constructor, so source and room must already be
        // usable.
        abandon.addActionListener(e -> send("QUEST_ABANDON")); refresh();
    }
    /**
     * The index check skips the command when nothing is selected or the list and rows are briefly
     * out of step.
     */
    void send(String type) { int row = list.getSelectedIndex(); if (row>=0 && row<rows.size()) command.accept(type, rows.get(row).at(0)); }
    void refresh() {
        // The old id is read before names.clear(), because clearing the model drops the selection.
        // Any describe call fired during the rebuild is overwritten by the final one.
        int oldRow = list.getSelectedIndex(); String old = oldRow>=0 && oldRow<rows.size() ? rows.get(oldRow).at(0) : selected;
        // With a giver set, a quest stays if that giver offers it and it is acceptable here, or if
        // the giver is its turn-in name (field 16) and it is completable here. With the checkbox
        // on, only quests acceptable or completable here remain. Each entry reads as title plus
        // status, for example "Wolves — active".
        rows = source.get().stream().filter(quest -> giver.isEmpty() || (quest.at(2).equals(giver) && acceptHere(quest)) || (quest.fields().size()>16 && quest.at(16).equals(giver) && completeHere(quest))).filter(quest -> !nearby.isSelected() || acceptHere(quest) || (quest.fields().size()>15 && completeHere(quest))).toList(); names.clear(); rows.forEach(q -> names.addElement(q.at(1)+" — "+q.at(7)));
        for (int i=0;i<rows.size();i++) if (rows.get(i).at(0).equals(old)) { list.setSelectedIndex(i); break; }
        // If the old id is gone, the first row is selected; an empty list leaves no selection and
        // describe shows the empty-region text.
        if (list.getSelectedIndex()<0 && !rows.isEmpty()) list.setSelectedIndex(0); describe();
    }
    void describe() {
        int row = list.getSelectedIndex();
        if (row < 0 || row >= rows.size()) { details.setText("No quests in this region. Uncheck Current region only to view all quests. Travel to the listed acceptance region, then use Accept here in the journal."); accept.setEnabled(false); complete.setEnabled(false); abandon.setEnabled(false); return; }
        Frame q = rows.get(row); selected = q.at(0); boolean here = acceptHere(q);
        // Ids starting with "superpower:" count as owned whatever their status, and the abandon
        // rule below never allows abandoning them.
        boolean owned = q.at(7).equals("active") || q.at(0).startsWith("superpower:");
        boolean live = Boolean.parseBoolean(q.at(12));
        // Frames with more than 20 fields show the prepared place texts at 19 and 20 instead of
        // the raw giver and location number. Time left appears only when field 17 exists and is
        // not "0".
        details.setText(q.at(1)+"\n\n"+(q.fields().size()>20?"Accept in: "+q.at(19):q.at(2)+" — location #"+q.at(3))+"\nLevel: "+q.at(4)+(q.at(5).isEmpty()?"":"; "+q.at(5)+" religion level "+q.at(6))+"\n\n"+q.at(10)+"\n\nProgress: "+q.at(8)+" / "+q.at(9)+"\nReward: "+q.at(11)+(q.fields().size()>16?"\nTurn in: "+(q.fields().size()>20?q.at(20):q.at(16)+" at #"+q.at(15)):"")+(q.fields().size()>17&&!q.at(17).equals("0")?"\nTime left: "+DurationText.seconds(q.at(17)):"")+(q.at(14).isEmpty()?"":"\nPrerequisite: "+q.at(14))+(q.at(13).equals("0")?"":"\nAvailable in: "+DurationText.seconds(q.at(13))));
        // Accept needs the quest here, live, not owned and with no waiting time (field 13 "0"). It
        // also needs the quest not complete, unless a frame of 19 or more fields has a true flag
        // at 18.
        details.setCaretPosition(0); accept.setEnabled(here && live && !owned && q.at(13).equals("0") && (!q.at(7).equals("complete") || (q.fields().size()>18 && Boolean.parseBoolean(q.at(18)))));
        // Progress and target are compared as text. Frames of 15 fields or fewer fall back to the
        // acceptance check for completing.
        complete.setEnabled((q.fields().size()>15 ? completeHere(q) : here) && live && owned && q.at(8).equals(q.at(9))); abandon.setEnabled(owned && !q.at(0).startsWith("superpower:"));
    }
}
