import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads a small pair of bank files that the test writes itself, one with a compact and one with
 * an indexed table, through the loader every job loads through.
 */
public class ResourceLoaderTest {
	/**
	 * Top byte is the kind, bits 16 to 23 the bank file, and the low 16 bits the index. HELLO is
	 * 0x21000000 | 0x700000 | 2000 = 0x217007D0, which is index 2000 in file "70".
	 */
	static final int TEXT = 0x21000000, BYTES = 0x23000000, LIST = 0x25000000;
	static final int HELLO = TEXT | 0x700000 | 2000, DATA = BYTES | 0x700000 | 2001,
			OUTER = LIST | 0x700000 | 2002, WORLD = TEXT | 0x710000 | 2010,
			MORE = BYTES | 0x710000 | 2012, INNER = LIST | 0x710000 | 2014;

	@BeforeClass
	public static void writeBanks() throws IOException {
		// The host with only its own launcher: the game's fonts and screens need its device.
		org.microemu.app.Headless.main(new String[0]);
		// The banks are written into the directory that holds the test classes and are named by
		// bank number.
		File dir = new File(ResourceLoaderTest.class.getResource("/ResourceLoaderTest.class").getPath()).getParentFile();
		writeBank(new File(dir, "70"), true, new int[] { 2000, 2001, 2002 },
				new byte[][] { utf("hello"), { 1, 2, 3 }, list(new int[] { DATA, INNER }) });
		writeBank(new File(dir, "71"), false, new int[] { 2010, 2012, 2014 },
				new byte[][] { utf("world"), { 9 }, list(new int[] { MORE, HELLO }) });
	}

	@Test
	public void readsTextAndBytesFromCompactAndIndexedTables() {
		// Text comes back upper-cased.
		assertEquals("HELLO", ResourceLoader.loadString(HELLO));
		assertEquals("WORLD", ResourceLoader.loadString(WORLD));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ResourceLoader.loadBytes(DATA));
		assertArrayEquals(new byte[] { 9 }, ResourceLoader.loadBytes(MORE));
	}

	@Test
	public void expandsNestedListsAndReleasesWhatItLoaded() {
		// The nested list's ids come first, then the outer list's own.
		assertArrayEquals(new int[] { MORE, HELLO, DATA }, ResourceLoader.loadIntArray(OUTER));
		// Read again from the cache, it comes expanded as well.
		assertArrayEquals(new int[] { MORE, HELLO, DATA }, ResourceLoader.loadIntArray(OUTER));
		ResourceLoader.releaseId(OUTER);

		// Flushing the pending list loads its members, so MORE is then served from the cache as
		// one shared array.
		ResourceLoader.pushPending(OUTER);
		ResourceLoader.flushPending();
		byte[] cached = ResourceLoader.loadBytes(MORE);
		assertSame(cached, ResourceLoader.loadBytes(MORE));
		// Once the deferred release has run, MORE is read again as a new array with the same
		// bytes.
		ResourceLoader.releaseDeferred();
		byte[] reread = ResourceLoader.loadBytes(MORE);
		assertNotSame(cached, reread);
		assertArrayEquals(cached, reread);
	}

	static byte[] utf(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// writeUTF adds a 2-byte length, so "hello" takes 7 bytes.
		new DataOutputStream(bytes).writeUTF(text);
		return bytes.toByteArray();
	}

	static byte[] list(int[] ids) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A list record is a short count followed by that many int ids.
		out.writeShort(ids.length);
		for (int i = 0; i < ids.length; i++) {
			out.writeInt(ids[i]);
		}
		return bytes.toByteArray();
	}

	static void writeBank(File file, boolean compact, int[] indices, byte[][] records) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		// 0x8000 marks a compact table, which stores only the first index, so its indices must run
		// consecutively from it.
		out.writeShort(compact ? 0x8000 : 0);
		out.writeShort(indices.length);
		if (compact) {
			out.writeShort(indices[0]);
		}
		int offset = 0;
		for (int i = 0; i < indices.length; i++) {
			if (!compact) {
				out.writeShort(indices[i]);
			}
			out.writeInt(offset);
			offset += records[i].length;
		}
		// A final offset closes the table. Bank 70 gets offsets 0, 7, 10 and end 20.
		out.writeInt(offset);
		for (int i = 0; i < records.length; i++) {
			out.write(records[i]);
		}
		out.close();
	}
}
