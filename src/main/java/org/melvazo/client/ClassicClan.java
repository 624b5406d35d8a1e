/*
 * Builds the clan management panel and keeps it in step with server data. Each action button sends
 * a backslash command line through the send consumer, with its argument read from a text field at
 * click time. Every button made by button() or the storage loop is also stored in the permissions
 * map with the ranks allowed to use it, and refresh() enables or disables them from the player's
 * current rank. refresh() and wars() are the update entry points; both skip rebuilding a list when
 * the incoming rows equal the ones already shown.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.melvazo.net.Wire;

final class ClassicClan extends JPanel {
  final JTabbedPane tabs = new JTabbedPane();
  final JLabel memberTitle = new JLabel("Your clan"), memberCount = new JLabel("Select a member to manage their rank"), title = new JLabel(),
      treasury = new JLabel(), progress = new JLabel(), storage = new JLabel();
  final JTextArea motd = new JTextArea();
  final JTextField member = new JTextField(), gold = new JTextField(), platinum = new JTextField(), rival = new JTextField();
  final JComboBox<String> diplomacy = new JComboBox<>();
  final DefaultTableModel model = new DefaultTableModel(new String[]{"Name", "Rank", "Status", "Last online"}, 0) {
    public boolean isCellEditable(int row, int column) {
      return false;
    }
  };
  final JTable roster = new JTable(model);
  /**
   * Maps each rank-gated button to the rank names that may use it; an empty set means any clan
   * member may use it.
   */
  final Map<JButton, Set<String>> permissions = new HashMap<>();
  /**
   * members holds the frames behind the roster rows in model order, warRows the frames behind the
   * diplomacy combo entries, self the player's own name, and lastMotd the last message received
   * from the server.
   */
  final ClassicSkin skin; final Consumer<String> send; List<Wire.Frame> members = List.of(); final List<Wire.Frame> warRows = new ArrayList<>(); String self = ""; String lastMotd = null;

  ClassicClan(ClassicSkin skin, Consumer<String> send) {
    super(new BorderLayout()); this.skin = skin; this.send = send; setPreferredSize(new Dimension(740, 540));
    var clan = page(); clan.setLayout(new BorderLayout(8,8));
    var header = new JPanel(new GridLayout(0,1,2,2)); header.setOpaque(false); header.add(title); header.add(progress); clan.add(header, BorderLayout.NORTH);
    motd.setBackground(new Color(224,224,201)); roster.setBackground(new Color(224,224,201)); motd.setLineWrap(true); motd.setWrapStyleWord(true); clan.add(new JScrollPane(motd));
    clan.add(button("Set clan message", "clan_set_motd", () -> motd.getText(), Set.of("Leader")), BorderLayout.SOUTH);
    tabs.add("Clan", clan);
    var members = page(); members.setLayout(new BorderLayout(4,4));
    roster.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); roster.setAutoCreateRowSorter(true);
    // The table shows field 1 of each frame, but the name field is filled with field 0, so
    // commands act on field 0. The row index is converted because sorting reorders the view.
    roster.getSelectionModel().addListSelectionListener(e -> { int row = roster.getSelectedRow(); if (row >= 0 && roster.convertRowIndexToModel(row) < this.members.size()) member.setText(this.members.get(roster.convertRowIndexToModel(row)).at(0)); });
    var rosterScroll = new JScrollPane(roster); rosterScroll.setColumnHeaderView(roster.getTableHeader()); members.add(rosterScroll);
    var memberCommands = new JPanel(new GridLayout(0,3,3,3)); memberCommands.setOpaque(false);
    memberCommands.add(member);
    memberCommands.add(button("Invite player", "clan_add", member::getText, Set.of("Leader","Deputy")));
    memberCommands.add(button("Remove", "clan_kick", member::getText, Set.of("Leader","Deputy")));
    // Officer, Private and Recruit may be set by a Leader or a Deputy; promoting or demoting a
    // deputy and transferring the crown are Leader only.
    for (var item : new String[][]{{"Officer","clan_set_chief"},{"Private","clan_set_ordinary"},{"Deputy","clan_promote"},{"Demote deputy","clan_demote"},{"Recruit","clan_dismiss"},{"Transfer crown","clan_set_leader"}}) memberCommands.add(button(item[0], item[1], member::getText, Set.of("clan_set_ordinary","clan_set_chief","clan_dismiss").contains(item[1]) ? Set.of("Leader","Deputy") : Set.of("Leader")));
    memberCommands.add(button("Silence (5 min)", "clan_ban", member::getText, Set.of("Leader","Deputy","Officer","Advisor")));
    // Leaving reuses the kick command with the player's own name; the rank set leaves out Leader,
    // so a leader cannot press it.
    memberCommands.add(button("Leave clan", "clan_kick", () -> self, Set.of("Deputy","Officer","Advisor","Private","Recruit")));
    // The name field moves into the invite box, which leaves the invite button as the first command component
    var rosterHeader = new JPanel(new BorderLayout(16,12)); memberTitle.setFont(new Font("Georgia", Font.PLAIN, 25)); memberTitle.setVerticalAlignment(SwingConstants.CENTER); memberTitle.setIcon(TitanTheme.crop(TitanTheme.art, 1047, 170, 76, 110, 76, 110)); memberTitle.setIconTextGap(14); rosterHeader.add(memberTitle); var inviteBox = new JPanel(new BorderLayout(10,8)); inviteBox.setPreferredSize(new Dimension(220, 110)); inviteBox.add(new JLabel("Invite player:"), BorderLayout.NORTH); inviteBox.add(member);
    // Adding the invite button to inviteBox takes it out of memberCommands, so the popup menu
    // below lists neither the name field nor the invite button. memberCommands is never placed in
    // the window itself and serves only as the source of the menu.
    inviteBox.add((JButton) memberCommands.getComponent(0), BorderLayout.SOUTH); rosterHeader.add(inviteBox, BorderLayout.EAST); members.add(rosterHeader, BorderLayout.NORTH); var menu = new JButton("Member actions…");
    // The popup is rebuilt on every click, so each item copies the button's current enabled state,
    // and choosing an item runs that button's own command through doClick.
    menu.addActionListener(event -> { var popup = new JPopupMenu(); for (var component : memberCommands.getComponents()) if (component instanceof JButton action) { var item = new JMenuItem(action.getText()); item.setEnabled(action.isEnabled()); item.addActionListener(e -> action.doClick()); popup.add(item); } popup.show(menu, 0, menu.getHeight()); }); var footer = new JPanel(new BorderLayout(12,12)); footer.add(memberCount); footer.add(menu, BorderLayout.EAST); members.add(footer, BorderLayout.SOUTH); tabs.add("Members", members);
    // This second table shares the roster model but shows only rows whose Rank column is exactly
    // "Recruit". Its promote button is Leader only, while the same command in the members menu
    // also allows Deputy.
    var recruits = page(); recruits.setLayout(new BorderLayout()); var recruitView = new JTable(model); var sorter = new TableRowSorter<DefaultTableModel>(model); sorter.setRowFilter(RowFilter.regexFilter("^Recruit$", 1)); recruitView.setRowSorter(sorter); recruitView.getSelectionModel().addListSelectionListener(e -> { int row = recruitView.getSelectedRow(); if (row >= 0) member.setText(this.members.get(recruitView.convertRowIndexToModel(row)).at(0)); }); recruits.add(new JScrollPane(recruitView)); recruits.add(button("Assign selected recruit as Private", "clan_set_ordinary", member::getText, Set.of("Leader")), BorderLayout.SOUTH); tabs.add("Recruits", recruits);
    // Treasury buttons get empty rank sets, so any member may deposit or withdraw once in a clan.
    var bank = page(); bank.setLayout(new GridLayout(0,2,6,10)); bank.add(treasury); bank.add(new JLabel()); bank.add(new JLabel("Gold amount")); bank.add(gold); bank.add(button("Deposit gold", "cb_deposit", gold::getText, Set.of())); bank.add(button("Withdraw gold", "cb_draw", gold::getText, Set.of()));
    bank.add(new JLabel("Titanium amount")); bank.add(platinum); bank.add(button("Deposit Titanium", "cb_titanium_deposit", platinum::getText, Set.of())); bank.add(button("Withdraw Titanium", "cb_titanium_draw", platinum::getText, Set.of()));
    bank.add(storage); bank.add(new JLabel());
    // Storage commands carry no argument. Ranking stays open to all ranks, and the other three are
    // Leader only.
    for (var item : new String[][]{{"Extend storage (30 Titanium)","cb_inncheck"},{"Upgrade storage","cb_innup"},{"Cancel renewal","cb_inncancel"},{"Clan rankings","clan_ranking"}}) { var b = new JButton(item[0]); b.addActionListener(e -> send.accept("\\"+item[1])); permissions.put(b, item[1].equals("clan_ranking") ? Set.<String>of() : Set.of("Leader")); bank.add(b); }
    tabs.add("Treasury", bank);
    // Choosing a combo entry copies field 0 of the matching war frame into the rival field, so the
    // buttons below act on that clan.
    var wars = page(); wars.setLayout(new GridLayout(0,2,5,10)); wars.add(new JLabel("Other clan name")); wars.add(rival); wars.add(new JLabel("Challenges and active wars")); wars.add(diplomacy); diplomacy.addActionListener(e -> { int row = diplomacy.getSelectedIndex(); if (row >= 0 && row < warRows.size()) rival.setText(warRows.get(row).at(0)); }); for (var item : new String[][]{{"Declare war","startwar"},{"Accept war","acceptwar"},{"Decline war","declinewar"},{"Offer ceasefire","ceasefire"},{"Accept ceasefire","acceptcease"},{"Decline ceasefire","declinecease"},{"Stop war","stopwar"}}) wars.add(button(item[0], item[1], rival::getText, Set.of("Leader","Deputy"))); var listWars = new JButton("List wars"); listWars.addActionListener(e -> send.accept("\\clan_war_list")); wars.add(listWars); tabs.add("Wars", wars); tabs.setSelectedIndex(1);
    roster.setRowHeight(32); roster.setFont(new Font(Font.DIALOG, Font.PLAIN, 13));
    // The estate buttons are not in the permissions map, so refresh never disables them.
    var land = page(); land.setLayout(new GridLayout(0,1,10,12)); for (var item : new String[][]{{"Enter clan estate","estate_enter"},{"Return to the world","estate_leave"}}) { var b = new JButton(item[0]); b.addActionListener(e -> send.accept("\\"+item[1])); land.add(b); }
    // Each click adds the three pages to a new tabbed pane, which moves them out of whatever
    // container held them before, so one set of panels serves every dialog.
    var dialogs = new JButton("Clan message, recruits and treasury…"); dialogs.addActionListener(e -> { var more = new JTabbedPane(); more.add("Clan message", clan); more.add("Recruits", recruits); more.add("Treasury", bank); JOptionPane.showMessageDialog(this, more, "Clan administration", JOptionPane.PLAIN_MESSAGE); }); footer.add(dialogs, BorderLayout.WEST);
    // Clan message, recruits and treasury are reached through the administration dialog instead of tabs
    tabs.removeAll(); tabs.add("Members", members); tabs.add("Wars", wars); tabs.add("Land", land); tabs.add("Sieges", new ClanSieges(send)); add(tabs);
  }

  /**
   * Rebuilding the combo fires its selection listener, which overwrites the rival field with the
   * first war; the name typed before the update is restored unless it was blank. Each entry shows
   * fields 0 and 1 joined by a dash.
   */
  void wars(List<Wire.Frame> rows) { if (warRows.equals(rows)) return; var selected = rival.getText(); warRows.clear(); warRows.addAll(rows); diplomacy.removeAllItems(); for (var row : rows) diplomacy.addItem(row.at(0) + " — " + row.at(1)); if (!selected.isBlank()) rival.setText(selected); }

  /**
   * Paints the theme frame over the plain background; the 30-pixel top inset keeps content clear
   * of the frame's top edge.
   */
  JPanel page() { var panel = new JPanel() { protected void paintComponent(Graphics graphics) { super.paintComponent(graphics); TitanTheme.frame(graphics, 0, 0, getWidth(), getHeight()); } }; panel.setBackground(new Color(224,224,201)); panel.setBorder(BorderFactory.createEmptyBorder(30,20,20,20)); return panel; }
  /**
   * Builds a button that sends "\command" plus the quoted supplier value, read when clicked, and
   * registers its allowed ranks.
   */
  JButton button(String label, String command, Supplier<String> argument, Set<String> ranks) { var button = new JButton(label); button.setFont(new Font("Arial", Font.PLAIN, 11)); button.addActionListener(event -> send.accept("\\" + command + " " + ClientPanel.quotedArgument(argument.get()))); permissions.put(button, ranks); return button; }

  /**
   * Field 2 of the clan frame is the player's rank and drives every permission decision here. With
   * no clan, only the title changes and every gated button is disabled; the other labels keep
   * their last text.
   */
  void refresh(Wire.Frame clan, List<Wire.Frame> members, String self) {
    this.self = self; if (clan == null) { title.setText("No clan"); permissions.keySet().forEach(button -> button.setEnabled(false)); return; }
    // Needs more than 12 fields; the image key at field 12 is used unless it is empty, in which
    // case field 11 is used.
    if (clan.fields().size() > 12) { var image = skin.image(!clan.at(12).isEmpty() ? clan.at(12) : clan.at(11)); title.setIcon(image == null ? null : new ImageIcon(image)); }
    title.setText(clan.at(1) + " — " + clan.at(2)); memberTitle.setText(clan.at(1)); memberCount.setText("Members: " + members.size() + " · Your rank: " + clan.at(2)); memberTitle.setIcon(title.getIcon() == null ? TitanTheme.crop(TitanTheme.art, 1047, 170, 76, 110, 76, 110) : title.getIcon()); treasury.setText("Gold: " + clan.at(4) + "   Titanium: " + clan.at(5));
    // Members excludes recruits and Officers counts Officer and Advisor ranks. For example, 5
    // members with 2 recruits and 1 advisor give "Members: 3/" and "Officers: 1/" followed by the
    // caps from fields 8 and 9.
    if (clan.fields().size() > 10) { progress.setText("Level " + clan.at(6) + " | XP " + clan.at(7) + " | Members: " + members.stream().filter(member -> !member.at(2).equals("Recruit")).count() + "/" + clan.at(8) + " | Officers: " + members.stream().filter(member -> member.at(2).equals("Officer") || member.at(2).equals("Advisor")).count() + "/" + clan.at(9)); storage.setText("Storage details"); storage.setToolTipText(clan.at(10)); }
    // Only the Leader may edit, and the text is replaced only when the server's message changes,
    // so a leader's unsent edits survive refreshes that carry the same message.
    motd.setEditable(clan.at(2).equals("Leader")); if (!Objects.equals(lastMotd, clan.at(3))) { lastMotd = clan.at(3); motd.setText(lastMotd); }
    permissions.forEach((button, ranks) -> button.setEnabled(ranks.isEmpty() || ranks.contains(clan.at(2))));
    // The roster is rebuilt only when the member list differs, and the name typed in the member
    // field is put back afterward. Field 3 parsed as a boolean decides both the Online or Offline
    // status and the "Now" or dash entry.
    if (!this.members.equals(members)) { var selected = member.getText(); this.members = List.copyOf(members); model.setRowCount(0); for (var row : this.members) model.addRow(new Object[]{row.at(1), row.at(2), Boolean.parseBoolean(row.at(3)) ? "● Online" : "● Offline", Boolean.parseBoolean(row.at(3)) ? "Now" : "—"}); member.setText(selected); }
  }
}
