import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build tool, not game code: the Maven build runs it to turn the plain sources in src/main/assets
 * into the resource files the game reads by numeric id (see ResourceLoader). Each id's bit
 * 0x20000000 puts its record into the bank file "/" + hex(bank), the others become a standalone
 * file "/" + hex(index). Usage: ResourcePacker assetsDir outputDir
 */
public class ResourcePacker {
	/**
	 * An id with this bit set becomes a record of its bank file; without it, a file of its own.
	 */
	static final int IN_BANK = 0x20000000;
	static final Map<Integer, byte[]> resources = new TreeMap<>();
	static File assets;

	public static void main(String[] args) throws Exception {
		// Both arguments are required, but args[1] is read only after every source is packed, so a
		// missing output folder fails after all the work.
		assets = new File(args[0]);
		texts();
		pictures();
		fonts();
		sounds();
		levels();
		sprites();
		lists();
		write(new File(args[1]));
	}

	/**
	 * Rejects an id whose low 15 bits, the index write names it by, another id already has, in any
	 * bank; a repeated id is rejected the same way.
	 */
	static void put(int id, byte[] data) {
		for (int other : resources.keySet()) {
			if ((other & 0x7FFF) == (id & 0x7FFF)) {
				throw new IllegalStateException("ids " + other + " and " + id + " share one cache index");
			}
		}
		resources.put(id, data);
	}

