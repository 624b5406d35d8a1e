/*
 * Slices three sprite sheets from the forged asset folder into named 64-pixel icons, and picks the
 * icon key for a world map node. Each sheet is cut into a grid of cells in name order. Dark pixels
 * become transparent by brightness, each cell is cropped to its bright content plus a small
 * margin, and the crop is scaled and centred into a square stored in icons under a prefixed name.
 * The constructor loads every sheet eagerly, so a missing sheet or a blank cell makes construction
 * fail. location works only on node data and returns a key or null; get reads the map.
 */
package org.melvazo.client;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.melvazo.shared.ShopKinds;

/** Cuts the Forged Emblems atlases into alpha-matted, centred square icons keyed by name. */
final class ForgedIcons {
	/**
	 * Array order is the sheet layout: name i sits in column i % columns and row i / columns, so
	 * these 20 names fill a 5 by 4 grid left to right, top to bottom.
	 */
	static final String[] SERVICES = {"sanctuary","warrior","magic-school","pet-guild","lab","gold-weapons","gold-armour","gold-clothing","gold-jewellery","scrolls","magic-shop","gold-alchemist","bank","inn","bar","dump","titanium-weapons","titanium-armour","titanium-clothing","titanium-jewellery"};
	static final String[] TRAVEL = {"up","down","both","docks","ship","fishing","arena","titanium-alchemist","sun","moon","order","chaos","critical-hit","double-hit","triple-hit","surprise-hit","critical-magic","double-magic","triple-magic","mental-hit"};
	static final String[] STAFF = {"admin","main-moderator","moderator","dealer","trader","helper","teacher","pastor"};
	final Map<String, BufferedImage> icons = new HashMap<>();
	ForgedIcons(Path root) {
		Path f = root.resolve("assets/titan/forged");
		// The services and travel sheets are 5 by 4 grids and the staff sheet is 4 by 2. Staff
		// keys get the longer prefix "forged-staff-", so they never collide with the other sheets'
		// "forged-" keys.
		load(f.resolve("services.png"), SERVICES, 5, 4, "forged-", 64);
		load(f.resolve("travel.png"), TRAVEL, 5, 4, "forged-", 64);
		load(f.resolve("staff.png"), STAFF, 4, 2, "forged-staff-", 64);
	}
	BufferedImage get(String key) { return icons.get(key); }
	private void load(Path path, String[] names, int columns, int rows, String prefix, int size) {
		try {
			BufferedImage source = ImageIO.read(path.toFile());
			for (int i = 0; i < names.length; i++) {
				// Multiplying before dividing spreads rounding over the cells, and each cell's end
				// is the next cell's start, so no pixel is lost. For example, a 1000-pixel-wide
				// sheet with 5 columns gives cell column 2 the span 400 to 600.
				int x0 = i % columns * source.getWidth() / columns, y0 = i / columns * source.getHeight() / rows;
				int x1 = (i % columns + 1) * source.getWidth() / columns, y1 = (i / columns + 1) * source.getHeight() / rows;
				BufferedImage cell = new BufferedImage(x1 - x0, y1 - y0, BufferedImage.TYPE_INT_ARGB);
				int minX = cell.getWidth(), minY = cell.getHeight(), maxX = -1, maxY = -1;
				for (int y = 0; y < cell.getHeight(); y++) for (int x = 0; x < cell.getWidth(); x++) {
					// Brightness is the largest of the red, green and blue channels, so a pure
					// blue pixel counts as fully bright.
					int rgb = source.getRGB(x0 + x, y0 + y), brightness = Math.max(rgb >>> 16 & 255, Math.max(rgb >>> 8 & 255, rgb & 255));
					// Alpha rises linearly between brightness 16 and 40. For example, brightness
					// 28 gives (28 - 16) * 255 / 24 = 127, about half transparent. The colour
					// channels are kept unchanged.
					int alpha = brightness <= 16 ? 0 : brightness >= 40 ? 255 : (brightness - 16) * 255 / 24;
					cell.setRGB(x, y, alpha << 24 | (rgb & 0x00ffffff));
					// The crop box uses a stricter threshold of 55, so faint, partly transparent
					// fringe does not widen the crop.
					if (brightness >= 55) { minX = Math.min(minX, x); minY = Math.min(minY, y); maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); }
				}
				// If no pixel reaches 55, maxX stays -1 and falls below minX. The IOException is
				// caught below and rethrown as IllegalStateException naming the sheet.
				if (maxX < minX) throw new IOException("Empty sprite " + names[i]);
				// Adds a 3-pixel margin around the bright area, clamped to the cell edges.
				int left = Math.max(0, minX - 3), top = Math.max(0, minY - 3), right = Math.min(cell.getWidth() - 1, maxX + 3), bottom = Math.min(cell.getHeight() - 1, maxY + 3);
				int w = right - left + 1, h = bottom - top + 1;
				// Fits the crop into size - 2 (62 pixels) and keeps the aspect ratio. For example,
				// a 124 by 62 crop gets scale 0.5 and becomes 62 by 31.
				double scale = Math.min((size - 2.0) / w, (size - 2.0) / h);
				int dw = Math.max(1, (int) Math.round(w * scale)), dh = Math.max(1, (int) Math.round(h * scale));
				BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = out.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				// Destination corners are exclusive, so the source uses right + 1 and bottom + 1
				// to include the last row and column. Centring the 62 by 31 example places it at x
				// 1 to 63 and y 16 to 47.
				g.drawImage(cell, (size - dw) / 2, (size - dh) / 2, (size + dw) / 2, (size + dh) / 2, left, top, right + 1, bottom + 1, null);
				g.dispose(); icons.put(prefix + names[i], out);
			}
		} catch (IOException exception) { throw new IllegalStateException("Missing Forged Emblems atlas: " + path, exception);
        }
	}
	/**
	 * Rules are tried in priority order: gold alchemist id, ship or fishing kind, cult name, altar
	 * id or name, map type, the shop alchemist override, then the kind fallback. Every non-null
	 * result names a key the constructor loads from the services or travel sheet.
	 */
	static String location(LiveWorldMap.Node node) {
		String name = node.name().toLowerCase(Locale.ROOT);
		if (ShopKinds.goldAlchemist(node.id())) return "forged-gold-alchemist";
        if (node.kind().equals("SHIP")) return "forged-ship";
        if (node.kind().equals("FISHING")) return "forged-fishing";
		// Takes the text after "cult of " and turns spaces into hyphens; it is used only if it is
		// a travel icon name. For example, "Cult of Sun" gives "forged-sun".
		if (name.startsWith("cult of ")) { String cult=name.substring(8).replace(' ', '-'); if (Arrays.asList(TRAVEL).contains(cult)) return "forged-" + cult; }
		if (node.id() == 4304 || name.equals("altar of order")) return "forged-order";
		if (node.id() == 2655 || name.equals("altar of chaos")) return "forged-chaos";
		// Map types 29, 32 and any value outside 1 to 33 give null here and fall through to the
		// kind rules below.
		String r = switch (node.mapType()) {
			case 1 -> "up"; case 2 -> "down"; case 3 -> "both"; case 4 -> "sanctuary"; case 5 -> "warrior";
			case 6 -> "magic-school"; case 7 -> "gold-weapons"; case 8 -> "gold-armour"; case 9 -> "gold-clothing";
			case 10 -> "gold-jewellery"; case 11 -> "scrolls"; case 12 -> "magic-shop"; case 13 -> "dump";
			case 14 -> "titanium-alchemist"; case 15 -> "lab"; case 16 -> "bank"; case 17 -> "bar"; case 18 -> "inn";
			case 19 -> "docks"; case 20 -> "arena"; case 21 -> "sun"; case 22 -> "moon"; case 23 -> "critical-hit";
			case 24 -> "surprise-hit"; case 25 -> "titanium-weapons"; case 26 -> "titanium-armour"; case 27 -> "titanium-clothing"; case 28 -> "titanium-jewellery";
			case 30 -> "critical-magic"; case 31 -> "mental-hit"; case 33 -> "pet-guild"; default -> null;
		};
		// Any shop named like an alchemist gets the gold alchemist icon, even if its map type
		// chose something else, unless that type is 14 (titanium alchemist).
		if (node.kind().equals("SHOP") && name.contains("alchemist") && node.mapType() != 14) r = "gold-alchemist";
		if (r == null) r = switch (node.kind()) {
			case "STAR"->"sanctuary"; case "BANK"->"bank"; case "GUILD"->"warrior"; case "ACADEMY"->"magic-school";
			case "PORT"->"docks"; case "ARENA"->"arena"; case "INN"->"inn"; case "BAR"->"bar"; case "DUMP"->"dump";
			case "SCRIBE"->"scrolls"; case "LAB"->"lab"; case "STAIRS_UP"->"up"; case "STAIRS_DOWN"->"down"; case "STAIRS_BOTH"->"both";
			// Shop names are matched by keyword in this order; a shop with no keyword gets the
			// gold alchemist icon.
			case "SHOP"->name.contains("weapon") ? "gold-weapons" : name.contains("armour") || name.contains("armor") ? "gold-armour" : name.contains("cloth") ? "gold-clothing" : name.contains("jewel") ? "gold-jewellery" : "gold-alchemist";
			default->null;
		};
		return r == null ? null : "forged-" + r;
	}
}
