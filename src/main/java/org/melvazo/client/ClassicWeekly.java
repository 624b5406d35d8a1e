/*
 * Shows one weekly mini-game as a header, a drawn board, an actor (or property) list, a card list
 * and a grid of command buttons chosen by game kind and joined state. refresh copies server frames
 * whose op starts with WEEKLY into kind, joined, position, square and rows, refills the lists and
 * repaints; Board paints from those same fields. Every button, arrow key or double click becomes a
 * text command handed to the supplied consumer.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import org.melvazo.net.Wire;

/** Weekly event board, actor and card lists, and gameplay controls. */
final class ClassicWeekly extends JPanel {

    final Consumer<String> command;
    final JLabel status = new JLabel("No weekly event is running."), resources = new JLabel();
    final DefaultListModel<String> targets = new DefaultListModel<>(), cards = new DefaultListModel<>();
    final JList<String> actors = new JList<>(targets), hand = new JList<>(cards);
    /**
     * Parallel to the list models: index i holds the server id for the row shown at index i, so
     * each pair is cleared and filled together.
     */
    final List<String> actorIds = new ArrayList<>(), cardIds = new ArrayList<>();
    final JPanel actions = new JPanel(new GridLayout(0, 4, 3, 3));
    final Board board = new Board();
    List<Wire.Frame> rows = List.of();
    /**
     * position is a global cell index with 169 cells (13 by 13) per floor, so position / 169 is
     * the floor; the start value 84 is row 6, column 6, the centre of floor 0.
     */
    String kind = ""; boolean joined; int position = 84, square;

