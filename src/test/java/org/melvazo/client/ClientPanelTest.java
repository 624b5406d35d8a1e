/*
 * End-to-end tests that start the real client entry point against an in-process Server on a
 * system-chosen loopback port, and work its Swing screens as a player would. Each test gets a
 * fresh temporary home and server. start points the client at them through system properties and a
 * settings file, and stop disposes the windows the test claimed, closes the server and clears
 * those properties. Helpers register characters, walk, chat and click buttons, mostly touching
 * components through edt on the event thread. They poll with await for results, because the
 * server's answers arrive asynchronously.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.melvazo.client.SwingDriver.all;
import static org.melvazo.client.SwingDriver.await;
import static org.melvazo.client.SwingDriver.edt;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.net.Wire;
import org.melvazo.server.Server;

/** The jobs, tried through the client as Client.main starts it, against a real Server (timed rounds, as it runs) on a loopback port. */
class ClientPanelTest {
	/**
	 * A fresh folder per test; it holds the client's settings, the saved accounts and the macros.
	 */
	@TempDir Path home;
	/**
	 * Replaced by a test that needs a different world.
	 */
	Server server;
	/**
	 * Frames claimed by client(); this lets the next call tell a new window from earlier ones and
	 * lets stop dispose every one.
	 */
	final List<JFrame> windows = new ArrayList<>();

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through server.port();
		// accounts are saved under the temporary home.
		server = new Server(Path.of("data"), home.resolve("runtime/accounts"), 0, LocalDate.parse("2012-12-31"), true);
		// Turns off the client's TLS requirement through its settings file in the test home.
		Files.writeString(home.resolve("client.properties"), "tls.required=false\n");
		// These properties send the client to the test server and the temporary home.
		System.setProperty("ds.host", "127.0.0.1"); System.setProperty("ds.port", Integer.toString(server.port())); System.setProperty("ds.userhome", home.toString());
	}

	@AfterEach
	void stop() throws Exception {
		// Windows are disposed on the event thread before the server closes.
		edt(() -> { windows.forEach(JFrame::dispose); return null; });
		server.close();
		// Cleared so the next test starts from the defaults.
		for (String key : List.of("ds.host", "ds.port", "ds.userhome")) System.clearProperty(key);
	}

	/** Starts a client as the README's command does and returns its panel once the window shows. */
	private ClientPanel client() throws Exception {
		// The window shows asynchronously after main, so it is found by polling.
		Client.main(new String[0]);
		ClientPanel[] found = new ClientPanel[1];
		await("the client window", () -> {
			// Takes the first showing frame not yet claimed that contains a ClientPanel. Claiming
			// it keeps a later call from finding this client again.
			for (Window window : Window.getWindows()) if (window instanceof JFrame frame && frame.isShowing() && !windows.contains(frame) && !all(frame, ClientPanel.class).isEmpty()) {
				windows.add(frame); found[0] = all(frame, ClientPanel.class).get(0); return true; }
			return false;
		});
		return found[0];
	}

	private static void click(Container root, String text) {
		// Matches either the visible text or the component name; the first match is clicked, and
		// no match fails the test.
		all(root, JButton.class).stream().filter(button -> text.equals(button.getText()) || text.equals(button.getName())).findFirst().orElseThrow(() -> new AssertionError("No button " + text)).doClick();
	}

	/**
	 * The ROOM frame held in the client's state, or null before one arrives; field 1 is the room
	 * name that walk compares.
	 */
	private static Wire.Frame room(ClientPanel client) { return client.state.one("ROOM"); }

	/** Makes an email account and a character through the login screen's REGISTRATION and the account screen, and enters the world. */
	private static void register(ClientPanel client, String email, String name) throws Exception {
		edt(() -> { client.login.registration.doClick(); return null; });
		await("the account screen", () -> client.accountDialog != null && client.accountDialog.isShowing());
		edt(() -> { client.account.email.setText(email); client.account.password.setText("password-1"); click(client.account, "Register / request password reset"); return null; });
		// Index 2 is the character tab that the account screen switches to after the account is
		// made.
		await("the character tab", () -> client.account.tabs.getSelectedIndex() == 2);
		edt(() -> { client.account.character.setText(name); click(client.account, "Create character — attributes must total 40"); return null; });
		// Being signed in and having a room means the character has entered the world.
		await("the game view", () -> client.signedIn && room(client) != null);
	}

	/** Takes an exit, again if the server ignored it (it ignores moves within 1.5 s of the last), until the room is the one named. */
	private static void walk(ClientPanel client, String direction, String name) throws Exception {
		// Up to four clicks, each followed by up to 2.5 s of polling every 100 ms. The check comes
		// first, so walking to the room already shown clicks nothing.
		for (int tries = 0; !edt(() -> room(client).at(1).equals(name)); tries++) {
			assertTrue(tries < 4, "could not walk " + direction + " to " + name);
			// Exit buttons are named "Exit " plus the direction letter.
			edt(() -> { all(client.exits, JButton.class).stream().filter(button -> button.getName().equals("Exit " + direction)).findFirst().orElseThrow().doClick(); return null; });
			for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end && !edt(() -> room(client).at(1).equals(name)); ) Thread.sleep(100);
		}
	}

	/**
	 * Reads the pane once, without waiting.
	 */
	private static boolean chat(ClientPanel client, String tab, String text) { return client.chat.panes.get(tab).getText().contains(text); }

	/** Makes the character an administrator as the operator does, in the saves' admins.properties. */
	private void admin(String name) throws Exception {
		// Creates the accounts folder if needed; appending lets one test name several
		// administrators.
		Path admins = Files.createDirectories(home.resolve("runtime/accounts")).resolve("admins.properties");
		Files.writeString(admins, name + "=true\n", java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
	}

	/** Types a chat command and waits for the server's answer to show in the chat. */
	private static void say(ClientPanel client, String command, String answer) throws Exception {
		// postActionEvent fires the field's action listeners as Enter would.
		edt(() -> { client.chat.input.setText(command); client.chat.input.postActionEvent(); return null; });
		// Answers are looked for in the World tab.
		await("the answer to " + command, () -> chat(client, "World", answer));
	}

	/** Clicks a toolbar button and waits for the screen it opens. */
	private static <T extends JComponent> T open(ClientPanel client, String label, java.util.function.Supplier<T> screen) throws Exception {
		edt(() -> { click(client.toolbar, label); return null; });
		// The supplier is read again on each poll, since the screen field may be set only after
		// the click.
		await(label, () -> client.shown(screen.get()));
		return edt(screen::get);
	}

	/**
	 * Column 1 of the row whose column 0 is the member; an empty string when no row matches.
	 */
	private static String rank(ClassicClan clan, String member) { for (int row = 0; row < clan.model.getRowCount(); row++) if (clan.model.getValueAt(row, 0).equals(member)) return clan.model.getValueAt(row, 1).toString(); return ""; }

	/**
	 * The ITEM frame whose field 0 is the item id, or null when none is held; the tests read field
	 * 2 as its count.
	 */
	private static Wire.Frame item(ClientPanel client, String id) { return client.state.all("ITEM").stream().filter(item -> item.at(0).equals(id)).findFirst().orElse(null); }

	/** Selects the row whose second field (the name) is the one given, in a list of the tabs beside the chat. */
	private static void select(javax.swing.JList<Wire.Frame> list, String name) {
		// Rows are matched on field 1; the first match is selected.
		for (int i = 0; i < list.getModel().getSize(); i++) if (list.getModel().getElementAt(i).at(1).equals(name)) { list.setSelectedIndex(i); return; }
		throw new AssertionError("No " + name + " in " + list.getName());
	}

	private static boolean has(javax.swing.DefaultListModel<Wire.Frame> rows, String name, String count) {
		// A null count matches any count, which the tests use to check that an item is absent
		// altogether.
		return java.util.Collections.list(rows.elements()).stream().anyMatch(row -> row.at(1).equals(name) && (count == null || row.at(2).equals(count)));
	}

	/** Attacks the first creature in the room and waits for its death. */
	private static void hunt(ClientPanel client) throws Exception {
		await("a creature", () -> !client.creatures.isEmpty());
		// Counts victories by splitting: text with one "Victory: +" splits into 2 parts. The -1
		// limit keeps a trailing empty part, so a victory at the very end still counts.
		int victories = edt(() -> client.chat.panes.get("World").getText().split("Victory: \\+", -1).length);
		edt(() -> { client.creatureList.setSelectedIndex(0); click(client, "Attack creatures"); return null; });
		// A larger split count and being out of combat together mean the fight ended in a new
		// victory.
		await("the creature's death", () -> client.chat.panes.get("World").getText().split("Victory: \\+", -1).length > victories && !client.selfLine.getText().contains("in combat"));
	}

	/** Clicks an upload button off the event thread (its file chooser waits for an answer), chooses a picture and confirms the preview. */
	private void upload(Runnable click) throws Exception {
		// A blank 30 by 40 picture written to the home folder for the chooser to pick.
		Path picture = home.resolve("me.png"); javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture.toFile());
		// Posted rather than run through edt, because the chooser blocks the event thread's call
		// until answered.
		javax.swing.SwingUtilities.invokeLater(click);
		javax.swing.JFileChooser[] chooser = new javax.swing.JFileChooser[1];
		// Searches every showing window, as the chooser opens in a dialog of its own.
		await("the file chooser", () -> { for (Window window : Window.getWindows()) if (window.isShowing() && !all(window, javax.swing.JFileChooser.class).isEmpty()) chooser[0] = all(window, javax.swing.JFileChooser.class).get(0); return chooser[0] != null; });
		edt(() -> { chooser[0].setSelectedFile(picture.toFile()); chooser[0].approveSelection(); return null; });
		javax.swing.JOptionPane preview = SwingDriver.pane(javax.swing.JLabel.class);
		// Setting OK_OPTION answers the preview as confirmed.
		edt(() -> { preview.setValue(javax.swing.JOptionPane.OK_OPTION); return null; });
	}

	/**
	 * The login screen shows first. After registering, the login and account screens are gone, and
	 * the starting room with its four exits in order and the welcome event are shown.
	 */
	@Test
	void makesAnAccountAndACharacterAndEntersTheWorld() throws Exception {
		ClientPanel client = client();
		edt(() -> { assertTrue(client.login.isShowing(), "the login screen shows first"); return null; });
		register(client, "ada@example.com", "ada");
		edt(() -> {
			assertFalse(client.login.isShowing() || client.accountDialog.isDisplayable(), "the login and account screens are gone");
			assertTrue(client.selfLine.getText().startsWith("ada — Human level"), client.selfLine.getText());
			assertEquals("Test star — Reconstruction test grounds", client.roomName.getText());
			assertEquals(List.of("E: Test training hall", "N: Test shop", "S: Test road", "W: Test bank"), all(client.exits, JButton.class).stream().map(JButton::getText).toList());
			assertTrue(chat(client, "World", "Welcome to TitanSwords & Sorcery."), "the welcome event is in the chat");
			return null;
		});
	}

	@Test
	void walksSeesWhoIsThereFightsFleesAndRests() throws Exception {
		// Both characters start in the same room; the first must see the second listed before it
		// walks away.
		ClientPanel hunter = client(), other = client();
		register(hunter, "hunter@example.com", "hunter"); register(other, "other@example.com", "other");
		await("the other player in the room", () -> hunter.players.size() == 1 && hunter.players.get(0).at(0).equals("other"));
		walk(hunter, "S", "Test road"); walk(hunter, "W", "Rat cellar");
		edt(() -> { assertEquals(0, hunter.players.size(), "the other player stayed behind"); return null; });
		await("the rat", () -> hunter.creatures.size() == 1 && hunter.creatures.get(0).at(1).equals("Test Rat"));
		edt(() -> { hunter.creatureList.setSelectedIndex(0); click(hunter, "Attack creatures"); return null; });
		await("the rat's death", () -> chat(hunter, "World", "Victory: +"));
		// The dead rat must also leave the creature list, not only produce the victory line.
		await("the dead rat gone from the room", () -> hunter.creatures.isEmpty());

		// A boar lasts two rounds, so the hunter can flee before it dies (65 % a try); if it dies first, the next boar respawns.
		walk(hunter, "E", "Test road"); walk(hunter, "E", "Boar thicket");
		// Polls every 400 ms for up to a minute. It re-attacks whenever the hunter is out of
		// combat and a boar is present, then presses FLEE, until the escape message shows.
		for (long end = System.currentTimeMillis() + 60_000; !edt(() -> chat(hunter, "World", "You escaped.")); Thread.sleep(400)) {
			assertTrue(System.currentTimeMillis() < end, "could not flee");
			edt(() -> { if (!hunter.selfLine.getText().contains("in combat") && !hunter.creatures.isEmpty()) { hunter.creatureList.setSelectedIndex(0); click(hunter, "Attack creatures"); } click(hunter, "FLEE"); return null; });
		}
		// A successful flight lands on the road and ends combat.
		await("the escape", () -> room(hunter).at(1).equals("Test road") && !hunter.selfLine.getText().contains("in combat"));
		edt(() -> { click(hunter, "REST"); return null; });
		// Resting shows both in the status line and as a chat event.
		await("rest", () -> hunter.selfLine.getText().endsWith("resting") && chat(hunter, "World", "You settle down to rest."));
	}

	/**
	 * World chat reaches both clients, with ":)" shown as ☺. In the Private tab, the text before a
	 * colon names the recipient, and a reply typed there without a name goes to the last
	 * whisperer.
	 */
	@Test
	void chatsWhispersAndSeesAnotherPlayerEnter() throws Exception {
		ClientPanel ann = client(), bob = client();
		register(ann, "ann@example.com", "ann");
		register(bob, "bob@example.com", "bob");
		await("bob's arrival", () -> chat(ann, "World", "bob entered the world.") && ann.online.players.stream().anyMatch(row -> row.at(0).equals("bob")));
		edt(() -> { ann.chat.input.setText("Hello realm :)"); ann.chat.input.postActionEvent(); return null; });
		await("world chat", () -> chat(bob, "World", "[World] ann: Hello realm ☺") && chat(ann, "World", "[World] ann: Hello realm ☺"));
		edt(() -> { ann.chat.tabs.setSelectedIndex(ann.chat.tabs.indexOfTab("Private")); ann.chat.input.setText("bob: meet me at the bank"); ann.chat.input.postActionEvent(); return null; });
		await("the whisper", () -> chat(bob, "Private", "[Private] ann → bob: meet me at the bank"));
		// The whisper must not leak into the World tab.
		edt(() -> { assertFalse(chat(bob, "World", "meet me"), "a whisper stays private"); bob.chat.tabs.setSelectedIndex(bob.chat.tabs.indexOfTab("Private")); bob.chat.input.setText("on my way"); bob.chat.input.postActionEvent(); return null; });
		await("the reply to the last whisperer", () -> chat(ann, "Private", "[Private] bob → ann: on my way"));
	}

	/**
	 * Closing a client saves the character where it stands and tells others it left. A wrong
	 * password keeps the login screen open with the server's message, and signing in by email then
	 * lists the one character.
	 */
	@Test
	void closingSavesAndLeavesAndAWrongPasswordShowsTheServersMessage() throws Exception {
		ClientPanel cora = client(), watcher = client();
		register(cora, "cora@example.com", "cora"); register(watcher, "watcher@example.com", "watcher");
		walk(cora, "W", "Test bank");
		// windows.get(0) is the first client opened in this test.
		edt(() -> { windows.get(0).dispose(); return null; });
		await("cora leaving", () -> chat(watcher, "World", "cora left the world."));

		ClientPanel again = client();
		// Signs in by character name with the wrong password.
		edt(() -> { again.login.name.setText("cora"); again.login.password.setText("wrong-password"); again.login.sign.doClick(); return null; });
		await("the server's message", () -> again.status.getText().equals("Wrong name or password."));
		edt(() -> { assertTrue(again.login.isShowing()); again.login.name.setText("cora@example.com"); again.login.password.setText("password-1"); again.login.sign.doClick(); return null; });
		await("the roster", () -> again.accountDialog != null && again.accountDialog.isShowing() && again.account.names.size() == 1);
		edt(() -> { click(again.account, "Play selected character"); return null; });
		await("cora back in the world", () -> again.signedIn && room(again) != null);
		// The character comes back in the bank it walked to before closing.
		edt(() -> { assertEquals("Test bank", room(again).at(1), "the character was saved where it left"); return null; });
	}

	@Test
	void lootsACreatureEquipsAWeaponUsesAPotionDropsAndPicksUpAndTrains() throws Exception {
		ClientPanel hunter = client();
		register(hunter, "hunter@example.com", "hunter");
		// Automatic collection starts on and is switched off, so the rat's loot stays on the
		// ground.
		edt(() -> { assertTrue(hunter.autoCollect.isSelected(), "loot goes to the bag at first"); hunter.autoCollect.doClick(); return null; });
		await("loot left on the ground", () -> chat(hunter, "World", "Automatic loot collection disabled.") && !hunter.autoCollect.isSelected());
		walk(hunter, "S", "Test road"); walk(hunter, "W", "Rat cellar");
		hunt(hunter);
		await("the rat's axe on the ground", () -> has(hunter.ground, "Practice Axe", "1"));
		edt(() -> { select(hunter.groundList, "Practice Axe"); click(hunter, "Pick up"); return null; });
		await("the axe in the bag", () -> has(hunter.bag, "Practice Axe", "1") && hunter.ground.isEmpty());
		edt(() -> { select(hunter.bagList, "Practice Axe"); click(hunter, "Equip"); return null; });
		await("the axe in hand", () -> chat(hunter, "World", "Equipped Practice Axe in RIGHT.") && hunter.worn.size() == 1 && hunter.worn.get(0).at(1).equals("practice_axe"));

		// A potion needs a wound: the boar (7 damage a blow) is fought until one lands.
		walk(hunter, "E", "Test road"); walk(hunter, "E", "Boar thicket");
		// Fights until SELF fields 3 and 4 differ, which is read as the boar's blow having wounded
		// the hunter; the loop polls every 300 ms for up to a minute.
		for (long end = System.currentTimeMillis() + 60_000; edt(() -> hunter.state.one("SELF").at(3).equals(hunter.state.one("SELF").at(4))); Thread.sleep(300)) {
			assertTrue(System.currentTimeMillis() < end, "the boar never hit");
			edt(() -> { if (!hunter.selfLine.getText().contains("in combat") && !hunter.creatures.isEmpty()) { hunter.creatureList.setSelectedIndex(0); click(hunter, "Attack creatures"); } return null; });
		}
		edt(() -> { select(hunter.bagList, "Test Potion"); click(hunter, "Use"); return null; });
		// One use takes the potions from 3 to 2.
		await("the potion drunk", () -> chat(hunter, "World", "You use Test Potion.") && has(hunter.bag, "Test Potion", "2"));
		await("the fight's end", () -> !hunter.selfLine.getText().contains("in combat"));
		edt(() -> { select(hunter.bagList, "Test Potion"); click(hunter, "Drop"); return null; });
		// Dropping one leaves 1 in the bag and 1 on the ground.
		await("the potion on the ground", () -> has(hunter.ground, "Test Potion", "1") && has(hunter.bag, "Test Potion", "1"));
		edt(() -> { select(hunter.groundList, "Test Potion"); click(hunter, "Pick up"); return null; });
		await("the potion back in the bag", () -> has(hunter.bag, "Test Potion", "2") && hunter.ground.isEmpty());

		walk(hunter, "W", "Test road"); walk(hunter, "N", "Test star"); walk(hunter, "E", "Test training hall");
		// Arriving at the hall selects the Training tab by itself.
		edt(() -> { assertEquals("Training", hunter.belongings.getTitleAt(hunter.belongings.getSelectedIndex()), "the guild's lessons show on arrival");
			hunter.lessonList.setSelectedIndex(0); click(hunter, "Train"); return null; });
		await("the lesson", () -> chat(hunter, "World", "Test strength lesson completed. Level 1.") && hunter.selfLine.getText().contains("level 1"));
	}

	@Test
	void buysAndSellsSinglyAndInStacksIsRefusedWithTooLittleGoldBanksAndBoardsAShip() throws Exception {
		ClientPanel buyer = client();
		register(buyer, "buyer@example.com", "buyer");
		walk(buyer, "N", "Test shop");
		edt(() -> { assertEquals("Shop", buyer.belongings.getTitleAt(buyer.belongings.getSelectedIndex()), "the shop shows on arrival");
			select(buyer.offerList, "Test Potion"); click(buyer, "Buy"); return null; });
		await("one potion bought", () -> chat(buyer, "World", "Bought 1 x Test Potion for 10 gold.") && has(buyer.wares, "Test Potion", "4"));
		edt(() -> { buyer.lot.setValue(2); click(buyer, "Buy amount"); return null; });
		await("two more bought", () -> chat(buyer, "World", "Bought 2 x Test Potion for 20 gold.") && has(buyer.wares, "Test Potion", "6") && buyer.purse.getText().startsWith("Gold 0 "));
		edt(() -> { select(buyer.offerList, "Practice Axe"); click(buyer, "Buy"); return null; });
		await("the refusal", () -> chat(buyer, "World", "Not enough currency for that quantity."));
		edt(() -> { assertTrue(has(buyer.bag, "Test Potion", "6") && !has(buyer.bag, "Practice Axe", null), "nothing bought"); select(buyer.wareList, "Test Potion"); click(buyer, "Sell"); return null; });
		await("one potion sold", () -> chat(buyer, "World", "Sold 1 x Test Potion for 5 gold.") && has(buyer.wares, "Test Potion", "5"));
		edt(() -> { buyer.lot.setValue(3); select(buyer.wareList, "Test Potion"); click(buyer, "Sell amount"); return null; });
		await("three sold", () -> chat(buyer, "World", "Sold 3 x Test Potion for 15 gold.") && has(buyer.wares, "Test Potion", "2") && buyer.purse.getText().startsWith("Gold 20 "));

		walk(buyer, "S", "Test star"); walk(buyer, "W", "Test bank");
		// Depositing 15 of 20 gold leaves 5 in the purse, and withdrawing 10 then gives 15 in hand
		// and 5 banked.
		edt(() -> { assertEquals("Bank", buyer.belongings.getTitleAt(buyer.belongings.getSelectedIndex())); buyer.sum.setText("15"); click(buyer, "Deposit"); return null; });
		await("the deposit", () -> buyer.purse.getText().startsWith("Gold 5 — banked 15"));
		edt(() -> { buyer.sum.setText("10"); click(buyer, "Withdraw"); return null; });
		await("the withdrawal", () -> buyer.purse.getText().startsWith("Gold 15 — banked 5"));

		// The ferry boards at one of its two docks at a time (for a week each): at the bank, else on the road.
		await("the ferry", () -> buyer.ships.size() == 1);
		// Field 4 reading "0" is taken as boarding at this dock now; otherwise the character walks
		// to the dock on the road.
		if (!edt(() -> buyer.ships.get(0).at(4).equals("0"))) { walk(buyer, "E", "Test star"); walk(buyer, "S", "Test road"); }
		edt(() -> { assertEquals("0", buyer.ships.get(0).at(4), "boarding now"); buyer.shipList.setSelectedIndex(0); click(buyer, "Board"); return null; });
		// The fare shows in the purse going from 15 to 10 gold.
		await("the voyage", () -> room(buyer).at(1).equals("Test ferry") && buyer.voyage.getText().startsWith("At sea — arrival in ") && buyer.purse.getText().startsWith("Gold 10 "));
	}

	/**
	 * One player makes an open group that the other joins from the player list. The group follows
	 * its leader into the thicket, the second player assists the leader's fight, and both see the
	 * victory.
	 */
	@Test
	void formsAGroupAndFightsTogether() throws Exception {
		ClientPanel lead = client(), second = client();
		register(lead, "lead@example.com", "lead"); register(second, "second@example.com", "second");
		edt(() -> { click(lead, "Create group"); return null; });
		await("the open group", () -> chat(lead, "World", "Group created and open for joining.") && second.party.getText().endsWith("open groups here: lead"));
		edt(() -> { second.playerList.setSelectedIndex(0); click(second, "Join"); return null; });
		await("the group of two", () -> lead.members.size() == 2 && second.members.size() == 2 && second.party.getText().startsWith("Leader lead"));
		walk(lead, "S", "Test road"); walk(lead, "E", "Boar thicket");
		await("the group following its leader", () -> room(second).at(1).equals("Boar thicket") && !lead.creatures.isEmpty());
		edt(() -> { lead.creatureList.setSelectedIndex(0); click(lead, "Attack creatures"); return null; });
		// Member row 0 is the leader, as seen by the second player.
		await("the leader fighting", () -> second.members.get(0).at(0).equals("lead") && lead.selfLine.getText().contains("in combat"));
		edt(() -> { second.memberList.setSelectedIndex(0); click(second, "Assist member"); return null; });
		await("both fighting", () -> chat(second, "World", "You engage Test Boar."));
		await("the shared victory", () -> chat(lead, "World", "Victory: +") && chat(second, "World", "Victory: +"));
	}

	@Test
	void aLostConnectionReturnsToTheLoginScreen() throws Exception {
		ClientPanel client = client();
		register(client, "dana@example.com", "dana");
		server.close();
		await("the login screen", () -> client.login.isShowing() && client.status.getText().equals("The connection to the server was lost.") && !client.signedIn);
	}

	@Test
	void aServerThatClosesBeforeItsGreetingLeavesSignInOpen() throws Exception {
		// A socket that accepts and closes each connection at once, so the client never receives a
		// greeting. Closing the socket makes accept throw, which ends the daemon thread.
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
			Thread closer = new Thread(() -> { try { for (;;) silent.accept().close(); } catch (java.io.IOException stopped) { } }); closer.setDaemon(true); closer.start();
			System.setProperty("ds.port", Integer.toString(silent.getLocalPort()));
			ClientPanel client = client();
			// Two attempts show that sign-in still works after a failure; clearing the status
			// first makes each wait see a new message.
			for (int attempt = 0; attempt < 2; attempt++) {
				edt(() -> { client.status.setText(" "); client.login.sign.doClick(); return null; });
				await("the failed sign-in", () -> client.status.getText().startsWith("Cannot reach the server"));
			}
		}
	}

	/**
	 * Casts the racial spell from the Spells screen and binds it to key 6. Pressing the key then
	 * draws the recovering answer, which shows the key cast it again.
	 */
	@Test
	void castsASpellAndBindsItToAKey() throws Exception {
		ClientPanel mage = client(); register(mage, "mage@example.com", "mage");
		ClassicAbilities abilities = open(mage, "Spells", () -> mage.abilities);
		await("the racial spell", () -> java.util.Collections.list(abilities.model.elements()).stream().anyMatch(skill -> skill.at(0).equals("Pathos")));
		edt(() -> { abilities.list.setSelectedIndex(java.util.Collections.list(abilities.model.elements()).stream().map(skill -> skill.at(0)).toList().indexOf("Pathos")); abilities.activate.doClick(); return null; });
		await("the cast", () -> chat(mage, "World", "Pathos activated."));
		edt(() -> { abilities.binding.setSelectedItem("6"); abilities.assign.doClick(); return null; });
		await("the binding", () -> "Pathos".equals(abilities.bindings.get("6")));
		edt(() -> { mage.hotkey("6"); return null; });
		await("the bound key casting again", () -> chat(mage, "World", "Racial ability is recovering."));
	}

	/**
	 * Adds the spell to a sequence saved as "Opening" and runs it, then checks the macros file
	 * under the home. It then saves and deletes a second list and reads the sequence that is shown
	 * afterwards.
	 */
	@Test
	void runsANamedMacro() throws Exception {
		ClientPanel mage = client(); register(mage, "caster@example.com", "caster");
		ClassicAbilities abilities = open(mage, "Spells", () -> mage.abilities);
		edt(() -> { click(abilities, "Open named macros…"); return null; });
		await("the macros", () -> mage.shown(mage.macros) && mage.macros.libraryModel.contains("Pathos"));
		ClassicMacros macros = mage.macros;
		edt(() -> { macros.library.setSelectedValue("Pathos", false); click(macros, "Add selected spell →"); macros.names.getEditor().setItem("Opening"); click(macros, "Save list"); click(macros, "Run macro"); return null; });
		await("the macro's spell", () -> chat(mage, "World", "Pathos activated."));
		await("the macro's end", () -> macros.status.getText().equals("Sequence complete."));
		assertTrue(Files.readString(home.resolve("runtime/macros/caster.properties")).contains("Opening"), "the named macro is saved for the character");
		edt(() -> { macros.names.getEditor().setItem("Spare"); click(macros, "Save list"); click(macros, "Delete list"); return null; });
		assertEquals(List.of("Pathos"), edt(() -> java.util.Collections.list(macros.sequence.elements())), "after a deletion the list selected next shows its spells");
	}

	/**
	 * The administrator entry is written before the client starts. An item added by id is used to
	 * summon a familiar, which then shows on the Skills screen.
	 */
	@Test
	void looksAtTheStatisticsAndAFamiliar() throws Exception {
		admin("keeper");
		ClientPanel keeper = client(); register(keeper, "keeper@example.com", "keeper");
		say(keeper, "\\add_item \"35683\"", "Added 1 x Polar Fox Summoning Potion");
		await("the potion in the bag", () -> item(keeper, "35683") != null);
		edt(() -> { select(keeper.bagList, "Polar Fox Summoning Potion"); click(keeper, "Use"); return null; });
		ClassicStatistics statistics = open(keeper, "Skills", () -> keeper.statistics);
		await("the familiar", () -> statistics.pets.getRowCount() == 1 && statistics.pets.getValueAt(0, 0).toString().contains("Polar Fox"));
		// Administrator commands here leave the level at 0.
		edt(() -> { assertEquals("keeper — Human — Level 0", statistics.title.getText()); return null; });
	}

	/**
	 * Inspecting the other player opens a profile, and Trade opens windows on both sides. One
	 * potion is offered and both players accept, so the counts go from 3 each to 2 and 4.
	 */
	@Test
	void inspectsAnotherPlayerAndTradesWithThem() throws Exception {
		ClientPanel ann = client(), bob = client();
		register(ann, "ann2@example.com", "ann"); register(bob, "bob2@example.com", "bob");
		await("bob in the room", () -> ann.players.size() == 1);
		edt(() -> { ann.playerList.setSelectedIndex(0); click(ann.toolbar, "Inspect"); return null; });
		await("bob's profile", () -> ann.profileDialog != null && ann.profileDialog.isShowing() && ann.profile.heading.getText().contains("bob"));
		edt(() -> { click(ann.toolbar, "Trade"); return null; });
		await("both trade windows", () -> ann.shown(ann.trade) && bob.shown(bob.trade));
		edt(() -> { int slot = ann.trade.bag.stream().map(item -> item.at(0)).toList().indexOf("test_potion");
			// The trade bag is drawn, so a mouse press is sent at the slot's spot: x = 28 + slot ×
			// 82 + 30, at y 480. Slot 2 gives x 222.
			ann.trade.dispatchEvent(new java.awt.event.MouseEvent(ann.trade, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 28 + slot * 82 + 30, 480, 1, false)); click(ann.trade, "Trade Add selected"); return null; });
		await("the potions offered", () -> bob.trade.other.size() == 1 && ann.trade.own.size() == 1);
		edt(() -> { click(ann.trade, "Trade Accept"); return null; });
		await("ann's acceptance", () -> bob.trade.otherAccepted);
		edt(() -> { click(bob.trade, "Trade Accept"); return null; });
		await("the trade", () -> item(bob, "test_potion") != null && item(bob, "test_potion").at(2).equals("4") && item(ann, "test_potion").at(2).equals("2"));
	}

	/**
	 * Founding a clan, inviting a player who accepts, promoting them from the member-actions menu,
	 * and then uploading a clan logo that the leader, as staff, approves.
	 */
	@Test
	void runsAClanFromItsScreenAndAnswersAnInvitation() throws Exception {
		admin("boss");
		ClientPanel boss = client(), ann = client();
		register(boss, "boss@example.com", "boss"); register(ann, "ann3@example.com", "ann");
		say(boss, "\\add_titanium 1000", "Added 1000");
		EmporiumView emporium = open(boss, "Exchange", () -> boss.emporium);
		// The first text field on the Exchange screen takes the clan name.
		edt(() -> { all(emporium, JTextField.class).get(0).setText("Owls"); click(emporium, "Create"); return null; });
		await("the clan", () -> chat(boss, "World", "Clan Owls founded"));
		ClassicClan clan = open(boss, "Clan", () -> boss.clan);
		await("the clan screen", () -> clan.title.getText().equals("Owls — Leader"));
		edt(() -> { clan.member.setText("ann"); click(clan, "Invite player"); return null; });
		await("the invitation", () -> ann.shown(ann.invitation));
		edt(() -> { ann.invitation.accept.doClick(); return null; });
		await("ann in the roster", () -> rank(clan, "ann").equals("Recruit"));
		edt(() -> { assertFalse(ann.shown(ann.invitation)); clan.member.setText("ann"); click(clan, "Member actions…"); return null; });
		javax.swing.JMenuItem[] officer = new javax.swing.JMenuItem[1];
		// The member-actions menu opens as a popup, so its Officer item is searched for across all
		// windows.
		await("the member actions", () -> { for (Window window : Window.getWindows()) for (javax.swing.JMenuItem item : all(window, javax.swing.JMenuItem.class)) if (item.isShowing() && item.getText().equals("Officer")) officer[0] = item; return officer[0] != null; });
		edt(() -> { officer[0].doClick(); return null; });
		// The Officer action shows as the Advisor rank in the roster.
		await("ann promoted", () -> rank(clan, "ann").equals("Advisor"));

		// The leader uploads a clan logo from the clan screen, and staff (the leader is an administrator here) approve it.
		say(boss, "\\add_titanium 200", "Added 200");
		upload(() -> click(clan, "Upload clan logo…"));
		await("the logo request", () -> chat(boss, "World", "Artwork submitted for staff review"));
		ClassicArtworkReview review = open(boss, "Art review", () -> boss.review);
		await("the logo to review", () -> review.model.size() == 1 && review.model.get(0).at(2).equals("clan") && review.approve.isEnabled());
		edt(() -> { review.approve.doClick(); return null; });
		// Approval puts the logo on the clan screen's title as an icon.
		await("the logo on the clan screen", () -> chat(boss, "World", "Clan artwork approved.") && clan.title.getIcon() != null);
	}

	/**
	 * Gives a recipe and three ingredients, places them on the laboratory table and cooks; the
	 * elixir appears and the recipe scroll is used up.
	 */
	@Test
	void cooksARecipeInALaboratory() throws Exception {
		admin("chef");
		ClientPanel chef = client(); register(chef, "chef@example.com", "chef");
		say(chef, "\\add_item \"recipe_elixir_life\"", "Added 1 x Recipe: Small Elixir of Life"); say(chef, "\\add_item \"18456\" \"0\" \"3\"", "Added 3 x Marsh Mallow");
		walk(chef, "E", "Test training hall"); walk(chef, "N", "Test laboratory");
		ClassicWorkshop lab = open(chef, "Enter", () -> chef.workshop);
		edt(() -> { click(lab, "Place recipe ingredients"); return null; });
		await("the table", () -> chat(chef, "World", "Ingredients and recipe scroll placed on the table."));
		edt(() -> { click(lab, "Cook"); return null; });
		await("the brew", () -> chat(chef, "World", "x Small Elixir of Life.") && item(chef, "elixir_small_life") != null && item(chef, "recipe_elixir_life") == null);
	}

	/**
	 * Puts the bag's potions into the inn's storage by pressing on their slot in the drawn grid.
	 */
	@Test
	void storesItemsAtAnInn() throws Exception {
		ClientPanel guest = client(); register(guest, "guest@example.com", "guest");
		walk(guest, "W", "Test bank"); walk(guest, "N", "Test inn");
		ClassicWorkshop inn = open(guest, "Enter", () -> guest.workshop);
		edt(() -> { int slot = guest.state.all("ITEM").indexOf(item(guest, "test_potion"));
			// The grid is 5 slots wide with 81 px cells from (436, 32), pressed 38 px into the
			// cell. Slot 7 gives x = 436 + 2 × 81 + 38 = 636 and y = 32 + 81 + 38 = 151.
			inn.dispatchEvent(new java.awt.event.MouseEvent(inn, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 436 + slot % 5 * 81 + 38, 32 + slot / 5 * 81 + 38, 1, false)); click(inn, "Put"); return null; });
		await("the stored potions", () -> guest.state.all("STORED").stream().anyMatch(stored -> stored.at(0).equals("test_potion") && stored.at(2).equals("3")) && item(guest, "test_potion") == null);
	}

	/**
	 * The quest goes from available to active to complete. Killing the rat makes Complete usable,
	 * and the reward is 40 gold.
	 */
	@Test
	void acceptsAndCompletesAQuest() throws Exception {
		ClientPanel hero = client(); register(hero, "hero@example.com", "hero");
		ClassicQuests quests = open(hero, "Quests", () -> hero.quests);
		await("the quest", () -> quests.names.contains("Rat Cull — available"));
		edt(() -> { quests.list.setSelectedIndex(quests.names.indexOf("Rat Cull — available")); assertTrue(quests.accept.isEnabled()); quests.accept.doClick(); return null; });
		await("the accepted quest", () -> quests.names.contains("Rat Cull — active"));
		walk(hero, "S", "Test road"); walk(hero, "W", "Rat cellar"); hunt(hero);
		// The selection is set again on each poll, as the list may be rebuilt when the quest
		// changes.
		await("the reward to claim", () -> { quests.list.setSelectedIndex(quests.names.indexOf("Rat Cull — active")); return quests.complete.isEnabled(); });
		edt(() -> { quests.complete.doClick(); return null; });
		await("the reward", () -> chat(hero, "World", "Quest complete: Rat Cull. Reward: 40 gold.") && quests.names.contains("Rat Cull — complete"));
	}

	/**
	 * The administrator sets level 1, turns invulnerability and hiding off, opens a tournament by
	 * command, and joins it from the Events screen for 25 gold.
	 */
	@Test
	void joinsATournament() throws Exception {
		admin("champion");
		ClientPanel champion = client(); register(champion, "champion@example.com", "champion");
		say(champion, "\\set_level 1", "Level set to 1."); say(champion, "\\invul", "Invulnerable: false"); say(champion, "\\invis", "Hidden from player lists: false");
		edt(() -> { champion.command("\\tournament_open 1 1"); return null; });
		ClassicTournaments tournaments = open(champion, "Events", () -> champion.tournaments);
		await("the registration", () -> tournaments.schedule.getRowCount() > 0 && tournaments.join.isEnabled());
		edt(() -> { assertEquals(TitanTheme.INK, tournaments.balance.getForeground(), "the header's ink on the screen's paper"); return null; });
		edt(() -> { tournaments.join.doClick(); return null; });
		await("the entry", () -> chat(champion, "World", "Entered tournament for 25 gold.") && tournaments.leave.isEnabled());
	}

	@Test
	void choosesABirthStar() throws Exception {
		ClientPanel pilgrim = client(); register(pilgrim, "pilgrim@example.com", "pilgrim");
		walk(pilgrim, "E", "Test training hall"); walk(pilgrim, "E", "Second star");
		ClassicBirth birth = open(pilgrim, "Enter", () -> pilgrim.birth);
		edt(() -> { assertTrue(birth.born.isEnabled(), "another star than the birthplace"); birth.born.doClick(); return null; });
		await("the new birthplace", () -> pilgrim.state.one("BIRTH").at(0).equals("112") && !birth.born.isEnabled());
	}

	/**
	 * After the level is set to 15 and a Sinner Heart added, the altar's adopt button gives the
	 * religion of the Sun.
	 */
	@Test
	void adoptsAReligionAtAnAltar() throws Exception {
		admin("priest");
		ClientPanel priest = client(); register(priest, "priest@example.com", "priest");
		say(priest, "\\set_level 15", "Level set to 15."); say(priest, "\\add_item \"386\"", "Added 1 x Sinner Heart");
		walk(priest, "N", "Test shop"); walk(priest, "N", "Altar of the Sun");
		ClassicAltar altar = open(priest, "Enter", () -> priest.altar);
		edt(() -> { assertEquals("Altar of the Sun", altar.title.getText()); altar.adopt.doClick(); return null; });
		await("the religion", () -> priest.state.one("RELIGION").at(0).equals("Sun") && altar.status.getText().contains("You adopted the religion of the Sun."));
	}

	/**
	 * With 300 Titanium, the Emporium shows the balance and opens the personal services tabs. Tab
	 * 0 changes the name for 100 Titanium, tab 1 changes the appearance, and tab 4 asks the flower
	 * price.
	 */
	@Test
	void opensTheEmporiumAndItsPersonalServices() throws Exception {
		admin("patron");
		ClientPanel patron = client(); register(patron, "patron@example.com", "patron");
		say(patron, "\\add_titanium 300", "Added 300");
		EmporiumView emporium = open(patron, "Exchange", () -> patron.emporium);
		await("the balance", () -> emporium.status.getText().equals("PayPal activation pending · Titanium balance: 300"));
		edt(() -> { click(emporium, "Personal services"); return null; });
		await("the personal services", () -> patron.shown(patron.personal));
		JTabbedPane personal = patron.personal;
		edt(() -> { all((Container) personal.getComponentAt(0), JTextField.class).get(0).setText("Lady Patron"); click((Container) personal.getComponentAt(0), "Change name"); return null; });
		await("the new name", () -> chat(patron, "World", "Your name is now Lady Patron. Charged 100 Titanium."));
		edt(() -> { all((Container) personal.getComponentAt(1), javax.swing.JComboBox.class).get(0).setSelectedItem("Female"); click((Container) personal.getComponentAt(1), "Change appearance"); return null; });
		await("the appearance", () -> chat(patron, "World", "Avatar updated."));
		edt(() -> { click((Container) personal.getComponentAt(4), "Ask the price"); return null; });
		await("the flower price", () -> patron.flowerQuote != null && patron.flowerOffer.getText().startsWith("Flowers: +"));
	}

	/**
	 * Uploads a portrait from personal services tab 2; a staff member's review list then shows one
	 * avatar request that can be approved.
	 */
	@Test
	void uploadsAPortraitThatStaffSeeForReview() throws Exception {
		admin("boss");
		ClientPanel ann = client(), boss = client();
		register(ann, "ann4@example.com", "ann"); register(boss, "boss2@example.com", "boss");
		open(ann, "Exchange", () -> ann.emporium);
		upload(() -> { ann.emporium.personalPage.accept(2); click((Container) ann.personal.getComponentAt(2), "Upload portrait…"); });
		await("the portrait request", () -> chat(ann, "World", "Custom portrait requested."));
		ClassicArtworkReview review = open(boss, "Art review", () -> boss.review);
		await("the request with its picture", () -> review.model.size() == 1 && review.model.get(0).at(2).equals("avatar") && review.approve.isEnabled());
	}

	/**
	 * A staff member opens the player inspector on another player, then adds 500 gold through two
	 * dialogs; the player's gold goes from 30 to 530.
	 */
	@Test
	void asStaffInspectsAPlayerAndAdjustsCurrency() throws Exception {
		admin("warden");
		ClientPanel warden = client(), ann = client();
		register(warden, "warden@example.com", "warden"); register(ann, "ann5@example.com", "ann");
		StaffTools tools = open(warden, "Staff", () -> warden.staffTools);
		edt(() -> { all(tools, JTextField.class).stream().filter(field -> "Staff target player".equals(field.getName())).findFirst().orElseThrow().setText("ann"); return null; });
		// Posted, because the dialog it opens blocks until answered.
		javax.swing.SwingUtilities.invokeLater(() -> click(tools, "Inspect / edit player"));
		javax.swing.JOptionPane form = SwingDriver.pane(javax.swing.JPanel.class);
		edt(() -> { form.setValue(javax.swing.JOptionPane.OK_OPTION); return null; });
		await("the inspector with ann's items", () -> warden.shown(warden.inspector) && warden.inspector.rows.contains("3 × Test Potion"));
		javax.swing.SwingUtilities.invokeLater(() -> click(tools, "Add / remove currency"));
		javax.swing.JOptionPane amounts = SwingDriver.pane(javax.swing.JPanel.class);
		// Text field 1 of the currency form takes the gold amount.
		edt(() -> { all(amounts, JTextField.class).get(1).setText("500"); amounts.setValue(javax.swing.JOptionPane.OK_OPTION); return null; });
		javax.swing.JOptionPane confirm = SwingDriver.pane(String.class);
		edt(() -> { confirm.setValue(javax.swing.JOptionPane.OK_OPTION); return null; });
		await("ann's gold", () -> ann.state.one("SELF").at(6).equals("530"));
	}

	/**
	 * The offline atlas opens from the login screen. After sign-in, a double click on room 110 in
	 * the live map marks a route, and the character walks it to the inn while the map follows.
	 */
	@Test
	void opensTheLiveMapAndWalksByClickingARoom() throws Exception {
		ClientPanel walker = client();
		edt(() -> { click(walker.login, "World atlas"); return null; });
		await("the offline atlas", () -> { for (Window window : Window.getWindows()) if (window.isShowing() && window instanceof TitanDialog atlas && !all(atlas, LiveWorldMap.class).isEmpty()) { atlas.dispose(); return true; } return false; });
		register(walker, "walker@example.com", "walker");
		LiveWorldMap map = open(walker, "Map", () -> walker.map);
		await("the map", () -> map.nodes.containsKey(110) && map.current == 100 && map.walk.getParent().getHeight() > 0);
		// The room's cell centre, offset from the map centre and multiplied by scale, plus half
		// the width and half of the height left beneath the first child component, gives the click
		// point.
		edt(() -> { java.awt.Point cell = map.scene.positions.get(110); int height = map.getHeight() - map.getComponent(0).getHeight();
			java.awt.Point at = new java.awt.Point((int) Math.round((cell.x + .5 - map.centreX) * map.scale + map.getWidth() / 2.0), (int) Math.round((cell.y + .5 - map.centreY) * map.scale + height / 2.0));
			map.dispatchEvent(new java.awt.event.MouseEvent(map, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, at.x, at.y, 2, false, java.awt.event.MouseEvent.BUTTON1)); return null; });
		await("the route", () -> map.marked.contains(110));
		for (long end = System.currentTimeMillis() + 15_000; !edt(() -> room(walker).at(1).equals("Test inn")); Thread.sleep(100)) assertTrue(System.currentTimeMillis() < end, "walked to the inn");
		edt(() -> { assertEquals(110, map.current, "the map follows the walk"); return null; });
	}

	/**
	 * An administrator fighter kills the victim, after the victim is given 100 experience and has
	 * invulnerability and hiding turned off. The victim respawns with 50 experience. Recovering
	 * the belongings at the corpse returns half of the 50 lost, which gives 75.
	 */
	@Test
	void recoversTheBelongingsAndHalfTheLostExperienceAtTheCorpse() throws Exception {
		admin("fighter"); admin("victim");
		ClientPanel fighter = client(), victim = client();
		register(fighter, "fighter@example.com", "fighter"); register(victim, "victim@example.com", "victim");
		say(victim, "\\add_exp 100", "Added 100"); say(victim, "\\invul", "Invulnerable: false"); say(victim, "\\invis", "Hidden from player lists: false");
		// Both players take the same three exits into the arena.
		for (ClientPanel player : List.of(fighter, victim)) { walk(player, "S", "Test road"); walk(player, "S", "Rat warren"); walk(player, "E", "Test arena"); }
		await("the victim in the arena", () -> fighter.players.size() == 1);
		edt(() -> { fighter.playerList.setSelectedIndex(0); click(fighter, "Attack players"); return null; });
		// The fighter (an administrator, so invulnerable) hits about one blow in three, for about a fifth of the victim's health.
		for (long end = System.currentTimeMillis() + 120_000; !edt(() -> room(victim).at(1).equals("Test star")); Thread.sleep(200)) assertTrue(System.currentTimeMillis() < end, "the victim never fell");
		await("half the experience lost", () -> victim.selfLine.getText().contains("XP 50 "));
		walk(victim, "S", "Test road"); walk(victim, "S", "Rat warren"); walk(victim, "E", "Test arena");
		await("the corpse", () -> victim.ground.size() == 1);
		edt(() -> { victim.groundList.setSelectedIndex(0); click(victim, "Recover"); return null; });
		await("the recovery", () -> chat(victim, "World", "Recovered your belongings and half the lost experience.") && victim.selfLine.getText().contains("XP 75 ") && victim.ground.isEmpty());
	}

	/**
	 * Ten chests are added and opened in one action, leaving none in the bag.
	 */
	@Test
	void opensTenLotteryChestsAtOnce() throws Exception {
		admin("gambler");
		ClientPanel gambler = client(); register(gambler, "gambler@example.com", "gambler");
		say(gambler, "\\set_level 100", "Level set to 100."); // room to carry the thirty prizes
		say(gambler, "\\add_item \"titan_lottery\" \"0\" \"10\"", "Added 10 x Fatebound Lottery Chest");
		await("the chests in the bag", () -> has(gambler.bag, "Fatebound Lottery Chest", "10"));
		edt(() -> { select(gambler.bagList, "Fatebound Lottery Chest"); gambler.count.setValue(10); click(gambler, "Open all"); return null; });
		await("the chests opened", () -> chat(gambler, "World", "Opened 10 Fatebound Lottery chests; 0 unopened.") && !has(gambler.bag, "Fatebound Lottery Chest", null));
	}

	/**
	 * Restarts the server with a different world file, points the client at its port, and has a
	 * level-200 administrator offer mentorship. The pupil accepts at the alchemist.
	 */
	@Test
	void aPupilAcceptsAMentorAtTheCrownfallAlchemist() throws Exception {
		server.close(); server = new Server(Path.of("data"), home.resolve("runtime/accounts"), 0, LocalDate.parse("2012-12-31"), true, "127.0.0.1", "historical-world.tsv");
		System.setProperty("ds.port", Integer.toString(server.port())); admin("mia");
		ClientPanel mia = client(), pip = client();
		register(mia, "mia@example.com", "mia"); register(pip, "pip@example.com", "pip");
		say(mia, "\\set_level 200", "Level set to 200."); say(mia, "\\mentor_offer \"pip\"", "Mentor proposal sent.");
		await("the offer", () -> chat(pip, "World", "mia offers to be your mentor."));
		walk(pip, "W", "Crownfall Alchemist");
		edt(() -> { click(pip, "Accept mentor"); return null; });
		await("the mentor", () -> chat(pip, "World", "Your mentor is now mia."));
	}

	/**
	 * After founding a clan and receiving an estate, the character stores three potions in its
	 * vault by sending STORE_PUT directly. Taking one from the vault screen leaves 2 stored and 1
	 * in the bag.
	 */
	@Test
	void takesOneItemOfTheClanEstateVault() throws Exception {
		admin("chiefwarden");
		ClientPanel chief = client(); register(chief, "chief@example.com", "chiefwarden");
		say(chief, "\\add_titanium 1000", "Added 1000"); say(chief, "\\clan_create \"Owls\"", "Clan Owls founded");
		say(chief, "\\estate_gift \"chiefwarden\" \"keep\"", "is ready."); say(chief, "\\tele \"Estate Vault\"", "Teleported chiefwarden");
		edt(() -> { chief.send(Wire.of("STORE_PUT", "test_potion", 3)); return null; });
		await("the potions in the vault", () -> item(chief, "test_potion") == null);
		EmporiumView emporium = open(chief, "Exchange", () -> chief.emporium);
		edt(() -> { click(emporium, "Vault / recover stored items"); return null; });
		await("the vault's rows", () -> chief.shown(chief.vault) && has(chief.vaultRows, "Test Potion", "3"));
		edt(() -> { select(chief.vaultList, "Test Potion"); click(chief.vault, "Take one"); return null; });
		await("one taken", () -> chat(chief, "World", "Estate vault withdrawal completed.") && has(chief.vaultRows, "Test Potion", "2") && item(chief, "test_potion") != null && item(chief, "test_potion").at(2).equals("1"));
	}
}
