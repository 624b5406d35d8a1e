/*
 * Returns the floorplan image and its pixel grid origin for three known region names, with a fixed
 * 30-pixel grid step. The result is null for a null skin or name, an unknown region, or an image
 * the skin cannot find.
 */
package org.melvazo.client;

import java.awt.image.BufferedImage;

/** Floorplan artwork and grid origin for the regions that have one. */
final class MapArtwork {
	record Layout(BufferedImage image, int originX, int originY, int step) {}
	static Layout forRegion(ClassicSkin skin, String name) {
		if (skin == null || name == null) return null;
		String image; int originX; int originY;
		switch (name) {
			case "Crownfall" -> { image = "74.jpg"; originX = 140; originY = 110; }
			case "Saltspire" -> { image = "5.png"; originX = 15; originY = 15; }
			case "The Oathguard Camp" -> { image = "103.png"; originX = 16; originY = 24; }
			default -> { return null; }
		}
		// The picture is looked up through the skin, by a path relative to its image folder.
		var picture = skin.image("../atlas2009/" + image);
		return picture == null ? null : new Layout(picture, originX, originY, 30);
	}
}
