/*
 * Builds a panel that lists learned skills and spells, with a category filter, a name search, a
 * detail pane, a cast-target choice and hotkey controls. Callers push data in through refresh
 * (skills and the layered-defense frame), magic (learned spells, active effects, mana and target
 * names) and modes (mode frames and a combat flag). Each of these ends in describe, which
 * recomputes the detail text and which buttons are enabled for the selected entry. Spell, effect
 * and mode frames are matched to list entries by the name in field 0.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.melvazo.net.SkillStatus;
import org.melvazo.net.Wire;

final class ClassicAbilities extends JPanel {
	final ClassicSkin skin;
	final DefaultListModel<Wire.Frame> model = new DefaultListModel<>();
	final JList<Wire.Frame> list = new JList<>(model);
	final JComboBox<String> filter = new JComboBox<>(new String[] { "All", "Spells", "Active skills", "Passive skills" });
	final JTextField search = new JTextField();
	/**
	 * Unfiltered skills from the last refresh; model holds only the entries that pass the current
	 * filter and search.
	 */
	List<Wire.Frame> allSkills = List.of();
	final JTextArea detail = new JTextArea();
	final JButton activate = new JButton("ACTIVATE");
	final JComboBox<String> binding = new JComboBox<>(new String[] { "AUTO", "6", "7", "8", "9", "0", "INSERT", "DELETE", "END", "HOME", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12" });
	final JButton assign = new JButton("SET");
	final JButton clear = new JButton("CLEAR");
	/**
	 * Called with a hotkey and a skill name to bind it, or with an empty name to clear it; does
	 * nothing until replaced.
	 */
	BiConsumer<String, String> configure = (key, action) -> { };
	Consumer<String> pressKey = key -> { };
	Map<String, String> bindings = Map.of();
	Runnable openMacros = () -> { };
	Wire.Frame layered;
	Wire.Frame mana;
	/**
	 * Read by position in describe: spells as name, mana cost, target kind ("enemy" or "friendly")
	 * and cooldown; effects with remaining time at field 2; modes as name, level and enabled flag.
	 */
	List<Wire.Frame> spells = List.of(), effects = List.of(), modes = List.of();
	boolean fighting;
	final JLabel manaLabel = new JLabel();
	final JComboBox<String> target = new JComboBox<>(new String[] { "Self / current opponent" });

	ClassicAbilities(ClassicSkin skin, Consumer<String> action) {
		this.skin = skin; setName("Magic and skills");
		setLayout(null); setPreferredSize(new Dimension(300, 402));
		JLabel title = new JLabel("Magic and skills", JLabel.CENTER); title.setBounds(25, 10, 250, 20); add(title);
		manaLabel.setBounds(25, 30, 250, 18); add(manaLabel); list.setBackground(new Color(224, 224, 201));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); list.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean selected, boolean focused) {
				// Collects every hotkey bound to this entry's name and sorts them as strings, so a
				// skill bound to F2 and 6 shows "6, F2".
				Wire.Frame spellFrame = (Wire.Frame) value; var assigned = bindings.entrySet().stream().filter(item -> item.getValue().equals(spellFrame.at(0))).map(Map.Entry::getKey).sorted().toList();
				return super.getListCellRendererComponent(list, spellFrame.at(0) + "  [" + spellFrame.at(1) + "]  " + String.join(", ", assigned), index, selected, focused);
			}
		});
		filter.setBounds(25, 51, 118, 22); search.setBounds(148, 51, 127, 22); search.setToolTipText("Search skills and spells"); add(filter); add(search); filter.addActionListener(e -> filterSkills());
		search.getDocument().addDocumentListener(new DocumentListener() { public void insertUpdate(DocumentEvent e) { filterSkills(); } public void removeUpdate(DocumentEvent e) { filterSkills(); } public void changedUpdate(DocumentEvent e) { filterSkills(); } });
		JScrollPane scroll = new JScrollPane(list); scroll.setBounds(25, 77, 250, 110); add(scroll); target.setBounds(25, 193, 250, 23); add(target);
		detail.setEditable(false); detail.setLineWrap(true); detail.setWrapStyleWord(true); detail.setOpaque(false); detail.setBounds(25, 223, 250, 87); detail.setFont(new Font("Arial", Font.PLAIN, 12)); add(detail);
		// Checks for a selection and for isEnabled, so the action fires only when describe last
		// allowed it.
		activate.setBounds(75, 317, 150, 24); activate.addActionListener(e -> { var selected = list.getSelectedValue(); if (selected != null && activate.isEnabled()) action.accept(selected.at(0)); }); add(activate);
		binding.setBounds(25, 344, 90, 20); assign.setBounds(118, 344, 70, 20); clear.setBounds(191, 344, 84, 20); add(binding); add(assign); add(clear);
		assign.addActionListener(e -> { var selected = list.getSelectedValue(); if (selected != null) configure.accept((String) binding.getSelectedItem(), selected.at(0)); });
		clear.addActionListener(e -> configure.accept((String) binding.getSelectedItem(), ""));
		for (String key : List.of("6", "7", "8", "9", "0", "INSERT", "DELETE", "END", "HOME", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12")) {
			getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key), key);
			// Skipped while a text component owns focus, so typing digits in the search field does
			// not fire hotkeys.
			getActionMap().put(key, new AbstractAction() { public void actionPerformed(ActionEvent event) { if (!(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JTextComponent)) pressKey.accept(key); } });
		}
		JButton macros = new JButton("MACROS"); macros.setBounds(75, 373, 150, 23); macros.addActionListener(e -> openMacros.run()); add(macros);
		// organize drops the absolute bounds set above: it removes every child, switches to
		// BorderLayout and re-adds the controls without the title label. describe runs last so the
		// buttons start in a consistent state.
		binding.addActionListener(e -> describe()); list.addListSelectionListener(e -> describe()); organize(macros); describe();
	}

	private void organize(JButton macros) {
		removeAll(); setLayout(new BorderLayout(14, 14)); setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14)); setPreferredSize(new Dimension(770, 490));
		JPanel skillsPane = new JPanel(new BorderLayout(6, 8)); JPanel searchRow = new JPanel(new BorderLayout(6, 0)); searchRow.add(filter, BorderLayout.WEST); searchRow.add(search); search.setToolTipText("Type to find a spell or skill"); skillsPane.add(searchRow, BorderLayout.NORTH);
		list.setFixedCellHeight(29); list.setFont(new Font(Font.DIALOG, Font.PLAIN, 14)); skillsPane.add(new JScrollPane(list)); skillsPane.setPreferredSize(new Dimension(350, 400)); add(skillsPane, BorderLayout.WEST);
		JPanel actionPane = new JPanel(new BorderLayout(8, 12)); JPanel status = new JPanel(new GridLayout(0, 1, 4, 6)); status.add(manaLabel); status.add(new JLabel("Cast on")); status.add(target); actionPane.add(status, BorderLayout.NORTH);
		detail.setFont(new Font(Font.DIALOG, Font.PLAIN, 14)); detail.setMargin(new Insets(10, 10, 10, 10)); actionPane.add(new JScrollPane(detail));
		JPanel actions = new JPanel(new GridLayout(0, 1, 6, 8)); activate.setText("Cast selected spell"); actions.add(activate); JPanel keys = new JPanel(new GridLayout(0, 1, 4, 6)); keys.add(new JLabel("Spell hotkey")); keys.add(binding); JPanel buttons = new JPanel(new GridLayout(1, 2, 6, 0)); assign.setText("Assign hotkey"); clear.setText("Clear hotkey"); buttons.add(assign); buttons.add(clear); keys.add(buttons); actions.add(keys); macros.setText("Open named macros…"); actions.add(macros); actionPane.add(actions, BorderLayout.SOUTH); add(actionPane);
	}

	/**
	 * List.copyOf keeps later changes to the caller's list out of the unfiltered set.
	 */
	void refresh(List<Wire.Frame> skills, Wire.Frame layeredDefense) { allSkills = List.copyOf(skills); layered = layeredDefense; filterSkills(); }

	void filterSkills() {
		// The selected name is read before clearing, because clearing the model drops the
		// selection.
		String previous = list.getSelectedValue() == null ? "" : list.getSelectedValue().at(0); model.clear();
		for (Wire.Frame skill : allSkills) {
			// An entry is a spell when its name is among the learned spells, and active when it is
			// one of the five listed skills; every other entry is passive.
			boolean spell = spells.stream().anyMatch(item -> item.at(0).equals(skill.at(0))); boolean active = List.of("Layered Defense", "Backstab", "Stealth", "Attack Focus", "Sleight of Hand").contains(skill.at(0)); String selectedFilter = (String) filter.getSelectedItem();
			// Search is a case-insensitive substring match on the trimmed text, so an empty search
			// matches every name. For example, "Active skills" keeps Stealth but drops learned
			// spells and any name outside the five.
			if (!skill.at(0).toLowerCase(Locale.ROOT).contains(search.getText().strip().toLowerCase(Locale.ROOT)) || selectedFilter.equals("Spells") && !spell || selectedFilter.equals("Active skills") && (spell || !active) || selectedFilter.equals("Passive skills") && (spell || active)) continue;
			model.addElement(skill);
		}
		// Restores the previous selection by name, or else selects the first row, so the detail
		// pane is filled whenever the list has entries.
		for (int index = 0; index < model.size(); index++) if (model.get(index).at(0).equals(previous)) list.setSelectedIndex(index); if (list.getSelectedIndex() < 0 && !model.isEmpty()) list.setSelectedIndex(0); describe();
	}

	void magic(List<Wire.Frame> learned, List<Wire.Frame> active, Wire.Frame currentMagic, List<String> targets) {
		spells = List.copyOf(learned); effects = List.copyOf(active); mana = currentMagic;
		manaLabel.setText(currentMagic == null ? "" : "MP: " + currentMagic.at(0) + " / " + currentMagic.at(1));
		// Rebuilds the choices with the default entry first, and reselects the old choice only if
		// that name is still offered.
		Object selected = target.getSelectedItem(); target.removeAllItems(); target.addItem("Self / current opponent"); for (String name : targets) target.addItem(name);
		if (targets.contains(selected)) target.setSelectedItem(selected); describe();
	}

	/**
	 * Index 0 is the default entry and comes back as an empty name.
	 */
	String targetName() { return target.getSelectedIndex() > 0 ? (String) target.getSelectedItem() : ""; }

	void modes(List<Wire.Frame> values, boolean combat) { modes = List.copyOf(values); fighting = combat; describe(); }

	private void describe() {
		// Both buttons start disabled, and later steps can enable them; a later step overrides an
		// earlier one for the same skill.
		Wire.Frame skill = list.getSelectedValue(); activate.setEnabled(false); assign.setEnabled(false);
		if (skill == null) { detail.setText("Learn skills and spells in a guild or school."); return; }
		// Only spells accept a hotkey. AUTO further limits this to enemy spells other than Web and
		// Distracted Gaze. The target box is enabled only for friendly spells.
		String description = SkillStatus.ordinary(skill.at(0)); Wire.Frame spell = spells.stream().filter(item -> item.at(0).equals(skill.at(0))).findFirst().orElse(null); assign.setEnabled(spell != null && (!binding.getSelectedItem().equals("AUTO") || spell.at(2).equals("enemy") && !Set.of("Web", "Distracted Gaze").contains(spell.at(0)))); activate.setText(spell == null ? "ACTIVATE" : "CAST"); target.setEnabled(spell != null && spell.at(2).equals("friendly"));
		// Casting needs current mana of at least the cost and a cooldown of exactly 0. For
		// example, 12 mana with a cost of 15 stays disabled.
		if (spell != null) { description = "Mana: " + spell.at(1) + " | Cooldown: " + DurationText.seconds(spell.at(3)) + "\n" + (spell.at(2).equals("enemy") ? "Select a creature in the main window, then cast." : "Cast on yourself or a nearby group member."); activate.setEnabled(mana != null && Integer.parseInt(mana.at(0)) >= Integer.parseInt(spell.at(1)) && Long.parseLong(spell.at(3)) == 0); }
		if (skill.at(0).equals("Cure") || skill.at(0).equals("Heal")) description += "\nMana scales with health restored; partial healing uses available mana.";
		for (Wire.Frame effect : effects) if (effect.at(0).equals(skill.at(0))) description += "\nActive: " + DurationText.seconds(effect.at(2)) + (effect.at(0).equals("Iron Skin") ? "; layers: " + effect.at(3) : "");
		// Uses the separate layered-defense frame: field 1 must be positive and the cooldown in
		// field 4 must be zero.
		if (skill.at(0).equals("Layered Defense") && layered != null) { description += "\nAbsorption: " + layered.at(2) + "\nCooldown: " + DurationText.seconds(layered.at(4)); activate.setEnabled(Integer.parseInt(layered.at(1)) > 0 && Long.parseLong(layered.at(4)) == 0); }
		// Only modes with a positive level apply. Backstab and Stealth act as toggles and are
		// always enabled. The other modes take their cost from the table, with the index capped at
		// 5, so level 2 costs 9 and level 8 costs 5; they also need combat, the mode switched off
		// and enough mana.
		for (Wire.Frame mode : modes) if (mode.at(0).equals(skill.at(0)) && Integer.parseInt(mode.at(1)) > 0) { boolean on = Boolean.parseBoolean(mode.at(2)); description += "\n" + (on ? "Enabled / prepared" : "Inactive"); if (mode.at(0).equals("Backstab") || mode.at(0).equals("Stealth")) { activate.setText(on ? "DISABLE" : "ENABLE"); activate.setEnabled(true); } else { int[] cost = { 0, 10, 9, 8, 7, 5 }; int required = cost[Math.min(5, Integer.parseInt(mode.at(1)))]; description += "\nMana: " + required; activate.setEnabled(fighting && !on && mana != null && Integer.parseInt(mana.at(0)) >= required); } }
		// Needs any mana above zero.
		if (skill.at(0).equals("Sleight of Hand")) { activate.setEnabled(mana != null && Integer.parseInt(mana.at(0)) > 0); description += "\nSelect a creature in the main window."; }
		detail.setText(description);
	}

	@Override protected void paintComponent(Graphics graphics) { super.paintComponent(graphics); }
}
