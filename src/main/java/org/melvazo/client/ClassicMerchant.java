/*
 * Shows one shop's status and turns a chosen action plus typed fields into a backslash-prefixed
 * text command for the send callback. The first frame field is compared to the player to decide
 * ownership, and the second to exchange; these two flags decide which actions are offered.
 * refresh() can be called again with new frames to update the header and the item list, whose
 * shown names and sent keys are kept in parallel lists.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.melvazo.net.Wire;

/** Merchant and exchange terminal that sends shop commands to the server. */
final class ClassicMerchant extends JPanel {
    private final JLabel title = new JLabel();
    final JComboBox<String> items = new JComboBox<>();
    /**
     * Parallel lists: combo row i shows names.get(i) and sends keys.get(i).
     */
    private List<String> keys = List.of(), names = List.of();

    /** Rebuilds the item choices from both stock lists, keeping the current selection when possible. */
    void refresh(Wire.Frame current, List<Wire.Frame> ownStock, List<Wire.Frame> playerShops) {
        refresh(current);
        // Merges both stock lists by key with own stock first; putIfAbsent keeps the first name
        // seen, so a key found in both lists shows its own-stock name.
        var combined = new LinkedHashMap<String, String>();
        for (var row : ownStock) combined.putIfAbsent(row.at(0), row.at(1));
        for (var row : playerShops) combined.putIfAbsent(row.at(0), row.at(1));
        List<String> newKeys = List.copyOf(combined.keySet());
        List<String> newNames = List.copyOf(combined.values());
        // Leaves the combo untouched when nothing changed, so a refresh with the same stock keeps
        // the user's choice.
        if (newKeys.equals(keys) && newNames.equals(names)) return;
        // Remembers the selected key rather than its index, since positions may shift in the new
        // list.
        String old = items.getSelectedIndex() < 0 ? "" : keys.get(items.getSelectedIndex());
        keys = newKeys; names = newNames; items.removeAllItems();
        names.forEach(items::addItem);
        int index = keys.indexOf(old); if (index >= 0) items.setSelectedIndex(index);
    }

    void refresh(Wire.Frame current) {
        // Builds the header from frame fields 0 to 7; the two names are HTML-escaped, and field 2
        // parsed as a boolean picks Open or Lease expired.
        title.setText("<html>" + escape(current.at(0)) + " — " + escape(current.at(1))
                + "<br>Gold: " + current.at(3) + " | Titanium: " + current.at(4)
                + "<br>Rent: " + current.at(7) + " Titanium/day | "
                + (Boolean.parseBoolean(current.at(2)) ? "Open" : "Lease expired")
                + "<br>Exchange ask / bid: " + current.at(5) + " / " + current.at(6) + "</html>");
    }

    ClassicMerchant(ClassicSkin skin, Wire.Frame initial, List<Wire.Frame> ownStock,
                    List<Wire.Frame> playerShops, String player, Consumer<String> send) {
        super(new BorderLayout(8, 8));
        setBackground(new Color(224, 224, 201));
        setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        setPreferredSize(new Dimension(560, 370));
        refresh(initial);
        add(title, BorderLayout.NORTH);

        // An owner of a non-exchange shop gets stock and funding actions, and the exchange owner
        // gets trading, funding and rates; anyone else at an ordinary shop gets none, which
        // disables Apply below.
        boolean tavern = initial.at(0).equals(player), exchange = initial.at(1).equals("exchange"); JPanel controls = new JPanel(new GridLayout(0, 2, 7, 7));
        controls.setOpaque(false); JComboBox<String> action = new JComboBox<>();
        if (exchange) { action.addItem("Buy Titanium"); action.addItem("Sell Titanium"); }
        if (tavern) {
            if (!exchange) for (String item : new String[]{"Stock item", "Remove stock", "Set item price"}) action.addItem(item);
            for (String item : new String[]{"Deposit gold", "Deposit Titanium", "Collect gold",
                    "Collect Titanium", "Renew lease", "Cancel renewal"}) action.addItem(item);
            if (exchange) action.addItem("Set exchange rates");
        }
        refresh(initial, ownStock, playerShops); JTextField quantity = new JTextField("1"), price = new JTextField("1");
        JComboBox<String> currency = new JComboBox<>(new String[]{"GOLD", "TITANIUM"});
        controls.add(new JLabel("Action")); controls.add(action);
        controls.add(new JLabel("Item")); controls.add(items);
        controls.add(new JLabel("Quantity / amount / exchange ask")); controls.add(quantity);
        controls.add(new JLabel("Item price / exchange bid")); controls.add(price);
        controls.add(new JLabel("Stock currency")); controls.add(currency);
        // Shows the rates from the first frame only; refresh() updates the header but not this
        // label.
        controls.add(new JLabel("Exchange ask / bid")); controls.add(new JLabel(initial.at(5) + " / " + initial.at(6) + " gold per Titanium"));
        add(controls, BorderLayout.CENTER);

        JButton apply = new JButton("Apply"); apply.setEnabled(action.getItemCount() > 0); apply.addActionListener(e -> {
            // With no item selected the key is empty, and the stock commands still send it.
            String mode = String.valueOf(action.getSelectedItem()), item = items.getSelectedIndex() < 0 ? "" : keys.get(items.getSelectedIndex());
            // Fields are sent as typed after stripping, so quantity 5 with Buy Titanium sends
            // \exchange_buy 5.
            String quantityText = quantity.getText().strip(), priceText = price.getText().strip();
            String command = switch (mode) {
                case "Buy Titanium" -> "exchange_buy " + quantityText;
                case "Sell Titanium" -> "exchange_sell " + quantityText;
                case "Stock item" -> "shop_stock " + ClientPanel.quotedArgument(item) + " " + quantityText + " "
                        + priceText + " " + currency.getSelectedItem();
                case "Remove stock" -> "shop_remove " + ClientPanel.quotedArgument(item) + " " + quantityText;
                case "Set item price" -> "shop_price " + ClientPanel.quotedArgument(item) + " " + priceText;
                case "Deposit gold" -> "shop_fund GOLD " + quantityText; case "Deposit Titanium" -> "shop_fund TITANIUM " + quantityText;
                case "Collect gold" -> "shop_collect GOLD " + quantityText; case "Collect Titanium" -> "shop_collect TITANIUM " + quantityText;
                // Setting rates reuses the quantity field as the ask and the price field as the
                // bid, matching the field labels.
                case "Renew lease" -> "shop_renew"; case "Cancel renewal" -> "shop_cancel"; case "Set exchange rates" -> "exchange_rate " + quantityText + " " + priceText; default -> "shop_status"; };
            send.accept("\\" + command);
        }); add(apply, BorderLayout.SOUTH);
    }

    /**
     * Ampersands are replaced first so the entities added afterwards are not escaped a second
     * time.
     */
    private static String escape(String value) { return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
