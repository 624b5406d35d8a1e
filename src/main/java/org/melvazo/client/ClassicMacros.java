/*
 * Edits, stores and plays back named lists of spell names, each with an optional hotkey and a
 * target choice. Profiles live in an insertion-ordered map that is loaded from a properties file
 * beside the given store path and rewritten whole on every save or delete. Playback is driven by a
 * 100 ms Swing timer that sends one spell at a time through the send callback, tagged with a run
 * id and index, and moves on only when result() reports that exact tag. The constructor builds a
 * first layout, then organize() discards it and rearranges the same components into the final one.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;

/** Reusable named spell-sequence macros. Every spell waits for its own server result. */
final class ClassicMacros extends JPanel {
    /**
     * Working list shown as the casting order; add, move and remove edit it, and select() replaces
     * it with a profile's spells. The add button and both loaders cap it at 50 entries.
     */
    final DefaultListModel<String> sequence = new DefaultListModel<>();
    final JList<String> list = new JList<>(sequence);
    final JLabel status = new JLabel("Choose spells, then save or run.");
    final Timer timer;
    /**
     * Index in running of the spell being sent or waited on; only an OK result moves it forward.
     */
    int cursor;
    /**
     * Snapshot of the spells being played, empty when stopped.
     */
    List<String> running = List.of();
    /**
     * request holds the tag of the spell awaiting a reply and is empty when none is pending; runId
     * is a fresh UUID per start, so the third spell of a run is tagged like uuid:2 and replies
     * from an earlier run never match.
     */
    String request = "", runId = "";
    /**
     * Millisecond clock values: when the pending request was sent, used for the 15 s timeout, and
     * the earliest time the next spell may be sent.
     */
    long sentAt, readyAt;
    record Saved(List<String> spells, String key, String target) {}
    /**
     * Insertion order here sets both the combo order and the macro.N numbering written by
     * persist().
     */
    final Map<String, Saved> saved = new java.util.LinkedHashMap<>();
    final JComboBox<String> names = new JComboBox<>(), keys = new JComboBox<>();
    /**
     * Holds all named profiles, separate from the plain store file that is read once at start.
     */
    final java.nio.file.Path storage;
    /**
     * Checked by start() before every run; returning false aborts with a prompt to select a
     * player. It allows every run by default.
     */
    java.util.function.BooleanSupplier beforeRun = () -> true;
    final JComboBox<String> target = new JComboBox<>(new String[]{"Self", "Selected player"});

    /**
     * Filtered view of the choice items, rebuilt by filterLibrary() from the search text.
     */
    final DefaultListModel<String> libraryModel = new DefaultListModel<>();
    final JList<String> library = new JList<>(libraryModel);
    final JTextField spellSearch = new JTextField();
    /**
     * Holds every available spell and is what the add button reads; in the final layout it is not
     * shown and is driven by the library list's selection.
     */
    final JComboBox<String> choice = new JComboBox<>();

