/*
 * Shrinks a fixed-size window so it fits the usable screen area. fit measures the window's screen
 * minus its insets, gets a factor from scale and, when that factor is below 1, swaps the content
 * pane for the JLayer built by layer. That layer keeps the content laid out at design size, paints
 * it scaled down and sends mouse input on its glass pane back to the unscaled components.
 */
package org.melvazo.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.LayerUI;

final class ScreenFit {
    /**
     * The factor is the tighter of the width and height ratios after a 12-pixel margin, capped at
     * 1 so windows never grow; for a 1000×800 design on 812×612 usable space, 800/1000 = 0.8 and
     * 600/800 = 0.75, giving 0.75.
     */
    static double scale(Dimension design, Rectangle usable) {
        return Math.min(1, Math.min((double) (usable.width - 12) / design.width, (double) (usable.height - 12) / design.height));
    }
    static void fit(Window w, JComponent content, Dimension design) {
        Rectangle bounds = w.getGraphicsConfiguration().getBounds();
        Insets in = Toolkit.getDefaultToolkit().getScreenInsets(w.getGraphicsConfiguration());
        Rectangle usable = new Rectangle(bounds.x + in.left, bounds.y + in.top, bounds.width - in.left - in.right, bounds.height - in.top - in.bottom);
        double k = scale(design, usable);
        w.setMinimumSize(new Dimension(0, 0));
        // At factor 1 the original content pane stays; only a JFrame or JDialog gets the scaled
        // layer, and other windows are just resized and moved.
        if (k < 1) {
            JLayer<JComponent> scaled = layer(content, design, k);
            if (w instanceof JFrame f) f.setContentPane(scaled);
            else if (w instanceof JDialog d) d.setContentPane(scaled);
        }
        // The size is design size times the factor, rounded down: 0.75 on 1000×800 gives 750×600,
        // which is then centred in the usable area.
        w.setSize((int) Math.floor(design.width * k), (int) Math.floor(design.height * k));
        w.setLocation(usable.x + (usable.width - w.getWidth()) / 2, usable.y + (usable.height - w.getHeight()) / 2);
    }
    static JLayer<JComponent> layer(JComponent content, Dimension design, double k) {
        LayerUI<JComponent> ui = new LayerUI<>() {
            boolean forwarding;
            Component pressed;

            public void doLayout(JLayer<? extends JComponent> layer) {
                // The content keeps its full design bounds whatever the layer's size, so its own
                // layout and hit testing stay in design coordinates, while the glass pane covers
                // the scaled layer to catch input.
                content.setBounds(0, 0, design.width, design.height);
                layer.getGlassPane().setBounds(0, 0, layer.getWidth(), layer.getHeight());
            }
            public void paint(Graphics g, JComponent component) {
                // Drawing on a copy keeps the scale out of the caller's Graphics.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.scale(k, k);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                content.paint(g2);
                g2.dispose();
            }
            // The event mask routes mouse, motion and wheel events to the process methods below;
            // uninstallUI clears it again.
            public void installUI(JComponent component) {
                super.installUI(component);
                ((JLayer<?>) component).setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
            }
            public void uninstallUI(JComponent component) {
                ((JLayer<?>) component).setLayerEventMask(0);
                super.uninstallUI(component);
            }
            protected void processMouseEvent(MouseEvent e, JLayer<? extends JComponent> layer) {
                forward(e, layer);
            }
            protected void processMouseMotionEvent(MouseEvent e, JLayer<? extends JComponent> layer) {
                forward(e, layer);
            }
            protected void processMouseWheelEvent(MouseWheelEvent e, JLayer<? extends JComponent> layer) {
                forward(e, layer);
            }
            // Maps a glass-pane mouse event back to unscaled coordinates and re-dispatches it to the real component.
            private void forward(MouseEvent event, JLayer<? extends JComponent> layer) {
                // The flag stops re-entry while a translated event is being dispatched inside the
                // layer, and only events aimed at the glass pane are mapped.
                if (forwarding || event.getComponent() != layer.getGlassPane()) return;
                // Dividing by k maps a glass-pane point to design coordinates: with k 0.75, (300,
                // 150) becomes (400, 200).
                Point p = new Point((int) (event.getX() / k), (int) (event.getY() / k));
                Component target = SwingUtilities.getDeepestComponentAt(content, p.x, p.y);
                // The component under a press is remembered so drags and the release reach it even
                // after the pointer leaves it; it is cleared only after the release has been
                // dispatched.
                if (event.getID() == MouseEvent.MOUSE_PRESSED) pressed = target;
                if (event.getID() == MouseEvent.MOUSE_RELEASED || event.getID() == MouseEvent.MOUSE_DRAGGED) if (pressed != null) target = pressed;
                if (target == null) return;
                Point converted = SwingUtilities.convertPoint(content, p, target);
                MouseEvent translated = event instanceof MouseWheelEvent wheel
                        ? new MouseWheelEvent(target, event.getID(), event.getWhen(), event.getModifiersEx(), converted.x, converted.y, event.getXOnScreen(), event.getYOnScreen(), event.getClickCount(), event.isPopupTrigger(), wheel.getScrollType(), wheel.getScrollAmount(), wheel.getWheelRotation(), wheel.getPreciseWheelRotation())
                        : new MouseEvent(target, event.getID(), event.getWhen(), event.getModifiersEx(), converted.x, converted.y, event.getXOnScreen(), event.getYOnScreen(), event.getClickCount(), event.isPopupTrigger(), event.getButton());
                // The target's cursor is copied to the glass pane, the component actually under
                // the pointer, and the original event is consumed even if dispatch throws.
                forwarding = true;
                try {
                    target.dispatchEvent(translated);
                    layer.getGlassPane().setCursor(target.getCursor());
                } finally {
                    forwarding = false;
                    event.consume();
                }
                if (event.getID() == MouseEvent.MOUSE_RELEASED) pressed = null;
            }
        };
        JLayer<JComponent> layer = new JLayer<>(content, ui);
        layer.setPreferredSize(new Dimension((int) (design.width * k), (int) (design.height * k)));
        // Empty listeners make the glass pane a mouse event target, so input lands on it instead
        // of the content beneath.
        layer.getGlassPane().addMouseListener(new MouseAdapter() { });
        layer.getGlassPane().addMouseMotionListener(new MouseMotionAdapter() { });
        layer.getGlassPane().setVisible(true);
        // Periodic repaint keeps the scaled view in sync while the layer is displayable.
        Timer repaint = new Timer(100, event -> {
            if (layer.isShowing()) layer.repaint();
        });
        // The timer runs only while the layer is displayable, starting when it joins a displayable
        // hierarchy and stopping when it leaves one.
        layer.addHierarchyListener(event -> {
            if ((event.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0) {
                if (layer.isDisplayable()) repaint.start(); else repaint.stop();
            }
        });
        return layer;
    }
}
