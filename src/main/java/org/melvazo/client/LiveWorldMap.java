/*
 * Map frames arrive through accept, fill nodes between MAP_BEGIN and MAP_END, and then
 * WorldMapScene rebuilds from that same map instance. The scene's floor and positions, together
 * with centreX, centreY and scale, drive both painting and hit-testing. position, setConnected and
 * the floor buttons all end in refresh, which re-derives button states from the loaded floors,
 * connection and selection.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.melvazo.net.Wire;

/// The world map: the rooms of MAP_BEGIN/MAP_CELL/MAP_END, drawn by WorldMapScene, with panning (drag), zoom (wheel),
/// floors and a selected room (click). When connected it sends WALK(room) (double-click or "Walk here") and
/// REGION_CREATURES(region) through its callback as (op, argument), and shows the ROUTE and creatures that come back.
final class LiveWorldMap extends JPanel {
	/**
	 * Fields follow MAP_CELL argument positions 0 to 12. directions maps a target room id to the
	 * label sent with it.
	 */
	record Node(int id, String name, String kind, int x, int y, String region, List<Integer> exits, Map<Integer, String> directions,
			int z, int wall, int mapType, boolean absolute, boolean catalogArea) {}

	final JLabel status = new JLabel(" ");
	/**
	 * Keyed by room id and shared with the scene, so the scene reads cells only after MAP_END
	 * calls rebuild.
	 */
	final Map<Integer, Node> nodes = new LinkedHashMap<>();
	final WorldMapScene scene;
	/**
	 * Room ids of the latest ROUTE. Each ROUTE and each new map clears it.
	 */
	final Set<Integer> marked = new HashSet<>();
	final JButton up = new JButton("Floor up"), down = new JButton("Floor down"), walk = new JButton("Walk here"), creatures = new JButton("Creatures");
	private final JLabel floor = new JLabel();
	private final JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
	private final List<String> found = new ArrayList<>();
	/** The view: the map cell at the centre of the component and the pixels per cell. */
	double centreX, centreY, scale = 32;
	/**
	 * -1 means none. A click on an empty cell selects -1, which disables Walk and Creatures.
	 */
	int current = -1, selected = -1;
	boolean connected;

	LiveWorldMap(Path gameDirectory, BiConsumer<String, String> send) {
		super(new BorderLayout());
		ClassicSkin skin;
		// Missing art still gives a map, built with a null skin.
		try { skin = new ClassicSkin(gameDirectory); } catch (RuntimeException missingArt) { skin = null; }
		scene = new WorldMapScene(nodes, skin);
		setBackground(TitanMapTiles.BACK);
		for (var part : List.of(down, floor, up, walk, creatures, status)) bar.add(part);
		add(bar, BorderLayout.SOUTH);
		up.addActionListener(event -> floor(1)); down.addActionListener(event -> floor(-1));
		walk.addActionListener(event -> send.accept("WALK", Integer.toString(selected)));
		creatures.addActionListener(event -> send.accept("REGION_CREATURES", nodes.get(selected).region()));
		MouseAdapter mouse = new MouseAdapter() {
			Point drag;
			public void mousePressed(MouseEvent event) { drag = event.getPoint(); }
			// Converts a pixel delta to cells. Dragging 64 px right at scale 32 moves the centre 2
			// cells left.
			public void mouseDragged(MouseEvent event) { if (drag == null) return; centreX -= (event.getX() - drag.x) / scale; centreY -= (event.getY() - drag.y) / scale; drag = event.getPoint(); repaint(); }
			// A double click selects the room on its first click, then walks if that selection
			// enabled Walk.
			public void mouseClicked(MouseEvent event) { select(at(event.getPoint())); if (event.getClickCount() == 2 && walk.isEnabled()) walk.doClick(); }
			// Each notch scales by 1.25, clamped to 4–96. A rotation of -1 turns 32 into 40, and
			// +1 turns it into 25.6.
			public void mouseWheelMoved(MouseWheelEvent event) { scale = Math.max(4, Math.min(96, scale * Math.pow(1.25, -event.getPreciseWheelRotation()))); repaint(); }
		};
		addMouseListener(mouse); addMouseMotionListener(mouse); addMouseWheelListener(mouse);
		// Sets the initial button states before any map arrives.
		refresh();
	}

	void accept(Wire.Frame frame) {
		switch (frame.op()) {
			case "MAP_BEGIN" -> { nodes.clear(); marked.clear(); }
			case "MAP_CELL" -> {
				Map<Integer, String> directions = new LinkedHashMap<>();
				// Field 7 holds "label:roomId" pairs. "north:12,up:40" gives {12=north, 40=up},
				// and a repeated target keeps the last label.
				for (String exit : frame.at(7).split(",")) if (!exit.isEmpty()) directions.put(Integer.valueOf(exit.split(":")[1]), exit.split(":")[0]);
				List<Integer> exits = Arrays.stream(frame.at(6).split(",")).filter(id -> !id.isEmpty()).map(Integer::valueOf).toList();
				// A repeated room id replaces the earlier cell.
				nodes.put(Integer.parseInt(frame.at(0)), new Node(Integer.parseInt(frame.at(0)), frame.at(1), frame.at(2), Integer.parseInt(frame.at(3)), Integer.parseInt(frame.at(4)), frame.at(5),
						exits, directions, Integer.parseInt(frame.at(8)), Integer.parseInt(frame.at(9)), Integer.parseInt(frame.at(10)), Boolean.parseBoolean(frame.at(11)), Boolean.parseBoolean(frame.at(12))));
			}
			case "MAP_END" -> {
				// On failure the floor choice and centring below still run on the cells received.
				try { scene.rebuild(); } catch (IllegalArgumentException inconsistent) { status.setText("Map unavailable: " + inconsistent.getMessage()); }
				TreeSet<Integer> floors = floors();
				// Prefers the player's floor, then the floor already shown if it still exists,
				// else the lowest one.
				if (nodes.containsKey(current)) scene.floor = nodes.get(current).z(); else if (!floors.isEmpty() && !floors.contains(scene.floor)) scene.floor = floors.first();
				centre(); refresh();
			}
			// Field 2 lists the route's room ids.
			case "ROUTE" -> { marked.clear(); for (String id : frame.at(2).split(",")) if (!id.isEmpty()) marked.add(Integer.valueOf(id)); repaint(); }
			case "REGION_CREATURES_BEGIN" -> found.clear();
			case "REGION_CREATURE" -> found.add(frame.at(1) + " (level " + frame.at(2) + ")");
			// Prefixed with the END frame's first argument.
			case "REGION_CREATURES_END" -> status.setText(frame.at(0) + ": " + (found.isEmpty() ? "no creatures" : String.join(", ", found)));
			default -> { }
		}
	}

	/** The player's room: the map shows its floor and centres on it. */
	void position(int roomId) {
		current = roomId;
		// For an unknown room the floor stays; MAP_END later picks it up from current.
		if (nodes.containsKey(roomId)) scene.floor = nodes.get(roomId).z();
		centre(); refresh();
	}

	void setConnected(boolean connected) { this.connected = connected; refresh(); }

	private void floor(int step) {
		// Steps to the next existing floor, skipping gaps. With floors {-1, 0, 3}, Up from 0 goes
		// to 3.
		Integer next = step > 0 ? floors().higher(scene.floor) : floors().lower(scene.floor);
		if (next != null) { scene.floor = next; centre(); refresh(); }
	}

	private TreeSet<Integer> floors() { return nodes.values().stream().map(Node::z).collect(Collectors.toCollection(TreeSet::new)); }

	/** Centres on the player's room when it is on the floor shown, else on the whole floor. */
	private void centre() {
		Point here = scene.positions.get(current); Rectangle all = scene.floorBounds();
		boolean shown = here != null && nodes.get(current).z() == scene.floor;
		// Adds .5 because a position names a cell's top-left corner and at() floors back to it.
		centreX = shown ? here.x + .5 : all.getCenterX(); centreY = shown ? here.y + .5 : all.getCenterY();
	}

	private void select(int roomId) {
		selected = roomId; Node node = nodes.get(roomId);
		// An id with no room leaves the previous status text.
		if (node != null) status.setText("#" + node.id() + " " + node.name() + " — " + node.region());
		refresh();
	}

	private void refresh() {
		TreeSet<Integer> floors = floors();
		up.setEnabled(floors.higher(scene.floor) != null); down.setEnabled(floors.lower(scene.floor) != null); floor.setText("Floor " + scene.floor);
		walk.setEnabled(connected && nodes.containsKey(selected)); creatures.setEnabled(connected && nodes.containsKey(selected));
		repaint();
	}

	/**
	 * Leaves out the button bar, so painting and clicks use only the visible map.
	 */
	private Rectangle area() { return new Rectangle(0, 0, getWidth(), Math.max(0, getHeight() - bar.getHeight())); }

	/** The room drawn at a point of the component on the floor shown, or -1. */
	private int at(Point point) {
		Rectangle area = area();
		// Inverts the paint transform. At width 640, scale 32 and centreX 10, pixel x 320 maps to
		// cell 10 and x 352 to cell 11.
		Point cell = new Point((int) Math.floor(centreX + (point.x - area.width / 2.0) / scale), (int) Math.floor(centreY + (point.y - area.height / 2.0) / scale));
		// The floor check is needed because rooms on different floors can share a cell.
		for (var entry : scene.positions.entrySet()) if (entry.getValue().equals(cell) && nodes.get(entry.getKey()).z() == scene.floor) return entry.getKey();
		return -1;
	}

	@Override protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		Rectangle area = area();
		// Passes the top-left cell in view. A 640-wide view at scale 32 centred on 10 starts at
		// cell 0.
		scene.paint((Graphics2D) graphics, area, centreX - area.width / 2.0 / scale, centreY - area.height / 2.0 / scale, scale, current, selected, marked, new Properties(), true);
	}
}
