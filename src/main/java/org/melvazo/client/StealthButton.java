/*
 * Paints a button with its own dark face, emblem and "Stealth" label in place of Swing's default
 * look. active() stores the on/off state as the selected flag, which paintComponent reads to pick
 * a white or accent outline and whether to add a corner dot.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JButton;

final class StealthButton extends JButton {
    StealthButton(){setName("Stealth [H]");setMargin(new Insets(0,0,0,0));setFocusPainted(false);setContentAreaFilled(false);setBorderPainted(false);active(false);}
    /**
     * The accessible name is copied from the tooltip, so both carry the same ON/OFF text.
     */
    void active(boolean on){setSelected(on);setToolTipText("Stealth [H] — "+(on?"ON":"OFF"));getAccessibleContext().setAccessibleName(getToolTipText());}
    /**
     * Draws on a copy of the Graphics that is disposed at the end, so hints and paints never reach
     * the caller; all positions are fixed pixels, not scaled to the button size.
     */
    @Override protected void paintComponent(Graphics graphics){Graphics2D g=(Graphics2D)graphics.create();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);int w=getWidth(),h=getHeight();g.setPaint(new GradientPaint(0,0,new Color(67,34,92),0,h,new Color(12,12,20)));g.fillRoundRect(1,1,w-3,h-3,6,6);g.setColor(isSelected()?Color.WHITE:TitanTheme.ACCENT);g.drawRoundRect(1,1,w-3,h-3,6,6);g.setColor(new Color(142,126,155));g.drawRoundRect(4,4,w-9,h-9,5,5);g.setPaint(new GradientPaint(12,10,new Color(214,188,246),37,39,new Color(73,38,114)));g.fillPolygon(new int[]{25,35,40,34,16,10,15},new int[]{7,16,38,42,42,38,16},7);g.setColor(new Color(8,8,14));g.fillOval(16,17,19,23);g.setColor(new Color(218,170,255));g.drawLine(19,27,23,28);g.drawLine(28,28,31,26);g.setFont(new Font("Georgia",Font.BOLD,16));g.setColor(TitanTheme.TEXT);g.drawString("Stealth",51,29);if(isSelected()){g.setColor(TitanTheme.ACCENT);g.fillOval(w-14,10,5,5);}g.dispose();}
}
