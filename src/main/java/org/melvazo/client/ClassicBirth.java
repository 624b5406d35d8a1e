/*
 * Lays out a fixed-position birthplace panel: a Born Here button, location and birth labels, and
 * up to three recent death rows, each with a Show On Map button. `refresh` takes the current room,
 * the birth record and the death list, and updates the texts, the button enabling and which rows
 * are visible. The buttons pass field 0 of these frames to the `onBorn` and `onShowMap` callbacks.
 * The background image comes from the skin passed to the constructor.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.melvazo.net.Wire;

final class ClassicBirth extends JPanel {
    final JButton born=new JButton("BORN HERE");
    final JLabel current=new JLabel(), location=new JLabel();
    final JButton[] deaths=new JButton[3]; final JLabel[] labels=new JLabel[3];
    /**
     * This is the room from the last `refresh`. When it is null, Born Here does nothing.
     */
    Wire.Frame room;
    ClassicBirth(ClassicSkin skin, java.util.function.Consumer<String> onBorn,
                 java.util.function.Consumer<String> onShowMap) {
        setLayout(null); setPreferredSize(new Dimension(525,382));
        setName("Classic birthplace");
        born.setName("Born Here");
        born.setBounds(197,36,115,22);
        born.addActionListener(e -> { if (room != null) onBorn.accept(room.at(0)); });
        add(born); location.setBounds(35,79,455,24); current.setBounds(35,109,455,24);
        add(location); add(current); JLabel deathHeading = new JLabel("Last death locations");
        deathHeading.setBounds(35,154,455,24); add(deathHeading);
        for (int index=0; index<3; index++) {
            labels[index]=new JLabel(); labels[index].setBounds(35,191+index*47,330,24); add(labels[index]);
            deaths[index]=new JButton("SHOW ON MAP"); deaths[index].setBounds(370,191+index*47,120,24);
            deaths[index].setName("Death location "+index); final int row=index;
            // Sends the button's action command, which `refresh` sets to field 0 of that row's
            // death frame.
            deaths[index].addActionListener(e -> onShowMap.accept(deaths[row].getActionCommand())); add(deaths[index]);
        }
        // The skin is kept as a client property and read back in `paintComponent`. The styling
        // loop only reaches components already added at this point.
        putClientProperty("skin",skin); for (java.awt.Component c:getComponents()) {
            c.setFont(new Font("Arial",Font.PLAIN,12)); c.setForeground(new Color(32,31,21));
            if (c instanceof JButton) c.setBackground(new Color(224,224,201));
        }
    }
    void refresh(Wire.Frame room, Wire.Frame birth, List<Wire.Frame> deaths) {
        this.room=room; location.setText(room==null ? "Disconnected" : "Location: "+room.at(3));
        current.setText(birth==null ? "" : "Place of birth: "+birth.at(2));
        // Enabled only when a room is known, its field 2 is "STAR", and it is not already the
        // birthplace (field 0 differs).
        born.setEnabled(room!=null && room.at(2).equals("STAR") &&
                (birth==null || !birth.at(0).equals(room.at(0))));
        for (int index=0; index<3; index++) {
            // Rows past the list size are hidden, and entries past the third are ignored. An empty
            // list shows "No recoverable corpses." on row 0, and `deaths` must not be null.
            boolean visible=index<deaths.size(); this.deaths[index].setVisible(visible);
            labels[index].setText(visible ? deaths.get(index).at(2)+" — "+deaths.get(index).at(1) :
                    index==0 ? "No recoverable corpses." : "");
            // Hidden buttons keep their previous action command.
            if (visible) this.deaths[index].setActionCommand(deaths.get(index).at(0));
        }
        repaint();
    }
    protected void paintComponent(Graphics g) { super.paintComponent(g); ((ClassicSkin)getClientProperty("skin"))
            .draw(g,"BigPanelBkg.Picture",0,0); }
}
