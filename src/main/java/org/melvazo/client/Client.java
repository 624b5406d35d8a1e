/*
 * Starts the desktop client: reads settings from system properties and a per-account
 * client.properties, refuses to start without a server certificate fingerprint while TLS is
 * required, then builds the window on the Swing event thread. The undecorated window has a drawn
 * title bar that drags, minimizes and closes it; closing disposes the frame, and the resulting
 * windowClosed event shuts down the connection panel and the optional update checker.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class Client {
    public static void main(String[] commandLine) throws Exception {
        System.setProperty("sun.java2d.d3d", "false");
        // ds.userhome defaults to the installation directory, so without it preferences are read
        // and written next to the program.
        Path installation = Path.of(System.getProperty("ds.home", ".")), account = Path.of(System.getProperty("ds.userhome", installation.toString()));
        Properties preferences = new Properties();
        if (Files.exists(account.resolve("client.properties"))) try (var input = Files.newBufferedReader(account.resolve("client.properties"))) { preferences.load(input); }
        // Drop host, port and update URL overrides left in older client.properties files.
        Path personal = account.resolve("client.properties");
        boolean legacy = preferences.containsKey("host") || preferences.containsKey("port") || preferences.containsKey("updates.url");
        preferences.remove("host"); preferences.remove("port"); preferences.remove("updates.url");
        // The file is rewritten only when a legacy key was present, and a failed write is ignored,
        // so the keys are simply dropped again on the next start.
        if (legacy) try (var output = Files.newBufferedWriter(personal)) { preferences.store(output, "Titan client preferences"); } catch (IOException ignored) { }
        int port = Integer.getInteger("ds.port", 7777);
        String host = System.getProperty("ds.host", "203.0.113.10"), certificateFingerprint = preferences.getProperty("tls.certificateSha256", "").strip();
        // tls.required defaults to true, so a missing or blank fingerprint stops startup before
        // any window appears unless the file sets it to false.
        if (Boolean.parseBoolean(preferences.getProperty("tls.required", "true")) && certificateFingerprint.isEmpty())
            throw new IllegalStateException("Missing server certificate fingerprint");
        DesktopBranding.refresh(installation);
        // Everything below creates or changes Swing components, so it runs on the event dispatch
        // thread.
        SwingUtilities.invokeLater(() -> {
            TitanTheme.install(installation);
            JFrame app = new JFrame(Boolean.getBoolean("ds.preview") ? "TitanSwords & Sorcery — UI REVIEW" : "TitanSwords & Sorcery");
            ClientPanel panel = new ClientPanel(installation, host, port, certificateFingerprint);
            if (Boolean.getBoolean("ds.preview")) panel.updateStatus(100, "UI review — automatic updates disabled");
            // Automatic updates run only when the launcher passes ds.install.
            ClientUpdates updates = System.getProperty("ds.install") == null ? null : new ClientUpdates(
                    Path.of(System.getProperty("ds.install")), System.getProperty("ds.updates", "http://203.0.113.10:7778/"), Long.parseLong(System.getProperty("ds.version", "1")), panel::updateStatus);
            // A missing or unreadable icon only leaves the default icon in place.
            try { app.setIconImage(ImageIO.read(installation.resolve("assets/classic/ApplicationIcon.png").toFile())); } catch (Exception ignored) { }
            // DISPOSE_ON_CLOSE makes windowClosed fire, including after the close button's dispose
            // call.
            app.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            app.addWindowListener(new java.awt.event.WindowAdapter() {
                public void windowClosed(java.awt.event.WindowEvent event) { panel.close(); if (updates != null) updates.close(); }
            });
            app.setUndecorated(true);
            JPanel shell = new JPanel(new BorderLayout());
            JPanel title = new JPanel(new BorderLayout()) { protected void paintComponent(java.awt.Graphics old) { TitanTheme.frame(old, 0, 0, getWidth(), getHeight()); } };
            JLabel name = new JLabel("  TitanSwords & Sorcery");
            name.setFont(new Font("Georgia", Font.PLAIN, 23)); title.setPreferredSize(new Dimension(100, 40)); title.add(name);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 4)); buttons.setOpaque(false);
            for (String symbol : new String[] {"−", "×"}) { JButton button = new JButton(symbol); button.setPreferredSize(new Dimension(29, 29)); button.addActionListener(event -> { if (symbol.equals("−")) app.setState(JFrame.ICONIFIED); else if (symbol.equals("□")) app.setExtendedState(app.getExtendedState() == JFrame.MAXIMIZED_BOTH ? JFrame.NORMAL : JFrame.MAXIMIZED_BOTH); else app.dispose(); }); buttons.add(button); }
            title.add(buttons, BorderLayout.EAST);
            // The press point is kept relative to the pressed component, and each drag moves the
            // window so that point stays under the cursor; dragging is ignored while maximized.
            var drag = new java.awt.event.MouseAdapter() { Point start; public void mousePressed(java.awt.event.MouseEvent event) { start = event.getPoint(); } public void mouseDragged(java.awt.event.MouseEvent event) { if (start != null && app.getExtendedState() != JFrame.MAXIMIZED_BOTH) { Point point = event.getLocationOnScreen(); app.setLocation(point.x - start.x, point.y - start.y); } } };
            title.addMouseListener(drag); title.addMouseMotionListener(drag); name.addMouseListener(drag); name.addMouseMotionListener(drag);
            shell.setBorder(BorderFactory.createEmptyBorder(0,0,6,6)); app.setResizable(false); shell.add(title, BorderLayout.NORTH); shell.add(panel); app.setContentPane(shell);
            // pack runs before the fixed 1360 by 940 size is set, and that size is also the
            // minimum of a window that cannot be resized.
            app.pack(); app.setSize(new Dimension(1360, 940));
            app.setMinimumSize(new Dimension(1360, 940));
            TitanTheme.apply(shell);
            ScreenFit.fit(app, shell, new Dimension(1360, 940));
            // The login dialog is requested only after the window is built and sized.
            panel.showLoginDialog();
        });
    }
}
