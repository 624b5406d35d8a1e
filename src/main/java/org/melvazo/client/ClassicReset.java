/*
 * Builds a reset form in one of two modes, chosen by whether field 0 of the reset frame is
 * "religion". Religion mode offers only a religion choice. The other mode offers race, avatar
 * gender and four stats limited to 8 to 16. A table lists every school with an editable lesson
 * count. Apply packs the choices into one Object array for the send callback, in a fixed order the
 * receiver has to match.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

import org.melvazo.net.Wire.Frame;

final class ClassicReset extends JPanel {
    final ClassicSkin skin;
    /**
     * Paints the stretched skin image behind the form, leaving the plain background when no image
     * is found.
     */
    @Override protected void paintComponent(Graphics g) {
        super.paintComponent(g); BufferedImage image = skin.image("BigPanelBkg.Picture");
        if (image != null) g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
    }
    final JComboBox<String> choice; final JComboBox<String> gender; final JSpinner[] stats = new JSpinner[4];
    final JTable table;
    final JLabel status = new JLabel();

    ClassicReset(ClassicSkin skin, Frame reset, List<Frame> schools, Consumer<Object[]> send) {
        super(new BorderLayout(5,5)); this.skin=skin; setBackground(new Color(224,225,199));
        setBorder(BorderFactory.createEmptyBorder(35,35,35,35)); boolean religion = reset.at(0).equals("religion");
        choice = new JComboBox<>(religion?new String[]{"Sun","Moon","Order","Chaos"}:new String[]{"Human","Drow","Elf","Dwarf","Orc"});
        // A non-editable JComboBox ignores a value that is not in its list, so an unknown value
        // leaves the first item selected.
        choice.setSelectedItem(reset.at(religion?8:2)); gender = new JComboBox<>(new String[]{"Male","Female"}); gender.setSelectedItem(reset.at(3));
        JPanel top = new JPanel(new GridLayout(0,2,4,4)); top.setOpaque(false);
        top.add(new JLabel(religion?"Religion":"Race")); top.add(choice);
        if (!religion) { top.add(new JLabel("Avatar")); top.add(gender); }
        String[] labels = {"STR","CON","DEX","INT"};
        for (int i=0;i<4;i++) {
            // Starting values are clamped into the spinner range, so 20 becomes 16 and 5 becomes
            // 8; a non-numeric field throws NumberFormatException here.
            stats[i]=new JSpinner(new SpinnerNumberModel(Math.max(8,Math.min(16,Integer.parseInt(reset.at(4+i)))),8,16,1));
            // The spinners are built in religion mode too, only not shown, so their values are
            // still sent.
            if (!religion) { top.add(new JLabel(labels[i])); top.add(stats[i]); }
        }
        top.add(new JLabel("Assign "+reset.at(9)+" lessons")); top.add(new JLabel(reset.at(1)+" reset uses remain")); add(top, BorderLayout.NORTH);
        DefaultTableModel model = new DefaultTableModel(new String[]{"School","Prerequisite (15)","Lessons"},0) {
            // Only the lessons column can be edited. Reporting it as Integer gives it a numeric
            // editor, so edited values come back as Integer.
            @Override public boolean isCellEditable(int row,int column) { return column==2; }
            @Override public Class<?> getColumnClass(int column) { return column==2 ? Integer.class : String.class; }
        };
        // Maps school id to name so the prerequisite column, which holds an id in field 2, shows
        // the name. An unknown id shows an empty cell, and for duplicate ids the last name wins.
        Map<String,String> byId=new HashMap<>(); schools.forEach(s -> byId.put(s.at(0), s.at(1)));
        for (Frame school : schools) model.addRow(new Object[]{school.at(1),byId.getOrDefault(school.at(2),""),Integer.parseInt(school.at(3))});
        table=new JTable(model); table.setRowHeight(23); table.setBackground(getBackground());
        JScrollPane teaching=new JScrollPane(table); teaching.setColumnHeaderView(table.getTableHeader()); teaching.getViewport().setBackground(getBackground());
        add(teaching);
        JButton apply=new JButton("Apply reset");
        // An edit still in progress is committed first. If the editor rejects the text, nothing is
        // sent.
        apply.addActionListener(e -> { if (table.isEditing()&&!table.getCellEditor().stopCellEditing()) return;
            // Model rows were added in schools order and the table has no sorter, so row i belongs
            // to schools.get(i). Two schools "a" and "b" with counts 3 and 0 give "a:3,b:0".
            StringJoiner lessons=new StringJoiner(","); for(int i=0;i<schools.size();i++) lessons.add(schools.get(i).at(0)+":"+model.getValueAt(i,2));
            // Array order is reset kind, choice, gender, the four stats, then the lessons string;
            // gender is included even in religion mode.
            send.accept(new Object[]{reset.at(0),choice.getSelectedItem(),gender.getSelectedItem(),stats[0].getValue(),stats[1].getValue(),stats[2].getValue(),stats[3].getValue(),lessons.toString()}); });
        JPanel bottom=new JPanel(new BorderLayout()); bottom.setOpaque(false); bottom.add(status); bottom.add(apply,BorderLayout.EAST); add(bottom,BorderLayout.SOUTH);
        setPreferredSize(new Dimension(650,530));
    }
}
