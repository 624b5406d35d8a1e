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
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melvazo.net.Wire;
import org.melvazo.server.Server;

/** The jobs, tried through the client as Client.main starts it, against a real Server (timed rounds, as it runs) on a loopback port. */
class ClientPanelTest {
	@TempDir Path home;
	Server server;
	final List<JFrame> windows = new ArrayList<>();

	@BeforeEach
	void start() throws Exception {
		server = new Server(Path.of("data"), home.resolve("runtime/accounts"), 0, LocalDate.parse("2012-12-31"), true);
		Files.writeString(home.resolve("client.properties"), "tls.required=false\n");
		System.setProperty("ds.host", "127.0.0.1"); System.setProperty("ds.port", Integer.toString(server.port())); System.setProperty("ds.userhome", home.toString());
	}

	@AfterEach
	void stop() throws Exception {
		edt(() -> { windows.forEach(JFrame::dispose); return null; });
		server.close();
		for (String key : List.of("ds.host", "ds.port", "ds.userhome")) System.clearProperty(key);
	}

	/** Starts a client as the README's command does and returns its panel once the window shows. */
	private ClientPanel client() throws Exception {
		Client.main(new String[0]);
		ClientPanel[] found = new ClientPanel[1];
		await("the client window", () -> {
			for (Window window : Window.getWindows()) if (window instanceof JFrame frame && frame.isShowing() && !windows.contains(frame) && !all(frame, ClientPanel.class).isEmpty()) {
				windows.add(frame); found[0] = all(frame, ClientPanel.class).get(0); return true; }
			return false;
		});
		return found[0];
	}

	private static void click(Container root, String text) {
		all(root, JButton.class).stream().filter(button -> text.equals(button.getText()) || text.equals(button.getName())).findFirst().orElseThrow(() -> new AssertionError("No button " + text)).doClick();
	}

	private static Wire.Frame room(ClientPanel client) { return client.state.one("ROOM"); }

	/** Makes an email account and a character through the login screen's REGISTRATION and the account screen, and enters the world. */
	private static void register(ClientPanel client, String email, String name) throws Exception {
		edt(() -> { client.login.registration.doClick(); return null; });
		await("the account screen", () -> client.accountDialog != null && client.accountDialog.isShowing());
		edt(() -> { client.account.email.setText(email); client.account.password.setText("password-1"); click(client.account, "Register / request password reset"); return null; });
		await("the character tab", () -> client.account.tabs.getSelectedIndex() == 2);
		edt(() -> { client.account.character.setText(name); click(client.account, "Create character — attributes must total 40"); return null; });
		await("the game view", () -> client.signedIn && room(client) != null);
	}