    ClassicWeekly(Consumer<String> command) {
        this.command = command; setLayout(new BorderLayout(5, 5)); setOpaque(true); setBackground(new java.awt.Color(224, 224, 201));
        JPanel top = new JPanel(new GridLayout(0, 1)); top.setOpaque(false); top.add(status); top.add(resources); add(top, BorderLayout.NORTH);
        JPanel center = new JPanel(new BorderLayout(4, 4)); center.setOpaque(false); center.add(board);
        JPanel side = new JPanel(new GridLayout(2, 1, 3, 3)); side.setPreferredSize(new Dimension(175, 220));
        side.add(new JScrollPane(actors)); side.add(new JScrollPane(hand)); center.add(side, BorderLayout.EAST); add(center);
        actions.setOpaque(false); add(actions, BorderLayout.SOUTH); rebuild();
        actors.addMouseListener(new java.awt.event.MouseAdapter() { public void mouseClicked(java.awt.event.MouseEvent e) { if (e.getClickCount() == 2) attack(); } });
        // The bindings work only while the board has focus; UP sends the same move "N" as the N
        // button.
        for (String dir : List.of("N", "E", "S", "W")) { board.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(switch (dir) { case "N" -> "UP"; case "E" -> "RIGHT"; case "S" -> "DOWN"; default -> "LEFT"; }), dir); board.getActionMap().put(dir, new AbstractAction() { public void actionPerformed(ActionEvent e) { send("move", dir); } }); }
    }
    /**
     * Produces commands such as \weekly_action move "N", quoting even an empty argument, then
     * refocuses the board so arrow keys still work after a button click.
     */
    void send(String action, String argument) { command.accept("\\weekly_action " + action + " \"" + argument + "\""); board.requestFocusInWindow(); }
    void button(String label, Runnable work) { JButton b = new JButton(label); b.addActionListener(e -> work.run()); actions.add(b); }
    /**
     * Ids with the seven-character "player:" prefix are stripped and sent as attack_player, so
     * "player:42" sends "42"; other ids go to attack unchanged, and no selection sends nothing.
     */
    void attack() { int i = actors.getSelectedIndex(); if (i >= 0 && i < actorIds.size()) { String id = actorIds.get(i); send(id.startsWith("player:") ? "attack_player" : "attack", id.startsWith("player:") ? id.substring(7) : id); } }
    void rebuild() {
        actions.removeAll(); if (!joined) { button("JOIN", () -> command.accept("\\weekly_join")); actions.revalidate(); actions.repaint(); return; }
        // Direction buttons appear for every kind but monopoly, and attack for every kind but
        // pacman and monopoly.
        button("LEAVE", () -> command.accept("\\weekly_leave")); if (!kind.equals("monopoly")) { for (String d : List.of("N", "W", "E", "S")) button(d, () -> send("move", d)); if (!kind.equals("pacman")) button("Attack selected", this::attack); }
        switch (kind) {
            case "pacman" -> { button("Strawberry · 1", () -> send("fruit", "strawberry")); button("Cherry · 5", () -> send("fruit", "cherry")); button("Banana · 10", () -> send("fruit", "banana")); }
            case "mouse" -> { for (String c : List.of("Bread", "Meat", "Cheese")) button(c + " taster", () -> send("taste", c)); button("Make sandwich", () -> send("sandwich", "")); }
            case "train" -> { for (String c : List.of("blue", "green")) { button(c + " wagon", () -> send("wagon", c)); button(c + " friend", () -> send("friend", c)); } button("Exchange 3 lids", () -> send("orange", "")); button("Throw orange", () -> send("throw_orange", "")); }
            case "poker" -> { button("Upstairs", () -> send("move", "U")); button("Downstairs", () -> send("move", "D")); button("Discard card", () -> { int i = hand.getSelectedIndex(); if (i >= 0 && i < cardIds.size()) send("drop_card", cardIds.get(i)); }); }
            // The rent box shows 1 to 8 but sends a zero-based value, so choosing 3 sends "2".
            // Sell reads the actor list, which in monopoly holds property indexes.
            case "monopoly" -> { button("Roll", () -> send("dice", "")); button("Buy property", () -> send("buy", "")); button("Use service", () -> send("service", "")); button("10 cheat dice · 300", () -> send("cheat", "")); JComboBox<String> faces = new JComboBox<>(new String[]{"1","2","3","4","5","6"}); actions.add(faces); button("Use cheat die", () -> send("dice", (String) faces.getSelectedItem())); JComboBox<Integer> roll = new JComboBox<>(new Integer[] {1,2,3,4,5,6,7,8}); actions.add(roll); button("Collect rent", () -> send("collect", Integer.toString((Integer) roll.getSelectedItem() - 1))); button("Sell selected property", () -> { int i = actors.getSelectedIndex(); if (i >= 0 && i < actorIds.size()) send("sell", actorIds.get(i)); }); button("Use cloud", () -> send("cloud", "")); }
            default -> { }
        }
        actions.revalidate(); actions.repaint();
    }
    void refresh(List<Wire.Frame> received) {
        // rows is replaced even when no WEEKLY frame exists and the method returns, so labels and
        // lists keep old content while the board's next paint uses the new rows.
        rows = received.stream().filter(f -> f.op().startsWith("WEEKLY")).toList();
        Wire.Frame event = rows.stream().filter(f -> f.op().equals("WEEKLY")).findFirst().orElse(null); if (event == null) return;
        // WEEKLY fields: 0 kind, 1 remaining seconds, 2 and 3 level range, 4 joined, 5 position, 6
        // score, 7 coins, 8 text for non-members, 9 life, 10 recovery, 11 square. The old kind and
        // joined decide later whether buttons are rebuilt.
        String oldKind = kind; boolean oldJoined = joined; kind = event.at(0); joined = Boolean.parseBoolean(event.at(4)); position = Integer.parseInt(event.at(5)); square = Integer.parseInt(event.at(11));
        long remaining = Long.parseLong(event.at(1)); status.setText((remaining == 0 ? "No weekly game running" : kind + " · Levels " + event.at(2) + "–" + event.at(3) + " · " + DurationText.seconds(Long.toString(remaining))) + " · Floor: " + (position / 169 + 1) + " · Score: " + event.at(6) + " · Coins: " + event.at(7));
        // Selected ids are captured before clearing so the selection can be restored by id, not by
        // row, after the lists are refilled.
        String actor = actors.getSelectedIndex() >= 0 && actors.getSelectedIndex() < actorIds.size() ? actorIds.get(actors.getSelectedIndex()) : "", card = hand.getSelectedIndex() >= 0 && hand.getSelectedIndex() < cardIds.size() ? cardIds.get(hand.getSelectedIndex()) : ""; targets.clear(); cards.clear(); actorIds.clear(); cardIds.clear(); List<String> resourceText = new ArrayList<>();
        // Actors are listed only on the player's own cell, players only in poker on that cell,
        // properties only in monopoly, shown one-based with an empty owner as unowned. Resources
        // of "0" or empty are skipped.
        for (Wire.Frame f : rows) switch (f.op()) { case "WEEKLY_ACTOR" -> { if (Integer.parseInt(f.at(2)) == position) { actorIds.add(f.at(0)); targets.addElement(f.at(1)); } } case "WEEKLY_PLAYER" -> { if (kind.equals("poker") && Integer.parseInt(f.at(1)) == position) { actorIds.add("player:" + f.at(3)); targets.addElement("Player: " + f.at(0)); } } case "WEEKLY_CARD" -> { cardIds.add(f.at(0)); cards.addElement(f.at(1)); } case "WEEKLY_PROPERTY" -> { if (kind.equals("monopoly")) { actorIds.add(f.at(0)); targets.addElement("Property " + (Integer.parseInt(f.at(0)) + 1) + " · " + f.at(2) + " · " + (f.at(1).isEmpty() ? "unowned" : f.at(1))); } } case "WEEKLY_RESOURCE" -> { if (!f.at(1).equals("0") && !f.at(1).isEmpty()) resourceText.add(f.at(0) + ": " + f.at(1)); } default -> { } }
        if (actorIds.contains(actor)) actors.setSelectedIndex(actorIds.indexOf(actor)); if (cardIds.contains(card)) hand.setSelectedIndex(cardIds.indexOf(card));
        // Rebuilding only when joined or kind changed keeps buttons and combo box choices across
        // routine refreshes.
        resources.setText(joined ? "Life: " + event.at(9) + " · Recovery: " + DurationText.seconds(event.at(10)) + " · " + String.join(" / ", resourceText) : event.at(8)); if (joined != oldJoined || !kind.equals(oldKind)) rebuild(); board.repaint();
    }
    final class Board extends JPanel { Board() { setFocusable(true); setPreferredSize(new Dimension(300, 260)); setToolTipText("Click the board, then use the arrow keys. White = safe star; blue = you; red = creatures; gold = players."); addMouseListener(new java.awt.event.MouseAdapter() { public void mousePressed(java.awt.event.MouseEvent e) { requestFocusInWindow(); } }); }
        /**
         * Cell size is min(width/13, height/13) but at least 8, so 300 by 260 gives 20. Monopoly
         * instead draws an 8 by 4 tile grid, colouring tiles 0 to 23 in hue groups of three and
         * outlining the tile equal to square. Otherwise only the player's floor is drawn: each
         * clear wall bit (1 top, 2 right, 4 bottom, 8 left) draws that side, cell 84 gets a white
         * dot, and the blue outline appears only when joined.
         */
        protected void paintComponent(java.awt.Graphics old) { super.paintComponent(old); Graphics2D g = (Graphics2D) old.create(); try { g.setColor(new java.awt.Color(205, 201, 174)); g.fillRect(0, 0, getWidth(), getHeight()); int cell = Math.max(8, Math.min(getWidth() / 13, getHeight() / 13)); if (kind.equals("monopoly")) { int tile = Math.min(getWidth() / 8, getHeight() / 4); for (int i = 0; i < 32; i++) { int x = i % 8 * tile, y = i / 8 * tile; g.setColor(i < 24 ? java.awt.Color.getHSBColor(i / 3 / 8f, .30f, .85f) : new java.awt.Color(180, 180, 160)); g.fillRect(x + 1, y + 1, tile - 2, tile - 2); g.setColor(java.awt.Color.DARK_GRAY); String name = i < 24 ? Integer.toString(i + 1) : new String[] {"Prison", "Slavery", "Clerk", "Bookie", "Dice", "Alchemist", "Mob", "Star"}[i - 24]; g.drawString(name, x + 3, y + tile / 2); if (i == square) { g.setColor(java.awt.Color.BLUE); g.drawRect(x + 2, y + 2, tile - 5, tile - 5); } } return; } for (Wire.Frame f : rows) if (f.op().equals("WEEKLY_CELL") && Integer.parseInt(f.at(0)) / 169 == position / 169) { int x = Integer.parseInt(f.at(1)) * cell, y = Integer.parseInt(f.at(2)) * cell, walls = Integer.parseInt(f.at(3)); g.setColor(TitanTheme.TEXT); if ((walls & 1) == 0) g.drawLine(x, y, x + cell, y); if ((walls & 2) == 0) g.drawLine(x + cell, y, x + cell, y + cell); if ((walls & 4) == 0) g.drawLine(x, y + cell, x + cell, y + cell); if ((walls & 8) == 0) g.drawLine(x, y, x, y + cell); if (Integer.parseInt(f.at(0)) % 169 == 84) { g.setColor(java.awt.Color.WHITE); g.fillOval(x + cell / 4, y + cell / 4, cell / 2, cell / 2); } } for (Wire.Frame f : rows) if (f.op().equals("WEEKLY_ACTOR") || f.op().equals("WEEKLY_PLAYER")) { int index = Integer.parseInt(f.at(f.op().equals("WEEKLY_ACTOR") ? 2 : 1)); if (index / 169 != position / 169) continue; int cell0 = index % 169; g.setColor(f.op().equals("WEEKLY_PLAYER") ? new java.awt.Color(181, 132, 0) : f.at(1).equals("light") ? new java.awt.Color(247, 241, 130) : java.awt.Color.RED); g.fillOval(cell0 % 13 * cell + cell / 3, cell0 / 13 * cell + cell / 3, Math.max(3, cell / 3), Math.max(3, cell / 3)); } if (joined) { g.setColor(java.awt.Color.BLUE); g.drawRect(position % 13 * cell + 2, position % 169 / 13 * cell + 2, cell - 4, cell - 4); } } finally { g.dispose(); } } }
}
