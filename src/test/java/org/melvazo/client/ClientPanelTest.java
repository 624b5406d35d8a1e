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
	void aLostConnectionReturnsToTheLoginScreen() throws Exception {
		ClientPanel client = client();
		register(client, "dana@example.com", "dana");
		server.close();
		await("the login screen", () -> client.login.isShowing() && client.status.getText().equals("The connection to the server was lost.") && !client.signedIn);
	}
}