	/** Takes an exit, again if the server ignored it (it ignores moves within 1.5 s of the last), until the room is the one named. */
	private static void walk(ClientPanel client, String direction, String name) throws Exception {
		for (int tries = 0; !edt(() -> room(client).at(1).equals(name)); tries++) {
			assertTrue(tries < 4, "could not walk " + direction + " to " + name);
			edt(() -> { all(client.exits, JButton.class).stream().filter(button -> button.getName().equals("Exit " + direction)).findFirst().orElseThrow().doClick(); return null; });
			for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end && !edt(() -> room(client).at(1).equals(name)); ) Thread.sleep(100);
		}
	}

	private static boolean chat(ClientPanel client, String tab, String text) { return client.chat.panes.get(tab).getText().contains(text); }

	/** Selects the row whose second field (the name) is the one given, in a list of part 2's tabs. */
	private static void select(javax.swing.JList<Wire.Frame> list, String name) {
		for (int i = 0; i < list.getModel().getSize(); i++) if (list.getModel().getElementAt(i).at(1).equals(name)) { list.setSelectedIndex(i); return; }
		throw new AssertionError("No " + name + " in " + list.getName());
	}

	private static boolean has(javax.swing.DefaultListModel<Wire.Frame> rows, String name, String count) {
		return java.util.Collections.list(rows.elements()).stream().anyMatch(row -> row.at(1).equals(name) && (count == null || row.at(2).equals(count)));
	}

	/** Attacks the first creature in the room and waits for its death. */
	private static void hunt(ClientPanel client) throws Exception {
		await("a creature", () -> !client.creatures.isEmpty());
		int victories = edt(() -> client.chat.panes.get("World").getText().split("Victory: \\+", -1).length);
		edt(() -> { client.creatureList.setSelectedIndex(0); click(client, "Attack creatures"); return null; });
		await("the creature's death", () -> client.chat.panes.get("World").getText().split("Victory: \\+", -1).length > victories && !client.selfLine.getText().contains("in combat"));
	}

	@Test
	void job1_makesAnAccountAndACharacterAndEntersTheWorld() throws Exception {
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
	void job2_walksSeesWhoIsThereFightsFleesAndRests() throws Exception {
		ClientPanel hunter = client(), other = client();
		register(hunter, "hunter@example.com", "hunter"); register(other, "other@example.com", "other");
		await("the other player in the room", () -> hunter.players.size() == 1 && hunter.players.get(0).at(0).equals("other"));
		walk(hunter, "S", "Test road"); walk(hunter, "W", "Rat cellar");
		edt(() -> { assertEquals(0, hunter.players.size(), "the other player stayed behind"); return null; });
		await("the rat", () -> hunter.creatures.size() == 1 && hunter.creatures.get(0).at(1).equals("Test Rat"));
		edt(() -> { hunter.creatureList.setSelectedIndex(0); click(hunter, "Attack creatures"); return null; });
		await("the rat's death", () -> chat(hunter, "World", "Victory: +"));
		await("the dead rat gone from the room", () -> hunter.creatures.isEmpty());

		// A boar lasts two rounds, so the hunter can flee before it dies (65 % a try); if it dies first, the next boar respawns.
		walk(hunter, "E", "Test road"); walk(hunter, "E", "Boar thicket");
		for (long end = System.currentTimeMillis() + 60_000; !edt(() -> chat(hunter, "World", "You escaped.")); Thread.sleep(400)) {
			assertTrue(System.currentTimeMillis() < end, "could not flee");
			edt(() -> { if (!hunter.selfLine.getText().contains("in combat") && !hunter.creatures.isEmpty()) { hunter.creatureList.setSelectedIndex(0); click(hunter, "Attack creatures"); } click(hunter, "FLEE"); return null; });
		}
		await("the escape", () -> room(hunter).at(1).equals("Test road") && !hunter.selfLine.getText().contains("in combat"));
		edt(() -> { click(hunter, "REST"); return null; });
		await("rest", () -> hunter.selfLine.getText().endsWith("resting") && chat(hunter, "World", "You settle down to rest."));
	}

	@Test
	void job3_chatsWhispersAndSeesAnotherPlayerEnter() throws Exception {
		ClientPanel ann = client(), bob = client();
		register(ann, "ann@example.com", "ann");
		register(bob, "bob@example.com", "bob");
		await("bob's arrival", () -> chat(ann, "World", "bob entered the world.") && ann.online.players.stream().anyMatch(row -> row.at(0).equals("bob")));
		edt(() -> { ann.chat.input.setText("Hello realm :)"); ann.chat.input.postActionEvent(); return null; });
		await("world chat", () -> chat(bob, "World", "[World] ann: Hello realm ☺") && chat(ann, "World", "[World] ann: Hello realm ☺"));
		edt(() -> { ann.chat.tabs.setSelectedIndex(ann.chat.tabs.indexOfTab("Private")); ann.chat.input.setText("bob: meet me at the bank"); ann.chat.input.postActionEvent(); return null; });
		await("the whisper", () -> chat(bob, "Private", "[Private] ann → bob: meet me at the bank"));
		edt(() -> { assertFalse(chat(bob, "World", "meet me"), "a whisper stays private"); bob.chat.tabs.setSelectedIndex(bob.chat.tabs.indexOfTab("Private")); bob.chat.input.setText("on my way"); bob.chat.input.postActionEvent(); return null; });
		await("the reply to the last whisperer", () -> chat(ann, "Private", "[Private] bob → ann: on my way"));
	}

	@Test
	void job4_closingSavesAndLeavesAndAWrongPasswordShowsTheServersMessage() throws Exception {
		ClientPanel cora = client(), watcher = client();
		register(cora, "cora@example.com", "cora"); register(watcher, "watcher@example.com", "watcher");
		walk(cora, "W", "Test bank");
		edt(() -> { windows.get(0).dispose(); return null; });
		await("cora leaving", () -> chat(watcher, "World", "cora left the world."));

		ClientPanel again = client();
		edt(() -> { again.login.name.setText("cora"); again.login.password.setText("wrong-password"); again.login.sign.doClick(); return null; });
		await("the server's message", () -> again.status.getText().equals("Wrong name or password."));
		edt(() -> { assertTrue(again.login.isShowing()); again.login.name.setText("cora@example.com"); again.login.password.setText("password-1"); again.login.sign.doClick(); return null; });
		await("the roster", () -> again.accountDialog != null && again.accountDialog.isShowing() && again.account.names.size() == 1);
		edt(() -> { click(again.account, "Play selected character"); return null; });
		await("cora back in the world", () -> again.signedIn && room(again) != null);
		edt(() -> { assertEquals("Test bank", room(again).at(1), "the character was saved where it left"); return null; });
	}

	@Test
	void job5_lootsACreatureEquipsAWeaponUsesAPotionDropsAndPicksUpAndTrains() throws Exception {
		ClientPanel hunter = client();
		register(hunter, "hunter@example.com", "hunter");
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
		for (long end = System.currentTimeMillis() + 60_000; edt(() -> hunter.state.one("SELF").at(3).equals(hunter.state.one("SELF").at(4))); Thread.sleep(300)) {
			assertTrue(System.currentTimeMillis() < end, "the boar never hit");
			edt(() -> { if (!hunter.selfLine.getText().contains("in combat") && !hunter.creatures.isEmpty()) { hunter.creatureList.setSelectedIndex(0); click(hunter, "Attack creatures"); } return null; });
		}
		edt(() -> { select(hunter.bagList, "Test Potion"); click(hunter, "Use"); return null; });
		await("the potion drunk", () -> chat(hunter, "World", "You use Test Potion.") && has(hunter.bag, "Test Potion", "2"));
		await("the fight's end", () -> !hunter.selfLine.getText().contains("in combat"));
		edt(() -> { select(hunter.bagList, "Test Potion"); click(hunter, "Drop"); return null; });
		await("the potion on the ground", () -> has(hunter.ground, "Test Potion", "1") && has(hunter.bag, "Test Potion", "1"));
		edt(() -> { select(hunter.groundList, "Test Potion"); click(hunter, "Pick up"); return null; });
		await("the potion back in the bag", () -> has(hunter.bag, "Test Potion", "2") && hunter.ground.isEmpty());

		walk(hunter, "W", "Test road"); walk(hunter, "N", "Test star"); walk(hunter, "E", "Test training hall");
		edt(() -> { assertEquals("Training", hunter.belongings.getTitleAt(hunter.belongings.getSelectedIndex()), "the guild's lessons show on arrival");
			hunter.lessonList.setSelectedIndex(0); click(hunter, "Train"); return null; });
		await("the lesson", () -> chat(hunter, "World", "Test strength lesson completed. Level 1.") && hunter.selfLine.getText().contains("level 1"));
	}

	@Test
	void job6_buysAndSellsSinglyAndInStacksIsRefusedWithTooLittleGoldBanksAndBoardsAShip() throws Exception {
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
		edt(() -> { assertEquals("Bank", buyer.belongings.getTitleAt(buyer.belongings.getSelectedIndex())); buyer.sum.setText("15"); click(buyer, "Deposit"); return null; });
		await("the deposit", () -> buyer.purse.getText().startsWith("Gold 5 — banked 15"));
		edt(() -> { buyer.sum.setText("10"); click(buyer, "Withdraw"); return null; });
		await("the withdrawal", () -> buyer.purse.getText().startsWith("Gold 15 — banked 5"));

		// The ferry boards at one of its two docks at a time (for a week each): at the bank, else on the road.
		await("the ferry", () -> buyer.ships.size() == 1);
		if (!edt(() -> buyer.ships.get(0).at(4).equals("0"))) { walk(buyer, "E", "Test star"); walk(buyer, "S", "Test road"); }
		edt(() -> { assertEquals("0", buyer.ships.get(0).at(4), "boarding now"); buyer.shipList.setSelectedIndex(0); click(buyer, "Board"); return null; });
		await("the voyage", () -> room(buyer).at(1).equals("Test ferry") && buyer.voyage.getText().startsWith("At sea — arrival in ") && buyer.purse.getText().startsWith("Gold 10 "));
	}

	@Test
	void job7_formsAGroupAndFightsTogether() throws Exception {
		ClientPanel lead = client(), second = client();
		register(lead, "lead@example.com", "lead"); register(second, "second@example.com", "second");
		edt(() -> { click(lead, "Create group"); return null; });
		await("the open group", () -> chat(lead, "World", "Group created and open for joining.") && second.party.getText().endsWith("open groups here: lead"));
		edt(() -> { second.playerList.setSelectedIndex(0); click(second, "Join"); return null; });
		await("the group of two", () -> lead.members.size() == 2 && second.members.size() == 2 && second.party.getText().startsWith("Leader lead"));
		walk(lead, "S", "Test road"); walk(lead, "E", "Boar thicket");
		await("the group following its leader", () -> room(second).at(1).equals("Boar thicket") && !lead.creatures.isEmpty());
		edt(() -> { lead.creatureList.setSelectedIndex(0); click(lead, "Attack creatures"); return null; });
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
}
