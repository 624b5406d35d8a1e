/*
 * A clan siege panel that turns button clicks into backslash commands for the command consumer.
 * Only set_siege needs the typed world region, which is quoted with ClientPanel.quotedArgument;
 * the other actions send their bare command. A spinner limited to hours 0–23 sets the UTC start of
 * the blackout sent with siege_time.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

final class ClanSieges extends JPanel {
    ClanSieges(Consumer<String> command) {
        super(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        JPanel actions = new JPanel(new GridLayout(0, 1, 8, 8));
        JTextField location = new JTextField();
        actions.add(new JLabel("World region (private estates cannot be besieged)"));
        actions.add(location);
        for (String[] action : new String[][] {{"Declare siege in 24 hours", "set_siege"}, {"Raise flag here — hold for 5:00", "raise_flag"}, {"Move headquarters here", "set_hq"}, {"Show siege status", "siege_info"}}) {
            JButton button = new JButton(action[0]);
            button.addActionListener(e -> {
                // A blank region returns focus to the field and sends nothing; the other actions
                // ignore the field.
                if (action[1].equals("set_siege") && location.getText().isBlank()) { location.requestFocusInWindow(); return; }
                // "\\" is one backslash in Java, so this sends for example \raise_flag, or
                // \set_siege followed by the quoted, stripped region.
                command.accept("\\" + action[1] + (action[1].equals("set_siege") ? " " + ClientPanel.quotedArgument(location.getText().strip()) : ""));
            });
            actions.add(button);
        }
        JPanel window = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JSpinner hour = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
        window.add(new JLabel("Six-hour siege blackout begins (UTC)"));
        window.add(hour);
        JButton save = new JButton("Save");
        // With the spinner at 18 this sends \siege_time 18.
        save.addActionListener(e -> command.accept("\\siege_time " + hour.getValue()));
        window.add(save);
        actions.add(window);
        add(actions, BorderLayout.NORTH);
    }
}
