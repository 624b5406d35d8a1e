/*
 * Runs the Swing side of the game client: it connects to the server, switches between a login card
 * and a game card, and routes every incoming frame. A daemon reader thread reads frames and posts
 * each one to the Swing thread. There, dispatch() either collects frames between BEGIN and END
 * into a Snapshot or calls the handlers registered with on(). Each finished snapshot becomes state
 * and is passed to every consumer in views in registration order; those consumers rebuild the game
 * view, the tabs and any open screen windows. User actions read state to build requests, which go
 * out through send() on the shared output stream.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.melvazo.net.TransportSecurity;
import org.melvazo.net.Wire;

/** The client's hub: the connection to the game server, the login screen, the game view, and the frames between them.
 *  Everything but the connection's reader thread runs on the Swing thread. */
final class ClientPanel extends JPanel {
    /** The state snapshot the server sends from BEGIN to END, without those two. */
    record Snapshot(List<Wire.Frame> frames) {
        /**
         * Returns the first frame with that op in arrival order, or null when the snapshot has
         * none, so callers check for null before reading fields.
         */
        Wire.Frame one(String op) { return frames.stream().filter(frame -> frame.op().equals(op)).findFirst().orElse(null); }
        /**
         * Keeps the server's order; an op that is absent gives an empty list, never null.
         */
        List<Wire.Frame> all(String op) { return frames.stream().filter(frame -> frame.op().equals(op)).toList(); }
        /**
         * The single frames may be null when the snapshot lacks them; the three lists are empty in
         * that case.
         */
        ClassicWorkshop.State workshop() { return new ClassicWorkshop.State(one("ROOM"), one("SELF"), one("BUILDING"), all("ITEM"), all("STORED"), all("RECIPE")); }
    }

    /**
     * The fingerprint is handed to TransportSecurity.connect for each new connection; host and
     * port also appear in the status text.
     */
    final String host; final int port; final String fingerprint;
    /**
     * The clock is set by SERVER_TIME frames and supplies the time prefix of every chat line
     * written here.
     */
    final ClassicSkin skin; final ClassicSounds sounds; final ChatServerClock clock = new ChatServerClock();
    /** What is done with a frame that arrives outside a snapshot, by op; each part of the client adds its own with on(). */
    final Map<String, Consumer<Wire.Frame>> handlers = new HashMap<>();
    /** What is refreshed from each complete snapshot, in order. */
    final List<Consumer<Snapshot>> views = new ArrayList<>();
    /**
     * The two cards are named "login" and "game". The status label carries connection and login
     * messages. The updates label only shows notes passed to updateStatus.
     */
    final CardLayout cards = new CardLayout(); final JPanel screens = new JPanel(cards); final JLabel status = new JLabel(" "), updates = new JLabel(" ");
    final ClassicLogin login;
    /**
     * socket and out are set together on the Swing thread after HELLO, and cleared together by
     * lost() and close(). connecting blocks a second reader thread. closed tells a late connection
     * to discard itself. level stays -1 until the first SELF after WELCOME, so that frame never
     * plays the level-up sound. correspondent is the last whisper partner, used by the Private
     * chat tab.
     */
    Socket socket; DataOutputStream out; boolean connecting, closed, signedIn; int level = -1; String self = "", correspondent = "";
    /**
     * gathering is non-null only between BEGIN and END. state starts empty, so one() returns null
     * and all() returns an empty list before the first snapshot.
     */
    List<Wire.Frame> gathering; Snapshot state = new Snapshot(List.of());
    /**
     * account and accountDialog are replaced together by account(). profile and profileDialog are
     * reused while the profile window stays displayable.
     */
    AccountPanel account; TitanDialog accountDialog, profileDialog; ClassicCharacterProfile profile;
    /** The server ends a signed-in session after 600 s without a frame. */
    final Timer keepAlive = new Timer(240_000, event -> send(Wire.of("LOOK")));

    // The game view.
    final JLabel selfLine = new JLabel(" "), roomName = new JLabel(" "), picture = new JLabel();
    /**
     * Stealth's on/off look comes from the snapshot's Stealth SKILL_MODE row; clicking it only
     * sends a request.
     */
    final ZoneBadge zone = new ZoneBadge(); final StealthButton stealth = new StealthButton();
    /**
     * Exit buttons fill rows of three. shownExits holds the EXIT list the buttons were built from,
     * so the buttons are rebuilt only when that list changes.
     */
    final JPanel exits = new JPanel(new GridLayout(0, 3, 4, 4)); List<Wire.Frame> shownExits = List.of();
    /**
     * Rows are raw frames; renderers choose which fields to show, and field 0 is the id used to
     * keep the selection.
     */
    final DefaultListModel<Wire.Frame> creatures = new DefaultListModel<>(), players = new DefaultListModel<>();
    final JList<Wire.Frame> creatureList = new JList<>(creatures), playerList = new JList<>(players);
    /**
     * Chat tabs send through chat(String, String); online and scenery need the skin or the
     * installation, so the constructor creates them.
     */
    final ChannelChat chat = new ChannelChat(this::chat); final OnlinePlayers online; final LocationArtwork scenery;

