/*
 * Lays out map nodes on a grid of cells and paints one floor of it. rebuild gives each node a
 * cell: nodes flagged absolute keep their own x and y, and every other node is placed by a
 * breadth-first walk that moves one cell per N, S, E or W exit, with each separate group shifted
 * 20 columns right of what is already placed. It then rejects two nodes sharing a cell on one z,
 * and gathers per-region rectangles and padded overall bounds. paint reads positions filled by
 * rebuild, plus the flags and crops maps keyed by node id, and draws floorplans, long corridors,
 * tiles, overlays and labels for a single floor.
 */
package org.melvazo.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class WorldMapScene
{
    /**
     * Grid cell per node id. Insertion order follows placement order and sets the order in which
     * paint draws tiles.
     */
    final Map<Integer, Point> positions = new LinkedHashMap<>();
    /**
     * Only the presence of a key matters; paint draws a pennant on those cells.
     */
    final Map<Integer, String> flags = new HashMap<>();
    /**
     * Status text per node id; paint tints the cell from it.
     */
    final Map<Integer, String> crops = new HashMap<>();
    /**
     * Cell rectangle per region, covering only nodes that pass isArea, across all floors.
     */
    final Map<String, Rectangle> regions = new LinkedHashMap<>();
    final Map<Integer, LiveWorldMap.Node> nodes;
    final ClassicSkin skin;
    /**
     * Floor used by floorBounds, and by paint when shadows are shown or the current node is
     * unknown.
     */
    int floor;
    boolean absolute;
    /**
     * Padded rectangle over every placed cell, recomputed by rebuild.
     */
    Rectangle bounds = new Rectangle(0, 0, 1, 1);

    WorldMapScene(Map<Integer, LiveWorldMap.Node> nodes, ClassicSkin skin)
    {
        this.nodes = nodes;
        this.skin = skin;
    }

    /**
     * Excludes one named region, non-catalog nodes, TRANSIT nodes and nodes named "<region>
     * approach", so region rectangles and shadow labels cover rooms only.
     */
    static boolean isArea(LiveWorldMap.Node node)
    {
        return !node.region().equals("Blacksteel Yard — Blacksteel Duelling Rings") && node.catalogArea() && !node.kind().equals("TRANSIT") && !node.name().equals(node.region() + " approach");
    }

    static String locationIcon(LiveWorldMap.Node node)
    {
        return ForgedIcons.location(node);
    }

    /**
     * Unions the 1x1 cells of placed nodes on the current floor and pads three cells each side.
     * Example: cells (2,5) and (4,5) give (2,5,3,1), grown to (-1,2,9,7). A floor with no placed
     * nodes yields (0,0,1,1).
     */
    Rectangle floorBounds()
    {
        Rectangle bounds = null;
        for (LiveWorldMap.Node node : nodes.values())
            if (node.z() == floor)
            {
                Point point = positions.get(node.id());
                if (point == null)
                    continue;
                Rectangle cell = new Rectangle(point.x, point.y, 1, 1);
                if (bounds == null)
                    bounds = cell;
                else bounds.add(cell);
            }
        if (bounds == null)
            return new Rectangle(0, 0, 1, 1);
        bounds.grow(3, 3);
        return bounds;
    }

    void rebuild()
    {
        positions.clear();
        regions.clear();
        int nextX = 0;
        // When any node is absolute, those nodes are pinned first and free-floating groups start
        // 20 columns past the widest pinned x.
        absolute = nodes.values().stream().anyMatch(LiveWorldMap.Node::absolute);
        if (absolute)
        {
            for (LiveWorldMap.Node node : nodes.values())
                if (node.absolute())
                    positions.put(node.id(), new Point(node.x(), node.y()));
            nextX = positions.values().stream().mapToInt(p -> p.x).max().orElse(0) + 20;
        }
        // Boolean.compare(b, a) sorts absolute nodes first, so walks from pinned nodes claim
        // neighbours before any unpinned node starts its own group.
        for (LiveWorldMap.Node start : nodes.values().stream().sorted((a, b) -> Boolean.compare(b.absolute(), a.absolute())).toList())
        {
            // An absolute start is walked even when already placed, so its unpinned neighbours get
            // cells relative to it.
            if (positions.containsKey(start.id()) && !start.absolute())
                continue;
            Deque<Integer> queue = new ArrayDeque<>();
            queue.add(start.id());
            // putIfAbsent keeps a pinned coordinate; only a new group's start gets the (nextX, 0)
            // origin.
            positions.putIfAbsent(start.id(), new Point(nextX, 0));
            while (!queue.isEmpty())
            {
                LiveWorldMap.Node node = nodes.get(queue.remove());
                Point point = positions.get(node.id());
                for (int exitId : node.exits())
                {
                    LiveWorldMap.Node exit = nodes.get(exitId);
                    if (exit == null)
                        continue;
                    String dir = node.directions().get(exitId);
                    // Without a stored direction, a same-region neighbour one step away in stored
                    // x or y gets one inferred. Example: exit.x() - node.x() == 1 gives "E". Any
                    // other gap gives "", and the exit is not placed from here.
                    if (dir == null && node.region().equals(exit.region()))
                    {
                        int dx = exit.x() - node.x();
                        int dy = exit.y() - node.y();
                        dir = dx == 1 ? "E" : dx == -1 ? "W" : dy == 1 ? "S" : dy == -1 ? "N" : "";
                    }
                    // U, D and any other direction map to no offset, so vertical links never move
                    // a node across the plane.
                    Point offset = switch (dir == null ? "" : dir)
                    {
                        case "N" -> new Point(0, -1);
                        case "S" -> new Point(0, 1);
                        case "W" -> new Point(-1, 0);
                        case "E" -> new Point(1, 0);
                        default -> null;
                    };
                    if (offset == null)
                        continue;
                    Point candidate = new Point(point.x + offset.x, point.y + offset.y);
                    // The first placement wins. Reaching an already placed node at a different
                    // cell throws, except between two absolute nodes, whose stored cells may be
                    // far apart.
                    if (!positions.containsKey(exitId))
                    {
                        positions.put(exitId, candidate);
                        queue.add(exitId);
                    } else if (!positions.get(exitId).equals(candidate) && !(node.absolute() && exit.absolute()))
                        throw new IllegalArgumentException("Inconsistent map coordinates at " + exitId);
                }
            }
            // After each start, the next group's origin moves 20 columns past the widest x placed
            // so far.
            nextX = positions.values().stream().mapToInt(p -> p.x).max().orElse(0) + 20;
        }
        Set<String> cells = new HashSet<>();
        for (Map.Entry<Integer, Point> entry : positions.entrySet())
        {
            // The key includes z, so nodes on different floors may share an x,y cell.
            if (!cells.add(entry.getValue().x + "," + entry.getValue().y + "," + nodes.get(entry.getKey()).z()))
                throw new IllegalArgumentException("Overlapping map cells at " + entry.getValue());
            Point point = entry.getValue();
            LiveWorldMap.Node entryNode = nodes.get(entry.getKey());
            String region = entryNode.region();
            // Non-area nodes still count toward overlap checking but add nothing to regions.
            if (!isArea(entryNode))
                continue;
            Rectangle rectangle = regions.get(region);
            if (rectangle == null)
                regions.put(region, new Rectangle(point.x, point.y, 1, 1));
            else
                rectangle.add(new Rectangle(point.x, point.y, 1, 1));
        }
        int left = positions.values().stream().mapToInt(p -> p.x).min().orElse(0), top = positions.values().stream().mapToInt(p -> p.y).min().orElse(0), right = positions.values().stream().mapToInt(p -> p.x).max().orElse(0), bottom = positions.values().stream().mapToInt(p -> p.y).max().orElse(0);
        // A margin of four cells on each side. Example: x from 0 to 10 gives left -4 and width 10
        // + 9 = 19, covering -4 through 14. With nothing placed, every min and max is 0, giving
        // (-4,-4,9,9).
        bounds = new Rectangle(left - 4, top - 4, right - left + 9, bottom - top + 9);
    }

    void paint(Graphics2D output, Rectangle area, double originX, double originY, double scale, int current, int selected, Set<Integer> marked, Properties colors, boolean showShadows)
    {
        // Drawing on a copy keeps the clip, strokes and colours away from the caller's context;
        // the copy is disposed at the end.
        Graphics2D g = (Graphics2D) output.create();
        g.clip(area);
        g.setColor(TitanMapTiles.BACK);
        g.fill(area);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        final BufferedImage outWall = skin == null ? null : skin.image("Walls.Picture");
        // With shadows on, the scene's own floor is shown; otherwise the current node's floor,
        // falling back to floor when current is not a known id.
        final int mapFloor = showShadows ? floor :  nodes.containsKey(current) ?  nodes.get(current).z() : floor;
        // Unlike regions, these rectangles hold only cells on the painted floor, so shadow labels
        // sit over the rooms actually shown.
        Map<String, Rectangle> areaBounds = new LinkedHashMap<>();
        for (LiveWorldMap.Node node : nodes.values())
            if (node.z() == mapFloor && isArea(node))
            {
                Point point = positions.get(node.id());
                Rectangle bounds = areaBounds.get(node.region());
                if (bounds == null)
                    areaBounds.put(node.region(), new Rectangle(point.x, point.y, 1, 1));
                else bounds.add(new Rectangle(point.x, point.y, 1, 1));
            }
        // A region's floorplan, where it has one, lies under its rooms: its grid origin on the region's first cell, its step pixels a cell scaled to the map's.
        Set<String> planned = new HashSet<>();
        for (LiveWorldMap.Node node : nodes.values())
        {
            // planned.add runs only for nodes on the painted floor, so the first such node of each
            // region, in nodes' iteration order, anchors that region's plan.
            MapArtwork.Layout plan = node.z() == mapFloor && planned.add(node.region()) ? MapArtwork.forRegion(skin, node.region()) : null;
            Point point = positions.get(node.id());
            if (plan == null || point == null)
                continue;
            // Screen pixels per plan pixel. Example: scale 32 and step 64 give 0.5, so a
            // 640-pixel-wide plan is drawn 320 pixels wide, shifted left by half its originX.
            double cell = scale / plan.step();
            g.drawImage(plan.image(), area.x + (int) Math.round((point.x - originX) * scale - plan.originX() * cell), area.y + (int) Math.round((point.y - originY) * scale - plan.originY() * cell),
                    (int) Math.round(plan.image().getWidth() * cell), (int) Math.round(plan.image().getHeight() * cell), null);
        }
        if (absolute)
            for (LiveWorldMap.Node node : nodes.values())
            {
                if (node.z() != mapFloor)
                    continue;
                for (int exitId : node.exits())
                {
                    LiveWorldMap.Node exit = nodes.get(exitId);
                    // Skipping exits with a lower id draws a corridor only from the lower-id end
                    // of a pair.
                    if (exit == null || exit.z() != mapFloor || exitId < node.id())
                        continue;
                    String dir = node.directions().get(exitId);
                    if (!Set.of("N", "S", "E", "W").contains(dir == null ? "" : dir))
                        continue;
                    // Only straight N, S, E or W runs of more than one cell are drawn; adjacent
                    // cells already join through their tile masks.
                    if (node.x() != exit.x() && node.y() != exit.y())
                        continue;
                    if (Math.abs(node.x() - exit.x()) + Math.abs(node.y() - exit.y()) <= 1)
                        continue;
                    int sourceX = area.x + (int) Math.round((node.x() + .5 - originX) * scale);
                    int sourceY = area.y + (int) Math.round((node.y() + .5 - originY) * scale), targetX = area.x + (int) Math.round((exit.x() + .5 - originX) * scale), targetY = area.y + (int) Math.round((exit.y() + .5 - originY) * scale);
                    // A wide silver line with a narrower background line over it leaves an
                    // outlined channel. At scale 20 the widths are 5.6 and 2.8.
                    g.setColor(TitanMapTiles.SILVER);
                    g.setStroke(new BasicStroke((float) Math.max(1.5, scale * .28)));
                    g.drawLine(sourceX, sourceY, targetX, targetY);
                    g.setColor(TitanMapTiles.BACK);
                    g.setStroke(new BasicStroke((float) Math.max(.6, scale * .14)));
                    g.drawLine(sourceX, sourceY, targetX, targetY);
                }
            }
        g.setStroke(new BasicStroke(1));
        for (Map.Entry<Integer, Point> entry : positions.entrySet())
        {
            LiveWorldMap.Node node = nodes.get(entry.getKey());
            if (node.z() != mapFloor)
                continue;
            Point point = entry.getValue();
            // Each edge is rounded from its own cell boundary rather than left + scale, so
            // neighbouring boxes meet without gaps or overlaps.
            int left = area.x + (int) Math.round((point.x - originX) * scale), top = area.y + (int) Math.round((point.y - originY) * scale), right = area.x + (int) Math.round((point.x + 1 - originX) * scale), bottom = area.y + (int) Math.round((point.y + 1 - originY) * scale);
            Rectangle box = new Rectangle(left, top, right - left, bottom - top);
            if (!area.intersects(box))
                continue;
            // Exit mask bits: N = 1, S = 2, W = 4, E = 8
            int mask = 0;
            for (int exit : node.exits())
            {
                Point other = positions.get(exit);
                if (other == null)
                    continue;
                if (other.x == point.x && other.y == point.y - 1)
                    mask |= 1;
                if (other.x == point.x && other.y == point.y + 1)
                    mask |= 2;
                if (other.x == point.x - 1 && other.y == point.y)
                    mask |= 4;
                if (other.x == point.x + 1 && other.y == point.y)
                    mask |= 8;
            }
            // Pinned nodes may have neighbours several cells away, so their mask comes from the
            // declared directions instead; U, D and other values add nothing.
            if (node.absolute())
            {
                mask = 0;
                for (String dir : node.directions().values())
                    mask |= switch (dir)
                        {
                            case "N" -> 1;
                            case "S" -> 2;
                            case "W" -> 4;
                            case "E" -> 8;
                            default -> 0;
                        };
            }
            int variant = Math.floorMod(point.x + point.y, 3);
            TitanMapTiles.paint(g, box, mask);
            // A "<id>.color" property is decoded by Color.decode, so forms such as "#FF0000" work.
            // It is painted at alpha 90 over any crop tint, and unparsable values are ignored.
            String override = colors.getProperty(node.id() + ".color");
            String cropStatus = crops.get(node.id());
            if (cropStatus != null)
            {
                // Ready to harvest gives a strong green, Needs water a translucent amber, and any
                // other status a faint green.
                g.setColor(cropStatus.equals("Ready to harvest") ? new Color(30, 170, 45, 150) : cropStatus.equals("Needs water") ? new Color(230, 170, 40, 110) : new Color(90, 170, 65, 65));
                g.fill(box);
            }
            if (override != null)
                try
                {
                    Color color = Color.decode(override);
                    g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 90));
                    g.fill(box);
                } catch (NumberFormatException ignored)
                {
                }
            String icon = locationIcon(node);
            BufferedImage tile = skin == null || icon == null ?  null :  skin.image(icon);
            if (tile != null && scale >= 16)
            {
                // Icons take 65% of a cell times the theme factor and keep their aspect. Example:
                // scale 40 and factor 1 give 26 pixels; a 52x26 tile scales by 0.5 to 26x13,
                // centred in the box.
                int size = Math.max(1, (int) (scale * .65 * TitanTheme.mapIconScale));
                double iconScale = Math.min(size / (double) tile.getWidth(), (double) size / tile.getHeight());
                int iconWidth = Math.max(1, (int) (tile.getWidth() * iconScale)), iconHeight = Math.max(1, (int) (tile.getHeight() * iconScale));
                g.drawImage(tile, left + (box.width - iconWidth) / 2, top + (box.height - iconHeight) / 2, iconWidth, iconHeight, null);
            }
            if (scale >= 16 && (node.directions().containsValue("U") || node.directions().containsValue("D")))
            {
                g.setColor(new Color(15, 15, 23, 230));
                int badgeSize = Math.max(12, (int) (scale * .45));
                g.fillRoundRect(left + box.width - badgeSize, top, badgeSize, 14, 4, 4);
                g.setColor(new Color(225, 196, 255));
                g.setFont(new Font("Dialog", Font.BOLD, 12));
                // Having both U and D shows ↕, only U shows ↑, and only D shows ↓.
                g.drawString(node.directions().containsValue("U") ? node.directions().containsValue("D") ? "↕" : "↑" : "↓", left + box.width - badgeSize + 2, top + 11);
            }
            if (flags.containsKey(node.id()) && scale >= 16)
            {
                g.setColor(new Color(221, 168, 255));
                g.setStroke(new BasicStroke(2));
                g.drawLine(left + 5, top + 5, left + 5, top + box.height - 4);
                g.fillPolygon(new int[]{left + 5, left + box.width - 4, left + 5}, new int[]{top + 5, top + 11, top + 17}, 3);
            }
            // Markers are drawn in this order, so the current ring and then the selection box land
            // on top of the mark.
            if (marked.contains(node.id()))
            {
                g.setColor(TitanTheme.ACCENT);
                g.setStroke(new BasicStroke(2));
                g.drawRoundRect(left + box.width / 4, top + box.height / 4, box.width / 2, box.height / 2, 4, 4);
            }
            if (node.id() == current)
            {
                g.setColor(new Color(187, 96, 248));
                g.setStroke(new BasicStroke(2));
                g.drawOval(left + box.width / 6, top + box.height / 6, Math.max(2, box.width * 2 / 3), Math.max(2, box.height * 2 / 3));
            }
            if (node.id() == selected)
            {
                g.setColor(new Color(242, 190, 63));
                g.setStroke(new BasicStroke(1));
                g.drawRoundRect(left + box.width / 4, top + box.height / 4, box.width / 2, box.height / 2, 5, 5);
            }
        }
        if (scale >= 10)
        {
            g.setFont(new Font("Arial", Font.PLAIN, 11));
            for (LiveWorldMap.Node node : nodes.values())
            {
                // A property keyed by the bare id is a note label, drawn to the right of the cell
                // at its vertical middle.
                String label = colors.getProperty(node.id() + "");
                Point point = positions.get(node.id());
                if (label == null || label.isBlank() || point == null || node.z() != mapFloor)
                    continue;
                int x = area.x + (int) Math.round((point.x + 1 - originX) * scale), y = area.y + (int) Math.round((point.y + .5 - originY) * scale);
                g.setColor(new Color(240, 237, 214, 235));
                g.fillRect(x, y - 12, g.getFontMetrics().stringWidth(label) + 6, 16);
                g.setColor(new Color(64, 30, 75));
                g.drawString(label, x + 3, y);
            }
        }
        if (showShadows)
        {
            g.setFont(new Font("Georgia", Font.PLAIN, 20));
            List<Rectangle> labelBoxes = new ArrayList<>();
            for (Map.Entry<String, Rectangle> entry : areaBounds.entrySet())
            {
                Rectangle shadow = entry.getValue();
                // Region names are centred six pixels above the top of their on-floor rectangle;
                // labels entirely outside the area are skipped.
                int x = area.x + (int) ((shadow.getCenterX() - originX) * scale), y = area.y + (int) ((shadow.y - originY) * scale) - 6;
                String text = entry.getKey();
                int w = g.getFontMetrics().stringWidth(text);
                Rectangle labelBox = new Rectangle(x - w / 2 - 3, y - 12, w + 6, 16);
                if (!area.intersects(labelBox))
                    continue;
                // A colliding label moves up 17 pixels, one more than its height, until it is
                // clear. Earlier regions in areaBounds order keep their place.
                while (labelBoxes.stream().anyMatch(labelBox::intersects))
                    labelBox.translate(0, -17);
                labelBoxes.add(labelBox);
                g.setColor(new Color(39, 44, 49, 235));
                g.fill(labelBox);
                g.setColor(new Color(227, 221, 235));
                g.drawString(text, labelBox.x + 3, labelBox.y + 12);
            }
        }
        g.dispose();
    }
}
