/*
 * Resolves string keys to images for the classic client look by loading PNG, JPG, GIF or BMP files
 * under assets/classic, and caches each result, failures included, in one map. Some keys are
 * answered without reading their own file. Emblem and familiar keys are cut from shared sheets,
 * forged- keys go to the forged icon set, and upload- keys come only from images pushed in through
 * upload. Backdrop and slot-strip keys are repainted as themed panels. item, stateIcon and button
 * build on image, and the tinted and decorated item pictures are stored in the same cache under
 * their own composite keys.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/// Classic art pack registry. It maps panel IDs to the local classic artwork, falling back to
/// assembled or themed images for controls the artwork does not cover.
final class ClassicSkin {
	/**
	 * Every forged- key goes straight to this object, and image does not cache those keys itself.
	 */
	final ForgedIcons forged;
	/**
	 * Directory that every file lookup is resolved against and must stay inside.
	 */
	final Path root;
	/**
	 * Shared by most lookup paths: it holds loaded files, uploads, sheet crops and decorated
	 * items. A null value marks a key that already failed, so later calls return null without
	 * reading the file again.
	 */
	private final Map<String, BufferedImage> cache = new HashMap<>();

	/**
	 * Fails at construction when the reference artwork file is absent, so a wrong project path
	 * shows up at startup instead of as blank panels.
	 */
	ClassicSkin(Path project) {
		TitanTheme.install(project);
		forged = new ForgedIcons(project);
		root = project.resolve("assets/classic");
		if (!Files.isRegularFile(root.resolve("MainImage1L.Picture.png")))
			throw new IllegalStateException("Missing classic artwork in " + root.toAbsolutePath());
	}

	/// Empty by default; cleared together with the uploaded images.
	final Set<String> portraits = new LinkedHashSet<>();
	/**
	 * Called with each upload- key that is requested before upload has stored it; it does nothing
	 * unless it is replaced.
	 */
	Consumer<String> missing = key -> {};

	/**
	 * Overwrites any earlier entry for the key, including a cached failure.
	 */
	void upload(String key, BufferedImage image) {
		cache.put(key, image);
	}

	/**
	 * Only keys starting with upload- are dropped, so classic files and derived images stay
	 * cached.
	 */
	void clearUploads() {
		portraits.clear();
		cache.keySet().removeIf(key -> key.startsWith("upload-"));
	}

	/**
	 * The emblem and generated keys are checked before the cache. The upload test also comes
	 * before the cache lookup, so a missing upload is reported each time it is asked for.
	 */
	BufferedImage image(String key) {
		int emblem = List.of("forged-lab", "ClanLeader.Picture", "ClanConsule2.Picture",
				"ClanConsule.Picture", "ClanStudent.Picture", "UserSun.Picture",
				"UserMoon.Picture", "UserOrder.Picture", "UserChaos.Picture").indexOf(key);
		// The nine emblems sit on a 3 by 3 sheet in list order, left to right and then top to
		// bottom. For UserSun.Picture, index 4, the column is 4 % 3 = 1 and the row is 4 / 3 = 1,
		// so on a 168 by 168 sheet the crop spans x 56 to 112 and y 56 to 112. Each edge is
		// computed from the sheet size, so neighbouring cells still meet when the size is not a
		// multiple of 3.
		if (emblem >= 0) {
			String slice = "emblem56:" + emblem;
			if (cache.containsKey(slice)) return cache.get(slice);
			BufferedImage sheet = image("emblems56.png");
			// If the sheet cannot be loaded, the key falls through to the ordinary lookup below.
			if (sheet != null) {
				int x1 = emblem % 3 * sheet.getWidth() / 3, y1 = emblem / 3 * sheet.getHeight() / 3;
				int x2 = (emblem % 3 + 1) * sheet.getWidth() / 3;
				int y2 = (emblem / 3 + 1) * sheet.getHeight() / 3;
				BufferedImage crop = sheet.getSubimage(x1, y1, x2 - x1, y2 - y1);
				cache.put(slice, crop);
				return crop;
			}
		}
		// This icon is painted fresh on every call and is not cached.
		if (key.equals("titanium-exchange55")) {
			BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
			var graphics = image.createGraphics();
			TitanTheme.navigation("Exchange", 64).paintIcon(null, graphics, 0, 0);
			graphics.dispose();
			return image;
		}
		if (key.startsWith("forged-"))
			return forged.get(key);
		// An upload that has not arrived yet is reported and never looked up among the classic files.
		if (key.startsWith("upload-") && !cache.containsKey(key)) {
			missing.accept(key);
			return null;
		}
		if (cache.containsKey(key))
			return cache.get(key);
		int familiar = List.of("familiar-wolf.jpg", "familiar-polar-fox.jpg", "familiar-manul.jpg")
				.indexOf(key);
		// The three familiars share one strip, split into equal thirds across its full height. For
		// index 1 on a strip 165 pixels wide, the crop spans x 55 to 110.
		if (familiar >= 0) {
			BufferedImage sheet = image("familiars55.png");
			if (sheet != null) {
				int x1 = sheet.getWidth() * familiar / 3;
				BufferedImage crop = sheet.getSubimage(x1, 0,
						sheet.getWidth() * (familiar + 1) / 3 - x1, sheet.getHeight());
				cache.put(key, crop);
				return crop;
			}
		}
		// Both legacy icons are fixed 48 by 48 regions of MainImage2.Picture: the dice at (515,
		// 126) and the stealth icon at (340, 174).
		if (key.equals("LegacyDice.Normal") || key.equals("LegacyStealth.Normal")) {
			BufferedImage source = image("MainImage2.Picture");
			boolean dice = key.startsWith("LegacyDice");
			BufferedImage crop = source.getSubimage(dice ? 515 : 340, dice ? 126 : 174, 48, 48);
			cache.put(key, crop);
			return crop;
		}
		try {
			// Keep the resolved file inside the classic asset root; keys with ../ or absolute
			// names are rejected.
			Path candidate = root.resolve(key.contains(".") && key.matches(".*\\.(png|jpg|gif|bmp)$")
					? key : key + ".png").normalize();
			if (!candidate.startsWith(root.normalize()))
				return null;
			// A missing or unreadable file throws IOException, and the catch below turns that into
			// a cached null.
			BufferedImage image = ImageIO.read(candidate.toFile());
			// Backdrops and lab cells are replaced by a themed panel of the same size.
			if (TitanTheme.backdrop(key) || key.equals("LabCell.Picture"))
				image = TitanTheme.panel(image.getWidth(), image.getHeight());
			// Slot strips get a themed panel with a recessed inset for each cell.
			if (key.equals("ShopsBg.Picture") || key.equals("InventoryBar.Picture")
					|| key.equals("EquipBarM.Picture")) {
				image = TitanTheme.panel(image.getWidth(), image.getHeight());
				Graphics2D graphics = image.createGraphics();
				if (key.equals("EquipBarM.Picture")) {
					for (Rectangle slot : EquipmentSlots.CELLS.values())
						TitanTheme.inset(graphics, slot.x, slot.y, slot.width, slot.height);
				} else {
					// The shop and inventory strips use a 5 by 5 grid of 77-pixel cells on an
					// 81-pixel pitch, starting at x 10. Only the top margin differs, 32 for the
					// shop and 23 for the inventory. The last column spans x 334 to 411.
					int y = key.equals("ShopsBg.Picture") ? 32 : 23;
					for (int row = 0; row < 5; row++)
						for (int column = 0; column < 5; column++)
							TitanTheme.inset(graphics, 10 + column * 81, y + row * 81, 77, 77);
				}
				graphics.dispose();
			}
			// The themed replacement is what gets cached, not the file, so the repaint happens
			// once per key.
			cache.put(key, image);
			return image;
		} catch (IOException | InvalidPathException ignored) {
			// Keys that are not valid paths are also cached as failures.
			cache.put(key, null);
			return null;
		}
	}

	/**
	 * A key with no image draws nothing.
	 */
	void draw(Graphics graphics, String key, int x, int y) {
		BufferedImage image = image(key);
		if (image != null)
			graphics.drawImage(image, x, y, null);
	}

	/**
	 * Essences on the titan40 or titan41 sheets get tier gems. Other recipes, runes and essences
	 * get an accent bar and a badge. In both cases a 75 by 75 copy is built once and cached, and
	 * every other item returns the plain image.
	 */
	BufferedImage item(String key, String category, String name) {
		BufferedImage base = image(key);
		if (base != null && (key.startsWith("item-titan40-") || key.startsWith("item-titan41-"))) {
			if (!category.equals("ESSENCE")) return base;
			String[] tiers = {"Miraculous", "Condescend", "Fabulous", "Attentive", "Reign"};
			int tier = 0;
			// The last tier name found wins, so a name containing (Fabulous) gives tier 3.
			for (int i = 0; i < tiers.length; i++)
				if (name.contains("(" + tiers[i] + ")")) tier = i + 1;
			if (tier == 0) return base;
			String tinted = "tier:" + key + ":" + tier;
			if (cache.containsKey(tinted)) return cache.get(tinted);
			BufferedImage image = new BufferedImage(75, 75, BufferedImage.TYPE_INT_ARGB);
			var graphics = image.createGraphics();
			graphics.drawImage(base, 0, 0, null);
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Five diamond gems are centred at x 19, 28, 37, 46 and 55 along the bottom edge. The
			// first tier gems are lit, so tier 3 lights three of them.
			for (int i = 0; i < 5; i++) {
				int x = 19 + i * 9;
				Polygon gem = new Polygon(new int[] {x, x + 3, x, x - 3}, new int[] {66, 70, 74, 70}, 4);
				graphics.setColor(i < tier ? new Color(212, 163, 255) : new Color(39, 31, 49));
				graphics.fill(gem);
				graphics.setColor(new Color(137, 114, 160));
				graphics.draw(gem);
			}
			graphics.dispose();
			cache.put(tinted, image);
			return image;
		}
		if (base == null || !Set.of("RECIPE", "RUNE", "ESSENCE").contains(category))
			return base;
		// The name is part of the key because the accent and badge are derived from it.
		String decoratedKey = "decorated:" + key + ":" + category + ":" + name;
		if (cache.containsKey(decoratedKey))
			return cache.get(decoratedKey);
		String lower = name.toLowerCase(Locale.ROOT);
		Color accent = new Color(187, 159, 84);
		String badge = "S";
		// The first matching keyword wins, so a name containing both ice and fire gets the cold
		// accent and the badge I.
		if (lower.contains("cold") || lower.contains("ice")) {
			accent = new Color(77, 202, 242);
			badge = "I";
		} else if (lower.contains("fire") || lower.contains("flame")) {
			accent = new Color(237, 111, 48);
			badge = "F";
		} else if (lower.contains("lightning") || lower.contains("lighting")) {
			accent = new Color(231, 205, 57);
			badge = "L";
		} else if (lower.contains("mana")) {
			accent = new Color(75, 126, 244);
			badge = "M";
		} else if (lower.contains("life") || lower.contains("health")) {
			accent = new Color(224, 69, 79);
			badge = "H";
		} else if (lower.contains("herb") || lower.contains("tea") || lower.contains("soup") || lower.contains("broth")) {
			accent = new Color(101, 194, 97);
			badge = "H";
		} else if (lower.contains("key")) {
			accent = new Color(212, 162, 70);
			badge = "K";
		}
		// Essences replace the keyword result. For Essence of Fire Shard the element is Fire and
		// the badge is Fi. The hue comes from the element's hash folded into 0 to 359 degrees, so
		// a given element always gets the same colour.
		if (category.equals("ESSENCE")) {
			String elem = name.replace("Essence of ", "").split(" ")[0];
			accent = Color.getHSBColor(Math.floorMod(elem.hashCode(), 360) / 360f, .65f, 1f);
			badge = elem.substring(0, Math.min(2, elem.length()));
		}
		BufferedImage image = new BufferedImage(75, 75, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Unlike the tier path, this path scales the base to fill the whole 75 by 75 canvas.
		graphics.drawImage(base, 0, 0, 75, 75, null);
		graphics.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 110));
		graphics.fillRoundRect(7, 8, 60, 7, 4, 4);
		graphics.setColor(new Color(10, 20, 18, 225));
		graphics.fillRoundRect(45, 32, 29, 26, 7, 7);
		graphics.setColor(accent);
		// Potion recipes get a small drawn flask instead of a letter. Two-letter badges use a
		// smaller font so they fit the dark box.
		if (category.equals("RECIPE") && lower.contains("potion")) {
			graphics.fillRect(55, 35, 8, 5);
			graphics.fillRoundRect(51, 42, 16, 13, 5, 5);
			graphics.setColor(new Color(235, 240, 215));
			graphics.drawLine(54, 45, 54, 49);
		} else {
			graphics.setFont(new Font("Arial", Font.BOLD, badge.length() > 1 ? 13 : 19));
			graphics.drawString(badge, 50, 52);
		}
		graphics.dispose();
		cache.put(decoratedKey, image);
		return image;
	}

	/**
	 * Rollover and pressed states fall back to whatever icon the button has at this point, which
	 * is its previous icon if the Normal image is missing.
	 */
	void stateIcon(JButton button, String key) {
		BufferedImage normal = image(key + ".Normal");
		if (normal != null) button.setIcon(TitanTheme.purple(new ImageIcon(normal)));
		BufferedImage highlight = image(key + ".Highlight"), pressed = image(key + ".Downed");
		button.setRolloverIcon(highlight == null ? button.getIcon() : TitanTheme.purple(new ImageIcon(highlight)));
		button.setPressedIcon(pressed == null ? button.getIcon() : TitanTheme.purple(new ImageIcon(pressed)));
	}

	/**
	 * A Normal image is required because it sets the button size and the fallback disabled look.
	 * When the theme supplies a reference icon, that icon is used for the normal, rollover and
	 * pressed states alike, and the classic Highlight and Downed images are ignored.
	 */
	JButton button(String key, String action, Runnable click) {
		BufferedImage normal = image(key + ".Normal");
		if (normal == null)
			throw new IllegalStateException("Missing button " + key);
		Icon themed = TitanTheme.referenceIcon(image("TitanReference32.png"), key,
				normal.getWidth(), normal.getHeight());
		JButton button = new JButton(themed == null
				? TitanTheme.purple(new ImageIcon(normal)) : themed);
		button.setName(action);
		button.setToolTipText(action);
		button.setBorder(null);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.setOpaque(false);
		BufferedImage highlight = image(key + ".Highlight"), pressed = image(key + ".Downed"),
				disabled = image(key + ".Disabled");
		if (themed != null) {
			button.setRolloverIcon(themed);
			button.setPressedIcon(themed);
		}
		if (themed == null && highlight != null)
			button.setRolloverIcon(TitanTheme.purple(new ImageIcon(highlight)));
		if (themed == null && pressed != null)
			button.setPressedIcon(TitanTheme.purple(new ImageIcon(pressed)));
		if (disabled != null)
			button.setDisabledIcon(new ImageIcon(disabled));
		else
			button.setDisabledIcon(new Icon() {
				public int getIconWidth() { return normal.getWidth(); }
				public int getIconHeight() { return normal.getHeight(); }
				public void paintIcon(java.awt.Component component, Graphics graphics, int x, int y) {
					var copy = (Graphics2D) graphics.create();
					copy.setComposite(java.awt.AlphaComposite.SrcOver.derive(.38f));
					copy.drawImage(normal, x, y, null);
					copy.dispose();
				}
			});
		button.addActionListener(event -> click.run());
		// The size follows the Normal image whichever icon is shown.
		button.setSize(normal.getWidth(), normal.getHeight());
		return button;
	}
}
