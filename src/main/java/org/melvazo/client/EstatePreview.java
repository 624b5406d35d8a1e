/*
 * Draws the tile grid of the plan and floor chosen in two combo boxes. The plan box fills from
 * ClanLandPackages.ALL, and a plan change rebuilds the floor box. The board paints from the shared
 * plan and floor fields, with colours marking facilities, stairs and the boss chamber.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.melvazo.shared.ClanLandPackages;

/** Client-side preview of the floor layouts of each clan estate package. */
final class EstatePreview extends JPanel {
	/**
	 * Indexes into ClanLandPackages.ALL and into that plan's floors; both start at the first
	 * entry.
	 */
	int plan=0, floor=0;
	/**
	 * Floor boxes are labelled downward: index 1 reads "Floor -1". Math.max clamps the -1 index
	 * the box reports while it has no selection. Rows are 10 cells wide, and rows 0, 3, 6… shift
	 * one column right: cell 0 sits at x=70 but cell 10 at x=35. Cell 15 is the stair on every
	 * floor. Cells 0–34 are gold only on floor 0. Cell 99 gets the "B" only on the last floor of
	 * the "citadel" plan.
	 */
	EstatePreview() { super(new BorderLayout()); JComboBox<String> planBox=new JComboBox<>(ClanLandPackages.ALL.stream().map(value -> value.title()+" — "+value.cells()+" tiles / "+value.floors()+" floors").toArray(String[]::new)); JComboBox<String> floorBox=new JComboBox<>(); Runnable refresh=()->{ floorBox.removeAllItems(); for (int level=0; level<ClanLandPackages.ALL.get(plan).floors(); level++) floorBox.addItem("Floor "+-level); }; refresh.run(); planBox.addActionListener(event -> { plan=planBox.getSelectedIndex(); floor=0; refresh.run(); repaint(); }); floorBox.addActionListener(event -> { floor=Math.max(0, floorBox.getSelectedIndex()); repaint(); }); JPanel controls=new JPanel(new GridLayout(2,1)); controls.add(planBox); controls.add(floorBox); add(controls, BorderLayout.NORTH); JPanel board=new JPanel(){ protected void paintComponent(Graphics graphics){ super.paintComponent(graphics); Graphics2D g=(Graphics2D)graphics; ClanLandPackages.Plan current=ClanLandPackages.ALL.get(plan); int cols=10; for(int i=0;i<current.perFloor();i++){ int x=35+((i%cols)+((i/cols)%3==0?1:0))*35, y=25+(i/cols)*30; g.setColor(i==15 ? TitanTheme.ACCENT : floor==0&&i<35 ? new Color(195,160,81) : TitanTheme.EDGE); g.drawRect(x,y,25,22); if(i==15) g.drawString("↕",x+7,y+17); if(floor==current.floors()-1&&current.id().equals("citadel")&&i==99){ g.setColor(Color.RED); g.drawString("B",x+8,y+17);} } } }; board.setBackground(TitanTheme.BACK); board.setPreferredSize(new Dimension(455,350)); add(board); add(new JLabel("Gold: facilities · Purple: aligned stairs · B: Citadel boss chamber"), BorderLayout.SOUTH); }
}
