package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

/** The Titan theme: dark purple colours and Swing defaults, framed panels, recessed slots and themed icons. */
final class TitanTheme {
	static final Color TEXT = new Color(226, 220, 210), FIELD = new Color(15, 19, 22), BACK = new Color(25, 23, 32),
			ACCENT = new Color(181, 136, 239), EDGE = new Color(76, 70, 83), SELECT = new Color(61, 34, 86);
	/** The paper and ink of the classic windows, for those that colour their text for a paper background. */
	static final Color PAPER = new Color(224, 224, 201), INK = new Color(31, 42, 28);
	/** The main interface picture the theme cuts icons from; null while it is missing. */
	static BufferedImage art;
	static double mapIconScale = 1;
	private static Path installed;

	static synchronized void install(Path installation) {
		// Repeating the call for the same installation does nothing. A different installation
		// reapplies the defaults and reloads the art.
		if (installation.equals(installed)) return;
		installed = installation;
		for (String part : List.of("Panel", "Label", "CheckBox", "RadioButton", "OptionPane", "TabbedPane", "ScrollPane", "Viewport", "ToolTip", "Button", "ToggleButton", "MenuBar")) {
			// ColorUIResource marks these colours as defaults, which apply() recolours. Colours a
			// screen set itself are plain Color and are kept.
			UIManager.put(part + ".background", new ColorUIResource(BACK)); UIManager.put(part + ".foreground", new ColorUIResource(TEXT)); }
		UIManager.put("OptionPane.messageForeground", new ColorUIResource(TEXT));
		UIManager.put("TabbedPane.selected", new ColorUIResource(SELECT)); UIManager.put("TabbedPane.contentAreaColor", new ColorUIResource(BACK)); UIManager.put("TabbedPane.unselectedBackground", new ColorUIResource(BACK));
		for (String part : List.of("Button.gradient", "ToggleButton.gradient"))
			UIManager.put(part, Arrays.asList(.3f, 0f, new ColorUIResource(67, 34, 92), new ColorUIResource(40, 26, 56), new ColorUIResource(12, 12, 20)));
		// Without the picture, art stays null and icons cut from it get no source.
		try { art = ImageIO.read(installation.resolve("assets/classic/MainImage1L.Picture.png").toFile()); } catch (IOException missing) { art = null; }
	}

	/** Themes a component tree: the primary buttons, and the components whose colours a screen left at their defaults
	 *  (fields, lists and tables dark, the rest on the panel colour, with light text). A panel whose see-through children
	 *  the screen inked dark keeps the paper they were inked for, and a see-through label or button whose nearest opaque
	 *  container (or tabbed pane, which paints its content area) has a light background that the screen set keeps dark ink. Safe to repeat. */
	static void apply(Container root) {
		// Primary buttons are recoloured even when the screen set their colours.
		if (root instanceof AbstractButton button && Boolean.TRUE.equals(button.getClientProperty("titan.primary"))) {
			button.setBackground(ACCENT); button.setForeground(FIELD); button.setContentAreaFilled(true); button.setOpaque(true);
		} else if (root instanceof JComponent component && component.getBackground() instanceof UIResource && component.getForeground() instanceof UIResource) {
			boolean field = root instanceof JTextComponent || root instanceof JList || root instanceof JTable;
			// A see-through child with dark text the screen set itself means the panel was
			// designed for paper.
			boolean paper = !field && Arrays.stream(root.getComponents()).anyMatch(child -> !child.isOpaque() && !(child.getForeground() instanceof UIResource) && !light(child.getForeground()));
			// Walks up to the nearest opaque ancestor, or to a tabbed pane, whose background is
			// what shows behind the component.
			Container under = root.getParent(); while (under != null && !under.isOpaque() && !(under instanceof JTabbedPane)) under = under.getParent();
			boolean ink = (root instanceof JLabel || root instanceof AbstractButton) && !root.isOpaque() && under != null && !(under.getBackground() instanceof UIResource) && light(under.getBackground());
			// Setting ColorUIResource again keeps these colours counted as defaults, so a second
			// apply gives the same result.
			component.setBackground(new ColorUIResource(field ? FIELD : paper ? PAPER : BACK)); component.setForeground(new ColorUIResource(ink ? INK : TEXT));
			if (root instanceof JTextComponent text) text.setCaretColor(TEXT);
		}
		// Children are visited whether or not their parent was recoloured.
		for (Component child : root.getComponents()) if (child instanceof Container nested) apply(nested);
	}

