package org.melvazo.client;

import java.awt.GraphicsEnvironment;
import java.awt.Taskbar;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** Puts the game's icon on the desktop taskbar or dock where the system has one; never fails the start. */
final class DesktopBranding {
	static void refresh(Path installation) {
		// Errors are caught as well as exceptions, so no failure to read the icon or reach the
		// taskbar can stop the start.
		try {
			if (!GraphicsEnvironment.isHeadless() && Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE))
				Taskbar.getTaskbar().setIconImage(ImageIO.read(installation.resolve("assets/classic/ApplicationIcon.png").toFile()));
		} catch (Exception | Error ignored) { }
	}
}
