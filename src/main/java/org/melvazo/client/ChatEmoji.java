/*
 * Emoji support for chat. SYMBOLS and NAMES are parallel arrays of 56 entries, where the same
 * index names the same emoji. icon turns a symbol into a cached image, taken from a GIF file or
 * from scaled skin artwork. insert writes text into a styled document with known symbols shown as
 * icons, and button and show supply a picker and keyboard shortcuts for a text field. expand
 * rewrites typed :name: codes and smileys into symbols.
 */
package org.melvazo.client;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;

final class ChatEmoji {
    static final String[] SYMBOLS = { "☺", "😀", "😁", "😂", "😉", "😍", "😎", "😢", "😡", "😮", "😴", "😈", "❤", "👍", "👎", "👏", "🎉", "⚔", "🔥", "❄", "⚡", "☀", "☾", "💀", "☯", "✝", "☥", "🔱", "🛡", "👑", "🏹", "🪓", "🔨", "🗡", "🐉", "🐺", "🦊", "🐾", "🌹", "🍀", "💎", "🪙", "🎣", "🌱", "🧪", "📜", "🔑", "🏰", "🚢", "🧙", "👻", "🙏", "💪", "🍻", "🤝", "💔" };
    static final String[] NAMES = { "smile", "happy", "grin", "laugh", "wink", "love", "cool", "cry", "angry", "surprised", "sleep", "devil", "heart", "yes", "no", "clap", "party", "swords", "fire", "ice", "lightning", "sun", "moon", "skull", "order", "faith", "ankh", "trident", "shield", "crown", "bow", "axe", "hammer", "dagger", "dragon", "wolf", "fox", "pet", "rose", "luck", "titanium", "gold", "fishing", "seed", "potion", "scroll", "key", "castle", "boat", "mage", "ghost", "pray", "strong", "cheers", "handshake", "brokenheart" };
    /**
     * Cache shared by insert, button and show; each symbol is resolved at most once after a
     * successful load.
     */
    static final Map<String, ImageIcon> ICONS = new HashMap<>();

    static ImageIcon icon(String symbol) {
        return ICONS.computeIfAbsent(symbol, key -> {
            int index = Arrays.asList(SYMBOLS).indexOf(key);
            // GIFs are looked up by array index under the ds.home property, or the working
            // directory when it is unset, so 😀 (index 1) reads assets/classic/emoji/1.gif.
            Path gif = Path.of(System.getProperty("ds.home", ".")).resolve("assets/classic/emoji/" + index + ".gif");
            if (Files.isRegularFile(gif)) return new ImageIcon(gif.toString());
            // Without a GIF, fall back to themed skin artwork scaled into a 28x28 icon.
            String[] assets = { "forged-order", "forged-staff-pastor", "forged-sanctuary", "item-titan41-459.png", "forged-gold-armour", "LeaderIcon.Picture", "forged-warrior", "item-titan41-001.png", "item-titan41-455.png", "item-titan41-005.png", "item-titan41-219.png", "familiar-wolf.jpg", "familiar-polar-fox.jpg", "forged-pet-guild", "item-titan41-464.png", "forged-gold-alchemist", "item-titan41-467.png", "forged-bank", "forged-fishing", "item-titan41-204.png", "forged-titanium-alchemist", "forged-scrolls", "forged-gold-jewellery", "forged-sanctuary", "forged-ship", "forged-magic-school", "TrupSelf.Picture", "forged-staff-pastor", "forged-warrior", "forged-bar", "forged-staff-helper", "item-titan41-052.png" };
            // Index minus 24, clamped to the 32 assets: 🐺 at index 35 uses assets[11], and every
            // index from 0 to 24 uses assets[0].
            var asset = EmojiSkin.SKIN.image(assets[Math.max(0, Math.min(assets.length - 1, index - 24))]);
            // Throwing here leaves nothing in the cache, so a later call for the same symbol tries
            // again.
            if (asset == null) throw new IllegalStateException("Missing themed emoji artwork: " + key);
            BufferedImage image = new BufferedImage(28, 28, BufferedImage.TYPE_INT_ARGB);
            var g = image.createGraphics(); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // Fits the asset inside 28x28 while keeping its aspect ratio and centres it: a 56x28
            // asset scales by 0.5 to 28x14 and is drawn at y = 7.
            double scale = Math.min(28.0 / asset.getWidth(), 28.0 / asset.getHeight());
            int width = (int) (asset.getWidth() * scale), height = (int) (asset.getHeight() * scale); g.drawImage(asset, (28 - width) / 2, (28 - height) / 2, width, height, null); g.dispose();
            return new ImageIcon(image);
        });
    }
    /**
     * Holder class, so the shared skin is built only when SKIN is first used.
     */
    static final class EmojiSkin { static final ClassicSkin SKIN = new ClassicSkin(Path.of(System.getProperty("ds.home", "."))); }

