/*
 * Runs LoginLaunchCheck's main as a smoke test. It captures standard output to require a report
 * starting with PASS, then reads the login-preview.png written to the working directory and checks
 * that it is 750 by 450 pixels.
 */
package org.melvazo.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class LoginLaunchCheckTest {
	@Test
	void rendersTheLoginScreenWithTheShippedArtAndPasses() throws Exception {
		Path preview = Path.of("login-preview.png");
		// Deleting the preview first stops a file left by an earlier run from passing the size
		// checks.
		Files.deleteIfExists(preview);
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, UTF_8));
		// The finally block puts the console back even when main throws.
		try { LoginLaunchCheck.main(new String[0]); } finally { System.setOut(console); }
		// On failure, the whole captured report is shown.
		assertTrue(printed.toString(UTF_8).startsWith("PASS"), printed.toString(UTF_8));
		BufferedImage image = ImageIO.read(preview.toFile());
		assertEquals(750, image.getWidth());
		assertEquals(450, image.getHeight());
	}
}