	/**
	 * Perceived brightness with the weights 0.299, 0.587 and 0.114 scaled by 1000, against half of
	 * 255. PAPER scores 221378 and counts as light. BACK scores 24624 and counts as dark.
	 */
	private static boolean light(Color color) { return color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114 > 128_000; }

	/** Gives an undecorated dialog the main window's title bar (title, close button, drag to move); kept when the content pane is replaced. */
	static void decorate(JDialog dialog) {
		// A dialog that already has a menu bar is left alone, so repeated calls add no second
		// title bar.
		if (dialog.getJMenuBar() != null) return;
		JMenuBar title = new JMenuBar() { protected void paintComponent(Graphics graphics) { frame(graphics, 0, 0, getWidth(), getHeight()); } };
		title.setLayout(new BorderLayout()); title.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4)); title.setPreferredSize(new Dimension(100, 36));
		JLabel name = new JLabel(" " + dialog.getTitle()); name.setFont(new Font("Georgia", Font.PLAIN, 18)); name.setForeground(TEXT); title.add(name);
		JButton close = new JButton("×"); close.setPreferredSize(new Dimension(29, 29)); close.setMargin(new Insets(0, 0, 0, 0)); close.setToolTipText("Close");
		// Closing by WINDOW_CLOSING runs the dialog's own close handling, as the system close
		// button would.
		close.addActionListener(event -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING))); title.add(close, BorderLayout.EAST);
		var drag = new MouseAdapter() { Point start;
			// Keeps the pointer's offset inside the dialog so the dialog follows the drag without
			// jumping.
			public void mousePressed(MouseEvent event) { start = new Point(event.getXOnScreen() - dialog.getX(), event.getYOnScreen() - dialog.getY()); }
			public void mouseDragged(MouseEvent event) { if (start != null) dialog.setLocation(event.getXOnScreen() - start.x, event.getYOnScreen() - start.y); } };
		// The label covers most of the bar, so it needs the drag listener too.
		title.addMouseListener(drag); title.addMouseMotionListener(drag); name.addMouseListener(drag); name.addMouseMotionListener(drag);
		// The menu bar sits in the root pane outside the content pane, which is why it survives
		// ScreenFit replacing the content pane.
		dialog.setJMenuBar(title);
	}

	/** Paints an opaque themed background with an ornamental frame (up to 25 pixels wide) over the rectangle. */
	static void frame(Graphics graphics, int x, int y, int w, int h) {
		Graphics2D g = (Graphics2D) graphics.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setPaint(new GradientPaint(x, y, new Color(38, 31, 50), x, y + h, FIELD)); g.fillRect(x, y, w, h);
		// The frame is an eighth of the shorter side, limited to 4 to 25 pixels. For example,
		// 200×100 gives border 12, outer 3 and inner 9.
		int border = Math.max(4, Math.min(25, Math.min(w, h) / 8)), outer = border / 4, inner = border * 3 / 4;
		// drawRect covers width + 1 pixels, hence the - 1.
		g.setColor(EDGE); g.drawRect(x + outer, y + outer, w - 1 - 2 * outer, h - 1 - 2 * outer);
		g.setColor(ACCENT); g.drawRect(x + inner, y + inner, w - 1 - 2 * inner, h - 1 - 2 * inner);
		// Half-width of the diamonds at the inner corners, at least 2 pixels. A border of 12 gives
		// 4.
		int s = Math.max(2, border / 3);
		for (Point corner : List.of(new Point(x + inner, y + inner), new Point(x + w - 1 - inner, y + inner), new Point(x + inner, y + h - 1 - inner), new Point(x + w - 1 - inner, y + h - 1 - inner)))
			g.fillPolygon(new int[] {corner.x - s, corner.x, corner.x + s, corner.x}, new int[] {corner.y, corner.y - s, corner.y, corner.y + s}, 4);
		g.dispose();
	}

	/** Paints a recessed slot: dark inside, shadow at the top left, light edge at the bottom right. */
	static void inset(Graphics graphics, int x, int y, int w, int h) {
		Graphics g = graphics.create();
		g.setColor(new Color(9, 10, 14)); g.fillRect(x, y, w, h);
		g.setColor(Color.BLACK); g.drawLine(x, y, x + w - 1, y); g.drawLine(x, y, x, y + h - 1);
		g.setColor(EDGE); g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1); g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
		g.dispose();
	}

	/** A new framed panel image of the given size, in place of a classic backdrop. */
	static BufferedImage panel(int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.createGraphics(); frame(g, 0, 0, w, h); g.dispose();
		return image;
	}

	/** True for classic keys whose art is a whole background, which the theme replaces by a panel. */
	static boolean backdrop(String key) {
		return Set.of("BigPanelBkg.Picture", "LabBackground.Picture", "AltarBackground.Picture").contains(key);
	}

	/** The classic (green and brown) button art turned purple, keeping its brightness and transparency. */
	static Icon purple(ImageIcon icon) {
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.createGraphics(); icon.paintIcon(null, g, 0, 0); g.dispose();
		float[] hsb = new float[3];
		for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
			int argb = image.getRGB(x, y); Color.RGBtoHSB(argb >>> 16 & 255, argb >>> 8 & 255, argb & 255, hsb);
			// The hue is fixed at .76. Saturation and brightness come from the pixel, and the
			// alpha byte is kept.
			image.setRGB(x, y, argb & 0xff000000 | Color.HSBtoRGB(.76f, hsb[1], hsb[2]) & 0xffffff);
		}
		return new ImageIcon(image);
	}

	/** The themed icon for a classic button cut from the reference sheet, or null when the key is not covered.
	 *  The sheet's layout is not in the repository, so no key is covered and buttons fall back to {@link #purple}. */
	static Icon referenceIcon(BufferedImage reference, String key, int w, int h) {
		return null;
	}

	/** An icon of outW x outH cut from a rectangle of the source; the part outside the source stays transparent. Null without a source. */
	static Icon crop(BufferedImage source, int x, int y, int w, int h, int outW, int outH) {
		if (source == null) return null;
		BufferedImage image = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_ARGB);
		// Only the part of the rectangle inside the source is drawn. The rest of the output stays
		// transparent.
		Rectangle part = new Rectangle(x, y, w, h).intersection(new Rectangle(source.getWidth(), source.getHeight()));
		if (!part.isEmpty()) {
			Graphics2D g = image.createGraphics(); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			// The clipped part lands at its proportional place in the output. For example, x -10,
			// w 40 and outW 80 with the part starting at 0 put it at output x 20.
			g.drawImage(source, (part.x - x) * outW / w, (part.y - y) * outH / h, (part.x + part.width - x) * outW / w, (part.y + part.height - y) * outH / h,
					part.x, part.y, part.x + part.width, part.y + part.height, null);
			g.dispose();
		}
		return new ImageIcon(image);
	}

	static Icon navigation(String label, int size) {
		return ActionSymbols.icon(art, label, size);
	}

	/** Icons of the personal-service cards: create clan, appearance, personal artifacts, change name. */
	static Icon serviceIcon(int index) {
		// The index must be 0 to 3, and anything else throws.
		return ActionSymbols.icon(art, List.of("Clan", "Appearance", "Personal artifacts", "Change name").get(index), 64);
	}

	static Icon staffIcon(String command) {
		return ActionSymbols.icon(art, command, 32);
	}
}
