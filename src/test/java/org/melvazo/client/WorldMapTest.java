/*
 * Drives LiveWorldMap on the Swing event thread with synthetic mouse and wheel events, reading its
 * package-visible fields (scene, scale, centreX, centreY, status, selected) inside edt. The
 * offline atlas is opened from the working directory and checked for its rooms, drawing, click
 * selection, drag panning and wheel zoom. The live map is fed MAP_BEGIN, MAP_CELL and MAP_END
 * frames to check floor switching, and whether walk and creature requests reach the sink before
 * and after setConnected(true). pixel recomputes screen points from the current scale and centre,
 * so it must be called again after any pan or zoom.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.melvazo.client.SwingDriver.all;
import static org.melvazo.client.SwingDriver.edt;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.melvazo.net.Wire;

class WorldMapTest {
	/** The pixel at the centre of a room as the map draws it now. */
	private static Point pixel(LiveWorldMap map, int room) {
		Point cell = map.scene.positions.get(room);
		// The height of the map's first child is taken off before centring vertically, while the
		// horizontal centre uses the full width.
		int areaHeight = map.getHeight() - map.getComponent(0).getHeight();
		// The .5 moves from the cell's corner to its middle: a cell at x 3 with centreX 3.5 lands
		// exactly at width / 2, and each cell away from the centre adds one scale of pixels.
		return new Point((int) Math.round((cell.x + .5 - map.centreX) * map.scale + map.getWidth() / 2.0), (int) Math.round((cell.y + .5 - map.centreY) * map.scale + areaHeight / 2.0));
	}

	private static void mouse(LiveWorldMap map, int id, Point at, int clicks) {
		// Button 1, no modifiers; clicks is the click count, so passing 2 gives the double-click
		// the live test relies on.
		map.dispatchEvent(new MouseEvent(map, id, System.currentTimeMillis(), 0, at.x, at.y, clicks, false, MouseEvent.BUTTON1));
	}

	@Test
	void offlineAtlasShowsTheShippedWorldWithPanningAndZoom() throws Exception {
		LiveWorldMap map = edt(() -> {
			HistoricalAtlas.open(new JPanel(), Path.of("."));
			// open is expected to show a TitanDialog before returning; the first LiveWorldMap
			// found inside it is the one under test.
			for (Window window : Window.getWindows()) if (window.isShowing() && window instanceof TitanDialog dialog) return all(dialog, LiveWorldMap.class).get(0);
			throw new AssertionError("No atlas window");
		});
		edt(() -> {
			// The data under the working directory is expected to hold exactly rooms 100 to 112,
			// both ends included.
			assertEquals(IntStream.rangeClosed(100, 112).boxed().collect(Collectors.toSet()), map.nodes.keySet());
			assertEquals("Test star", map.nodes.get(100).name());
			assertFalse(map.up.isEnabled() || map.down.isEnabled(), "the shipped world has one floor");
			Point star = pixel(map, 100);
			// Painting into an image of the component's own size lets the test read the colour
			// under the star's centre and compare it with the background.
			BufferedImage shown = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
			map.paint(shown.createGraphics());
			assertNotEquals(TitanMapTiles.BACK.getRGB(), shown.getRGB(star.x, star.y), "the star's tile is drawn");
			mouse(map, MouseEvent.MOUSE_CLICKED, star, 1);
			assertTrue(map.status.getText().contains("Test star"), map.status.getText());

			// Dragging two cells' width (2 × scale pixels) to the right should move the room's
			// pixel by exactly that much.
			Point moved = new Point(star.x + (int) (2 * map.scale), star.y);
			mouse(map, MouseEvent.MOUSE_PRESSED, star, 1);
			mouse(map, MouseEvent.MOUSE_DRAGGED, moved, 0);
			assertEquals(moved, pixel(map, 100), "the map follows the drag");
			// The old point now lies two cells off the star, so a click there is expected to clear
			// the selection to -1.
			mouse(map, MouseEvent.MOUSE_CLICKED, star, 1);
			assertEquals(-1, map.selected, "nothing is drawn where the star was");

			double scale = map.scale;
			// A wheel rotation of -1 is expected to zoom in by a factor of 1.25; the delta allows
			// for floating-point error.
			map.dispatchEvent(new MouseWheelEvent(map, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, moved.x, moved.y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
			assertEquals(scale * 1.25, map.scale, 1e-9);
			mouse(map, MouseEvent.MOUSE_CLICKED, pixel(map, 102), 1);
			assertTrue(map.status.getText().contains("Test training hall"), map.status.getText());
			// Disposing the atlas window keeps later Window.getWindows lookups from finding it.
			SwingUtilities.getWindowAncestor(map).dispose();
			return null;
		});
	}

	@Test
	void liveMapFollowsThePlayerAcrossFloorsAndAsksToWalkWhenConnected() throws Exception {
		List<String> sent = new ArrayList<>();
		edt(() -> {
			// The sink records each request as op and argument joined by a space, the form the
			// last assertion compares.
			LiveWorldMap map = new LiveWorldMap(Path.of("."), (op, argument) -> sent.add(op + " " + argument));
			map.accept(Wire.of("MAP_BEGIN"));
			// Two cells in the Keep region linked by up and down exits give the map two floors.
			map.accept(Wire.of("MAP_CELL", 1, "Gate hall", "TOWN", 0, 0, "Keep", "2", "U:2", 0, -1, 0, true, true));
			map.accept(Wire.of("MAP_CELL", 2, "Tower room", "TOWN", 0, 0, "Keep", "1", "D:1", 1, -1, 0, true, true));
			// The player's room is set before MAP_END, and the finished map is expected to show
			// room 2's floor.
			map.position(2);
			map.accept(Wire.of("MAP_END"));
			assertEquals(1, map.scene.floor, "the player's floor is shown");
			map.down.doClick();
			assertEquals(0, map.scene.floor);
			assertFalse(map.down.isEnabled());
			assertTrue(map.up.isEnabled());
			map.up.doClick();
			assertEquals(1, map.scene.floor);

			// A map outside any window has no size, so it is sized and laid out here before pixel
			// can give usable points.
			map.setSize(400, 300); map.doLayout();
			mouse(map, MouseEvent.MOUSE_CLICKED, pixel(map, 2), 2);
			assertFalse(map.walk.isEnabled());
			// While offline, a double-click is expected only to select: Walk stays disabled and
			// nothing is sent.
			assertEquals(List.of(), sent, "offline, a double-click only selects");
			map.setConnected(true);
			mouse(map, MouseEvent.MOUSE_CLICKED, pixel(map, 2), 2);
			map.creatures.doClick();
			// Once connected, the same double-click sends WALK for the room, and the creatures
			// button asks for the selected cell's region.
			assertEquals(List.of("WALK 2", "REGION_CREATURES Keep"), sent);
			return null;
		});
	}
}
