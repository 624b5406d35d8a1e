/*
 * Maps twelve named equipment slots to fixed 75-pixel squares for hit testing, and turns item rows
 * into HTML tooltip cards. description parses an item row's title and its semicolon-separated
 * list, then passes rows and footer lines to card, which escapes every piece of text through
 * escape.
 */
package org.melvazo.client;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.melvazo.net.Wire;

/** Screen cells of the twelve paper-doll equipment slots and item tooltip cards. */
final class EquipmentSlots {
		static final Map<String,Rectangle> CELLS = new LinkedHashMap<>();
		static {
				cell("HEAD",130,12); cell("NECK",9,54); cell("BACK",253,54); cell("BODY",253,140); cell("HANDS",9,140);
				cell("RIGHT",9,313); cell("LEFT",253,313); cell("WAIST",9,401); cell("LEGS",253,401); cell("FEET",130,469);
				cell("RING1",9,226); cell("RING2",253,226);
		}
		private static void cell(String id, int x, int y) { CELLS.put(id, new Rectangle(x, y, 75, 75)); }
		/**
		 * Returns the slot whose square contains the point, or an empty string. The squares don't
		 * overlap, so at most one can match.
		 */
		static String at(Point point) { return CELLS.entrySet().stream().filter(entry -> entry.getValue().contains(point)).map(Map.Entry::getKey).findFirst().orElse(""); }
		/**
		 * Rows with more than eight fields carry an explicit count in field 8. Shorter rows map
		 * the boolean in field 4 to 1 or 0.
		 */
		static int count(Wire.Frame row) { return row.fields().size() > 8 ? Integer.parseInt(row.at(8)) : (Boolean.parseBoolean(row.at(4)) ? 1 : 0); }
		static String escape(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
		/**
		 * The first " [digits]" match splits the title: "Iron Sword [12]" gives title "Iron Sword"
		 * and level "[12]" on its own line.
		 */
		static String card(String title, List<String[]> rows, String footer) { String level=""; Matcher matcher=Pattern.compile(" \\[\\d+\\]").matcher(title); if (matcher.find()) { level=title.substring(matcher.start()).strip(); title=title.substring(0,matcher.start()); } StringBuilder body=new StringBuilder("<html><div style='width:110px;font-size:7px;padding:2px;background:#191720;color:#e2dcd2;border:1px solid #b588ef'>").append("<div style='text-align:center;font-size:9px'><b>").append(escape(title)).append("</b>").append(level.isEmpty()?"":"<br><span style='font-size:7px'>"+escape(level)+"</span>").append("</div><hr><table width='100%' cellspacing='0'>"); for (String[] row : rows) body.append("<tr><td align='right'>").append(escape(row[0])).append(":</td><td align='right'><b>").append(escape(row[1])).append("</b></td></tr>"); body.append("</table>"); if (!footer.isEmpty()) body.append("<hr>").append(escape(footer)); return body.append("</div></html>").toString(); }
		/**
		 * A " :: " in the title overrides field 7 as the stat list. For example, "Helm :: Armor:
		 * 5; Weight: 2" with quantity 1 yields one Armor row and footer "Weight: 2". Parts without
		 * a colon become Details rows, and an empty list falls back to a Quantity row.
		 */
		static String description(Wire.Frame row) { String title=row.at(1); String raw = row.fields().size() > 7 ? row.at(7) : ""; int split=title.indexOf(" :: "); if (split>=0) { raw=title.substring(split+4); title=title.substring(0,split); } List<String[]> rows=new ArrayList<>(); List<String> smallLines=new ArrayList<>(); String[] parts = raw.split(";"); for (String value:parts) { String part=value.strip(); if (part.isEmpty()) continue; int separator=part.indexOf(':'); if (separator<0) rows.add(new String[]{"Details", part}); else { String key=part.substring(0,separator).strip(); String value2=part.substring(separator+1).strip(); if (key.equalsIgnoreCase("Weight") || key.equalsIgnoreCase("Durability")) smallLines.add(key+": "+value2); else rows.add(new String[]{key, value2}); } } if (rows.isEmpty()) rows.add(new String[]{"Quantity", row.at(2)}); if (Integer.parseInt(row.at(2))>1) smallLines.add("Quantity: "+row.at(2)); if (count(row)>0) smallLines.add("Equipped: "+count(row)); return card(title, rows, String.join("    ", smallLines)); }
			}