    ClassicMacros(ClassicSkin skin, java.nio.file.Path store, List<String> available,
                  BiConsumer<String, String> send, BooleanSupplier connected) {
        super(new BorderLayout(8, 8));
        // Appends the suffix to the whole file name, so macros.txt becomes macros.txt.properties
        // in the same folder.
        storage = store.resolveSibling(store.getFileName() + ".properties");
        setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        setBackground(new Color(224, 224, 201));
        setPreferredSize(new Dimension(450, 410));
        // Field initializers have already run, so the combo and library exist before they are
        // filled here.
        available(available);
        JPanel top = new JPanel(new BorderLayout()); top.setOpaque(false);
        top.add(choice); JButton add = new JButton("ADD"); top.add(add, BorderLayout.EAST); add(top, BorderLayout.NORTH);
        add(new JScrollPane(list));
        JPanel bottom = new JPanel(new GridLayout(3, 1, 3, 3)); bottom.setOpaque(false);
        JPanel first = new JPanel(); first.setOpaque(false);
        JButton remove = new JButton("REMOVE"), up = new JButton("UP"), save = new JButton("SAVE");
        first.add(remove); first.add(up); first.add(save); bottom.add(first);
        JPanel second = new JPanel(); second.setOpaque(false); JButton run = new JButton("RUN"), stop = new JButton("STOP");
        second.add(run); second.add(stop); bottom.add(second); bottom.add(status); add(bottom, BorderLayout.SOUTH);
        // Each tick checks in order: connection, a pending reply (giving up after 15 000 ms), the
        // delay set by result(), and the end of the list. Only when all pass is the next spell
        // sent, so one request is outstanding at a time.
        timer = new Timer(100, e -> {
            if (!connected.getAsBoolean()) { stop(); status.setText("Stopped: disconnected."); return; }
            long now = System.currentTimeMillis();
            if (!request.isEmpty()) { if (now - sentAt > 15_000) { stop(); status.setText("Stopped: no server reply. No spells skipped."); } return; }
            if (now < readyAt) return;
            if (cursor >= running.size()) { stop(); status.setText("Sequence complete."); return; }
            // Setting request before sending makes later ticks wait until result() clears it.
            String spell = running.get(cursor); request = runId + ':' + cursor; sentAt = now;
            send.accept(request, spell);
            status.setText("Waiting for " + (cursor + 1) + " / " + running.size() + ": " + spell);
        });
        // Appends the combo's current selection; clicks past 50 entries are ignored.
        add.addActionListener(e -> { if (choice.getSelectedItem() != null && sequence.size() < 50) sequence.addElement((String) choice.getSelectedItem()); });
        remove.addActionListener(e -> { int i = list.getSelectedIndex(); if (i >= 0) sequence.remove(i); });
        // Swaps the selected entry with the one above it and keeps it selected; the first entry
        // cannot move.
        up.addActionListener(e -> { int i = list.getSelectedIndex(); if (i > 0) { String v = sequence.remove(i); sequence.add(i - 1, v); list.setSelectedIndex(i - 1); } });
        save.addActionListener(e -> saveSelected());
        // Runs a copy of the working list rather than a saved profile, so unsaved edits are played
        // too.
        run.addActionListener(e -> start(java.util.Collections.list(sequence.elements())));
        stop.addActionListener(e -> { stop(); status.setText("Stopped."); });
        // Seeds the working list from the plain store file, one spell per line, keeping only
        // spells in the available list and at most 50.
        if (java.nio.file.Files.exists(store)) try { for (String spell : java.nio.file.Files.readAllLines(store)) if (available.contains(spell) && sequence.size() < 50) sequence.addElement(spell); }
            catch (Exception ex) { status.setText("Saved sequence could not be read."); }
        // Editable so a new macro name can be typed; hotkey choices are None, digits 1 to 9 and F1
        // to F12.
        names.setEditable(true); keys.addItem("None"); for (int i = 1; i <= 9; i++) keys.addItem(Integer.toString(i));
        for (int i = 1; i <= 12; i++) keys.addItem("F" + i);
        JPanel profiles = new JPanel(new GridLayout(3, 1, 4, 4)); profiles.setOpaque(false);
        JPanel row = new JPanel(new BorderLayout(5, 0)); row.setOpaque(false); row.add(names); row.add(keys, BorderLayout.EAST);
        JButton delete = new JButton("DELETE LIST"); row.add(delete, BorderLayout.WEST);
        profiles.add(row); profiles.add(target); profiles.add(top); add(profiles, BorderLayout.NORTH);
        // Each profile is stored as macro.N.name, .key, .target and .spells; the name property
        // gives the base prefix, and the other three fall back to an empty list, None and Self.
        // Spells are split on newlines, blanks are dropped and at most 50 are kept.
        try { if (java.nio.file.Files.exists(storage)) { Properties p = new Properties(); try (InputStream in = java.nio.file.Files.newInputStream(storage)) { p.load(in); }
            for (String prop : p.stringPropertyNames()) if (prop.endsWith(".name")) { String base = prop.substring(0, prop.length() - 5);
                saved.put(p.getProperty(prop), new Saved(java.util.Arrays.stream(p.getProperty(base + ".spells", "").split("\n")).filter(s -> !s.isBlank()).limit(50).toList(),
                        p.getProperty(base + ".key", "None"), p.getProperty(base + ".target", "Self"))); } } } catch (Exception ex) { status.setText("Saved macros could not be read."); }
        // With no saved profiles, a Buffs profile is built from the list read from the store file;
        // it stays only in memory until a save or delete writes the file.
        if (saved.isEmpty()) saved.put("Buffs", new Saved(java.util.Collections.list(sequence.elements()), "None", "Self")); saved.keySet().forEach(names::addItem);
        // Deleting removes the profile, clears the working list and rewrites the file; if the
        // write fails, the profile is still gone from memory.
        names.addActionListener(e -> select()); delete.addActionListener(e -> { Object key = names.getSelectedItem(); if (key != null) { saved.remove(key.toString()); sequence.clear(); names.removeItem(key); try { persist(); } catch (Exception ex) { status.setText("Could not save deletion."); } } });
        // select() loads the first listed profile into the form before organize() builds the final
        // layout from the same components.
        select(); organize(add, remove, up, save, run, stop, delete);
    }

