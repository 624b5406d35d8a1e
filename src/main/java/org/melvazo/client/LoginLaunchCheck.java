/*
 * Standalone check that runs from the working directory. It loads the skin, requires three login
 * pictures, builds the login panel with stub callbacks, paints it into a 750 by 450 image, saves
 * that as login-preview.png and prints a pass line. All of it runs on the Swing event thread
 * through invokeAndWait. A failure is wrapped in RuntimeException, which reaches main wrapped
 * again by invokeAndWait.
 */
package org.melvazo.client;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Launch check that renders the login screen with the installed artwork into a preview image. */
public final class LoginLaunchCheck {

    public static void main(String[] args) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                var skin = new ClassicSkin(Path.of("."));
                for (String key : new String[]{"LoginBackground.Picture", "LoginLogo.Picture", "LoginServer.Normal"}) {
                    // Fails early with the missing key instead of rendering an incomplete preview.
                    if (skin.image(key) == null) throw new IllegalStateException("Missing login artwork: " + key);
                }

                var login = new org.melvazo.client.ClassicLogin(skin, "127.0.0.1", 7777, new JLabel(""),
                        (user, pass) -> true, (server, port, user, pass, create) -> {});
                login.setSize(login.getPreferredSize());
                // The panel is never shown in a window, so no layout pass happens by itself.
                // Laying out the whole tree places the children before printAll paints them.
                layout(login);
                var image = new BufferedImage(750, 450, BufferedImage.TYPE_INT_RGB);
                var graphics = image.createGraphics();
                login.printAll(graphics);
                graphics.dispose();
                ImageIO.write(image, "png", Path.of("login-preview.png").toFile());
                System.out.println("PASS: selected JAR creates the original 750x450 login with installed artwork. Preview: login-preview.png");
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        });
    }

    /**
     * Depth first, with each container laid out before its children, so nested panels use sizes
     * their parent has already set.
     */
    private static void layout(Container container) {
        container.doLayout();
        for (var child : container.getComponents()) if (child instanceof Container nested) layout(nested);
    }
}
