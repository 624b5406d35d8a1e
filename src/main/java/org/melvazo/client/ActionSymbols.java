/*
 * Supplies round action-button icons, each cached per label and size in a static map. An icon
 * comes from the first source that works: a quarter of the replacements image (for four labels), a
 * 72×72 crop of the tiles image clipped to a circle, or a vector emblem drawn on a 64-unit grid.
 * The result for a key is fixed once created.
 */
package org.melvazo.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/** Icons for action buttons: cropped from artwork where available, drawn emblems otherwise. */
final class ActionSymbols
{
    private static final Map<String, Icon> cache = new HashMap<>();
    /**
     * Read only when an icon is first created, so setting it after a label and size are cached
     * does not change that icon.
     */
    static BufferedImage replacements;

    static Icon icon(BufferedImage tiles, String label, int size)
    {
        // Every label starting with "1-click" shares one entry and the "1-click" artwork. The
        // cache key joins label and size, e.g. "Attack" at 32 gives "Attack32".
        String key = label.startsWith("1-click") ? "1-click" : label;
        return cache.computeIfAbsent(key + size, ignored -> create(tiles, key, size));
    }

    private static Icon create(BufferedImage tiles, String label, int size)
    {
        // The list index chooses a quarter of the replacements width. For a 400-pixel-wide image,
        // "Clan" (index 2) scans columns 200 to 299.
        List<String> labels = List.of("Settings", "Grab", "Clan", "Exchange");
        int replacement = labels.indexOf(label);
        if (replacement >= 0 && replacements != null)
        {
            int w = replacements.getWidth(), left = w*replacement/4, right = w*(replacement + 1)/4;
            // Bounds start inverted so the first opaque pixel collapses them. If no pixel
            // qualifies they stay inverted and the check below falls through to the other sources.
            int minX = right, maxX = left, minY = replacements.getHeight(), maxY = 0;
            for (int y = 0; y < replacements.getHeight(); y++)
            for (int x = left; x < right; x++)
                if ((replacements.getRGB(x, y) >>> 24) > 40)
                {
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x); minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
            if (maxX >= minX && maxY >= minY)
                return TitanTheme.crop(replacements, minX, minY, maxX - minX + 1, maxY - minY + 1, size, size);
        }

        // Each pair is a centre point in tiles; the crop below takes the 72×72 square around it by
        // subtracting 36.
        int[] crop = null;
        switch (label)
        {
            case "Attack" -> crop = new int[] {326, 949};
            case "Protect" -> crop = new int[] {511, 949};
            case "Spells" -> crop = new int[] {602, 949};
            case "1-click" -> crop = new int[] {692, 949};
            case "Melee" -> crop = new int[] {784, 949};
            case "Players" -> crop = new int[] {965, 949};
            case "Group" -> crop = new int[] {420, 949};
            case "Powerups" -> crop = new int[] {875, 949};
            case "Quests" -> crop = new int[] {553, 1030};
            case "Skills" -> crop = new int[] {645, 1030};
            case "Help" -> crop = new int[] {736, 1030};
            case "Inventory" -> crop = new int[] {371, 1030};
            case "Trade" -> crop = new int[] {462, 1030};
            case "Enter" -> crop = new int[] {827, 1030};
            case "Inspect" -> crop = new int[] {918, 1030};
            default -> {}
        }
        if (crop != null && tiles != null)
        {
            final Icon icon = TitanTheme.crop(tiles, crop[0] - 36, crop[1] - 36, 72, 72, size, size);
            return new Icon()
            {
                @Override public int getIconWidth() { return size; }
                @Override public int getIconHeight() { return size; }
                @Override public void paintIcon(Component c, Graphics g, int x, int y)
                {
                    // Drawing on a copy keeps the circular clip from affecting the caller's
                    // Graphics, and dispose releases the copy.
                    Graphics2D g2 = (Graphics2D)g.create();
                    g2.clip(new Ellipse2D.Double(x, y, size, size));
                    icon.paintIcon(c, g2, x, y);
                    g2.dispose();
                }
            };
        }

        return new Icon()
        {
            @Override public int getIconWidth() { return size; }
            @Override public int getIconHeight() { return size; }
            @Override public void paintIcon(Component c, Graphics g, int x, int y)
            {
                Graphics2D g2 = (Graphics2D)g.create();
                // Scaling by size/64 lets the emblem use fixed coordinates in a 64×64 box; at size
                // 32 every length is halved.
                g2.translate(x, y); g2.scale(size / 64.0, size / 64.0);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // With tiles present a fixed region is drawn as a circular backdrop before the
                // dark disc and emblem.
                if (tiles != null)
                {
                    g2.clip(new Ellipse2D.Double(0, 0, 64, 64));
                    g2.drawImage(tiles, 0, 0, 64, 64, 290, 913, 362, 985, null);
                }
                g2.setPaint(new RadialGradientPaint(30, 24, 27, new float[] {0, 1}, new Color[] {new Color(61, 34, 86), new Color(9, 8, 16)}));
                g2.fillOval(10, 10, 44, 44);
                g2.setPaint(new GradientPaint(16, 13, new Color(240, 220, 255), 44, 49, new Color(164, 119, 219)));
                g2.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

                // Labels with no case here get the default star. Other labels reach this switch
                // too when their artwork source is missing.
                switch (label)
                {
                    case "Grab" -> {
                        g2.drawRoundRect(21, 30, 22, 21, 8, 8);
                        g2.drawLine(21, 36, 15, 28); g2.drawLine(15, 28, 13, 31); g2.drawLine(13, 31, 23, 47);
                        for (int i = 0; i < 4; i++) g2.drawLine(22 + i*6, 34, 22 + i*6, i == 0 || i == 3 ? 23 : 18);
                        g2.drawLine(47, 15, 47, 25); g2.drawLine(43, 20, 51, 20);
                    }
                    case "Clan" -> {
                        g2.drawLine(18, 14, 18, 51);
                        g2.fillPolygon(new int[] {21, 46, 46, 34, 21}, new int[] {16, 16, 40, 34, 40}, 5);
                        g2.setColor(new Color(60, 30, 89)); g2.drawLine(29, 23, 38, 30); g2.drawLine(38, 23, 29, 30);
                    }
                    case "Map" -> {
                        g2.drawOval(17, 17, 30, 30);
                        g2.fillPolygon(new int[] {32, 37, 32, 27}, new int[] {12, 32, 52, 32}, 4);
                        g2.drawLine(12, 32, 52, 32); g2.drawLine(21, 21, 43, 43); g2.drawLine(43, 21, 21, 43);
                    }
                    default -> {
                        // Eight quarter-turn-of-a-half rotations (π/4 each) about the centre stamp
                        // eight rays; together they make a full turn, so the following ovals draw
                        // unrotated.
                        for (int i = 0; i < 8; i++) { g2.rotate(Math.PI/4, 32, 32); g2.fillRect(29, 13, 6, 10); }
                        g2.fillOval(20, 20, 24, 24); g2.setColor(new Color(35, 20, 52)); g2.fillOval(27, 27, 10, 10);
                    }
                }
                g2.dispose();
            }
        };
    }
}