    /**
     * The walk goes by code point, so two-char emoji such as 😀 count as one symbol. Plain text
     * before each symbol is flushed as one run, and the symbol keeps its character in the document
     * with the icon set as an attribute.
     */
    static void insert(javax.swing.text.StyledDocument document, String text, javax.swing.text.AttributeSet base) throws BadLocationException {
        int start = 0;
        for (int index = 0; index < text.length();) {
            String symbol = new String(Character.toChars(text.codePointAt(index)));
            ImageIcon icon = Arrays.asList(SYMBOLS).contains(symbol) ? icon(symbol) : null;
            if (icon != null) {
                if (index > start) document.insertString(document.getLength(), text.substring(start, index), base);
                var image = new javax.swing.text.SimpleAttributeSet(base);
                StyleConstants.setIcon(image, icon); document.insertString(document.getLength(), symbol, image); start = index + symbol.length();
            }
            index += symbol.length();
        }
        // Flushes whatever plain text follows the last icon.
        if (start < text.length()) document.insertString(document.getLength(), text.substring(start), base);
    }

    static JButton button(JTextField input) {
        JButton button = new JButton(icon("☺"));
        button.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 14));
        button.setMargin(new java.awt.Insets(0, 0, 0, 0));
        button.setToolTipText("Emojis [Ctrl+E] · Ctrl+Alt+1\u20139 quick inserts · :name:");
        // Ctrl+E opens the same picker as the button.
        input.getInputMap().put(KeyStroke.getKeyStroke("ctrl E"), "emoji-picker");
        input.getActionMap().put("emoji-picker", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) { show(button, input); }
        });
        for (int slot = 0; slot < 9; slot++) {
            int number = slot;
            // Ctrl+Alt+1 to 9 insert SYMBOLS[0] to SYMBOLS[8] at the caret, replacing any
            // selection.
            input.getInputMap().put(KeyStroke.getKeyStroke("ctrl alt " + (slot + 1)), "emoji-" + slot);
            input.getActionMap().put("emoji-" + slot, new AbstractAction() {
                @Override public void actionPerformed(ActionEvent event) { input.replaceSelection(SYMBOLS[number]); }
            });
        }
        button.addActionListener(event -> show(button, input));
        return button;
    }

    static void show(javax.swing.JComponent owner, JTextField input) {
        // Zero rows with 8 columns lets the grid grow as many rows as the symbol count needs.
        JPopupMenu menu = new JPopupMenu(); menu.setLayout(new GridLayout(0, 8));
        for (String symbol : SYMBOLS) {
            var item = new JMenuItem(icon(symbol));
            item.setToolTipText(":" + NAMES[Arrays.asList(SYMBOLS).indexOf(symbol)] + ":");
            item.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 20));
            item.addActionListener(e -> { input.replaceSelection(symbol); input.requestFocusInWindow(); }); menu.add(item);
        }
        // A negative y equal to the menu's height opens the popup just above the owner.
        menu.show(owner, 0, -menu.getPreferredSize().height);
    }

    static String expand(String text) {
        // Named codes are replaced first, then the ASCII smileys; matching is case-sensitive, so
        // ":fire: :)" becomes "🔥 ☺".
        for (int index = 0; index < NAMES.length; index++) text = text.replace(":" + NAMES[index] + ":", SYMBOLS[index]);
        return text.replace(":-)", "☺").replace(":)", "☺").replace(";)", "😉").replace(":D", "😁").replace(":(", "😢");
    }
}
