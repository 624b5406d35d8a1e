/*
 * Swing panel for a two-player trade that shows the local offer, the partner's offer and a
 * scrollable strip of the local inventory. Server frames arrive through accept(). A TRADE_STATE
 * frame resets the session fields and empties both slot lists, TRADE_SLOT frames then refill them,
 * and TRADE_END recomputes the inventory strip. User actions go out through the send callback as
 * TRADE_* commands, and only while the panel is active. Painting, mouse hit-testing and tooltips
 * all rely on the same fixed pixel grid.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.ToolTipManager;

import org.melvazo.net.Wire;

/** 720x610 classic client player trade window. */
final class ClassicTrade extends JPanel {
    final ClassicSkin skin;
    final java.util.function.BiConsumer<String, Object[]> send;
    /**
     * Slot frames carry side, item id, name, amount and image in fields 0 to 4, while bag frames
     * are copies of inventory frames with field 2 lowered to the amount still free.
     */
    final List<Wire.Frame> own = new ArrayList<>(), other = new ArrayList<>();
    final List<Wire.Frame> bag = new ArrayList<>(), inventory = new ArrayList<>();
    final JButton apply, put, cancel;
    final JSpinner quantity = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));
    final JTextField gold = new JTextField("0"), platinum = new JTextField("0");
    String id = "", revision = "", partner = "", selected = "", message = "";
    /**
     * Index of the first of the 8 visible bag cells, kept between 0 and bag.size() - 8.
     */
    int offset;
    boolean active, accepted, otherAccepted;
    String otherGold = "0", otherPlatinum = "0";
    /**
     * These hold the last money values the server sent, so a later state can tell whether the user
     * has since typed over them.
     */
    String serverGold = "0", serverPlatinum = "0";

    ClassicTrade(ClassicSkin skin, java.util.function.BiConsumer<String, Object[]> send) {
        this.skin = skin; this.send = send;
        setLayout(null); setPreferredSize(new Dimension(720, 610));
        setName("Classic player trade");

        // Accept sends the current revision and the money text as typed, without sending
        // TRADE_MONEY first.
        apply = btn("Accept", 405, 544, () -> command("TRADE_ACCEPT", id, revision, gold.getText().strip(), platinum.getText().strip()));
        put = btn("Add selected", 258, 544, () -> { if (!selected.isEmpty()) {
            // TRADE_ITEM carries the total amount to stage, not a delta: with 3 already offered
            // and the spinner at 2, it sends 5.
            int already = own.stream().filter(f -> f.at(1).equals(selected)).mapToInt(f -> Integer.parseInt(f.at(3))).sum();
            command("TRADE_ITEM", id, selected, already + ((Integer) quantity.getValue()).intValue());
        }});
        cancel = btn("Cancel", 549, 544, this::cancel);
        quantity.setBounds(180, 548, 66, 28); quantity.setName("Trade quantity"); add(quantity);

        for (JTextField field : java.util.List.of(gold, platinum)) {
            field.setHorizontalAlignment(JTextField.RIGHT); field.setBackground(new Color(224, 224, 201));
            field.addActionListener(e -> offerMoney()); add(field);
        }
        gold.setBounds(135, 63, 140, 27); gold.setName("Trade gold");
        platinum.setBounds(135, 101, 140, 27); platinum.setName("Trade Titanium");
        JButton money = btn("Review offer", 30, 544, this::offerMoney);
        money.setSize(136, 34);

        addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent event) {
                if (event.getY() >= 446 && event.getY() < 522 && event.getX() >= 28 && event.getX() < 684) {
                    // The bag strip has cells 82 px wide starting at x=28, shifted by the scroll
                    // offset.
                    int index = offset + (event.getX() - 28) / 82;
                    if (index < bag.size()) { selected = bag.get(index).at(0); repaint(); if (event.getClickCount() == 2) put.doClick(); }
                }
                if (event.getY() >= 155 && event.getY() < 401 && event.getX() >= 28 && event.getX() < 340) {
                    // The own grid has 4 columns of 78 px and rows of 82 px from (28,155). A click
                    // at (110,240) gives row 85/82=1 and column 82/78=1, so index 5; an amount of
                    // 0 removes that item.
                    int index = (event.getY() - 155) / 82 * 4 + (event.getX() - 28) / 78;
                    if (index < own.size()) command("TRADE_ITEM", id, own.get(index).at(1), 0);
                }
            }
        });
        // Each wheel notch scrolls one cell, clamped so a full page of 8 stays in view when
        // possible.
        addMouseWheelListener(event -> { offset = Math.max(0, Math.min(Math.max(0, bag.size() - 8), offset + event.getWheelRotation())); repaint(); });
        ToolTipManager.sharedInstance().registerComponent(this);
        // Starts inactive, so every control is disabled and nothing is sent until a TRADE_STATE
        // arrives.
        setActive(false);
    }

    private JButton btn(String caption, int x, int y, Runnable action) {
        JButton button = new JButton(caption); button.setName("Trade " + caption);
        button.setMargin(new Insets(0,0,0,0)); button.setFont(new Font("Dialog", Font.PLAIN, 13));
        button.setBackground(new Color(224,224,201)); button.setBounds(x,y,132,34);
        button.addActionListener(event -> action.run()); add(button); return button;
    }
    private void command(String op, Object... args) { if (active) send.accept(op, args); }
    void offerMoney() { command("TRADE_MONEY", id, gold.getText().strip(), platinum.getText().strip()); }
    void cancel() { command("TRADE_CANCEL", id); }

    void inventory(List<Wire.Frame> frames) { inventory.clear(); inventory.addAll(frames); rebuildBag(); }
    /** Lists inventory items with the amount left after what is offered and what is equipped. */
    private void rebuildBag() {
        bag.clear();
        for (var item : inventory) {
            // Inventory field 0 is matched against slot field 1. With 10 held, 3 offered and 1
            // equipped, 6 stay available; items at 0 or below are left out of the bag.
            int staged = active ? own.stream().filter(slot -> slot.at(1).equals(item.at(0))).mapToInt(slot -> Integer.parseInt(slot.at(3))).sum() : 0;
            int available = Integer.parseInt(item.at(2)) - staged - EquipmentSlots.count(item);
            if (available > 0) { var fields = new ArrayList<>(item.fields()); fields.set(2, "" + available); bag.add(new Wire.Frame(item.op(), fields)); }
        }
        // Re-clamps the scroll offset because the bag may have shrunk.
        offset = Math.min(offset, Math.max(0, bag.size() - 8)); repaint();
    }
    /**
     * Once the own side has accepted, every child is disabled; Cancel is set after the loop so it
     * stays usable whenever the panel is active.
     */
    void setActive(boolean value) { active = value; for (var c : getComponents()) c.setEnabled(value && !accepted); cancel.setEnabled(value); repaint(); }

    void accept(Wire.Frame frame) {
        switch (frame.op()) {
            case "TRADE_STATE" -> {
                boolean newSession = !id.equals(frame.at(0));
                id = frame.at(0); revision = frame.at(1); partner = frame.at(2);
                // Keep the user's unsent edits unless the field still shows the last server value.
                if (newSession || gold.getText().equals(serverGold) || Boolean.parseBoolean(frame.at(7))) gold.setText(frame.at(3));
                // The same rule applies to platinum, and an own acceptance in field 7 forces the
                // server values into both fields.
                if (newSession || platinum.getText().equals(serverPlatinum) || Boolean.parseBoolean(frame.at(7))) platinum.setText(frame.at(4));
                // These are stored only after the comparisons above, so those comparisons see the
                // previous server values.
                serverGold = frame.at(3); serverPlatinum = frame.at(4);
                otherGold = frame.at(5); otherPlatinum = frame.at(6);
                accepted = Boolean.parseBoolean(frame.at(7)); otherAccepted = Boolean.parseBoolean(frame.at(8));
                // Clears both slot lists so the TRADE_SLOT frames that follow rebuild them from
                // scratch.
                own.clear(); other.clear(); message = ""; setActive(true);
            }
            // Only side "OWN" goes to the local list; any other value is treated as the partner's
            // slot.
            case "TRADE_SLOT" -> (frame.at(0).equals("OWN") ? own : other).add(frame);
            // Rebuilt here because the staged amounts are only complete once all own slots have
            // arrived.
            case "TRADE_END" -> rebuildBag();
            // A close notice for a different trade id is ignored.
            case "TRADE_CLOSED" -> { if (id.equals(frame.at(0))) { message = frame.at(1); setActive(false); } }
            default -> {}
        }
    }

    private java.awt.image.BufferedImage art(String item, String image, String name) {
        // Image names matching this pattern come from the skin, and ids prefixed "essence~" get
        // the ESSENCE variant; other items fall back to a fixed image per known id.
        if (image.matches("item-[a-z0-9_-]+\\.(gif|png|jpg)"))
            return skin.item(image, item.startsWith("essence~") ? "ESSENCE" : "", name);
        return skin.image(switch (item) { case "practice_blade" -> "item-titan40-005.png"; case "practice_axe" -> "item-titan40-000.png"; case "test_potion" -> "item-titan41-264.png"; case "test_trophy" -> "item-titan41-197.png"; default -> "NullImage.Picture"; });
    }
    private void slot(Graphics g, String item, String name, String amount, String image, int x, int y) {
        // Art may be null, in which case only the amount and any selection border are drawn.
        java.awt.image.BufferedImage art = art(item, image, name); if (art != null) g.drawImage(art, x, y, 74, 75, null);
        g.setColor(new Color(250,245,216)); g.setFont(new Font("Arial", Font.BOLD, 12)); g.drawString("×"+amount, x+3, y+70);
        if (item.equals(selected)) { g.setColor(Color.YELLOW); g.drawRect(x,y,74,75); }
    }
    @Override protected void paintComponent(Graphics g) {
        super.paintComponent(g); TitanTheme.frame(g,0,0,getWidth(),getHeight());
        g.setColor(TitanTheme.TEXT); g.setFont(new Font("Dialog",Font.PLAIN,23));
        g.drawString("Your offer",30,39); g.drawString(partner.isBlank()?"Their offer":partner+"’s offer",382,39);
        g.setFont(new Font("Dialog",Font.PLAIN,14)); g.drawString("Gold",30,82); g.drawString("Titanium",30,120);
        g.drawString("Gold: "+otherGold, 384,82); g.drawString("Titanium: "+otherPlatinum, 384,120);
        // Twelve cells per side in a 4 by 3 grid, with the partner grid offset 352 px to the
        // right.
        for (int i=0;i<12;i++){ int x=28+(i%4)*78, y=155+(i/4)*82; TitanTheme.inset(g,x,y,75,78); TitanTheme.inset(g,x+352,y,75,78);
          if(i<own.size()){var s=own.get(i); slot(g,s.at(1),s.at(2),s.at(3),s.at(4),x,y);}
          if(i<other.size()){var s=other.get(i); slot(g,s.at(1),s.at(2),s.at(3),s.at(4),x+352,y);} }
        g.setColor(TitanTheme.TEXT); g.setFont(new Font("Dialog",Font.PLAIN,12));
        g.drawString("Inventory — double-click to offer; click your offered item to remove",28,432);
        g.drawString(otherAccepted?"Other player accepted":"Other player is reviewing",382,414);
        // Field 5 of a bag frame is the image name when present; otherwise an empty name sends
        // art() to the fixed fallback images.
        for(int i=0;i<8;i++){ int x=28+i*82; TitanTheme.inset(g,x,446,77,77); if(offset+i<bag.size()){var s=bag.get(offset+i); slot(g,s.at(0),s.at(1),s.at(2),s.fields().size()>5?s.at(5):"",x,446);} }
        g.setColor(TitanTheme.TEXT); g.setFont(new Font("Dialog",Font.PLAIN,12));
        g.drawString(message.isEmpty()?(accepted?"Accepted — waiting for the other player.":"Review both offers before accepting. Changes reset acceptance."):message,28,594);
    }
    @Override public String getToolTipText(java.awt.event.MouseEvent e) {
        if(e.getY()>=446&&e.getY()<523&&e.getX()>=28&&e.getX()<684){int i=offset+(e.getX()-28)/82; if(i<bag.size())return bag.get(i).at(1)+" ×"+bag.get(i).at(2);}
        // The own grid starts at x=28 and the partner grid at x=380; x<360 chooses the side, and
        // the index uses the same 4-column formula as the click handler.
        if(e.getY()>=155&&e.getY()<401){boolean mine=e.getX()<360;int x=e.getX()-(mine?28:380);int i=(e.getY()-155)/82*4+x/78;var list=mine?own:other;if(x>=0&&x<312&&i<list.size())return list.get(i).at(2)+" ×"+list.get(i).at(3);}
        return null;
    }
}