    /**
     * Keeps the entries whose lower-cased text contains the trimmed, lower-cased search text, so
     * an empty search shows every spell. The previous selection is restored if it is still shown,
     * otherwise the first entry is selected, which also updates choice once organize() has added
     * its listener.
     */
    private void filterLibrary() {
        String chosen = library.getSelectedValue();
        libraryModel.clear(); String needle = spellSearch.getText().strip().toLowerCase(java.util.Locale.ROOT);
        for (int i = 0; i < choice.getItemCount(); i++) { String spell = choice.getItemAt(i);
            if (spell.toLowerCase(java.util.Locale.ROOT).contains(needle)) libraryModel.addElement(spell); }
        library.setSelectedValue(chosen, true); if (library.getSelectedIndex() < 0 && !libraryModel.isEmpty()) library.setSelectedIndex(0);
    }

    private void organize(JButton add, JButton remove, JButton up, JButton save, JButton run, JButton stop, JButton delete) {
        // Clears the first layout and rebuilds the panel; the old top panel that held choice and
        // the add button is dropped, so choice is no longer shown.
        removeAll(); setPreferredSize(new Dimension(840, 570)); setLayout(new BorderLayout(12, 12));
        JPanel top = new JPanel(new GridLayout(2, 3, 8, 5));
        top.add(new JLabel("Macro name — select or type a new name")); top.add(new JLabel("Hotkey")); top.add(new JLabel("Target"));
        top.add(names); top.add(keys); top.add(target); add(top, BorderLayout.NORTH);

        JPanel spells = new JPanel(new BorderLayout(6, 6));
        JPanel search = new JPanel(new BorderLayout(4, 4)); search.add(new JLabel("Available buffs"), BorderLayout.NORTH);
        search.add(spellSearch); spellSearch.setToolTipText("Search spells; double-click one to add it"); spells.add(search, BorderLayout.NORTH);
        library.setFixedCellHeight(28); spells.add(new JScrollPane(library));
        add.setText("Add selected spell →"); spells.add(add, BorderLayout.SOUTH);
        // Mirrors the library selection into choice, since the add button reads only choice.
        library.addListSelectionListener(e -> { if (library.getSelectedValue() != null) choice.setSelectedItem(library.getSelectedValue()); });
        library.addMouseListener(new java.awt.event.MouseAdapter() { @Override public void mouseClicked(java.awt.event.MouseEvent e) {
            // A double-click on a row adds that spell; its first click has already selected the
            // row and set choice.
            if (e.getClickCount() == 2 && library.locationToIndex(e.getPoint()) >= 0) add.doClick(); } });
        spellSearch.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { filterLibrary(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { filterLibrary(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { filterLibrary(); } });

        JPanel ordered = new JPanel(new BorderLayout(6, 6)); ordered.add(new JLabel("Casting order"), BorderLayout.NORTH);
        // The renderer numbers only the shown text from 1; the model keeps plain spell names,
        // which running and saving use.
        list.setFixedCellHeight(28); list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
            public java.awt.Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(l, (index + 1) + ". " + value, index, selected, focus); } });
        ordered.add(new JScrollPane(list));
        JPanel actions = new JPanel(new GridLayout(1, 3, 6, 0)); up.setText("Move up");
        // Swaps the selected entry with the one below it; the last entry cannot move.
        JButton downward = new JButton("Move down"); downward.addActionListener(e -> { int i = list.getSelectedIndex();
            if (i >= 0 && i < sequence.size() - 1) { String cast = sequence.remove(i); sequence.add(i + 1, cast); list.setSelectedIndex(i + 1); } });
        remove.setText("Remove"); actions.add(up); actions.add(downward); actions.add(remove); ordered.add(actions, BorderLayout.SOUTH);
        JPanel main = new JPanel(new GridLayout(1, 2, 14, 0)); main.add(spells); main.add(ordered);
        add(main);

