/*
 * Loads game resources by int id and caches them in a table kept sorted by the low 15 bits of each
 * id. Ids carry a type in high bits and an index in the low 15; some are fetched from bank files
 * that pack many records, others from a class resource named by the hex index. List ids expand
 * recursively into further ids, and pushPending plus flushPending batch-load everything queued
 * while reporting progress through weighted stage tallies. Loaded batches are kept in deferredIds
 * so releaseDeferred can free them, and waitWhileLocked makes every file read block while another
 * thread holds the lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceLoader {
	/**
	 * Parallel arrays: slotKeys[i] and slotValues[i] form one cache entry, sorted ascending by key
	 * & 32767 over the first slotCount slots.
	 */
	private static int[] slotKeys = new int[8];
	private static Object[] slotValues = new Object[8];
	private static int slotCount = 0;
	private static int[] tallyLimits = new int[3];
	private static int[] tallyCounts = new int[3];
	/**
	 * Stage weights sum to 100, so progress reads as a percentage.
	 */
	private static int[] tallyWeights = { 20, 10, 70 };
	private static int[] tallyTotals = new int[2];
	private static int currentSlot;
	private static int[] pendingIds;
	private static int[] deferredIds;
	private static int pendingCount = 0;
	private static volatile boolean loadingLocked = false;
	public static boolean loading;
	private static int nestingDepth = 0;

	public static void setCurrentSlot(int slot) {
		currentSlot = slot;
	}

	private static void resetTallies() {
		int i = 0;
		while (i < 3) {
			tallyLimits[i] = 0;
			tallyCounts[i] = 0;
			i++;
		}
		recomputeTally(0, 0);
	}

	private static void setTally(int index, int limit) {
		tallyLimits[index] = limit;
		tallyCounts[index] = 0;
	}

	private static void recomputeTally(int index, int delta) {
		tallyCounts[index] += delta;
		int progress = 0;
		int total = 0;
		int i = 0;
		while (i < 3) {
			if (tallyLimits[i] > 0) {
				// Each stage contributes its share of its weight, e.g. 5 of 10 in stage 2 gives 5
				// * 70 / 10 = 35; with stage 0 complete the total is 55 of 100.
				int stageCount = (tallyCounts[i] * tallyWeights[i]) / tallyLimits[i];
				progress += stageCount;
			}
			total += tallyWeights[i];
			i++;
		}
		tallyTotals[0] = progress;
		tallyTotals[1] = total;
		GameController.dispatchEvent(-2000000003, -1, tallyTotals);
	}

	private static void applyTallyDelta(int index) {
		// Completes a stage by adding whatever count it still lacks.
		int remaining = tallyLimits[index] - tallyCounts[index];
		recomputeTally(index, remaining);
	}

	public static void releaseId(int id) {
		// Ids with this bit set are never released.
		if ((id & 1073741824) != 0) {
			return;
		}
		releaseEntry(id);
	}

	public static void releaseEntry(int id) {
		// List ids are loaded first so their member ids are cached and can be released recursively
		// below.
		if (typeOf(id) == 83886080) {
			loadIntArray(id);
		}
		int slot = MathUtil.binarySearch(slotKeys, id, 32767, slotCount);
		if (slot >= 0) {
			Object value = slotValues[slot];
			slotValues[slot] = null;
			// The removed key becomes the largest masked value, so re-sorting from this slot moves
			// it to the end where the decremented count drops it.
			slotKeys[slot] = Integer.MAX_VALUE;
			sortSlots(slotKeys, slotValues, 32767, slot, slotCount);
			slotCount--;
			resizeTables();
			switch (typeOf(id)) {
			case 83886080:
				int[] ids = (int[]) value;
				for (int i = 0; i < ids.length; i++) {
					releaseEntry(ids[i]);
				}
				break;
			}
		}
	}

	private static Object findEntry(int id) {
		int slot = MathUtil.binarySearch(slotKeys, id, 32767, slotCount);
		if (slot < 0) {
			return null;
		}
		return slotValues[slot];
	}

	private static void putEntry(int id, Object value) {
		int slot = MathUtil.binarySearch(slotKeys, id, 32767, slotCount);
		if (slot < 0) {
			slot = slotCount;
			slotValues[slot] = value;
			// Only the low 15 bits are stored as the key, which matches the masked comparisons
			// used for search and sort.
			slotKeys[slot] = (short) indexOf(id);
			slotCount++;
			sortSlots(slotKeys, slotValues, 32767, slot, slotCount);
			resizeTables();
		} else {
			slotValues[slot] = value;
		}
	}

	private static void resizeTables() {
		int size = slotValues.length;
		int half = size >> 1;
		int target = size;
		// Capacity doubles when full and halves when under half used, never below 8, e.g. 16 slots
		// with 7 entries shrink to 8.
		if (slotCount >= size) {
			target = size << 1;
		} else if (slotCount < half) {
			target = half;
		}
		if (target != size && target >= 8) {
			int[] newKeys = new int[target];
			System.arraycopy(slotKeys, 0, newKeys, 0, slotCount);
			slotKeys = newKeys;
			Object[] newValues = new Object[target];
			System.arraycopy(slotValues, 0, newValues, 0, slotCount);
			slotValues = newValues;
		}
	}

	private static void sortSlots(int[] keys, Object[] values, int mask, int from, int to) {
		// Insertion sort over [from, to); entries before from must already be sorted.
		for (int i = from; i < to; i++) {
			int tmpKey = keys[i];
			Object tmpValue = values[i];
			int cmp = tmpKey & mask;
			int pos = i;
			while (pos > 0 && (keys[pos - 1] & mask) > cmp) {
				keys[pos] = keys[pos - 1];
				values[pos] = values[pos - 1];
				pos--;
			}
			keys[pos] = tmpKey;
			values[pos] = tmpValue;
		}
	}

	private static int[] dedupeSorted(int[] ids, int mask) {
		MathUtil.sortMasked(ids, 0, ids.length - 1, mask);
		int length = ids.length;
		int unique = 0;
		// Duplicates are dropped by comparing full ids after the masked sort; the array must hold
		// at least one id.
		for (int i = 1; i < length; i++) {
			if (ids[i] != ids[unique]) {
				unique++;
				ids[unique] = ids[i];
			}
		}
		unique++;
		int[] out = new int[unique];
		System.arraycopy(ids, 0, out, 0, unique);
		return out;
	}

	private static int[] removeMissing(int[] ids) {
		int length = ids.length;
		int remaining = length;
		for (int i = 0; i < length; i++) {
			// Ids already in the cache are zeroed and dropped, so the result lists only ids still
			// to load; it is the same array if none were cached and null if all were.
			if (findEntry(ids[i]) != null) {
				ids[i] = 0;
				remaining--;
			}
		}
		if (remaining == length) {
			return ids;
		}
		if (remaining == 0) {
			return null;
		}
		int[] compacted = new int[remaining];
		int write = -1;
		for (int read = 0; read < length; read++) {
			if (ids[read] != 0) {
				write++;
				compacted[write] = ids[read];
			}
		}
		return compacted;
	}

	public static byte[] loadBytes(int id) {
		return loadBytesOrCache(id, true);
	}

	private static byte[] loadBytesOrCache(int id, boolean useCache) {
		if (id == 32767 || id == 0) {
			return null;
		}
		Object cached = useCache ? findEntry(id) : null;
		byte[] cachedData;
		if (cached != null) {
			cachedData = (byte[]) cached;
		} else if ((cachedData = loadFromBank(id)) == null) {
			waitWhileLocked();
			byte[] buffer = new byte[512];
			InputStream stream = openResourceStream(id);
			ByteArrayOutputStream output = new ByteArrayOutputStream(256);
			try {
				int read;
				while ((read = stream.read(buffer)) > 0) {
					output.write(buffer, 0, read);
				}
				stream.close();
				output.close();
				cachedData = output.toByteArray();
			} catch (IOException e) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
				// Any read failure surfaces as an unchecked exception.
				throw new RuntimeException();
			}
		}
		return cachedData;
	}

	public static InputStream openStream(int id) {
		if (id == 32767 || id == 0) {
			return null;
		}
		Object cached = findEntry(id);
		byte[] cachedData;
		if (cached != null) {
			cachedData = (byte[]) cached;
		} else {
			cachedData = loadFromBank(id);
		}
		return cachedData == null ? openResourceStream(id)
				: new ByteArrayInputStream(cachedData);
	}

	private static InputStream openResourceStream(int id) {
		waitWhileLocked();
		// The resource name is a slash followed by the lowercase hex of the low 15 bits, e.g.
		// index 26 opens "/1a".
		return "/".getClass().getResourceAsStream(
				new StringBuffer().append("/").append(Integer.toHexString(indexOf(id))).toString());
	}

	private static byte[] loadFromBank(int id) {
		byte[] data = null;
		// Only ids with this bit live in bank files; the record is cached by loadRecords and read
		// back from the cache.
		if ((id & 536870912) != 0) {
			loadRecords(new int[] { id }, 0);
			data = (byte[]) findEntry(id);
		}
		return data;
	}

	public static int[] loadIntArray(int id) {
		if (id == 32767 || id == 0) {
			return null;
		}
		Object cached = findEntry(id);
		if (cached != null) {
			// The cache keeps the raw list; each call returns a freshly expanded copy.
			return expandIds((int[]) cached, 0, ((int[]) cached).length);
		}
		int raw = 0;
		int[] ids = null;
		try {
			DataInputStream stream = new DataInputStream(openStream(id));
			// The stream starts with an unsigned short count of entries.
			raw = stream.readUnsignedShort();
			ids = IntArrayReader.readIntArray(stream, raw);
			stream.close();
		} catch (IOException e) {
			throw new RuntimeException();
		}
		putEntry(id, ids);
		int[] expanded = expandIds(ids, 0, raw);
		return expanded;
	}

	private static int[] expandIds(int[] ids, int start, int end) {
		// Only the outermost call advances the stage 0 tally, one step per top-level entry.
		int depth = nestingDepth++;
		int total = end - start;
		int[] out = new int[total];
		Vector groups = new Vector(total);
		for (int i = start; i < end; i++) {
			int value = ids[i];
			switch (typeOf(value)) {
			// A nested list falls through to be zeroed in place; its expanded members are placed
			// ahead of the top-level entries, and zero entries are left out of the merged result.
			case 83886080:
				int[] nested = loadIntArray(value);
				groups.addElement(nested);
				total += nested.length - 1;
			case 100663296:
				value = 0;
				break;
			}
			out[i - start] = value;
			if (depth == 0) {
				recomputeTally(0, 1);
			}
		}
		groups.addElement(out);
		int cursor = 0;
		int[] merged = new int[total];
		for (int g = 0; g < groups.size(); g++) {
			int[] group = (int[]) groups.elementAt(g);
			for (int k = 0; k < group.length; k++) {
				if (group[k] != 0) {
					merged[cursor++] = group[k];
				}
			}
		}
		nestingDepth--;
		return merged;
	}

	// Reads the requested records from a bank file: header flags, record ids, offsets, then the data.
	private static int loadRecords(int[] wanted, int startIndex) {
		int firstIndex = startIndex;
		int neededCount = wanted.length;
		// Bits 16 to 23 select the bank file, with 255 meaning the current slot.
		int typeMask = (wanted[startIndex] & 16711680) >> 16;
		if (typeMask == 255) {
			typeMask = currentSlot;
		}
		DataInputStream input = new DataInputStream(openResourceStream(typeMask));
		try {
			int header = input.readUnsignedShort();
			boolean compact = (header & 32768) != 0;
			int recordCount = input.readUnsignedShort();
			int[] recordIds = new int[recordCount];
			int[] offsets = new int[recordCount + 1];
			int firstId = 0;
			if (compact) {
				firstId = input.readUnsignedShort();
			}
			int r = 0;
			while (r < recordCount) {
				// In compact banks record ids are consecutive from firstId, so only offsets are
				// stored.
				recordIds[r] = compact ? firstId + r : input.readUnsignedShort();
				offsets[r] = input.readInt();
				r++;
			}
			offsets[recordCount] = input.readInt();
			int skipped = 0;
			int j = 0;
			// The file is read once front to back, so wanted ids from startIndex must appear in
			// the file's record order; unmatched records are skipped lazily before the next
			// matching read.
			while (j < recordCount && startIndex < neededCount) {
				waitWhileLocked();
				int length = offsets[j + 1] - offsets[j];
				if (recordIds[j] == indexOf(wanted[startIndex])) {
					if (skipped > 0) {
						input.skip(skipped);
						skipped = 0;
					}
					Object value;
					if (typeOf(wanted[startIndex]) == 16777216) {
						String text = input.readUTF();
						char[] chars = text.toCharArray();
						for (int c = 0; c < chars.length; c++) {
							char upper = Character.toUpperCase(chars[c]);
							// Strings are upper-cased except where the upper-case code would be
							// 191, which keeps its original character.
							if (upper != 191) {
								chars[c] = upper;
							}
						}
						value = new String(chars);
					} else {
						byte[] bytes = new byte[length];
						input.readFully(bytes);
						value = bytes;
					}
					putEntry(wanted[startIndex], value);
					startIndex++;
					if (neededCount > 1) {
						recomputeTally(2, 1);
					}
				} else {
					skipped += length;
				}
				j++;
			}
			input.close();
		} catch (IOException e) {
			try {
				input.close();
			} catch (IOException ignored) {
			}
			throw new RuntimeException();
		}
		// A call that loads nothing throws, so the caller's loop always advances.
		if (startIndex == firstIndex) {
			throw new RuntimeException();
		}
		return startIndex;
	}

	public static void preload(int id) {
		preloadAll(loadIntArray(id));
	}

	private static int[] preloadAll(int[] ids) {
		if (ids.length > 0) {
			// Stage 1 has two steps: deduplication and filtering out cached ids.
			setTally(1, 2);
			int[] unique = dedupeSorted(ids, 16744447);
			recomputeTally(1, 1);
			ids = removeMissing(unique);
			applyTallyDelta(1);
			if (ids != null) {
				setTally(2, ids.length);
				int i = 0;
				while (i < ids.length) {
					int id = ids[i];
					if ((id & 536870912) != 0) {
						// Bank ids load in runs through loadRecords, which returns the next unread
						// index.
						i = loadRecords(ids, i);
					} else {
						putEntry(id, loadBytesOrCache(id, false));
						i++;
						recomputeTally(2, 1);
					}
				}
				applyTallyDelta(2);
			}
		}
		// Returns the ids actually loaded, or null when every id was already cached.
		return ids;
	}

	public static String loadString(int id) {
		// While loading, bank string ids whose bits 16 to 23 are all set return their decimal id
		// instead of text.
		if (loading && (id & 536870912) != 0 && (id & 16711680) == 16711680) {
			return String.valueOf(id);
		}
		if (id == 32767 || id == 0) {
			return null;
		}
		Object cached = findEntry(id);
		if (cached == null) {
			preloadAll(new int[] { id });
			cached = findEntry(id);
		}
		return (String) cached;
	}

	public static void pushPending(int id) {
		if (id == 32767 || id == 0) {
			return;
		}
		if (pendingIds == null) {
			// Pending ids accumulate until flushPending; the array doubles as soon as it fills, so
			// the next write always fits.
			pendingIds = new int[Math.max(8, pendingCount >> 1)];
			pendingCount = 0;
		}
		pendingIds[pendingCount] = id;
		pendingCount++;
		if (pendingCount >= pendingIds.length) {
			int[] grown = new int[pendingIds.length << 1];
			System.arraycopy(pendingIds, 0, grown, 0, pendingIds.length);
			pendingIds = grown;
		}
	}

	public static void flushPending() {
		resetTallies();
		if (pendingIds == null) {
			return;
		}
		setTally(0, pendingCount);
		int[] expanded = expandIds(pendingIds, 0, pendingCount);
		applyTallyDelta(0);
		pendingCount = 0;
		// The loaded ids are kept so releaseDeferred can free them, in reverse order, later.
		deferredIds = preloadAll(expanded);
	}

	public static void releaseDeferred() {
		if (deferredIds != null) {
			for (int i = deferredIds.length - 1; i >= 0; i--) {
				releaseId(deferredIds[i]);
			}
			deferredIds = null;
		}
	}

	private static void waitWhileLocked() {
		// Polls every 500 ms; the flag is volatile so a change from another thread is seen.
		while (loadingLocked) {
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
			}
		}
	}

	public static void setLocked(boolean locked) {
		loadingLocked = locked;
	}

	public static int typeOf(int id) {
		return id & 520093696;
	}

	public static int indexOf(int id) {
		return id & 32767;
	}

	public static Object loadAny(int id) {
		// Strings and two chunk types get their own loaders; every other type is returned as raw
		// bytes.
		switch (typeOf(id)) {
		case 16777216:
			return loadString(id);
		case 33554432:
			return ChunkLoader.loadResource(id);
		case 100663296:
			return ChunkLoader.loadResource(id);
		}
		return loadBytes(id);
	}
}
