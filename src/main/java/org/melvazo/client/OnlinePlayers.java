/*
 * Panel listing online players. Each player is a Wire.Frame whose fields are read by position: 0
 * is the name and 5 the comma-separated roles. refresh keeps a copy of the latest list, and filter
 * rebuilds the list model from it. The cell renderer builds a new row panel with skin icons each
 * time a cell is painted. mentorAction adds a popup menu whose items pass the selected name to the
 * mentor callback or to profileAction.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.melvazo.net.Wire;

/** Searchable list of online players with clan, faction and role badges. */
final class OnlinePlayers extends JPanel {
	final DefaultListModel<Wire.Frame> model = new DefaultListModel<>();
	final JList<Wire.Frame> list = new JList<>(model); final JTextField search = new JTextField();
	/**
	 * Holds an unmodifiable copy of the last list given to refresh; filter always works from this,
	 * not from the model.
	 */
	List<Wire.Frame> players = List.of(); final ClassicSkin skin;
	OnlinePlayers(ClassicSkin skin) { super(new BorderLayout(4, 4)); this.skin = skin; setBackground(TitanTheme.BACK); JPanel bar = new JPanel(new BorderLayout()); bar.add(new JLabel("Search"), BorderLayout.NORTH); bar.add(search); add(bar, BorderLayout.NORTH);
		list.setFixedCellHeight(48); list.setFont(new Font("Arial", Font.PLAIN, 15)); search.setToolTipText("Find online players"); add(new JScrollPane(list));
		list.setCellRenderer((li, value, index, sel, focus) -> row(value, sel));
		// Every change to the search text rebuilds the list at once.
		search.getDocument().addDocumentListener(new DocumentListener(){public void insertUpdate(DocumentEvent e){filter();}public void removeUpdate(DocumentEvent e){filter();}public void changedUpdate(DocumentEvent e){filter();}});
	}
	/** Adds the right-click menu for offering mentorship and viewing a player's info. */
	void mentorAction(Consumer<String> mentor) {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem offer = new JMenuItem("Offer to be mentor");
		offer.addActionListener(event -> { Wire.Frame selected=list.getSelectedValue(); if (selected!=null) mentor.accept(selected.at(0)); });
		menu.add(offer);
		JMenuItem info = new JMenuItem("View info");
		// profileAction is read when the item is clicked, so a callback assigned after this call
		// still takes effect.
		info.addActionListener(event -> { Wire.Frame selected=list.getSelectedValue(); if (selected!=null) profileAction.accept(selected.at(0)); });
		menu.add(info);
		list.addMouseListener(new MouseAdapter(){
			// Popup triggers come on press on some platforms and on release on others, so both
			// events are checked. locationToIndex returns the nearest row even below the last one,
			// so the cell bounds test ignores clicks on empty space. The row is selected first so
			// the menu actions act on it.
			void show(MouseEvent event){if(!event.isPopupTrigger())return;int row=list.locationToIndex(event.getPoint());if(row<0||!list.getCellBounds(row,row).contains(event.getPoint()))return;list.setSelectedIndex(row);menu.show(list,event.getX(),event.getY());}
			@Override public void mousePressed(MouseEvent event){show(event);} @Override public void mouseReleased(MouseEvent event){show(event);}
		});
	}
	Consumer<String> profileAction = name -> {};
	/**
	 * Returns "" for a missing trailing field, so shorter frames still render. Fields 0 to 2 are
	 * read directly elsewhere, so each frame needs at least three.
	 */
	static String at(Wire.Frame frame,int index){return frame.fields().size() > index ? frame.at(index) : "";}
	/**
	 * An unchanged list skips the rebuild, which keeps the selection and scroll position.
	 */
	void refresh(List<Wire.Frame> next){if(players.equals(next))return; players=List.copyOf(next); filter();}
	/**
	 * An empty query matches every player. Names are sorted case-insensitively. Frames are
	 * replaced on each refresh, so the selection is restored by name and not by object.
	 */
	void filter(){Wire.Frame selected=list.getSelectedValue();model.clear();String query=search.getText().toLowerCase(Locale.ROOT);players.stream().filter(p->p.at(0).toLowerCase(Locale.ROOT).contains(query)).sorted(Comparator.comparing(p->p.at(0),String.CASE_INSENSITIVE_ORDER)).forEach(model::addElement);if(selected!=null)for(int i=0;i<model.size();i++)if(model.get(i).at(0).equals(selected.at(0))){list.setSelectedIndex(i);break;}}
	/**
	 * A picture the skin lacks is skipped; the others are scaled to 40 by 40.
	 */
	void icon(JPanel panel,String picture){var image=skin.image(picture);if(image!=null)panel.add(new JLabel(new ImageIcon(image.getScaledInstance(40,40,Image.SCALE_SMOOTH))));}
	JPanel row(Wire.Frame p,boolean selected){JPanel row=new JPanel(new FlowLayout(FlowLayout.LEFT,2,0));
		// Field 9 shows the leader icon only when it parses as true (any letter case).
		row.setBackground(selected?TitanTheme.SELECT:TitanTheme.BACK);row.setForeground(TitanTheme.TEXT);if(Boolean.parseBoolean(at(p,9)))icon(row,"LeaderIcon.Picture");
		// Field 6 is the clan. Field 12, if set, replaces the default "clan-<clan>.png" picture,
		// and field 7 picks the clan rank badge; unknown ranks get none.
		if(!at(p,6).isEmpty()){icon(row,at(p,12).isEmpty()?"clan-"+at(p,6)+".png":at(p,12));String role=switch(at(p,7)){case"Leader"->"ClanLeader.Picture";case"Deputy"->"ClanConsule2.Picture";case"Officer","Advisor"->"ClanConsule.Picture";case"Recruit"->"ClanStudent.Picture";default->"";};if(!role.isEmpty())icon(row,role);}
		// Only these four factions get a badge, followed by the text in field 4.
		row.add(new JLabel(p.at(0)+" ["+p.at(1)+"]"));String faction=at(p,3);if(List.of("Sun","Moon","Order","Chaos").contains(faction)){icon(row,"User"+faction+".Picture");row.add(new JLabel(at(p,4)));}
		// Roles are split on commas with optional spaces. ADMIN is dropped when the role text also
		// contains HEAD_ADMIN, so "ADMIN, HEAD_ADMIN" shows only the head admin icon.
		for(String role:at(p,5).split(",\\s*"))if(!role.equals("ADMIN")||!at(p,5).contains("HEAD_ADMIN")){String key=RoleArtwork.icon(role);if(!key.isEmpty())icon(row,key);}
		if(Boolean.parseBoolean(at(p,10)))row.add(new JLabel("Criminal"));if(Boolean.parseBoolean(at(p,11)))row.add(new JLabel("Silenced"));
		// Children are made transparent so the row's selection colour shows through behind them.
		for(Component child:row.getComponents()){child.setFont(list.getFont());child.setForeground(TitanTheme.TEXT);if(child instanceof JComponent c)c.setOpaque(false);}
		row.setToolTipText(at(p,5)+" — "+p.at(0)+" — "+p.at(2)+(at(p,8).isEmpty()?"":" — "+at(p,8)+" / "+at(p,7))+(faction.isEmpty()?"":" — "+faction));
		// Renderer panels are never added to a visible container, so size and layout are set here.
		// The 48-pixel height matches the list's fixed cell height.
		row.setSize(750,48);row.doLayout();return row;}
}
