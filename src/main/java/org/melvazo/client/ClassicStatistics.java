/*
 * Builds a character statistics panel from server frames, drawn over a skin background image. It
 * has an attributes table and a labelled combat list under a Stats tab, plus Schools,
 * Proficiencies and Familiars tabs, all read-only. The owner calls refresh with the latest status
 * frames and lists. The attribute, school and proficiency tables are rebuilt only when their list
 * differs from the copy kept from the previous call, while combat rows are rewritten in place
 * through a shared cursor. refreshPets rebuilds the familiar table on its own, and petsOnly cuts
 * the panel down to that tab.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire;

final class ClassicStatistics extends JPanel {
 private static final Color PAPER = TitanTheme.FIELD, INK = TitanTheme.TEXT;

 /**
  * refresh and refreshPets fill these models, so each row they add must give its values in the
  * column order named here.
  */
 final DefaultTableModel attributes = model("Attribute", "Base", "Guild", "Equipment", "Magic", "Total"),
 combat = model("Statistic", "Value"), schools = model("School / guild", "Learned", "Maximum", "Prerequisite"),
 professions = model("Profession", "Level", "Experience", "Next level", "Rank"),
 pets = model("Familiar", "Level", "XP", "Energy", "Satiety", "Youth", "State", "Next XP", "Gold");
 /**
  * Both buttons start hidden; resets shows only the ones on offer, and a click passes "guild" or
  * "religion" to resetAction.
  */
 final JButton guildReset = new JButton("Guild reset"), religionReset = new JButton("Religion reset");
 /**
  * Does nothing until resets supplies a handler, so clicks before then have no effect.
  */
 Consumer<String> resetAction = name -> {
 };
 final JLabel title = new JLabel(" ");
 final ClassicSkin skin;
 final JTabbedPane tabs = new JTabbedPane();
 /**
  * Copies of the lists last shown, compared element by element with the frames' own equals, so an
  * unchanged list leaves its table untouched.
  */
 private List<Wire.Frame> lastSources = List.of(), lastGuilds = List.of(), lastProfessions = List.of();
 /**
  * Index of the next combat row to write; each refresh sets it to 0 and row advances it, so at the
  * end it equals the number of rows written.
  */
 private int rowCursor;

 /**
  * spells and professions run when their buttons are clicked; petsOnly relies on the tab order
  * added here, fetching the Familiars tab by index 3.
  */
 ClassicStatistics(ClassicSkin skin, Runnable spells, Runnable professions) {
  super(new BorderLayout(8, 8)); this.skin = skin;
  setBorder(BorderFactory.createEmptyBorder(27, 28, 25, 28)); setPreferredSize(new Dimension(700, 511));
  title.setFont(new Font("Arial", Font.BOLD, 14)); title.setForeground(INK); add(title, BorderLayout.NORTH);
  JPanel stats = new JPanel(new BorderLayout(4, 10)); stats.setOpaque(false);
  JScrollPane sourceTable = table(attributes); sourceTable.setPreferredSize(new Dimension(590, 117));
  stats.add(sourceTable, BorderLayout.NORTH); stats.add(table(combat));
  tabs.addTab("Stats", stats); tabs.addTab("Schools", table(schools)); tabs.addTab("Proficiencies", table(this.professions));
  tabs.addTab("Familiars", table(pets)); add(tabs);
  JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0)); buttons.setOpaque(false);
  JButton spellButton = new JButton("Skills and spells"), professionButton = new JButton("Professions");
  spellButton.addActionListener(e -> spells.run()); professionButton.addActionListener(e -> professions.run());
  guildReset.setVisible(false); religionReset.setVisible(false);
  guildReset.addActionListener(event -> resetAction.accept("guild"));
  religionReset.addActionListener(event -> resetAction.accept("religion"));
  buttons.add(guildReset); buttons.add(spellButton); buttons.add(professionButton); buttons.add(religionReset); add(buttons, BorderLayout.SOUTH);
 }

 /**
  * Sets the handler for both reset buttons and shows only those named in available; revalidate
  * lays out the button row again after the visibility change.
  */
 void resets(Set<String> available, Consumer<String> action) {
  resetAction = action; guildReset.setVisible(available.contains("guild"));
  religionReset.setVisible(available.contains("religion")); revalidate();
 }

 void petsOnly() {
  // The familiars scroll pane is fetched before removeAll so it can be added back as the only tab.
  Component familiars = tabs.getComponentAt(3); tabs.removeAll(); tabs.addTab("Familiars", familiars);
  // Removing the south component drops the button row; the null check covers a layout whose south
  // slot is already empty.
  Component controls = ((BorderLayout) getLayout()).getLayoutComponent(BorderLayout.SOUTH);
  if (controls != null) remove(controls);
 }

 private static DefaultTableModel model(String... columns) {
  // Cells can never be edited, so the tables only display server data.
  return new DefaultTableModel(columns, 0) { @Override public boolean isCellEditable(int row, int column) { return false; } };
 }

 private static JScrollPane table(DefaultTableModel model) {
  JTable table = new JTable(model); table.setFont(new Font("Arial", Font.PLAIN, 12)); table.setRowHeight(24);
  table.setBackground(PAPER); table.setForeground(INK); table.setGridColor(new Color(134, 124, 97));
  // The auto row sorter lets users reorder rows by clicking a header, without changing the order
  // held in the model.
  table.setFillsViewportHeight(true); table.setAutoCreateRowSorter(true); table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  table.getTableHeader().setFont(new Font("Arial", Font.BOLD, 12));
  JScrollPane scroll = new JScrollPane(table); scroll.setColumnHeaderView(table.getTableHeader()); return scroll;
 }

 @Override protected void paintComponent(Graphics graphics) {
  super.paintComponent(graphics);
  // The skin image is stretched over the whole panel after the default paint, so it covers the
  // plain background fill.
  graphics.drawImage(skin.image("BigPanelBkg.Picture"), 0, 0, getWidth(), getHeight(), null);
 }

 void refresh(Wire.Frame status, Wire.Frame combatStatus, Wire.Frame economy, Wire.Frame burden, Wire.Frame defenses, Wire.Frame religion, List<Wire.Frame> sources, List<Wire.Frame> guilds, List<Wire.Frame> professions) {
  // Without a status frame nothing is updated and the previous contents stay on screen.
  if (status == null) return;
  // rowCursor restarts at 0 so the calls to row below overwrite the combat table from the top.
  title.setText(status.at(0) + " \u2014 " + status.at(1) + " \u2014 Level " + status.at(2)); rowCursor = 0;
  if (!lastSources.equals(sources)) {
   attributes.setRowCount(0);
   // Each source frame's fields become one row as they stand, so they must line up with the six
   // attribute columns.
   for (Wire.Frame source : sources) attributes.addRow(source.fields().toArray());
   lastSources = List.copyOf(sources);
  }
  // Optional groups are skipped when their frame is null, so the same row index can hold a
  // different label from one refresh to the next; row handles this by rewriting the label cell.
  row("Health", status.at(3) + " / " + status.at(4));
  if (combatStatus != null) {
   row("Mana", combatStatus.at(0) + " / " + combatStatus.at(1)); row("Magic damage", combatStatus.at(2)); row("Chance to cast", combatStatus.at(3));
  }
  if (defenses != null) {
   row("Armor", defenses.at(0)); row("Chance to hit", defenses.at(1)); row("Fire resistance", defenses.at(2));
   row("Cold resistance", defenses.at(3)); row("Lightning resistance", defenses.at(4));
  }
  row("Gold", status.at(6)); row("Bank gold", status.at(7));
  if (economy != null) row("Titanium", economy.at(4));
  if (burden != null) row("Weight", burden.at(0) + " / " + burden.at(1));
  // The religion group appears only when field 0 is non-empty; the experience row shows field 2
  // over field 7.
  if (religion != null && !religion.at(0).isEmpty()) {
   row("Religion", religion.at(0)); row("Religion level", religion.at(1));
   row("Religion experience", religion.at(2) + " / " + religion.at(7));
  }
  // Trims rows left over from an earlier, longer refresh: with every frame present 16 rows are
  // written, and with defenses null only 11, so rows 11 to 15 are removed.
  if (combat.getRowCount() != rowCursor) combat.setRowCount(rowCursor);
  if (!lastGuilds.equals(guilds)) {
   schools.setRowCount(0);
   // Only fields 1, 2, 3 and 5 of each guild frame are shown.
   for (Wire.Frame guild : guilds) schools.addRow(new Object[]{guild.at(1), guild.at(2), guild.at(3), guild.at(5)});
   lastGuilds = List.copyOf(guilds);
  }
  if (!lastProfessions.equals(professions)) {
   this.professions.setRowCount(0);
   for (Wire.Frame profession : professions) this.professions.addRow(new Object[]{profession.at(0), profession.at(1), profession.at(2), profession.at(3), profession.at(4)});
   lastProfessions = List.copyOf(professions);
  }
 }

 void refreshPets(List<Wire.Frame> familiars) {
  // Unlike refresh, the familiar table is always rebuilt in full, with no comparison against the
  // previous list.
  pets.setRowCount(0);
  for (Wire.Frame pet : familiars) {
   // Field 5 must be a whole number of seconds, or NumberFormatException stops the loop after the
   // rows already added; the round trip through long also normalises the text, for example "007"
   // becomes "7".
   long seconds = Long.parseLong(pet.at(5));
   // A frame with more than 11 fields shows field 11 with field 0 in parentheses as the name. With
   // more than 9 fields the state comes from field 9; otherwise field 6 equal to "true" gives
   // Ready and anything else gives Dismissed.
   pets.addRow(new Object[]{pet.fields().size() > 11 ? pet.at(11) + " (" + pet.at(0) + ")" : pet.at(0), pet.at(1), pet.at(2),
           pet.at(3) + "%", pet.at(4) + "%", DurationText.seconds(Long.toString(seconds)), pet.fields().size() > 9 ? pet.at(9) : pet.at(6).equals("true") ? "Ready" : "Dismissed", pet.at(7), pet.at(8)});
  }
 }

 // Writes the next combat row, reusing existing rows and only changing cells whose value differs.
 private void row(String label, String value) {
  if (rowCursor == combat.getRowCount()) combat.addRow(new Object[]{label, value});
  else {
   // Each cell is compared first, so DefaultTableModel fires no change event for a cell whose
   // value is already correct.
   if (!label.equals(combat.getValueAt(rowCursor, 0))) combat.setValueAt(label, rowCursor, 0);
   if (!value.equals(combat.getValueAt(rowCursor, 1))) combat.setValueAt(value, rowCursor, 1);
  }
  rowCursor++;
 }
}
