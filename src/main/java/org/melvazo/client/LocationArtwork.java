/*
 * Reads index.tsv, which maps tile numbers to scenery JPEGs. Each distinct file is loaded once
 * into scenes, and that image is shared by every tile that names it in images. If the index is
 * absent, the maps stay empty. A malformed line, duplicate tile, bad number, or missing or wrongly
 * sized image makes the constructor throw IllegalStateException. Lookups go through image, named
 * and sceneCount.
 */
package org.melvazo.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Scenery images for map tiles, loaded from the bundled scenery index. */
final class LocationArtwork {
	final Map<Integer, BufferedImage> images = new HashMap<>();
	final Map<Integer, String> assignments = new HashMap<>();
	private final Map<String, BufferedImage> scenes = new HashMap<>();
	LocationArtwork(Path gameDirectory, Runnable invalidate) {
		Path directory = gameDirectory.resolve("assets/scenery").toAbsolutePath().normalize();
		Path indexFile = directory.resolve("index.tsv");
		if (!Files.isRegularFile(indexFile)) return;
		try {
			for (String line : Files.readAllLines(indexFile)) if (!line.isBlank() && !line.startsWith("#")) {
				// Each line needs exactly two tab-separated fields, and the path must match a
				// lowercase file name under titan45 ending in .jpg.
				String[] parts = line.split("\t", -1); if (parts.length != 2 || !parts[1].matches("titan45/[a-z_]+\\.jpg")) throw new IOException("Invalid scenery assignment");
				// putIfAbsent returns the earlier value, so a second line for the same tile is an
				// error rather than an override.
				int tile = Integer.parseInt(parts[0]); if (assignments.putIfAbsent(tile, parts[1]) != null) throw new IOException("Duplicate scenery tile: " + tile);
				BufferedImage image = scenes.get(parts[1]);
				// normalize plus startsWith keeps the file inside the scenery folder. ImageIO
				// returns null for unreadable data, and every scene must be exactly 600 by 400.
				// Caching by path stops a shared scene from being read twice.
				if (image == null) { Path file = directory.resolve(parts[1]).normalize(); if (!file.startsWith(directory) || !Files.isRegularFile(file)) throw new IOException("Missing scenery: " + parts[1]); image = ImageIO.read(file.toFile()); if (image == null || image.getWidth() != 600 || image.getHeight() != 400) throw new IOException("Invalid scenery: " + parts[1]); scenes.put(parts[1], image); }
				images.put(tile, image);
			}
		} catch (IOException | NumberFormatException exception) { throw new IllegalStateException("The bundled location scenery is incomplete. Repair or update the client.", exception); }
	}
	/**
	 * Tiles from 50,000,000 up to, but not including, 1,000,000,100 always show the castle scene,
	 * whatever the index says. Other tiles give their assigned image, or null if they have none.
	 */
	BufferedImage image(int tile) { return tile >= 50000000 && tile < 1000000100 ? scenes.get("titan45/castle.jpg") : images.get(tile); }
	BufferedImage named(String name) { return scenes.get("titan45/" + name + ".jpg"); }
	int sceneCount() { return scenes.size(); }
}