	/**
	 * The source's lines, without blank lines and # comments, each split at white space; texts.txt
	 * at its first space alone, so that a text may start with a space.
	 */
	static List<String[]> rows(String name, int limit) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(assets, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				// The limit keeps everything after the last split field as one string with its
				// spaces: limit 4 keeps all of pictures.txt's drawing operations in row[3]. Limit
				// 0 splits every field and drops trailing empty ones.
				rows.add(line.split(name.equals("texts.txt") ? " " : "\\s+", limit));
			}
		}
		return rows;
	}

	/**
	 * Modified UTF-8 with a two-byte length prefix, the form DataInputStream.readUTF reads; over
	 * 65535 encoded bytes throws UTFDataFormatException.
	 */
	static byte[] utf(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(text);
		return bytes.toByteArray();
	}

	/** texts.txt: an id and its text; \n in the text starts a new line. List 1055 names them all. */
	static void texts() throws IOException {
		List<Integer> ids = new ArrayList<>();
		for (String[] row : rows("texts.txt", 2)) {
			int id = Integer.parseInt(row[0]);
			// A row with only an id stores an empty text. The source holds backslash and n as two
			// characters, and they become a line break.
			put(id, utf(row.length > 1 ? row[1].replace("\\n", "\n") : ""));
			ids.add(id);
		}
		// 0x25180000 sets the bank bit and bank 24 (0x18), so this list is record 1055 of bank
		// file 18.
		put(0x25180000 | 1055, list(ids));
	}

	static byte[] list(List<Integer> ids) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The count is written as a short, of which only the low 16 bits are kept, and each id as
		// a full int.
		out.writeShort(ids.size());
		for (int id : ids) {
			out.writeInt(id);
		}
		return bytes.toByteArray();
	}

	/** lists.txt: a list id, then the ids it names. */
	static void lists() throws IOException {
		for (String[] row : rows("lists.txt", 0)) {
			List<Integer> ids = new ArrayList<>();
			for (int i = 1; i < row.length; i++) {
				ids.add(Integer.parseInt(row[i]));
			}
			// The first field is the list's own id; a row with only an id gives an empty list.
			put(Integer.parseInt(row[0]), list(ids));
		}
	}

	/** pictures.txt: an id, width, height, then drawing operations separated by ";". */
	static void pictures() throws IOException {
		for (String[] row : rows("pictures.txt", 4)) {
			BufferedImage image = new BufferedImage(Integer.parseInt(row[1]), Integer.parseInt(row[2]),
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			// Operations are drawn in order onto one image, so later ones paint over earlier ones.
			for (String op : row[3].split(";")) {
				draw(g, op.trim().split("\\s+"));
			}
			g.dispose();
			put(Integer.parseInt(row[0]), png(image));
		}
	}

	/**
	 * One flat drawing operation: fill C | rect x y w h C | frame x y w h C | oval x y w h C |
	 * ring x y w h C | line x1 y1 x2 y2 C | poly C x1 y1 x2 y2 ... Colours are #rrggbb.
	 */
	static void draw(Graphics2D g, String[] op) {
		// n[i] pairs with op[i], so numbers keep their place in the operation; a colour token
		// leaves 0 in its slot.
		int[] n = new int[op.length];
		// With several colour tokens the last one wins.
		Color color = null;
		for (int i = 1; i < op.length; i++) {
			if (op[i].startsWith("#")) {
				color = color(op[i]);
			} else {
				n[i] = Integer.parseInt(op[i]);
			}
		}
		g.setColor(color);
		switch (op[0]) {
		case "fill":
			// Covers any image up to 4096 by 4096 pixels; the image bounds clip the rest.
			g.fillRect(0, 0, 4096, 4096);
			break;
		case "rect":
			g.fillRect(n[1], n[2], n[3], n[4]);
			break;
		case "frame":
			// drawRect outlines w + 1 by h + 1 pixels, so 1 is taken off to keep the frame inside
			// w by h.
			g.drawRect(n[1], n[2], n[3] - 1, n[4] - 1);
			break;
		case "oval":
			g.fillOval(n[1], n[2], n[3], n[4]);
			break;
		case "ring":
			// As with frame, drawOval's outline spans one pixel more than its size.
			g.drawOval(n[1], n[2], n[3] - 1, n[4] - 1);
			break;
		case "line":
			g.drawLine(n[1], n[2], n[3], n[4]);
			break;
		case "poly":
			// The colour sits at op[1] and points start at op[2]: "poly #ff0000 0 0 10 0 5 8" has
			// length 8, so 3 corners. A trailing unpaired number is ignored.
			int corners = (op.length - 2) / 2;
			int[] xs = new int[corners], ys = new int[corners];
			for (int i = 0; i < corners; i++) {
				xs[i] = n[2 + 2 * i];
				ys[i] = n[3 + 2 * i];
			}
			g.fillPolygon(xs, ys, corners);
			break;
		default:
			throw new IllegalArgumentException("unknown drawing operation " + op[0]);
		}
	}

	/** A colour written #rrggbb. */
	static Color color(String hex) {
		// Color(int) ignores bits 24 to 31, so every colour is opaque.
		return new Color(Integer.parseInt(hex.substring(1), 16));
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/**
	 * fonts.txt: sheet id, metrics id, font file, pixel size, colour. The sheet holds one cell per
	 * character. BitmapFont finds the k-th character of the sorted main string in glyph slot k; the
	 * string starts with tab and space, which have no cell. Each glyph is a whole line-high cell
	 * drawn from the top of the line, so the header's ascent and the glyphs' top offset are 0:
	 * BitmapFont clips with the top offset but draws with both.
	 */
	static void fonts() throws Exception {
		// Tab, space, '!' to '~', U+00A1, U+00BF, then U+00C0 to U+00DE. That is ascending order,
		// as the sorted lookup needs, and 2 + 94 + 2 + 31 = 129 characters.
		StringBuilder chars = new StringBuilder("\t ");
		for (char c = '!'; c <= '~'; c++) {
			chars.append(c);
		}
		chars.append("\u00a1\u00bf");
		for (char c = '\u00c0'; c <= '\u00de'; c++) {
			chars.append(c);
		}
		for (String[] row : rows("fonts.txt", 0)) {
			// The font path is taken as given, relative to the working folder, not to assets.
			Font font = Font.createFont(Font.TRUETYPE_FONT, new File(row[2])).deriveFont(Float.parseFloat(row[3]));
			BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
			int ascent = metrics.getAscent(), lineHeight = ascent + metrics.getDescent();
			int count = chars.length(), columns = 16;
			// getMaxAdvance is -1 when the font does not know it; cells are then twice the line
			// height wide.
			int cellWidth = metrics.getMaxAdvance() > 0 ? metrics.getMaxAdvance() : lineHeight * 2;
			// Cells go 16 to a row, and count / 16 + 1 rows hold the count - 2 drawn characters:
			// 129 characters give 9 rows.
			BufferedImage sheet = new BufferedImage(columns * cellWidth, (count / columns + 1) * lineHeight,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = sheet.createGraphics();
			g.setFont(font);
			g.setColor(color(row[4]));
			// Without antialiasing every glyph pixel is either the font colour or left
			// transparent.
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Eight header bytes, all 0 but byte 5, the line height; a line height over 255 keeps
			// only its low byte.
			out.write(new byte[] { 0, 0, 0, 0, 0, (byte) lineHeight, 0, 0 });
			out.writeShort(count);
			out.writeShort(0);
			out.writeUTF(chars.toString());
			int space = metrics.charWidth(' ');
			// Tab and space get no cell (x, y, w and h are all 0); tab advances four spaces.
			glyph(out, 0, 0, 0, 0, 4 * space);
			glyph(out, 0, 0, 0, 0, space);
			for (int k = 2; k < count; k++) {
				char c = chars.charAt(k);
				// Cells count from the third character on: k = 2 ('!') is at (0, 0), and k = 18
				// starts the second row at (0, lineHeight).
				int x = ((k - 2) % columns) * cellWidth, y = ((k - 2) / columns) * lineHeight;
				// drawString takes the baseline, so adding the ascent puts the top of the line at
				// the top of the cell.
				g.drawString(String.valueOf(c), x, y + ascent);
				// The glyph is as wide as its own advance, not the cell, and a whole line high.
				glyph(out, x, y, metrics.charWidth(c), lineHeight, metrics.charWidth(c));
			}
			g.dispose();
			put(Integer.parseInt(row[0]), png(sheet));
			put(Integer.parseInt(row[1]), bytes.toByteArray());
		}
	}

	/**
	 * Ten bytes per glyph: x and y as shorts, then w, h, two 0 bytes, advance and a 0 byte. w, h
	 * and advance keep only their low 8 bits.
	 */
	static void glyph(DataOutputStream out, int x, int y, int w, int h, int advance) throws IOException {
		out.writeShort(x);
		out.writeShort(y);
		out.write(new byte[] { (byte) w, (byte) h, 0, 0, (byte) advance, 0 });
	}

	/** sounds.txt: an id, a MIDI note, its length in ms and the instrument: a one-note MIDI file. */
	static void sounds() throws IOException {
		for (String[] row : rows("sounds.txt", 0)) {
			// At MIDI's default tempo of 500000 microseconds per quarter note, 96 ticks per
			// quarter make 96 ticks per 500 ms: 250 ms gives 48 ticks.
			int ticks = Integer.parseInt(row[2]) * 96 / 500;
			ByteArrayOutputStream track = new ByteArrayOutputStream();
			// Delta 0, then a program change on channel 0 to the instrument, then delta 0 and a
			// note-on at velocity 100.
			track.write(new byte[] { 0, (byte) 0xC0, (byte) Integer.parseInt(row[3]), 0, (byte) 0x90,
					(byte) Integer.parseInt(row[1]), 100 });
			// The delay before note-off, always as a two-byte variable-length number: high 7 bits
			// with the continuation bit, then the low 7. This holds up to 16383 ticks, about 85 s.
			track.write(0x80 | (ticks >> 7));
			track.write(ticks & 0x7F);
			// Note-off, then delta 0 and the end-of-track meta event FF 2F 00.
			track.write(new byte[] { (byte) 0x80, (byte) Integer.parseInt(row[1]), 0, 0, (byte) 0xFF, 0x2F, 0 });
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBytes("MThd");
			// Header chunk: length 6, format 0, one track, and 96 ticks per quarter note, matching
			// the tick arithmetic above.
			out.writeInt(6);
			out.writeShort(0);
			out.writeShort(1);
			out.writeShort(96);
			out.writeBytes("MTrk");
			// The chunk length comes before the track bytes, which is why the track is built first
			// in its own buffer.
			out.writeInt(track.size());
			track.writeTo(out);
			put(Integer.parseInt(row[0]), bytes.toByteArray());
		}
	}

	/**
	 * levels.txt: per stage, the eleven level numbers (text records of bank 1, ids 1627455744 +
	 * 11 * stage + field) and the two mode-1 numbers (bank 2, ids 1627521390 + 2 * stage + field).
	 */
	static void levels() throws IOException {
		for (String[] row : rows("levels.txt", 0)) {
			int stage = Integer.parseInt(row[0]);
			for (int field = 0; field < 13; field++) {
				// Bank 1 indexes are 256 + 11 * stage + field, and bank 2 indexes are 366 + 2 *
				// stage + field - 11. Stage 0 gives 256 to 266 and 366 to 367. Since put compares
				// indexes across banks, stage 10's first number (366) would meet stage 0's. Each
				// row needs the stage and 13 values.
				int id = field < 11 ? 1627455744 + 11 * stage + field : 1627521390 + 2 * stage + field - 11;
				put(id, utf(row[1 + field]));
			}
		}
	}

	/**
	 * sprites.txt: tiles, and the frame sets that play them. Every tile picture goes to bank 6 and
	 * into tile group 0 (list 576); the other five tile groups stay empty. Each frame set i gets its
	 * tile, part and sequence descriptors (bank 24, 1031 + 4i to 1033 + 4i) and the list 1034 + 4i
	 * naming them. Each frame is one tile, offset by half its size so it is drawn centred.
	 */
	static void sprites() throws IOException {
		Map<String, Integer> tiles = new HashMap<>();
		List<Integer> tileIds = new ArrayList<>();
		List<int[]> sizes = new ArrayList<>();
		List<List<String[]>> sets = new ArrayList<>();
		// Limit 5 keeps a tile's drawing operations together in row[4].
		for (String[] row : rows("sprites.txt", 5)) {
			if (row[0].equals("tile")) {
				// "name*n" makes n evenly turned copies, named name.0 to name.(n-1); a plain name
				// makes one tile under that name.
				String[] name = row[1].split("\\*");
				int turns = name.length > 1 ? Integer.parseInt(name[1]) : 1;
				int w = Integer.parseInt(row[2]), h = Integer.parseInt(row[3]);
				for (int k = 0; k < turns; k++) {
					BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = image.createGraphics();
					// Turns about the tile centre. With y pointing down in Java2D, a negative
					// angle turns counter-clockwise on screen: n = 4 gives 0, 90, 180 and 270
					// degrees.
					g.rotate(-2 * Math.PI * k / turns, w / 2.0, h / 2.0);
					for (String op : row[4].split(";")) {
						draw(g, op.trim().split("\\s+"));
					}
					// The n-th tile made, counting every turned copy, is bank 6 record 1100 + n.
					int id = 0x22060000 | (1100 + tileIds.size());
					put(id, png(image));
					// The map holds the tile's position in tileIds, used by the group table and
					// the tile descriptors; a repeated name points at the later tile.
					tiles.put(turns > 1 ? name[0] + "." + k : name[0], tileIds.size());
					tileIds.add(id);
					sizes.add(new int[] { w, h });
				}
			} else if (row[0].equals("set")) {
				sets.add(new ArrayList<>());
			} else {
				// A frame row of the latest set. It was cut at five fields, so it is rejoined and
				// split in full. A frame row before the first "set" throws.
				sets.get(sets.size() - 1).add(String.join(" ", row).split("\\s+"));
			}
		}
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		// Group table: the first and last tile position of each group. Group 0 spans every tile;
		// groups 1 to 5 are 0 to -1, that is, empty.
		out.writeShort(0);
		out.writeShort(tileIds.size() - 1);
		for (int g = 1; g < 6; g++) {
			out.writeShort(0);
			out.writeShort(-1);
		}
		// 50332678 is 0x03000406: it has no bank bit, so it becomes the standalone file "406".
		put(50332678, table.toByteArray());
		int[] tileLists = { 576, 708, 868, 882, 931, 1029 };
		for (int g = 0; g < 6; g++) {
			put(0x25180000 | tileLists[g], list(g == 0 ? tileIds : new ArrayList<>()));
		}
		for (int set = 0; set < sets.size(); set++) {
			// The tiles this set uses, in order of first use; frames name a tile by its position
			// here, not in tileIds.
			List<Integer> used = new ArrayList<>();
			ByteArrayOutputStream sequence = new ByteArrayOutputStream();
			DataOutputStream seq = new DataOutputStream(sequence);
			seq.writeShort(sets.get(set).size());
			for (String[] group : sets.get(set)) {
				List<Integer> frames = new ArrayList<>();
				// Fields from group[2] on are tile names; "name*n" plays name.0 to name.(n-1) in
				// order.
				for (int f = 2; f < group.length; f++) {
					String[] name = group[f].split("\\*");
					for (int k = 0; k < (name.length > 1 ? Integer.parseInt(name[1]) : 1); k++) {
						Integer tile = tiles.get(name.length > 1 ? name[0] + "." + k : name[0]);
						if (tile == null) {
							throw new IllegalArgumentException("no tile " + group[f]);
						}
						if (!used.contains(tile)) {
							used.add(tile);
						}
						frames.add(used.indexOf(tile));
					}
				}
				seq.writeShort(frames.size());
				for (int frame : frames) {
					seq.writeShort(frame);
					// Every frame of the row carries group[1].
					seq.writeShort(Integer.parseInt(group[1]));
				}
			}
			ByteArrayOutputStream tileBytes = new ByteArrayOutputStream(), partBytes = new ByteArrayOutputStream();
			DataOutputStream tileOut = new DataOutputStream(tileBytes), partOut = new DataOutputStream(partBytes);
			// Tile descriptor: a count, then each local tile's position in tileIds and a 0 byte.
			// Part descriptor: a count, then per part a 1 byte, the local tile and its offset.
			tileOut.writeShort(used.size());
			partOut.writeShort(used.size());
			for (int local = 0; local < used.size(); local++) {
				int[] size = sizes.get(used.get(local));
				tileOut.writeShort(used.get(local));
				tileOut.writeByte(0);
				partOut.writeByte(1);
				partOut.writeShort(local);
				// Minus half the size: a 24 by 24 tile drawn at (x, y) spans x - 12 to x + 11.
				// Division truncates, so a width of 25 also gives -12.
				partOut.writeShort(-size[0] / 2);
				partOut.writeShort(-size[1] / 2);
			}
			List<Integer> descriptors = new ArrayList<>();
			byte[][] bytes = { tileBytes.toByteArray(), partBytes.toByteArray(), sequence.toByteArray() };
			for (int d = 0; d < 3; d++) {
				// Set i's descriptors are bank 24 records 1031 + 4i to 1033 + 4i. Set 6's first is
				// 1055, the text list's index, so put throws from the seventh set on.
				descriptors.add(0x23180000 | (1031 + 4 * set + d));
				put(descriptors.get(d), bytes[d]);
			}
			// List 1034 + 4i names the tile, part and sequence descriptors in that order.
			put(0x25180000 | (1034 + 4 * set), list(descriptors));
		}
	}

	/** Bank files get an indexed table in ascending index order; the rest are standalone files. */
	static void write(File dir) throws IOException {
		dir.mkdirs();
		Map<Integer, TreeMap<Integer, byte[]>> banks = new TreeMap<>();
		for (Map.Entry<Integer, byte[]> e : resources.entrySet()) {
			int id = e.getKey();
			if ((id & IN_BANK) == 0) {
				// Named by the index in lower-case hex without padding: index 1030 becomes the
				// file "406".
				Files.write(new File(dir, Integer.toHexString(id & 0x7FFF)).toPath(), e.getValue());
			} else {
				int bank = (id >> 16) & 0xFF;
				// Bank byte 255 goes into file "0" together with bank 0; within a bank, the index
				// alone keys a record.
				banks.computeIfAbsent(bank == 255 ? 0 : bank, b -> new TreeMap<>()).put(id & 0x7FFF, e.getValue());
			}
		}
		for (Map.Entry<Integer, TreeMap<Integer, byte[]>> bank : banks.entrySet()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Bank file layout: short 0, the record count, then each record's index and its offset
			// from the end of the table, then the total data size, then the records in index
			// order. Records of 10 and 4 bytes get offsets 0 and 10, and 14 closes the table.
			out.writeShort(0);
			out.writeShort(bank.getValue().size());
			int offset = 0;
			for (Map.Entry<Integer, byte[]> record : bank.getValue().entrySet()) {
				out.writeShort(record.getKey());
				out.writeInt(offset);
				offset += record.getValue().length;
			}
			out.writeInt(offset);
			for (byte[] record : bank.getValue().values()) {
				out.write(record);
			}
			Files.write(new File(dir, Integer.toHexString(bank.getKey())).toPath(), bytes.toByteArray());
		}
	}
}
