/*
 * Builds an offline atlas by feeding a LiveWorldMap the same MAP_BEGIN, MAP_CELL and MAP_END
 * frames it takes from a live feed, one cell for each data row of world.tsv. open shows the result
 * in a modeless dialog. If reading or parsing fails, the component is a label with the error text
 * instead of a map.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Dialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.melvazo.net.Wire;

/** Offline world atlas built from the bundled world table. */
final class HistoricalAtlas {
	static JComponent create(Path gameDirectory) {
		// The second argument is a no-op callback, so nothing is passed on in offline mode.
		LiveWorldMap atlas = new LiveWorldMap(gameDirectory, (term, url) -> {});
		try {
			atlas.accept(Wire.of("MAP_BEGIN"));
			// Blank rows and rows starting with # are skipped.
			for (String row : Files.readAllLines(gameDirectory.resolve("assets/titan/world.tsv"))) if (!row.isBlank() && !row.startsWith("#")) {
				// Column 5 holds comma-separated colon pairs, and the part after each colon is
				// collected; for example, "a:Sun,b:Moon" gives "Sun,Moon". A row with too few
				// columns, or a pair without a colon, throws and ends in the error label.
				String[] p = row.split("\t", -1); String cultNames = String.join(",", Arrays.stream(p[5].split(",")).filter(e -> !e.isEmpty()).map(e -> e.split(":")[1]).toList());
				atlas.accept(Wire.of("MAP_CELL", p[0], p[1], p[2], p[3], p[4], p[6], cultNames, p[5], p[7], p[8], p[9], true, p[10]));
			}
			// The position is set before MAP_END, and the map is then marked disconnected so it
			// acts as a read-only atlas.
			atlas.position(1998); atlas.accept(Wire.of("MAP_END")); atlas.setConnected(false);
			atlas.status.setText("Offline Titan atlas — connect to walk or view live creatures.");
			return atlas;
		} catch (Exception exception) { return new JLabel("Titan atlas unavailable: " + exception.getMessage()); }
	}

	static void open(Component parent, Path gameDirectory) {
		JDialog dialog = new TitanDialog(SwingUtilities.getWindowAncestor(parent), "TitanSwords & Sorcery — World Atlas", Dialog.ModalityType.MODELESS);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setContentPane(create(gameDirectory)); dialog.setSize(1100, 760); dialog.setLocationRelativeTo(parent); dialog.setVisible(true);
	}
}
