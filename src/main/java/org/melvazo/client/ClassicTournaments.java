/*
 * Builds a tabbed panel for tournaments, personal and quest reward shops, a monthly ranking, world
 * events and weekly games, driven by text commands handed to the sender callback. refresh takes
 * one server response and passes it to the weekly tab. It then clears the other tables and refills
 * them according to each frame's op, and reselects the reward rows that were selected before by
 * matching their key column. The footer buttons act on whichever tab is selected, so they depend
 * on the tab order set up in the constructor.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

final class ClassicTournaments extends JPanel {
 /**
  * Builds a table model in which no cell can be edited.
  */
 static DefaultTableModel table(String... columns) {
  return new DefaultTableModel(columns, 0) { @Override public boolean isCellEditable(int r, int c) { return false; } };
 }

 final ClassicWeekly weekly;
 final JLabel balance = new JLabel(), questBalance = new JLabel(), eventBalance = new JLabel();
 final DefaultTableModel schedule = table("Levels", "Stage", "Remaining", "Players"),
 rewards = table("Potion", "Points", "Item"), standings = table("Rank", "Player", "Monthly points"),
 questRewards = table("Reward", "QP", "Ownership", "Key"), events = table("Event", "Target", "Region", "Remaining", "Skip fund");
 /**
  * Kept as fields because REDEEM and refresh read their selection; each keeps its key column in
  * the model but removes it from view.
  */
 final JTable shelf = new JTable(rewards), questShelf = new JTable(questRewards);
 final JTabbedPane tabs = new JTabbedPane();
 final JButton join = new JButton("JOIN"), leave = new JButton("LEAVE"), buy = new JButton("REDEEM");

 ClassicTournaments(Consumer<String> sender) {
  weekly = new ClassicWeekly(sender);
  setLayout(new BorderLayout(8, 8)); setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
  setBackground(new Color(224, 224, 201)); setPreferredSize(new Dimension(680, 440)); add(balance, BorderLayout.NORTH);
  tabs.addTab("Tournaments", new JScrollPane(new JTable(schedule)));
  tabs.addTab("Personal rewards", new JScrollPane(shelf));
  JPanel quests = new JPanel(new BorderLayout()); quests.add(questBalance, BorderLayout.NORTH);
  // Hides model column 3, the key that REDEEM sends in the quest reward command.
  quests.add(new JScrollPane(questShelf)); questShelf.removeColumn(questShelf.getColumnModel().getColumn(3));
  tabs.addTab("Quest rewards", quests); tabs.addTab("Monthly ranking", new JScrollPane(new JTable(standings)));
  JPanel live = new JPanel(new BorderLayout(6, 6)); live.setOpaque(false); live.add(eventBalance, BorderLayout.NORTH);
  live.add(new JScrollPane(new JTable(events)));
  JPanel daily = new JPanel(new GridLayout(0, 1, 4, 4)); daily.setOpaque(false);
  daily.add(new JLabel("Spheres: collect all five types and visit the Healer at The Wayfarer's Well."));
  JPanel eventActions = new JPanel(); eventActions.setOpaque(false);
  // Each pair holds a button label and the command sent when that button is clicked.
  for (String[] action : new String[][]{{"Claim pending rewards", "\\event_claim"}, {"Skip Demon Soul \u2014 1 Titanium", "\\skip_soul"}, {"Skip Doommark Hunt \u2014 1 Titanium", "\\skip_hunt"}}) {
   JButton button = new JButton(action[0]); button.addActionListener(event -> sender.accept(action[1])); eventActions.add(button);
  }
  daily.add(eventActions); live.add(daily, BorderLayout.SOUTH);
  tabs.addTab("World events", live);
  tabs.addTab("Weekly games", weekly);
  // Hides model column 2, the item name that REDEEM quotes in the buy command.
  shelf.removeColumn(shelf.getColumnModel().getColumn(2));
  add(tabs); JPanel footer = new JPanel(); footer.setOpaque(false); footer.add(join); footer.add(leave);
  JButton refresh = new JButton("REFRESH"); footer.add(buy); footer.add(refresh);
  join.addActionListener(e -> sender.accept("\\tournament_join"));
  leave.addActionListener(e -> sender.accept("\\tournament_leave"));
  // Index 5 is Weekly games and 4 is World events, following the addTab order; any other tab
  // requests the tournament listing.
  refresh.addActionListener(e -> sender.accept(tabs.getSelectedIndex() == 5 ? "\\weekly_info" : tabs.getSelectedIndex() == 4 ? "\\event_info" : "\\tournament"));
  buy.addActionListener(e -> {
   if (tabs.getSelectedIndex() == 2) {
    // The selected view row is converted to a model row before the key is read; with no selection
    // nothing is sent.
    int row = questShelf.getSelectedRow(); if (row >= 0) sender.accept("\\quest_reward " + questRewards.getValueAt(questShelf.convertRowIndexToModel(row), 3));
   } else if (tabs.getSelectedIndex() == 1) {
    // The item name is wrapped in double quotes, for example Iron Sword sends \tournament_buy
    // "Iron Sword".
    int row = shelf.getSelectedRow(); if (row >= 0) sender.accept("\\tournament_buy \"" + rewards.getValueAt(shelf.convertRowIndexToModel(row), 2) + "\"");
   }
  });
  // REDEEM works only on the two shop tabs (indexes 1 and 2), and JOIN and LEAVE are visible only
  // on the Tournaments tab.
  tabs.addChangeListener(e -> { buy.setEnabled(tabs.getSelectedIndex() == 1 || tabs.getSelectedIndex() == 2); join.setVisible(tabs.getSelectedIndex() == 0); leave.setVisible(tabs.getSelectedIndex() == 0); });
  // Starts disabled because the first tab shown is Tournaments and the change listener has not
  // fired yet.
  buy.setEnabled(false); add(footer, BorderLayout.SOUTH);
 }

 /**
  * Returns the value in column for the selected row, reading the model row behind it, or null when
  * nothing is selected.
  */
 static Object selected(JTable table, DefaultTableModel model, int column) {
  return table.getSelectedRow() < 0 ? null : model.getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), column);
 }

 /**
  * Selects the first model row whose column equals key. A null key, a key that is no longer
  * present, or a row with no view index (-1) leaves the selection clear.
  */
 static void restore(JTable table, DefaultTableModel model, int column, Object key) {
  if (key == null) return; for (int row = 0; row < model.getRowCount(); row++)
   if (key.equals(model.getValueAt(row, column))) { int view = table.convertRowIndexToView(row); if (view >= 0) table.setRowSelectionInterval(view, view); return; }
 }

 void refresh(List<Wire.Frame> response) { weekly.refresh(response);
  // The keys are read before the tables are cleared, since setRowCount(0) drops the selection.
  Object reward = selected(shelf, rewards, 2), questReward = selected(questShelf, questRewards, 3);
  for (DefaultTableModel model : List.of(questRewards, schedule, rewards, standings, events)) model.setRowCount(0);
  for (Wire.Frame frame : response) switch (frame.op()) {
   // When field 2 parses as true (any case), LEAVE is enabled and JOIN disabled; any other value
   // does the reverse.
   case "TOURNAMENT_POINTS" -> { balance.setText("Points: " + frame.at(0) + "   Entry: " + frame.at(1) + " gold"); join.setEnabled(!Boolean.parseBoolean(frame.at(2))); leave.setEnabled(Boolean.parseBoolean(frame.at(2))); }
   case "TOURNAMENT_QP" -> questBalance.setText("Quest points: " + frame.at(0) + " \u2014 Redeem at Sanctum of the Fallen Quest Alchemist");
   case "WORLD_EVENT_PENDING" -> eventBalance.setText("Pending rewards: " + frame.at(0) + " \u2014 leave inventory space, then claim.");
   case "WORLD_EVENT" -> events.addRow(new Object[]{frame.at(1), frame.at(2), frame.at(3), frame.at(4), frame.at(5) + " / 3 Titanium"});
   // The key from field 0 goes last, into the hidden fourth column.
   case "TOURNAMENT_QREWARD" -> questRewards.addRow(new Object[]{frame.at(1), frame.at(2), frame.at(3), frame.at(0)});
   // Field 3 must parse as a long number of seconds, or the exception stops the rest of the
   // response from being processed; the levels cell joins fields 0 and 1 with an en dash, so 10
   // and 20 become 10–20.
   case "TOURNAMENT" -> { long remaining = Long.parseLong(frame.at(3)); schedule.addRow(new Object[]{frame.at(0) + "\u2013" + frame.at(1), frame.at(2), DurationText.seconds(Long.toString(remaining)), frame.at(4)}); }
   case "TOURNAMENT_REWARD" -> rewards.addRow(new Object[]{frame.at(1), frame.at(2), frame.at(0)});
   case "TOURNAMENT_RANK" -> standings.addRow(new Object[]{frame.at(0), frame.at(1), frame.at(2)});
   default -> { }
  }
  // Reselection runs after every table is refilled, so a reward that is still listed stays
  // selected across refreshes.
  restore(questShelf, questRewards, 3, questReward); restore(shelf, rewards, 2, reward);
 }
}
