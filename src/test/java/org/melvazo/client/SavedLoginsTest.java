/*
 * Checks that saved login names and passwords survive client restarts in a temporary installation.
 * Each start copies the needed art into the installation and builds a fresh ClassicLogin whose
 * server check always succeeds and whose login callback does nothing. play types a name and
 * password, sets the remember box and clicks sign. A separate SavedLogins over the same
 * installation reads back what the screen stored, and await polls it instead of checking once.
 */
package org.melvazo.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.melvazo.client.SwingDriver.await;
import static org.melvazo.client.SwingDriver.edt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedLoginsTest {
	static final String ENDPOINT = "127.0.0.1:7777";
	@TempDir Path installation;

	/** The login screen of a fresh client start over the test installation. */
	private ClassicLogin start() throws Exception {
		for (String art : List.of("classic/MainImage1L.Picture.png", "classic/TitanLogo57.png", "titan/forged/services.png", "titan/forged/travel.png", "titan/forged/staff.png")) {
			Path copy = installation.resolve("assets").resolve(art);
			Files.createDirectories(copy.getParent());
			// Art is copied only when absent, because start runs several times within one test on
			// the same installation.
			if (!Files.exists(copy)) Files.copy(Path.of("assets", art), copy);
		}
		return edt(() -> new ClassicLogin(new ClassicSkin(installation), "127.0.0.1", 7777, new JLabel(), (address, port) -> true, (user, pass, race, create, stats) -> {}));
	}

	private static void play(ClassicLogin login, String password, boolean keep) throws Exception {
		edt(() -> { login.name.setText("Aria"); login.password.setText(password); login.remember.setSelected(keep); login.sign.doClick(); return null; });
	}

	@Test
	void theNameIsOfferedAfterARestartAndThePasswordKeptOnlyWhenAskedAndNotAsPlainText() throws Exception {
		SavedLogins saved = new SavedLogins(installation);
		play(start(), "first-secret", false);
		await("the name to be saved", () -> saved.names(ENDPOINT).equals(List.of("Aria")));
		// With remember cleared, the name is saved but the password reads back as empty.
		assertEquals("", saved.password(ENDPOINT, "Aria"));

		ClassicLogin restarted = start();
		assertEquals("Aria", edt(() -> restarted.savedNames.getItemAt(0)));
		play(restarted, "second-secret", true);
		// An exception from password counts as not yet, so polling continues instead of failing.
		await("the password to be kept", () -> { try { return saved.password(ENDPOINT, "Aria").equals("second-secret"); } catch (Exception notYet) { return false; } });
		// Read as ISO-8859-1, the properties encoding, the raw file must not contain the kept
		// password as plain text.
		assertFalse(new String(Files.readAllBytes(installation.resolve("runtime/saved-logins.properties")), ISO_8859_1).contains("second-secret"));

		ClassicLogin again = start();
		await("the saved password to be filled in", () -> new String(again.password.getPassword()).equals("second-secret") && again.remember.isSelected());
		play(again, "second-secret", false);
		await("the password to be forgotten", () -> { try { return saved.password(ENDPOINT, "Aria").isEmpty(); } catch (Exception notYet) { return false; } });
		// Clearing remember forgets only the password, so the name is still offered.
		assertEquals(List.of("Aria"), saved.names(ENDPOINT));
	}

	@Test
	void anUnreadableFileOffersNoNamesRefusesThePasswordAndIsReplacedByTheNextLogin() throws Exception {
		Path file = installation.resolve("runtime/saved-logins.properties");
		Files.createDirectories(file.getParent());
		Files.writeString(file, "127.0.0.1\\:7777=Aria\n127.0.0.1\\:7777\\tAria=\\u00zz\n");
		SavedLogins saved = new SavedLogins(installation);
		assertThrows(IOException.class, () -> saved.password(ENDPOINT, "Aria"));
		ClassicLogin login = start();
		// An unparseable file offers no saved names.
		assertEquals(0, (int) edt(() -> login.savedNames.getItemCount()));
		play(login, "new-secret", true);
		// The next login with remember set replaces the broken file with a readable one.
		await("a readable file again", () -> { try { return saved.password(ENDPOINT, "Aria").equals("new-secret"); } catch (Exception notYet) { return false; } });
	}
}