        JPanel bottom = new JPanel(new BorderLayout(8, 8)); JPanel buttons = new JPanel(new GridLayout(1, 6, 6, 0));
        // Clears the form for a new macro; nothing is stored until Save list is pressed.
        JButton create = new JButton("New list"); create.addActionListener(e -> { names.setSelectedItem(""); sequence.clear();
            keys.setSelectedItem("None"); target.setSelectedItem("Self"); status.setText("Enter a name, add spells, choose a hotkey, then Save."); });
        save.setText("Save list"); delete.setText("Delete list"); run.setText("Run macro"); stop.setText("Stop");
        buttons.add(create); buttons.add(save); buttons.add(delete); buttons.add(run); buttons.add(stop);
        bottom.add(buttons); bottom.add(status, BorderLayout.SOUTH); add(bottom, BorderLayout.SOUTH);
        // Refills the library now that its selection listener is attached, so choice follows the
        // selected entry.
        filterLibrary();
    }

    /**
     * Replaces the choices with the distinct names in sorted order, restores the old selection if
     * that spell is still offered, and refreshes the library view.
     */
    void available(List<String> spells) {
        Object old = choice.getSelectedItem();
        choice.removeAllItems(); spells.stream().distinct().sorted().forEach(choice::addItem);
        if (old != null && spells.contains(old)) choice.setSelectedItem(old);
        filterLibrary();
    }
    /**
     * Loads the profile named by the combo selection into the form; a typed name with no profile
     * leaves the form as it is, so a new macro can start from the current list.
     */
    void select() { Saved profile = saved.get(String.valueOf(names.getSelectedItem())); if (profile != null) { sequence.clear(); profile.spells.forEach(sequence::addElement); keys.setSelectedItem(profile.key); target.setSelectedItem(profile.target); } }
    /**
     * Reads the typed editor text, not the selected item, so a new name creates a profile and an
     * existing name overwrites it.
     */
    void saveSelected() { String name = String.valueOf(names.getEditor().getItem()).trim(), key = String.valueOf(keys.getSelectedItem());
        if (name.isEmpty() || name.length() > 80) { status.setText("Enter a name, up to 80 characters."); return; }
        // A hotkey other than None may belong to only one macro; saving again under the same name
        // with its own key is allowed.
        if (!key.equals("None") && saved.entrySet().stream().anyMatch(entry -> !entry.getKey().equals(name) && entry.getValue().key.equals(key))) { status.setText("That hotkey belongs to another macro."); return; }
        // The map entry is replaced before the write, so after a failed write the new profile is
        // still in memory.
        saved.put(name, new Saved(List.copyOf(java.util.Collections.list(sequence.elements())), key, String.valueOf(target.getSelectedItem()))); try {
            // The name is added to the combo only when it is not already there, so overwriting
            // creates no duplicate.
            persist(); boolean found = false; for (int i = 0; i < names.getItemCount(); i++) found |= names.getItemAt(i).equals(name); if (!found) names.addItem(name);
            names.setSelectedItem(name); status.setText("Saved: " + name + (key.equals("None") ? "" : " — " + key + " overrides its normal action")); }
        catch (Exception ex) { status.setText("Could not save: " + ex.getMessage()); } }
    /**
     * Writes every profile numbered macro.0, macro.1 and so on in map order, so numbers shift
     * after a delete; Properties escapes the newlines that join spells. The data goes to a .tmp
     * sibling that is then moved over the target, so the old file is replaced only after the write
     * completes.
     */
    void persist() throws Exception { java.nio.file.Files.createDirectories(storage.getParent()); Properties p = new Properties(); int i = 0;
        for (Map.Entry<String, Saved> entry : saved.entrySet()) { String base = "macro." + i++; p.setProperty(base + ".name", entry.getKey()); p.setProperty(base + ".key", entry.getValue().key);
            p.setProperty(base + ".target", entry.getValue().target); p.setProperty(base + ".spells", String.join("\n", entry.getValue().spells)); }
        java.nio.file.Path working = storage.resolveSibling(storage.getFileName() + ".tmp"); try (OutputStream out = java.nio.file.Files.newOutputStream(working)) { p.store(out, "Named character macros"); }
        java.nio.file.Files.move(working, storage, java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
    /**
     * Cancels any current run first; the new UUID keeps late replies to the old run from matching,
     * and readyAt 0 lets the first spell go on the next tick. An empty list starts nothing.
     */
    void start(List<String> spells) { stop(); if (!beforeRun.getAsBoolean()) { status.setText("Select a player before running this macro."); return; }
        running = List.copyOf(spells); cursor = 0; runId = UUID.randomUUID().toString(); readyAt = 0; if (!running.isEmpty()) { timer.start(); status.setText("Running. STOP cancels remaining spells."); } }
    /**
     * None never triggers a macro; the first profile in map order with the key sets the target and
     * runs, and true tells the caller the key was handled.
     */
    boolean hotkey(String key) { for (Saved profile : saved.values()) if (!key.equals("None") && profile.key.equals(key)) { target.setSelectedItem(profile.target); start(profile.spells); return true; } return false; }

    /**
     * Ignores replies whose tag differs from the pending request, so stale or repeated ones are
     * dropped. OK advances and waits 2 050 ms, so a reply at time t sends the next spell on the
     * first tick after t+2050; RETRY waits the server's millisecond figure but at least 50, so 10
     * waits 50; any other result stops and shows the detail.
     */
    void result(String id, String result, String detail) {
        if (request.isEmpty() || !request.equals(id)) return; request = "";
        if (result.equals("OK")) { cursor++; readyAt = System.currentTimeMillis() + 2_050; }
        else if (result.equals("RETRY")) try { readyAt = System.currentTimeMillis() + Math.max(50, Long.parseLong(detail)); } catch (NumberFormatException e) { stop(); status.setText("Invalid server timing response."); }
        else { stop(); status.setText("Stopped: " + detail); }
    }

    /**
     * Clearing request makes later replies be ignored; cursor and runId stay as they are until
     * start() resets them.
     */
    void stop() { timer.stop(); running = List.of(); request = ""; }
}