    // The tabs beside the chat: the bag and what is worn, the ground, NPC shops, the bank, lessons, ships, the group, presents and buffs.
    final JTabbedPane belongings = new JTabbedPane();
    /**
     * Each model is filled by the items() snapshot view through show(), which keeps the selected
     * row across refreshes.
     */
    final DefaultListModel<Wire.Frame> bag = new DefaultListModel<>(), wares = new DefaultListModel<>(), worn = new DefaultListModel<>(), ground = new DefaultListModel<>(), offers = new DefaultListModel<>(),
        lessons = new DefaultListModel<>(), ships = new DefaultListModel<>(), members = new DefaultListModel<>(), effects = new DefaultListModel<>();
    final JList<Wire.Frame> bagList = new JList<>(bag), wareList = new JList<>(wares), wornList = new JList<>(worn), groundList = new JList<>(ground), offerList = new JList<>(offers),
        lessonList = new JList<>(lessons), shipList = new JList<>(ships), memberList = new JList<>(members), effectList = new JList<>(effects);
    /**
     * Both spinners accept 1 up to Integer.MAX_VALUE. sum is free text, sent stripped and
     * unparsed, so the server judges it.
     */
    final JSpinner count = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1)), lot = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1)); final JTextField sum = new JTextField("100", 9);
    /**
     * The server's answers set these boxes back. setSelected fires no ActionEvent, so those
     * updates do not echo a request.
     */
    final JCheckBox autoCollect = new JCheckBox("Collect loot automatically"), autoAssist = new JCheckBox("Assist the group automatically");
    /**
     * These labels start as a single space so they keep a line's height while empty.
     */
    final JLabel purse = new JLabel(" "), guild = new JLabel(" "), voyage = new JLabel(" "), party = new JLabel(" ");
    /**
     * shownRoom is the room id whose tab was last chosen automatically. giver is the quest window
     * opened by talking to a quest creature.
     */
    String shownRoom = ""; ClassicQuests giver;

    /**
     * game() runs inside the constructor's screens.add call, before signIn(), world() and
     * screens(). Its snapshot view therefore runs first, and its EVENT handler runs before the
     * later ones, because handlers for one op run in the order they were added.
     */
    ClientPanel(Path installation, String host, int port, String certificateFingerprint) {
        super(new BorderLayout()); this.host = host; this.port = port; fingerprint = certificateFingerprint;
        skin = new ClassicSkin(installation); sounds = new ClassicSounds(installation); online = new OnlinePlayers(skin); scenery = new LocationArtwork(installation, this::repaint);
        // Login is allowed only while no connection attempt is running. A user name containing "@"
        // is sent as EMAIL_LOGIN, any other as LOGIN, with the user name and password as fields.
        login = new ClassicLogin(skin, host, port, status, (address, spinner) -> !connecting, (user, password, race, newAccount, stats) -> connect(Wire.of(user.contains("@") ? "EMAIL_LOGIN" : "LOGIN", user, password)));
        login.accountAction = purpose -> account(false, purpose);
        // The GridBagLayout with a single child centres the login form on the themed background.
        JPanel cover = new JPanel(new GridBagLayout()); cover.setBackground(TitanTheme.FIELD); cover.add(login);
        screens.add(cover, "login"); screens.add(game(), "game"); add(screens);
        // on() chains handlers with andThen, so the order of these three calls decides handler
        // order for shared ops such as WELCOME, ERROR and EVENT.
        signIn(); world(); screens(installation);
    }

    /** Adds a handler for frames outside snapshots; several parts may handle the same op. */
    void on(String op, Consumer<Wire.Frame> handler) { handlers.merge(op, handler, Consumer::andThen); }

    private void signIn() {
        // Field 1 of HELLO is shown as the server name. The first HELLO arrives before socket is
        // set and is dispatched once it is set.
        on("HELLO", frame -> status.setText("Connected to " + frame.at(1) + "."));
        // Fields 0 and 1 are passed to the clock unchanged.
        on("SERVER_TIME", frame -> clock.sync(frame.at(0), frame.at(1)));
        // A fresh list each time; dispatch() then diverts every following frame into it until END.
        on("BEGIN", frame -> gathering = new ArrayList<>());
        // dispatch() lets END through to the handlers. The collected frames are copied into an
        // unmodifiable list, gathering is cleared so later frames reach handlers again, and only
        // then do the views run.
        on("END", frame -> { state = new Snapshot(List.copyOf(gathering)); gathering = null; views.forEach(view -> view.accept(state)); });
        // Resetting level to -1 keeps the first snapshot of a new login from sounding a level-up.
        // keepAlive starts here and is stopped by lost() and close().
        on("WELCOME", frame -> { signedIn = true; self = frame.at(1); status.setText(" "); if (accountDialog != null) accountDialog.dispose(); chat.clear(); level = -1; cards.show(screens, "game"); keepAlive.start(); });
        // Before WELCOME, errors appear under the login form; afterwards they go to chat in the
        // error colour. Either way the sound plays first.
        on("ERROR", frame -> { sounds.play("error"); if (signedIn) hint(frame.at(0)); else status.setText(frame.at(0)); });
        // While the account dialog is closed, EMAIL_ERROR goes to the login status and
        // EMAIL_ACCOUNT opens the dialog. The check below runs again after that, so an
        // EMAIL_ACCOUNT that opened the dialog is also handed to the new panel.
        for (String op : List.of("EMAIL_ACCOUNT", "EMAIL_CHARACTER", "EMAIL_READY", "EMAIL_SENT", "EMAIL_LINKED", "EMAIL_ERROR")) on(op, frame -> {
            boolean open = accountDialog != null && accountDialog.isDisplayable();
            if (!open && frame.op().equals("EMAIL_ERROR")) status.setText(frame.at(0));
            else if (!open && frame.op().equals("EMAIL_ACCOUNT")) account(false, null);
            if (accountDialog != null && accountDialog.isDisplayable()) account.accept(frame);
        });
        // Opens the dialog in linking mode, which replaces any open account dialog.
        on("EMAIL_LINK_NEEDED", frame -> account(true, null));
    }

    private void world() {
        // The second field is optional. ANNOUNCEMENT is drawn in gold, COMBAT in violet, and any
        // other kind or no kind in the theme's text colour. The sound is chosen from the text
        // itself.
        on("EVENT", frame -> { String text = frame.at(0), kind = frame.fields().size() > 1 ? frame.at(1) : "";
            chat.append(text, kind.equals("ANNOUNCEMENT") ? new Color(239, 203, 128) : kind.equals("COMBAT") ? new Color(207, 159, 255) : TitanTheme.TEXT, clock.prefix()); sounds.play(ClassicSounds.eventSound(text)); });
        // Fields are sender, recipient and text. When the sender is this character, the partner is
        // the recipient and no sound plays; otherwise the partner is the sender.
        on("WHISPER", frame -> { boolean mine = frame.at(0).equals(self); correspondent = mine ? frame.at(1) : frame.at(0); if (!mine) sounds.play("private_message");
            chat.append("[Private] " + frame.at(0) + " → " + frame.at(1) + ": " + frame.at(2), TitanTheme.ACCENT, clock.prefix()); });
        // A new profile panel and window are made only when no profile window is displayable. The
        // BEGIN frame is then passed to the panel like the items that follow it.
        on("PROFILE_BEGIN", frame -> { if (profileDialog == null || !profileDialog.isDisplayable()) { profile = new ClassicCharacterProfile(skin); profileDialog = dialog("Character profile", profile); } profile.accept(frame); });
        // Items that arrive with no profile panel yet are dropped.
        on("PROFILE_ITEM", frame -> { if (profile != null) profile.accept(frame); });
        views.add(snapshot -> {
            // Any of the three may be missing from a snapshot; each is only applied when present.
            Wire.Frame me = snapshot.one("SELF"), room = snapshot.one("ROOM"), area = snapshot.one("ZONE");
            // Field 2 is the level. With level 4 known and a SELF showing 5, the sound plays and 5
            // is stored. The first SELF after WELCOME finds -1 and only stores.
            if (me != null) { int now = Integer.parseInt(me.at(2)); if (level >= 0 && now > level) sounds.play("level_up"); level = now;
                // A non-empty field 13 adds "in combat"; field 14 read as a boolean adds
                // "resting".
                selfLine.setText(me.at(0) + " — " + me.at(1) + " level " + me.at(2) + " — HP " + me.at(3) + "/" + me.at(4) + " — XP " + me.at(5) + " — Gold " + me.at(6)
                    + (me.at(13).isEmpty() ? "" : " — in combat") + (Boolean.parseBoolean(me.at(14)) ? " — resting" : "")); }
            // The room id is kept as a client property on the label, so the name and picture
            // change only when the id changes, not on every snapshot.
            if (room != null && !room.at(0).equals(roomName.getClientProperty("room"))) { roomName.putClientProperty("room", room.at(0)); roomName.setText(room.at(1) + " — " + room.at(3));
                // A non-empty field 6 names the artwork; otherwise the picture is looked up by the
                // numeric room id. A null image clears the icon.
                BufferedImage image = room.at(6).isEmpty() ? scenery.image(Integer.parseInt(room.at(0))) : scenery.named(room.at(6)); picture.setIcon(image == null ? null : new ImageIcon(image)); }
            if (area != null) zone.update(area.at(0), area.at(1));
            List<Wire.Frame> ways = snapshot.all("EXIT");
            // Rebuilding only on a changed list keeps button focus and layout stable across
            // snapshots.
            if (!ways.equals(shownExits)) { shownExits = ways; exits.removeAll();
                // Each button is named "Exit " plus the exit's key and sends MOVE with that key,
                // captured when the button is built.
                for (Wire.Frame exit : ways) { JButton button = new JButton(exit.at(0) + ": " + exit.at(2)); button.setName("Exit " + exit.at(0)); button.addActionListener(event -> send(Wire.of("MOVE", exit.at(0)))); exits.add(button); }
                // The new buttons get the theme, and revalidate/repaint lay out the changed
                // children.
                TitanTheme.apply(exits); exits.revalidate(); exits.repaint(); }
            // show() skips unchanged lists, so a selection made in either list survives snapshots
            // that did not change it.
            show(creatureList, creatures, snapshot.all("MOB")); show(playerList, players, snapshot.all("PLAYER"));
            online.refresh(snapshot.all("ONLINE_PLAYER"));
            // Only the row whose field 0 is "Stealth" counts; field 2 read as a boolean lights the
            // button. A snapshot without that row leaves the button as it was.
            snapshot.all("SKILL_MODE").stream().filter(mode -> mode.at(0).equals("Stealth")).forEach(mode -> stealth.active(Boolean.parseBoolean(mode.at(2))));
            // Staff access in chat follows whether STAFF field 0 is non-empty. Without a STAFF
            // frame the access is left unchanged.
            Wire.Frame staff = snapshot.one("STAFF"); if (staff != null) chat.setStaffAccess(!staff.at(0).isEmpty());
        });
    }

    // The screens: a toolbar of ActionSymbols labels opens each existing screen in its own window, which the frames feed and whose requests go to the server.
    final JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
    /** The open windows by the screen they show; a closed screen is built again when next opened. */
    final Map<JComponent, TitanDialog> windows = new HashMap<>();
    ArtworkTransfer artwork; ClassicAbilities abilities; ClassicMacros macros; ClassicStatistics statistics; ClassicReset reset; ClassicClan clan; ClassicClanInvitation invitation;
    ClassicTrade trade; ClassicWorkshop workshop; ClassicMerchant merchant; ClassicQuests quests; ClassicTournaments tournaments; ClassicBirth birth; ClassicAltar altar;
    EmporiumView emporium; JTabbedPane personal; StaffTools staffTools; StaffInspector inspector; ClassicArtworkReview review; LiveWorldMap map;
    Wire.Frame resetBegin, flowerQuote; final List<Wire.Frame> resetSchools = new ArrayList<>(); final List<String> audit = new ArrayList<>(); List<?> abilitiesFed = List.of(); List<String> friendly = List.of();
    final List<Wire.Frame> vaulted = new ArrayList<>(); final DefaultListModel<Wire.Frame> vaultRows = new DefaultListModel<>(); final JList<Wire.Frame> vaultList = new JList<>(vaultRows); JPanel vault;
    final JLabel flowerOffer = new JLabel("Ask for today's flower price.");

    private void screens(Path installation) {
        // Macros are stored under the ds.userhome system property, or the installation folder when
        // it is unset, in runtime/macros. The WELCOME handler below adds the character's name to
        // that path.
        Path macroStore = Path.of(System.getProperty("ds.userhome", installation.toString()), "runtime", "macros");
        // When artwork changes, the panel and every tracked window are repainted.
        artwork = new ArtworkTransfer(skin, this::send, () -> { repaint(); windows.values().forEach(TitanDialog::repaint); });
        // The atlas button is added to the login form at fixed bounds, so it can be used before
        // signing in.
        JButton atlas = button("World atlas", () -> HistoricalAtlas.open(this, installation)); atlas.setBounds(330, 412, 185, 30); login.add(atlas);
        // A LinkedHashMap keeps insertion order, which is the left-to-right order of the toolbar
        // buttons.
        Map<String, Runnable> actions = new java.util.LinkedHashMap<>();
        // The abilities screen is built once. Configuring a key sends SPELL_BIND, pressing a key
        // goes through hotkey(), and its macros link opens whatever macros window the last WELCOME
        // created.
        actions.put("Spells", () -> { if (abilities == null) { abilities = new ClassicAbilities(skin, this::ability); abilities.configure = (key, spell) -> send(Wire.of("SPELL_BIND", key, spell)); abilities.pressKey = this::hotkey; abilities.openMacros = () -> open("Named macros", macros); }
            // feed() runs before open() so a newly built screen shows the current snapshot at
            // once.
            feed(state); open("Magic and skills", abilities); });
        // The character screen gets the Spells action and a callback that selects its third tab
        // (index 2).
        actions.put("Skills", () -> { if (statistics == null) statistics = new ClassicStatistics(skin, actions.get("Spells"), () -> statistics.tabs.setSelectedIndex(2)); feed(state); open("Character", statistics); });
        // The quest book reads state when refreshed, so it is refreshed before it is shown.
        actions.put("Quests", () -> { if (quests == null) quests = questBook(); quests.refresh(); open("Quests", quests); });
        // Trade and Inspect act on the player selected in the room list, not on the online list.
        actions.put("Trade", () -> { if (playerList.getSelectedValue() == null) hint("Select a player here to trade with."); else send(Wire.of("TRADE_OPEN", playerList.getSelectedValue().at(0))); });
        actions.put("Inspect", () -> { if (playerList.getSelectedValue() == null) hint("Select a player here to inspect."); else send(Wire.of("PROFILE", playerList.getSelectedValue().at(0))); });
        actions.put("Enter", this::enter);
        actions.put("Clan", () -> { if (clan == null) { clan = new ClassicClan(skin, this::command); clanArtwork(); } feed(state); open("Clan", clan); });
        // A tab-separated payload becomes separate fields; "a\tb" becomes op, "a", "b". An empty
        // payload sends the op alone, except ESTATE_RECOVER, which then carries two empty fields.
        actions.put("Exchange", () -> { if (emporium == null) { emporium = new EmporiumView(() -> personal(0), () -> { }, (op, payload) -> send(payload.isEmpty() ? op.equals("ESTATE_RECOVER") ? Wire.of(op, "", "") : Wire.of(op) : Wire.of(op, (Object[]) payload.split("\t"))));
                // A new clan's name is quoted so spaces and quotes survive the chat-command
                // parser.
                emporium.personalPage = this::personal; emporium.createClan = name -> command("\\clan_create " + quotedArgument(name)); }
            open("Emporium", emporium); send(Wire.of("EMPORIUM_OPEN")); });
        // The map is built once. Its requests are sent as an op with a single argument.
        actions.put("Map", () -> { if (map == null) { map = new LiveWorldMap(installation, (op, argument) -> send(Wire.of(op, argument))); map.setPreferredSize(new Dimension(1000, 680)); }
            // On each opening, feed() places the current position, flags and crops, and MAP asks
            // the server for the map frames.
            map.setConnected(true); feed(state); open("World map", map); send(Wire.of("MAP")); });
        actions.put("Events", () -> { if (tournaments == null) tournaments = new ClassicTournaments(this::command); tournaments.refresh(state.frames()); open("Tournaments and events", tournaments); });
        // The staff tools are rebuilt on every opening, using STAFF field 0, or an empty string
        // when no STAFF frame exists.
        actions.put("Staff", () -> { shut(staffTools); Wire.Frame staff = state.one("STAFF"); staffTools = new StaffTools(staff == null ? "" : staff.at(0), this::command); open("Staff tools", staffTools); });
        actions.put("Art review", () -> { if (review == null) review = new ClassicArtworkReview(skin, this::send); open("Art review", review); send(Wire.of("ART_REVIEW_LIST")); });
        // button() names each button after its label; feed() and toolbarAction() find buttons by
        // that name. Staff and Art review start hidden until a snapshot shows staff rights.
        actions.forEach((label, action) -> { JButton button = button(label, action); button.setIcon(TitanTheme.navigation(label, 24)); button.setVerticalTextPosition(JButton.BOTTOM); button.setHorizontalTextPosition(JButton.CENTER); button.setVisible(!label.equals("Staff") && !label.equals("Art review")); toolbar.add(button); });
        // The spell keys ClassicAbilities binds, and 1-9 and F1-F12 for named macros, work from the game view too.
        for (String key : List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "INSERT", "DELETE", "END", "HOME", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12")) bind(this, KeyStroke.getKeyStroke(key), () -> hotkey(key));

        // Each WELCOME resets artwork, closes and stops the previous character's macros, and
        // builds new ones on that character's own file, field 1 of WELCOME.
        on("WELCOME", frame -> { artwork.reset(); shut(macros); if (macros != null) macros.stop();
            // When the target box shows index 1, a macro cast names the selected room player;
            // otherwise the target is empty. The last check lets macros run only while signed in.
            macros = new ClassicMacros(skin, macroStore.resolve(frame.at(1)), friendly, (request, spell) -> send(Wire.of("MACRO_CAST", request, spell, macros.target.getSelectedIndex() == 1 && playerList.getSelectedValue() != null ? playerList.getSelectedValue().at(0) : "")), () -> signedIn);
            // A run is refused when the target is a player (any index but 0) and no player is
            // selected.
            macros.beforeRun = () -> macros.target.getSelectedIndex() == 0 || playerList.getSelectedValue() != null; });
        // Fields 0 to 2 go to the macros created by WELCOME.
        on("MACRO_RESULT", frame -> macros.result(frame.at(0), frame.at(1), frame.at(2)));
        // These run after the earlier ERROR and EVENT handlers and forward the same text to an
        // open workshop or altar, marked as an error or not.
        on("ERROR", frame -> feedback(frame.at(0), true)); on("EVENT", frame -> feedback(frame.at(0), false));
        // Any earlier invitation window is closed first. The answer becomes a clan command and
        // closes this window too.
        on("CLAN_INVITE", frame -> { shut(invitation); invitation = new ClassicClanInvitation(frame.at(0), accepted -> { command(accepted ? "\\clan_accept" : "\\clan_decline"); shut(invitation); }); open("Clan invitation from " + frame.at(1), invitation); });
        for (String op : List.of("TRADE_STATE", "TRADE_SLOT", "TRADE_END", "TRADE_CLOSED")) on(op, frame -> {
            // Only TRADE_STATE opens a window, and only when none is shown. It fills the trade
            // with the current ITEM rows and titles it with field 2.
            if (op.equals("TRADE_STATE") && !shown(trade)) { trade = new ClassicTrade(skin, (command, fields) -> send(Wire.of(command, fields))); trade.inventory(state.all("ITEM")); open("Trade with " + frame.at(2), trade); sounds.play("trade"); }
            // The opening frame is also handed to the new trade. Frames that arrive with no trade
            // panel are dropped.
            if (trade != null) trade.accept(frame); });
        // RESET_BEGIN stores the header and empties the school list, so schools from an earlier
        // reset never carry over.
        on("RESET_BEGIN", frame -> { resetBegin = frame; resetSchools.clear(); }); on("RESET_SCHOOL", resetSchools::add);
        // The window is rebuilt from the header and a copy of the schools. Header field 0 of
        // "religion" chooses the religion title; anything else gets the guild title.
        on("RESET_END", frame -> { shut(reset); reset = new ClassicReset(skin, resetBegin, List.copyOf(resetSchools), values -> send(Wire.of("RESET_APPLY", values))); open(resetBegin.at(0).equals("religion") ? "Religion reset" : "Guild reset", reset); });
        on("RESET_DONE", frame -> shut(reset));
        // These frames are dropped while the Emporium has never been opened.
        for (String op : List.of("EMPORIUM", "ESTATE_OFFER", "ESTATE_DESTINATIONS_RESET", "ESTATE_DESTINATION", "ESTATE_DETAILS")) on(op, frame -> { if (emporium != null) emporium.update(frame); });
        on("ESTATE_AUDIT_LINE", frame -> audit.add(frame.at(0)));
        // The lines gathered since the last end are shown in one message joined by newlines, then
        // cleared for the next history.
        on("ESTATE_AUDIT_END", frame -> { message("Vault transaction history", String.join("\n", audit)); audit.clear(); });
        on("ESTATE_VAULT_ITEM", vaulted::add);
        // The collected items replace the list and the buffer is cleared. An END with no items
        // shows an empty vault.
        on("ESTATE_VAULT_END", frame -> { show(vaultList, vaultRows, List.copyOf(vaulted)); vaulted.clear();
            // The vault panel is built on the first END and reused afterwards; rows show field 1
            // as the name and field 2 as the count.
            if (vault == null) { vault = new JPanel(new BorderLayout(6, 6)); JScrollPane list = listed(vaultList, "Vault", row -> row.at(1) + " ×" + row.at(2), null); list.setPreferredSize(new Dimension(320, 200)); vault.add(list);
                // Take one recovers a single unit of the selected row's field 0, then sends
                // ESTATE_RECOVER with two empty fields, the same form the Emporium sends for an
                // empty payload.
                vault.add(button("Take one", with(vaultList, row -> { send(Wire.of("ESTATE_RECOVER", row.at(0), "1")); send(Wire.of("ESTATE_RECOVER", "", "")); })), BorderLayout.SOUTH); }
            open("Estate vault", vault); });
        // The quote is kept for Buy flowers: field 0 is the Titanium price, field 1 the percentage
        // and field 2 the days.
        on("FLOWER_QUOTE", frame -> { flowerQuote = frame; flowerOffer.setText("Flowers: +" + frame.at(1) + "% to one attribute for " + frame.at(2) + " days — " + frame.at(0) + " Titanium"); });
        for (String op : List.of("ART_UPLOADED", "ART_MISSING", "ART_DATA")) on(op, artwork::accept);
        for (String op : List.of("ART_REVIEW_BEGIN", "ART_REVIEW", "ART_REVIEW_END")) on(op, frame -> { if (review != null) review.accept(frame); });
        // Any earlier inspector is closed. Opening one also asks for that player's items, whose
        // frames go to the new inspector.
        on("STAFF_PLAYER", frame -> { shut(inspector); inspector = new StaffInspector(frame, this::command); open("Player " + frame.at(1), inspector); command("\\admin_items " + quotedArgument(frame.at(0))); });
        for (String op : List.of("STAFF_ITEMS_BEGIN", "STAFF_ITEM")) on(op, frame -> { if (inspector != null) inspector.accept(frame); });
        // Map frames are dropped until the map screen has been built.
        for (String op : List.of("MAP_BEGIN", "MAP_CELL", "MAP_END", "ROUTE", "REGION_CREATURES_BEGIN", "REGION_CREATURE", "REGION_CREATURES_END")) on(op, frame -> { if (map != null) map.accept(frame); });
        // Added after world()'s view, so feed() sees the same snapshot once the game view has been
        // refreshed.
        views.add(this::feed);
    }

    /** Refreshes the screens that are built from the snapshot. */
    private void feed(Snapshot snapshot) {
        // Any of these may be null; each screen below receives them as they are.
        Wire.Frame me = snapshot.one("SELF"), room = snapshot.one("ROOM"), staff = snapshot.one("STAFF");
        // The staff-only buttons show only when STAFF exists and its field 0 is non-empty.
        for (java.awt.Component button : toolbar.getComponents()) if (button.getName().equals("Staff") || button.getName().equals("Art review")) button.setVisible(staff != null && !staff.at(0).isEmpty());
        // Friendly spells are those whose field 2 is "friendly"; macros get their names.
        List<Wire.Frame> spells = snapshot.all("SPELL"); List<String> usable = spells.stream().filter(spell -> spell.at(2).equals("friendly")).map(spell -> spell.at(0)).toList();
        // friendly is updated even while macros is null, so the next WELCOME builds macros with
        // the latest list.
        if (!usable.equals(friendly) && macros != null) macros.available(usable); friendly = usable;
        List<Wire.Frame> skills = new ArrayList<>(snapshot.all("LEARNED_SKILL")); skills.addAll(snapshot.all("RACIAL_SKILL")); skills.addAll(snapshot.all("RELIGION_SKILL"));
        // This list of lists is compared with the last one fed, so the abilities screen is rebuilt
        // only when one of its sources changed.
        List<?> fed = List.of(skills, spells, snapshot.all("MAGIC_EFFECT"), snapshot.all("SKILL_MODE"), snapshot.all("SPELL_BINDING"), snapshot.all("PLAYER"), snapshot.frames().stream().filter(frame -> Set.of("MANA", "ACTIVE_SKILL").contains(frame.op())).toList());
        if (abilities != null && !fed.equals(abilitiesFed)) { abilitiesFed = fed;
            // On a repeated key the later binding wins: bindings ("1","Heal") then ("1","Bolt")
            // map "1" to "Bolt".
            abilities.bindings = snapshot.all("SPELL_BINDING").stream().collect(java.util.stream.Collectors.toMap(binding -> binding.at(0), binding -> binding.at(1), (first, second) -> second));
            abilities.magic(spells, snapshot.all("MAGIC_EFFECT"), snapshot.one("MANA"), snapshot.all("PLAYER").stream().map(player -> player.at(0)).toList());
            // The modes call is told whether SELF field 13 shows combat; no SELF counts as out of
            // combat.
            abilities.refresh(skills, snapshot.one("ACTIVE_SKILL")); abilities.modes(snapshot.all("SKILL_MODE"), me != null && !me.at(13).isEmpty()); }
        // Statistics is refreshed whenever it exists, whether or not its window is open.
        if (statistics != null) { statistics.refresh(me, snapshot.one("MANA"), staff, snapshot.one("CARRYING"), snapshot.one("COMBAT_STATS"), snapshot.one("RELIGION"), snapshot.all("STAT_ATTRIBUTE"), snapshot.all("GUILD_PROGRESS"), snapshot.all("PROFESSION"));
            // The reset types offered are the field-0 values of RESET_AVAILABLE, and choosing one
            // sends RESET_OPEN with that type.
            statistics.refreshPets(snapshot.all("FAMILIAR")); statistics.resets(snapshot.all("RESET_AVAILABLE").stream().map(available -> available.at(0)).collect(java.util.stream.Collectors.toSet()), type -> send(Wire.of("RESET_OPEN", type))); }
        if (clan != null) { clan.refresh(snapshot.one("CLAN_INFO"), snapshot.all("CLAN_MEMBER"), self); clan.wars(snapshot.all("CLAN_WAR")); }
        // Screens that need a window are refreshed only while it is displayable; a closed one is
        // rebuilt on its next opening.
        if (shown(trade)) trade.inventory(snapshot.all("ITEM"));
        // The workshop is tied to the room id stored when it was entered. When the room is missing
        // or has changed, it is closed after this last refresh.
        if (shown(workshop)) { workshop.refresh(snapshot.workshop()); if (room == null || !room.at(0).equals(workshop.getClientProperty("room"))) shut(workshop); }
        if (shown(quests)) quests.refresh();
        if (shown(tournaments)) tournaments.refresh(snapshot.frames());
        if (shown(birth)) birth.refresh(room, snapshot.one("BIRTH"), snapshot.all("DEATH_LOCATION"));
        if (shown(altar)) altar.refresh(room, snapshot.one("RELIGION"));
        // A player shop that is no longer in the snapshot closes its window.
        if (shown(merchant)) { Wire.Frame shop = snapshot.one("PLAYER_SHOP"); if (shop == null) shut(merchant); else merchant.refresh(shop, snapshot.all("ITEM"), snapshot.all("OFFER")); }
        // Flags and crops are cleared and refilled each time, so ones that vanished from the
        // snapshot disappear from the map.
        if (map != null) { map.scene.flags.clear(); map.scene.crops.clear();
            for (Wire.Frame flag : snapshot.all("SIEGE_FLAG")) map.scene.flags.put(Integer.valueOf(flag.at(0)), flag.at(2));
            for (Wire.Frame crop : snapshot.all("FARM_CELL")) map.scene.crops.put(Integer.valueOf(crop.at(0)), crop.at(1));
            // A room change moves the map's position, which presumably redraws; otherwise a
            // repaint shows the new flags and crops.
            if (room != null && Integer.parseInt(room.at(0)) != map.current) map.position(Integer.parseInt(room.at(0))); else map.repaint(); }
    }

    /** Shows the screen in its window, or brings its open window to the front. */
    void open(String title, JComponent screen) { TitanDialog window = windows.get(screen); if (window != null && window.isDisplayable()) window.toFront(); else windows.put(screen, dialog(title, screen)); }
    /**
     * A null screen, or one never opened, counts as not shown.
     */
    boolean shown(JComponent screen) { TitanDialog window = screen == null ? null : windows.get(screen); return window != null && window.isDisplayable(); }
    /**
     * Removing the window from the map before disposing it makes open() build a new window next
     * time.
     */
    void shut(JComponent screen) { TitanDialog window = screen == null ? null : windows.remove(screen); if (window != null) window.dispose(); }

    /** The quest screen over the snapshot's quests and room, for the toolbar and for quest givers. */
    private ClassicQuests questBook() { return new ClassicQuests(skin, () -> state.all("QUEST"), () -> state.one("ROOM") == null ? "" : state.one("ROOM").at(0), (type, id) -> send(Wire.of(type, id))); }

    /** Sends a typed chat command. */
    void command(String text) { send(Wire.of("SAY", text)); }
    /** A line in the chat in the error colour. */
    private void hint(String text) { chat.append(text, new Color(255, 124, 116), clock.prefix()); }
    /**
     * Feedback reaches only the windows that are open; otherwise it stays in chat.
     */
    private void feedback(String text, boolean error) { if (shown(workshop)) workshop.feedback(text, error); if (shown(altar)) altar.feedback(text, error); }
    /** The creature selected in the room, the target of enemy spells and skills. */
    private String target() { Wire.Frame mob = creatureList.getSelectedValue(); return mob == null ? "" : mob.at(0); }

    /** A spell or skill activated in ClassicAbilities: CAST for a spell, SKILL otherwise. */
    private void ability(String name) {
        // The spell is looked up by name among the snapshot's SPELL rows; a name with no row is
        // treated as a skill.
        Wire.Frame spell = state.all("SPELL").stream().filter(known -> known.at(0).equals(name)).findFirst().orElse(null);
        // Enemy spells aim at the selected creature, other spells at the abilities screen's chosen
        // name. Sleight of Hand also aims at the creature; other skills carry no target.
        send(spell != null ? Wire.of("CAST", name, spell.at(2).equals("enemy") ? target() : abilities.targetName()) : name.equals("Sleight of Hand") ? Wire.of("SKILL", name, target()) : Wire.of("SKILL", name));
    }

    /** A key pressed in the game: a named macro's hotkey first, then the spell bound to it. */
    void hotkey(String key) {
        // A macro that takes the key wins. Otherwise SPELL_KEY is sent only when a binding for the
        // key exists, with the selected creature as target, or an empty string when none is
        // selected.
        if ((macros == null || !macros.hotkey(key)) && state.all("SPELL_BINDING").stream().anyMatch(binding -> binding.at(0).equals(key))) send(Wire.of("SPELL_KEY", key, target()));
    }

    /** Enter: the laboratory, inn or clan storage, a player's shop or exchange, the birth star or the altar of the room. */
    private void enter() {
        // The checks run in a fixed order: workshop room kinds first, then a player shop, the
        // birth star, and last a religion with a non-empty field 9.
        Wire.Frame room = state.one("ROOM"), shop = state.one("PLAYER_SHOP"), religion = state.one("RELIGION"); if (room == null) return;
        // LAB, INN and BAR rooms open a new workshop each time, replacing any open one.
        if (Set.of("LAB", "INN", "BAR").contains(room.at(2))) { shut(workshop);
            workshop = new ClassicWorkshop(skin, state.workshop(), (op, fields) -> send(Wire.of(op, (Object[]) fields)));
            // The room id stored here is what feed() compares to close the workshop after leaving.
            workshop.putClientProperty("room", room.at(0)); open(room.at(1), workshop); }
        else if (shop != null) { shut(merchant); merchant = new ClassicMerchant(skin, shop, state.all("ITEM"), state.all("OFFER"), self, this::command); open(room.at(1), merchant); }
        else if (room.at(2).equals("STAR")) { if (birth == null) birth = new ClassicBirth(skin, id -> send(Wire.of("BORN_HERE", id)), id -> { toolbarAction("Map"); map.marked.clear(); map.marked.add(Integer.valueOf(id)); map.repaint(); });
            birth.refresh(room, state.one("BIRTH"), state.all("DEATH_LOCATION")); open(room.at(1), birth); }
        else if (religion != null && !religion.at(9).isEmpty()) { shut(altar); altar = new ClassicAltar(skin, room, religion, (op, id) -> send(Wire.of(op, id))); open(room.at(1), altar); }
        else hint("There is nothing to enter here.");
    }

    /** The leader's clan logo and clan portrait uploads, a tab of the Clan screen; the upload itself is the request staff review. */
    private void clanArtwork() {
        // The chosen files go to artwork; these two uploads need no callback.
        JButton logo = button("Upload clan logo…", () -> artwork.choose(this, "clan", file -> { })), portrait = button("Upload clan portrait…", () -> artwork.choose(this, "clanavatar", file -> { }));
        // Both buttons are listed as Leader-only in the clan screen's permission map.
        clan.permissions.put(logo, Set.of("Leader")); clan.permissions.put(portrait, Set.of("Leader"));
        clan.tabs.add("Logo and portrait", form(new JLabel("Clan logo, 96 × 96: 200 Titanium, and clan portrait, 75 × 100: 650 Titanium, once staff approve them"), logo, portrait));
    }

    private void toolbarAction(String label) { for (java.awt.Component button : toolbar.getComponents()) if (label.equals(button.getName())) ((JButton) button).doClick(); }

    /** The Emporium's personal services on one of their pages: 0 name, 1 appearance, 2 portrait, 3 personal artifacts, 4 flowers. */
    private void personal(int page) {
        if (personal == null) { personal = new JTabbedPane();
            JTextField name = new JTextField(24), piece = new JTextField(24), title = new JTextField(24), art = new JTextField(24);
            javax.swing.JComboBox<String> gender = new javax.swing.JComboBox<>(new String[] { "Male", "Female" }), variant = new javax.swing.JComboBox<>(new String[] { "1", "2", "3" }), stat = new javax.swing.JComboBox<>(new String[] { "hp", "mp", "strength", "constitution", "dexterity", "intelligence" });
            // The new name is sent stripped of surrounding spaces.
            personal.addTab("Change name", form(new JLabel("New public name — 100 Titanium"), name, button("Change name", () -> send(Wire.of("PERSONAL_NAME", name.getText().strip())))));
            personal.addTab("Appearance", form(new JLabel("Avatar"), gender, new JLabel("Portrait"), variant, button("Change appearance", () -> send(Wire.of("APPEARANCE", gender.getSelectedItem(), variant.getSelectedItem())))));
            // The chosen file is passed, quoted, to \avatar_request.
            personal.addTab("Portrait", form(new JLabel("Your own portrait, 75 × 100: 250 Titanium once staff approve it"), button("Upload portrait…", () -> artwork.choose(this, "avatar", file -> command("\\avatar_request " + quotedArgument(file)))),
                button("Cancel portrait request", () -> command("\\avatar_cancel")), button("Standard portrait", () -> command("\\avatar_standard"))));
            personal.addTab("Personal artifacts", form(new JLabel("Artifact (art~type~level~grade~stats)"), piece, new JLabel("Item name"), title, new JLabel("Artwork"), art,
                button("Upload artwork…", () -> artwork.choose(this, "art", art::setText)), button("Submit order", () -> send(Wire.of("PERSONAL_ORDER_SET", piece.getText().strip(), title.getText().strip(), art.getText().strip())))));
            personal.addTab("Flowers", form(flowerOffer, button("Ask the price", () -> send(Wire.of("FLOWER_QUOTE"))), new JLabel("Attribute"), stat,
                button("Buy flowers", () -> { if (flowerQuote != null) send(Wire.of("FLOWER_BUY", flowerQuote.at(0), flowerQuote.at(1), flowerQuote.at(2), stat.getSelectedItem())); }))); }
        personal.setSelectedIndex(page); open("Personal services", personal);
    }

    /**
     * A single-column grid placed NORTH keeps each row at its preferred height instead of
     * stretching to fill the window.
     */
    private static JPanel form(JComponent... parts) { JPanel form = new JPanel(new GridLayout(0, 1, 6, 6)), page = new JPanel(new BorderLayout()); for (JComponent part : parts) form.add(part); form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12)); page.add(form, BorderLayout.NORTH); return page; }

    /** Shows the rows in the list, keeping the selected one selected. */
    private static void show(JList<Wire.Frame> list, DefaultListModel<Wire.Frame> model, List<Wire.Frame> rows) {
        // An identical list is left alone, which keeps the selection and scroll position.
        if (List.of(model.toArray()).equals(rows)) return;
        Wire.Frame selected = list.getSelectedValue(); model.clear(); model.addAll(rows);
        // The old selection is found again by field 0. When two rows share that id, the loop keeps
        // going and the last match stays selected.
        if (selected != null) for (int i = 0; i < rows.size(); i++) if (rows.get(i).at(0).equals(selected.at(0))) list.setSelectedIndex(i);
    }

    private JPanel game() {
        JPanel view = new JPanel(new BorderLayout(8, 8)); view.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        JPanel line = new JPanel(new BorderLayout()), actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        // The status line is named so it can be found by name; its font is raised to 15 pt.
        selfLine.setName("Character status"); selfLine.setFont(selfLine.getFont().deriveFont(15f)); actions.add(updates); actions.add(zone);
        // Clicking only asks the server; the lit state comes back through the snapshot.
        stealth.setPreferredSize(new Dimension(130, 46)); stealth.addActionListener(event -> send(Wire.of("SKILL", "Stealth"))); actions.add(stealth);
        // H presses the stealth button anywhere in the window unless a text field has focus.
        bind(view, KeyStroke.getKeyStroke(KeyEvent.VK_H, 0), stealth::doClick);
        actions.add(button("FLEE", () -> send(Wire.of("FLEE")))); actions.add(button("REST", () -> { sounds.play("rest"); send(Wire.of("REST")); })); actions.add(button("STOP", () -> send(Wire.of("STOP"))));
        line.add(selfLine); line.add(actions, BorderLayout.EAST); view.add(line, BorderLayout.NORTH);
        // The toolbar sits under the status line and its action buttons.
        line.add(toolbar, BorderLayout.SOUTH);

        // The room title is 18 pt, above the picture and the exit grid.
        JPanel room = new JPanel(new BorderLayout(4, 4)); roomName.setName("Room"); roomName.setFont(roomName.getFont().deriveFont(18f)); room.add(roomName, BorderLayout.NORTH);
        picture.setPreferredSize(new Dimension(600, 400)); picture.setBorder(BorderFactory.createLineBorder(TitanTheme.EDGE)); room.add(picture); room.add(exits, BorderLayout.SOUTH);
        JPanel here = new JPanel(new GridLayout(2, 1, 6, 6));
        // Creature rows show field 1 as the name, field 5 as the level and fields 2/3 as health,
        // with field 4 naming what they fight. Attacks target field 0.
        here.add(here("Creatures here", creatureList, mob -> mob.at(1) + " (level " + mob.at(5) + ") " + mob.at(2) + "/" + mob.at(3) + (mob.at(4).isEmpty() ? "" : " — fighting " + mob.at(4)), mob -> mob.at(0)));
        // Players are attacked with the target "player:" plus their name, which sets them apart
        // from creature ids.
        here.add(here("Players here", playerList, player -> player.at(0) + " (" + player.at(1) + ", level " + player.at(2) + ") " + player.at(3) + "/" + player.at(4), player -> "player:" + player.at(0)));
        // Mentor offers quote the name for the chat-command parser.
        online.mentorAction(name -> command("\\mentor_offer " + quotedArgument(name))); online.profileAction = name -> send(Wire.of("PROFILE", name));
        online.setPreferredSize(new Dimension(330, 100));
        // Room on the left, the two room lists in the centre, online players on the right.
        JPanel middle = new JPanel(new BorderLayout(8, 8)); middle.add(room, BorderLayout.WEST); middle.add(here); middle.add(online, BorderLayout.EAST); view.add(middle);
        chat.setPreferredSize(new Dimension(100, 280));
        JPanel lower = new JPanel(new BorderLayout(8, 0)); lower.add(chat); lower.add(items(), BorderLayout.EAST); view.add(lower, BorderLayout.SOUTH);
        return view;
    }

    /** Binds the key anywhere in the component's window to the action, except while a text field has the focus. */
    private static void bind(JComponent owner, KeyStroke stroke, Runnable action) {
        // The stroke serves as both the input-map key and the action-map key.
        // WHEN_IN_FOCUSED_WINDOW makes it fire wherever focus is in the window.
        owner.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(stroke, stroke); owner.getActionMap().put(stroke, new AbstractAction() { public void actionPerformed(ActionEvent event) {
            // While a text component has focus, typed keys reach it instead of triggering the
            // action.
            if (!(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JTextComponent)) action.run(); } });
    }

    /**
     * The name equals the text, and the toolbar and feed() rely on that.
     */
    private JButton button(String text, Runnable action) { JButton button = new JButton(text); button.setName(text); button.addActionListener(event -> action.run()); return button; }

    /** A titled list of what is in the room with an Attack button (also a double click) that sends ATTACK with the row's target. */
    private JPanel here(String title, JList<Wire.Frame> list, Function<Wire.Frame, String> text, Function<Wire.Frame, String> target) {
        JPanel panel = new JPanel(new BorderLayout(4, 4)); panel.add(new JLabel(title), BorderLayout.NORTH);
        // talk() goes first: special creatures talk instead of being attacked, and ATTACK is sent
        // only when talk() returns false.
        Runnable attack = () -> { if (list.getSelectedValue() != null && !talk(list.getSelectedValue())) send(Wire.of("ATTACK", target.apply(list.getSelectedValue()))); };
        list.addMouseListener(new MouseAdapter() { public void mouseClicked(MouseEvent event) { if (event.getClickCount() == 2) attack.run(); } });
        // The button is named from the title's first word, giving "Attack creatures" or "Attack
        // players".
        JButton button = button("Attack", attack); button.setName("Attack " + title.split(" ")[0].toLowerCase());
        panel.add(listed(list, title, text, null)); panel.add(button, BorderLayout.SOUTH); return panel;
    }

    /** The tabs for what no other screen covers, and the long texts, item targets and checkout addresses. */
    private JComponent items() {
        // The Tool box holds ITEM frames and shows field 1. melt offers equipment or junk.
        JComboBox<Wire.Frame> tools = new JComboBox<>(); JComboBox<String> melt = new JComboBox<>(new String[] {"equipment", "junk"});
        // The prototype value sets the box's width before any tool is loaded.
        tools.setName("Tool"); tools.setRenderer(renderer(row -> row == null ? "" : row.at(1), null)); tools.setPrototypeDisplayValue(Wire.of("ITEM", "", "Furnace of the smith"));
        for (JSpinner amount : List.of(count, lot)) ((JSpinner.DefaultEditor) amount.getEditor()).getTextField().setColumns(6);
        // Disabled until a room with map type 25 to 28 is entered; the view below switches it.
        JButton artifacts = button("Artifacts", this::artifactShop); artifacts.setEnabled(false);
        // Each checkbox sends its new state when the user clicks it.
        autoCollect.addActionListener(event -> send(Wire.of("AUTO_COLLECT", autoCollect.isSelected()))); autoAssist.addActionListener(event -> send(Wire.of("GROUP_AUTO", autoAssist.isSelected())));

        JPanel carried = new JPanel(new GridLayout(1, 2, 6, 0));
        // Bag rows show field 1 and the count in field 2; EquipmentSlots decides the "equipped"
        // note and the tooltip.
        carried.add(listed(bagList, "Bag", row -> row.at(1) + " ×" + row.at(2) + (EquipmentSlots.count(row) > 0 ? " — equipped" : ""), EquipmentSlots::description));
        // Worn rows show the slot in field 0 and turn the item id in field 1 into its bag name.
        carried.add(listed(wornList, "Worn", row -> row.at(0) + ": " + itemName(row.at(1)), null));
        tab("Bag", carried, flow(new JLabel("Amount"), count, new JLabel("Tool"), tools, melt), grid(button("Use", with(bagList, row -> send(Wire.of("USE", row.at(0))))),
            button("Equip", with(bagList, row -> send(Wire.of("EQUIP", row.at(0))))), button("Unequip", with(wornList, row -> send(Wire.of("UNEQUIP", row.at(1), row.at(0))))),
            button("Drop", with(bagList, row -> send(Wire.of("DROP", row.at(0), count.getValue(), row.at(2), state.one("ROOM").at(0))))), button("Repair", with(bagList, row -> send(Wire.of("REPAIR", row.at(0))))),
            button("Read", with(bagList, row -> send(Wire.of("READ_RECIPE", row.at(0))))), button("Onto tool", with(bagList, row -> { if (tools.getSelectedItem() != null) send(Wire.of("TOOL_DROP", ((Wire.Frame) tools.getSelectedItem()).at(0), row.at(0), count.getValue())); })),
            button("Melt all", () -> { if (tools.getSelectedItem() != null) send(Wire.of("MELT_ALL", ((Wire.Frame) tools.getSelectedItem()).at(0), melt.getSelectedItem())); }),
            button("Open all", with(bagList, row -> { if (row.at(3).equals("LOTTERY")) send(Wire.of("LOTTERY_OPEN_ALL", count.getValue())); }))));
        // The list mixes CORPSE and GROUND rows. A corpse shows its owner in field 3, gold in
        // field 1 and item count in field 2.
        tab("Ground", listed(groundList, "Ground", row -> row.op().equals("CORPSE") ? "Corpse of " + row.at(3) + " — " + row.at(1) + " gold, " + row.at(2) + " items" : row.at(1) + " ×" + row.at(2), null),
            flow(autoCollect), grid(button("Pick up", with(groundList, row -> send(row.op().equals("CORPSE") ? Wire.of("LOOT_CORPSE", row.at(3), row.at(0)) : Wire.of("PICKUP", row.at(0))))),
            button("Recover", with(groundList, row -> { if (row.op().equals("CORPSE") && row.at(3).equals(self)) send(Wire.of("RECOVER")); }))));
        JPanel counter = new JPanel(new GridLayout(1, 2, 6, 0));
        // Field 6 GOLD prices in gold, anything else in Titanium. A stock of "0" hides the stock
        // note, and a false field 8 warns of unmet requirements. Field 7 is the tooltip.
        counter.add(listed(offerList, "For sale", row -> row.at(1) + " — " + row.at(2) + (row.at(6).equals("GOLD") ? " gold" : " Titanium") + (row.at(9).equals("0") ? "" : " — " + row.at(9) + " in stock")
            + (Boolean.parseBoolean(row.at(8)) ? "" : " — requirements not met"), row -> row.at(7)));
        // Wares come from the bag's ITEM rows; a field 6 starting with "-" marks what this shop
        // does not buy.
        counter.add(listed(wareList, "To sell", row -> row.at(1) + " ×" + row.at(2) + (row.at(6).startsWith("-") ? " — not bought here" : " — " + row.at(6) + " each"), EquipmentSlots::description));
        // The Buy amount and Sell amount buttons use the shop's own spinner, separate from the
        // bag's.
        tab("Shop", counter, flow(new JLabel("Amount"), lot, artifacts), grid(button("Buy", with(offerList, row -> send(Wire.of("BUY", row.at(0))))), button("Buy amount", with(offerList, row -> send(Wire.of("BUY_STACK", row.at(0), lot.getValue())))),
            button("Sell", with(wareList, row -> send(Wire.of("SELL", row.at(0))))), button("Sell amount", with(wareList, row -> send(Wire.of("SELL_STACK", row.at(0), lot.getValue())))), button("Sell all", () -> send(Wire.of("SELL_ALL", ""))),
            button("Accept mentor", () -> command("\\mentor_accept")), button("Decline mentor", () -> command("\\mentor_decline"))));
        // All three bank buttons send the same stripped text as the amount.
        tab("Bank", purse, flow(new JLabel("Amount"), sum), grid(button("Deposit", () -> send(Wire.of("DEPOSIT", sum.getText().strip()))), button("Withdraw", () -> send(Wire.of("WITHDRAW", sum.getText().strip()))),
            button("Buy Titanium", () -> send(Wire.of("TITANIUM_EXCHANGE", sum.getText().strip())))));
        JPanel hall = new JPanel(new BorderLayout(4, 4)); hall.add(guild, BorderLayout.NORTH);
        // Guild rows show field 3 out of 15 lessons. Lesson rows with more than eight fields get a
        // number from field 4 plus one, so "0" shows "Lesson 1", and a note from field 7, or field
        // 8 when field 7 is empty.
        hall.add(listed(lessonList, "Lessons", row -> row.op().equals("ESTATE_GUILD") ? row.at(1) + " — " + row.at(3) + "/15 — " + row.at(4) + " XP, " + row.at(5) + " gold"
            : (row.fields().size() > 8 ? "Lesson " + (Integer.parseInt(row.at(4)) + 1) + ": " : "") + row.at(1) + " — " + row.at(2) + " XP, " + row.at(3) + " gold" + (row.fields().size() > 8 ? " — " + (row.at(7).isEmpty() ? row.at(8) : row.at(7)) : ""),
            row -> row.op().equals("ESTATE_GUILD") ? row.at(6) : null));
        tab("Training", hall, null, grid(button("Train", with(lessonList, row -> send(Wire.of("TRAIN", row.at(0))))), button("Untrain", with(lessonList, row -> send(Wire.of("TRAIN_DOWN", row.at(0)))))));
        JPanel harbour = new JPanel(new BorderLayout(4, 4)); harbour.add(voyage, BorderLayout.SOUTH);
        // Field 4 of "0" means boarding, showing the departure from field 6; otherwise field 4
        // counts down to boarding. Both are in seconds.
        harbour.add(listed(shipList, "Ships", row -> row.at(0) + " to " + row.at(5) + " — " + row.at(1) + " gold" + (row.at(8).isEmpty() ? "" : " and " + row.at(8)) + " — "
            + (row.at(4).equals("0") ? "boarding, leaves in " + DurationText.seconds(row.at(6)) : "boards in " + DurationText.seconds(row.at(4))) + " — " + row.at(2) + " min at sea", null));
        tab("Travel", harbour, null, grid(button("Board", with(shipList, row -> send(Wire.of("BOARD", row.at(0)))))));
        JPanel company = new JPanel(new BorderLayout(4, 4)); company.add(party, BorderLayout.NORTH);
        // Members show field 2 as level and fields 3/4 as HP; a false field 1 marks them offline.
        company.add(listed(memberList, "Group", row -> row.at(0) + " — level " + row.at(2) + " — HP " + row.at(3) + "/" + row.at(4) + (Boolean.parseBoolean(row.at(1)) ? "" : " — offline"), null));
        // Makes a button action that runs the given group command with the selected room player's
        // quoted name.
        Function<String, Runnable> toPlayer = verb -> with(playerList, row -> command(verb + " " + quotedArgument(row.at(0))));
        // With no member selected an empty name is sent.
        JButton protect = button("Protect member", () -> send(Wire.of("GROUP_PROTECT", memberList.getSelectedValue() == null ? "" : memberList.getSelectedValue().at(0)))); protect.setToolTipText("With no member selected, stops protecting.");
        tab("Group", company, flow(autoAssist), grid(button("Create group", () -> command("\\group_create")), button("Invite", toPlayer.apply("\\group_invite")), button("Join", toPlayer.apply("\\group_join")),
            button("Accept", () -> command("\\group_accept")), button("Decline", () -> command("\\group_decline")), button("Leave", () -> command("\\group_leave")),
            button("Kick", with(memberList, row -> command("\\group_kick " + quotedArgument(row.at(0))))), button("Make leader", with(memberList, row -> command("\\group_leader " + quotedArgument(row.at(0))))),
            button("Assist member", with(memberList, row -> send(Wire.of("GROUP_ASSIST", row.at(0))))), protect));
        // Effects has no buttons, so it is added directly rather than through tab().
        belongings.addTab("Effects", listed(effectList, "Effects", row -> switch (row.op()) {
            // Field 2 is an expiry in epoch milliseconds, or Long.MAX_VALUE for permanent. An
            // expiry 90,000 ms ahead gives "90" seconds; one already passed is clamped to 0.
            case "PRESENT" -> row.at(0) + " — " + (row.at(2).equals(Long.toString(Long.MAX_VALUE)) ? "permanent" : DurationText.seconds(Long.toString(Math.max(0, Long.parseLong(row.at(2)) - System.currentTimeMillis()) / 1000)) + " left") + " — " + row.at(3);
            case "GIFT" -> row.at(0); default -> row.at(0) + ": " + row.at(1); }, null));
        belongings.setPreferredSize(new Dimension(640, 280));

        views.add(snapshot -> {
            // Any of these single frames may be null; each use below checks for null first.
            List<Wire.Frame> items = snapshot.all("ITEM"); Wire.Frame me = snapshot.one("SELF"), room = snapshot.one("ROOM"), loot = snapshot.one("LOOT_OPTIONS"), info = snapshot.one("GUILD_INFO"),
                group = snapshot.one("GROUP"), combat = snapshot.one("GROUP_COMBAT"), sailing = snapshot.one("SHIP_VOYAGE"), economy = snapshot.one("STAFF");
            // Bag and wares show the same ITEM rows but keep separate selections.
            show(bagList, bag, items); show(wareList, wares, items); show(wornList, worn, snapshot.all("EQUIPPED"));
            // A tool is an item whose type field 3 is TOOL or whose id begins "tool~".
            List<Wire.Frame> kit = items.stream().filter(item -> item.at(3).equals("TOOL") || item.at(0).startsWith("tool~")).toList();
            // The box is refilled only when the tool list changes, so the chosen tool stays
            // selected otherwise.
            if (!kit.equals(IntStream.range(0, tools.getItemCount()).mapToObj(tools::getItemAt).toList())) { tools.removeAllItems(); kit.forEach(tools::addItem); }
            // Corpses come before ground items.
            show(groundList, ground, Stream.concat(snapshot.all("CORPSE").stream(), snapshot.all("GROUND").stream()).toList()); show(offerList, offers, snapshot.all("OFFER"));
            show(lessonList, lessons, Stream.concat(snapshot.all("LESSON").stream(), snapshot.all("ESTATE_GUILD").stream()).toList()); show(shipList, ships, snapshot.all("SHIP_OFFER"));
            show(memberList, members, snapshot.all("GROUP_MEMBER")); show(effectList, effects, Stream.of("PRESENT", "GIFT", "PLAYER_EFFECT").flatMap(op -> snapshot.all(op).stream()).toList());
            // The checkboxes follow the server's settings each snapshot without sending anything
            // back.
            if (loot != null) autoCollect.setSelected(Boolean.parseBoolean(loot.at(0)));
            if (combat != null) autoAssist.setSelected(Boolean.parseBoolean(combat.at(0)));
            // The Titanium part appears only when a STAFF frame exists, read from its field 4.
            if (me != null) purse.setText("Gold " + me.at(6) + " — banked " + me.at(7) + (economy == null ? "" : " — Titanium " + economy.at(4)));
            guild.setText(info == null ? " " : info.at(1) + " — " + info.at(3) + "/" + info.at(4) + " lessons" + (info.at(5).isEmpty() ? "" : " — " + info.at(5)));
            voyage.setText(sailing == null ? " " : "At sea — arrival in " + DurationText.seconds(sailing.at(0)));
            // Open groups are the PLAYER_GROUP rows whose field 1 reads as true.
            List<String> open = snapshot.all("PLAYER_GROUP").stream().filter(row -> Boolean.parseBoolean(row.at(1))).map(row -> row.at(0)).toList();
            party.setText((group == null ? "No group" : "Leader " + group.at(0) + " — loot: " + group.at(4)) + (combat == null || combat.at(1).isEmpty() ? "" : " — protecting " + combat.at(1))
                + (open.isEmpty() ? "" : " — open groups here: " + String.join(", ", open)));
            // The tab is switched only on entering a new room, so a tab the player picks stays
            // selected while they remain there.
            if (room != null && !room.at(0).equals(shownRoom)) { shownRoom = room.at(0); String kind = room.at(2);
                // Shop, scribe and dump rooms open Shop, banks Bank and guilds Training. Any other
                // room opens Travel when ships are listed; otherwise the empty title matches no
                // tab, gives -1 and leaves the tab unchanged.
                int tab = belongings.indexOfTab(List.of("SHOP", "SCRIBE", "DUMP").contains(kind) ? "Shop" : kind.equals("BANK") ? "Bank" : kind.equals("GUILD") ? "Training" : ships.isEmpty() ? "" : "Travel");
                // Room field 5 also decides whether the Artifacts button is enabled.
                if (tab >= 0) belongings.setSelectedIndex(tab); artifacts.setEnabled(artifactShop(Integer.parseInt(room.at(5)))); }
            if (shown(giver)) giver.refresh();
        });
        on("SCROLL_TEXT", frame -> message(frame.at(0), frame.at(1)));
        // Long event text also opens in its own window, in addition to its chat line from world().
        on("EVENT", frame -> { if (frame.at(0).length() > 400) message("Message", frame.at(0)); });
        // Field 0 is the item and field 1 the prompt, then value/label pairs from field 2. The
        // labels come from fields 3, 5 and so on.
        on("ITEM_TARGET", frame -> { DefaultListModel<String> labels = new DefaultListModel<>(); for (int i = 3; i < frame.fields().size(); i += 2) labels.addElement(frame.at(i));
            // The one-element array lets the Choose action dispose a window that is created after
            // the action is built.
            JList<String> choices = new JList<>(labels); choices.setName("Choices"); JPanel chooser = new JPanel(new BorderLayout(6, 6)); TitanDialog[] window = new TitanDialog[1];
            chooser.add(new JLabel(frame.at(1)), BorderLayout.NORTH); chooser.add(new JScrollPane(choices));
            // Choice n sends field 2+2n; with fields item, prompt, a, A, b, B, picking B (index 1)
            // sends "b". The window closes only once a choice is made.
            chooser.add(button("Choose", () -> { int index = choices.getSelectedIndex(); if (index >= 0) { send(Wire.of("USE_TARGET", frame.at(0), frame.at(2 + 2 * index))); window[0].dispose(); } }), BorderLayout.SOUTH);
            window[0] = dialog("Choose", chooser); });
        // If the browser can't be opened, the address is written to chat instead.
        on("CHECKOUT_URL", frame -> { try { Desktop.getDesktop().browse(URI.create(frame.at(0))); }
            catch (IOException | RuntimeException unsupported) { chat.append("Open " + frame.at(0) + " in a browser to pay.", TitanTheme.ACCENT, clock.prefix()); } });
        return belongings;
    }

    /** A special creature talks instead of fighting: a quest giver shows its quests, the star guide blesses, a supplier hands out farming supplies. */
    private boolean talk(Wire.Frame row) {
        // Only creature rows can talk; player rows give an empty id and fall through to false.
        String id = row.op().equals("MOB") ? row.at(0) : "";
        // Any earlier giver window is replaced. The id after "quest:" picks whose quests the book
        // shows.
        if (id.startsWith("quest:")) { shut(giver); giver = questBook(); giver.giver(id.substring(6)); open(row.at(1), giver); }
        else if (id.startsWith("star-guide:")) send(Wire.of("STAR_BLESS", id.substring(11)));
        else if (id.startsWith("supply:")) command("\\farm_supplies " + id.substring(7));
        else return false;
        // true tells here() that the double click or Attack was used up, so no ATTACK is sent.
        return true;
    }

    /** Opens the artifact shop when the room's map type is one of the four artifact shops (25 to 28). */
    private boolean artifactShop() {
        // Without a room the category is 0, which is never an artifact shop.
        Wire.Frame room = state.one("ROOM"); int category = room == null ? 0 : Integer.parseInt(room.at(5));
        if (!artifactShop(category)) return false;
        // The shop's purchases are sent as ordinary BUY requests.
        dialog("Artifact shop", new ArtifactShop(skin, category, id -> send(Wire.of("BUY", id)))); return true;
    }

    /**
     * The range is inclusive: 25 and 28 both count.
     */
    private static boolean artifactShop(int category) { return category >= 25 && category <= 28; }

    /**
     * Falls back to the id itself when the item is not in the bag.
     */
    private String itemName(String id) { return state.all("ITEM").stream().filter(item -> item.at(0).equals(id)).map(item -> item.at(1)).findFirst().orElse(id); }

    /**
     * The array lets the message's close action dispose the window it is shown in.
     */
    private void message(String title, String text) { TitanDialog[] window = new TitanDialog[1]; window[0] = dialog(title, new ClassicMessage(skin, title, text, () -> window[0].dispose())); }

    /** A named, scrolled list whose rows show the text, with the tip (where given) as each row's tooltip. */
    private static JScrollPane listed(JList<Wire.Frame> list, String name, Function<Wire.Frame, String> text, Function<Wire.Frame, String> tip) {
        // The list is named after its title so it can be found by name.
        list.setName(name); list.setCellRenderer(renderer(text, tip)); return new JScrollPane(list);
    }

    private static DefaultListCellRenderer renderer(Function<Wire.Frame, String> text, Function<Wire.Frame, String> tip) {
        return new DefaultListCellRenderer() { public Component getListCellRendererComponent(JList<?> owner, Object value, int index, boolean selected, boolean focus) {
            // The text is shown in place of the frame. A null tip function or a null value leaves
            // the row without a tooltip.
            super.getListCellRendererComponent(owner, text.apply((Wire.Frame) value), index, selected, focus); setToolTipText(tip == null || value == null ? null : tip.apply((Wire.Frame) value)); return this; } };
    }

    /** Runs the action on the list's selected row, when there is one. */
    private static Runnable with(JList<Wire.Frame> list, Consumer<Wire.Frame> action) { return () -> { if (list.getSelectedValue() != null) action.accept(list.getSelectedValue()); }; }

    /**
     * controls is optional and goes above the buttons when given.
     */
    private void tab(String title, JComponent main, JComponent controls, JComponent buttons) {
        JPanel page = new JPanel(new BorderLayout(4, 4)), south = new JPanel(new BorderLayout(0, 4)); if (controls != null) south.add(controls, BorderLayout.NORTH);
        south.add(buttons); page.add(main); page.add(south, BorderLayout.SOUTH); page.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4)); belongings.addTab(title, page);
    }

    private static JPanel flow(JComponent... parts) { JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0)); for (JComponent part : parts) row.add(part); return row; }

    /**
     * Buttons wrap into rows of four.
     */
    private static JPanel grid(JComponent... parts) { JPanel row = new JPanel(new GridLayout(0, 4, 4, 4)); for (JComponent part : parts) row.add(part); return row; }

    /** Sends a chat tab's text as that channel's chat command; text that starts with \ is a command as typed. */
    private void chat(String tab, String text) {
        // Emoji are expanded and the message quoted once for every channel. Text starting with a
        // backslash bypasses the tab and is sent as typed.
        String message = quotedArgument(ChatEmoji.expand(text)), command = text.startsWith("\\") ? text : switch (tab) {
            case "Trade" -> "\\trade_chat " + message; case "Party" -> "\\group_say " + message; case "Clan" -> "\\clan_say " + message;
            case "Alliance" -> "\\ally_say " + message; case "Staff" -> "\\staff_chat " + message;
            // "Ana: hi there" sends to Ana. Without a colon after at least one character, the last
            // whisper partner is used and the whole text is the message.
            case "Private" -> { int colon = text.indexOf(':'); String to = colon > 0 ? text.substring(0, colon).strip() : correspondent;
                // With no name and no previous partner the result is empty and nothing is sent.
                yield to.isEmpty() ? "" : "\\tell " + quotedArgument(to) + " " + quotedArgument(ChatEmoji.expand(colon > 0 ? text.substring(colon + 1).strip() : text)); }
            default -> "\\world " + message; };
        // Only the Private tab can produce an empty command.
        if (command.isEmpty()) { hint("[Private] Write the player's name, a colon and the message."); return; }
        command(command); sounds.play("send_message");
    }

    /** Opens the email account screen, for signing in and registering, or for linking the signed-in character. */
    private void account(boolean linking, String purpose) {
        // Any open account dialog is replaced, so there is at most one.
        if (accountDialog != null) accountDialog.dispose();
        // The panel sends through connect(), so it also works before a connection exists. A
        // purpose, when given, preselects the panel's choice.
        account = new AccountPanel(skin, linking, this::connect); if (purpose != null) account.purpose.setSelectedItem(purpose);
        accountDialog = dialog(linking ? "Link email" : "Email account", account);
    }

    TitanDialog dialog(String title, JComponent content) {
        // Each window is packed to its content and centred on this panel's window.
        TitanDialog dialog = new TitanDialog(SwingUtilities.getWindowAncestor(this), title); dialog.setContentPane(content); dialog.pack(); dialog.setLocationRelativeTo(this); dialog.setVisible(true); return dialog;
    }

    /** Sends the frame, connecting first (off the Swing thread) when there is no connection yet. */
    void connect(Wire.Frame first) {
        // With a connection open, the frame goes out at once.
        if (socket != null) { send(first); return; }
        // While a connection is being made, further frames are ignored, not queued.
        if (connecting) return;
        connecting = true; closed = false; status.setText("Connecting to " + host + ":" + port + "…");
        // A daemon thread, so it does not keep the program alive.
        Thread reader = new Thread(() -> session(first), "melvazo-connection"); reader.setDaemon(true); reader.start();
    }

    /** The reader thread: connects, waits for HELLO, then hands every frame to the Swing thread until the connection ends. */
    private void session(Wire.Frame first) {
        // handed stays null until HELLO is read; the failure path uses it to tell which socket it
        // is reporting on.
        Socket connection = null, handed = null;
        try {
            connection = TransportSecurity.connect(host, port, fingerprint);
            DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
            Wire.Frame hello = Wire.read(in);
            // Anything other than HELLO as the first frame ends the attempt like a failed
            // connection.
            if (!hello.op().equals("HELLO")) throw new IOException("The server did not greet the client.");
            Socket opened = connection; handed = opened;
            // Runs on the Swing thread: if close() ran meanwhile, the socket is closed instead of
            // adopted. Otherwise HELLO is dispatched before the first frame is sent.
            SwingUtilities.invokeLater(() -> { connecting = false; if (closed) { quietly(opened); return; } socket = opened; out = output; dispatch(hello); send(first); });
            // The loop ends only through an exception, such as end of stream or a socket closed by
            // send() or close().
            for (;;) { Wire.Frame frame = Wire.read(in); SwingUtilities.invokeLater(() -> dispatch(frame)); }
        } catch (IOException | RuntimeException failure) {
            Socket lost = handed;
            // A socket that never reached the Swing thread is closed here, since nothing else
            // holds it.
            if (lost == null && connection != null) quietly(connection);
            SwingUtilities.invokeLater(() -> lost(lost, failure));
        }
    }

    /**
     * While a snapshot is being gathered, every frame except END is collected rather than handled,
     * including ones that have handlers.
     */
    void dispatch(Wire.Frame frame) {
        if (gathering != null && !frame.op().equals("END")) { gathering.add(frame); return; }
        Consumer<Wire.Frame> handler = handlers.get(frame.op());
        // Frames with no handler are ignored.
        if (handler != null) handler.accept(frame);
    }

    /** After the connection ended without close(): back to the login screen. */
    private void lost(Socket which, Exception failure) {
        // A null socket means no connection was ever made; the error is shown unless close() was
        // called.
        if (which == null) { connecting = false; if (!closed) status.setText("Cannot reach the server: " + failure.getMessage()); return; }
        // A socket that is no longer the current one was closed by close() or replaced, so its end
        // changes nothing.
        if (which != socket) return;
        // Clearing gathering means a snapshot cut off mid-way is never applied.
        socket = null; out = null; gathering = null; keepAlive.stop(); sounds.play("disconnect");
        // The text depends on whether the character had signed in.
        status.setText(signedIn ? "The connection to the server was lost." : "The server closed the connection."); signedIn = false;
        cards.show(screens, "login");
    }

    void send(Wire.Frame frame) {
        if (out == null) { status.setText("Not connected."); return; }
        // A failed write closes the socket; the reader thread then fails and lost() returns to the
        // login screen.
        try { Wire.write(out, frame); out.flush(); } catch (IOException failure) { quietly(socket); }
    }

    private static void quietly(Socket socket) { try { socket.close(); } catch (IOException ignored) { } }

    /**
     * The progress percentage appears only as the updates label's tooltip.
     */
    void updateStatus(int progress, String note) { status.setText(note); updates.setText(note); updates.setToolTipText(progress + "%"); }

    /** Leaves the world (QUIT) and stops the connection, its keep-alive and the sounds. */
    void close() {
        // socket is cleared before the old one is closed, so lost() later finds a different socket
        // and changes nothing.
        closed = true; keepAlive.stop(); Socket open = socket; socket = null;
        // QUIT is attempted on a best-effort basis; a failed write still closes the socket.
        if (open != null) { try { Wire.write(out, Wire.of("QUIT")); out.flush(); } catch (IOException ignored) { } quietly(open); }
        out = null; signedIn = false; sounds.stop();
    }

    /**
     * Shows the window, switches to the login card and puts the focus in the password field.
     */
    void showLoginDialog() { SwingUtilities.getWindowAncestor(this).setVisible(true); cards.show(screens, "login"); login.password.requestFocusInWindow(); }

    /** A quoted chat-command argument, as the server's ChatArguments reads it back. */
    static String quotedArgument(String value) { return "\"" + (value == null ? "" : value).replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    /** Scrolls a chat pane to its newest line. */
    static void followChat(JTextPane pane) { pane.setCaretPosition(pane.getDocument().getLength()); }
}
