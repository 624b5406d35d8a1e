/*
 * Shows a 28x28 round badge whose colour and glyph follow a zone mode string; update swaps the
 * mode and the tooltip and repaints.
 */
package org.melvazo.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.JLabel;

final class ZoneBadge extends JLabel
{
    /**
     * Compared against PEACE, RELIGION, WAR, CHAOS, ORDER and UNKNOWN. Any other value gets the
     * gray accent and the crossed-lines glyph.
     */
    String mode = "UNKNOWN";

    ZoneBadge()
    {
        setPreferredSize(new Dimension(28, 28));
        setToolTipText("Zone information unavailable — connect to the updated server.");
        getAccessibleContext().setAccessibleName("Zone status");
    }

    void update(String mode, String tooltip)
    {
        this.mode = mode;
        setToolTipText(tooltip);
        getAccessibleContext().setAccessibleDescription(tooltip);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics)
    {
        // Drawing on a copy keeps antialiasing, stroke and font changes out of the Swing graphics
        // context.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color accent = switch (mode)
        {
            case "PEACE" -> new Color(137, 231, 176);
            case "RELIGION" -> new Color(207, 159, 255);
            case "WAR", "CHAOS" -> new Color(255, 124, 116);
            case "ORDER" -> new Color(239, 203, 128);
            default -> Color.GRAY;
        };
        g.setColor(new Color(17, 15, 23, 235));
        g.fillOval(1, 1, 26, 26);
        g.setColor(TitanTheme.EDGE);
        g.setStroke(new BasicStroke(2));
        g.drawOval(1, 1, 26, 26);
        g.setColor(accent);
        // PEACE and ORDER share the shield outline, with a check mark for PEACE and an exclamation
        // mark for ORDER inside it.
        if (mode.equals("PEACE") || mode.equals("ORDER"))
        {
            g.drawPolygon(new Polygon(new int[]{7, 14, 21, 20, 14, 8}, new int[]{7, 5, 7, 17, 23, 17}, 6));
            if (mode.equals("PEACE"))
            {
                g.drawLine(10, 13, 13, 16);
                g.drawLine(13, 16, 18, 10);
            } else
            {
                g.drawLine(14, 10, 14, 15);
                g.fillOval(13, 18, 2, 2);
            }
        } else if (mode.equals("RELIGION"))
        {
            g.drawOval(7, 7, 14, 14);
            g.drawLine(14, 4, 14, 24);
            g.drawLine(4, 14, 24, 14);
            g.fillOval(11, 11, 6, 6);
        } else if (mode.equals("UNKNOWN"))
        {
            g.setFont(new Font("Serif", Font.BOLD, 18));
            g.drawString("?", 10, 21);
        } else
        {
            g.drawLine(7, 6, 21, 22);
            g.drawLine(21, 6, 7, 22);
            g.drawLine(5, 17, 11, 22);
            g.drawLine(17, 22, 23, 17);
        }
        g.dispose();
    }
}
