/*
 * Builds a level's animation frame groups from three chained descriptor resources. Tile entries
 * name images, action entries pick tiles and give each one a column and a row, and sequences pick
 * one action per frame. loadTileTable must run first: tileGroup, rangeStart and levelOffsets turn
 * a tile id into the resource id of its image. The finished groups point at the intermediate
 * arrays instead of copying them.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class LevelLoader {

	// Tile group index per tile resource id
	public static byte[] tileGroup;

	// First resource id of each tile group
	public static short[] rangeStart;

	// Last resource id of each tile group
	public static short[] rangeEnd;

	/**
	 * Per tile group, image resource ids ordered from that group's rangeStart.
	 */
	public static int[][] levelOffsets;

	public static void loadTileTable() {
		// Reads six big-endian short pairs.
		DataInputStream stream = new DataInputStream(ResourceLoader.openStream(50332678));

		// Six (startId, endId) ranges, one per tile group
		try {
			// Resource ids must be in 0..498 or filling the table throws.
			tileGroup = new byte[499];

			rangeStart = new short[6];
			rangeEnd = new short[6];

			// Each range marks ids from start to end inclusive. An id covered by two ranges keeps
			// the later group, and a range with start above end marks nothing.
			for (int i = 0; i < 6; i++) {
				short start = stream.readShort();
				short end = stream.readShort();
				for (int id = start; id <= end; id++) tileGroup[id] = (byte)i;
				rangeStart[i] = start;
				rangeEnd[i] = end;
			}
			stream.close();
		} catch (IOException e) {
			try {
				stream.close();
			} catch (IOException ignored) {
			}
			// Any read failure closes the stream and then aborts with an unchecked exception.
			throw new RuntimeException();
		}

		levelOffsets = new int[6][];
		for (int i = 0; i < 6; i++) {
			levelOffsets[i] = ResourceLoader.loadIntArray(TextKeys.primaryKeys[i]);
		}
	}

	/**
	 * Returns null when any step throws: every Throwable is caught, and the groups read so far are
	 * dropped.
	 */
	public static FrameGroup[] loadLevel(int levelIndex, int itemCount) {
		// Tile cache: indexed by resource ID, data only loaded once
		FrameImage[] imageCache = new FrameImage[499];
		FrameGroup[] groups = null;
		System.gc();
		try {
			int levelAssetsDescId = TextKeys.secondaryKeys[levelIndex];
			ResourceLoader.preload(levelAssetsDescId);
			// The level asset list gives, in order, the tile, action and sequence descriptor ids.
			int[] assetDescIds = ResourceLoader.loadIntArray(levelAssetsDescId);
			int tileDescId = assetDescIds[0];
			int frameDescId = assetDescIds[1];
			int actionDescId = assetDescIds[2];

			// --- Load tile descriptors ---
			DataInputStream stream = new DataInputStream(ResourceLoader.openStream(tileDescId));
			ResourceLoader.releaseId(tileDescId);

			// Each tile entry is a tile id short followed by a rotation byte.
			short tileCount = stream.readShort();
			short[] tileRefs = new short[tileCount];
			byte[] tileRotations = new byte[tileCount];
			byte[] tileGroupIds = new byte[tileCount];
			FrameImage[] tileImages = new FrameImage[tileCount];
			short[] tileWidths = new short[tileCount];
			short[] tileHeights = new short[tileCount];

			// Phase 1: read headers and request the uncached images
			for (int i = 0; i < tileCount; i++) {
				short tileId = stream.readShort();
				tileRefs[i] = tileId;
				tileRotations[i] = stream.readByte();
				boolean needsPrefetch = imageCache[tileId] == null;
				if (needsPrefetch) {
					// The image id is looked up by group and offset; tile 103 in a group starting
					// at 100 reads slot 3 of that group's row.
					ResourceLoader.pushPending(levelOffsets[tileGroup[tileId]][tileId - rangeStart[tileGroup[tileId]]]);
				}
			}
			stream.close();
			// Queued requests are flushed once, after the whole header pass and before any image
			// is decoded.
			ResourceLoader.flushPending();

			// Phase 2: build tile image data from cache
			for (int i = 0; i < tileCount; i++) {
				short tileId = tileRefs[i];
				byte gid = tileGroup[tileId];
				int descId = levelOffsets[tileGroup[tileId]][tileId - rangeStart[tileGroup[tileId]]];

				FrameImage img = imageCache[tileId];
				// In debug mode no image is decoded, and the tile's width and height stay 0.
				if (img == null && !FeatureFlags.isDebugMode()) {
					byte[] imgData = ResourceLoader.loadBytes(descId);
					img = new FrameImage(imgData);
					// Within one call, repeated tile ids share one FrameImage.
					imageCache[tileId] = img;
				}
				tileImages[i] = img;
				if (img != null) {
					tileWidths[i] = (short) img.width;
					tileHeights[i] = (short) img.height;
				}
				tileGroupIds[i] = gid;
			}
			ResourceLoader.releaseDeferred();
			System.gc();

			// --- Load action descriptors ---
			stream = new DataInputStream(ResourceLoader.openStream(frameDescId));
			ResourceLoader.releaseId(frameDescId);

			short actionCount = stream.readShort();
			short[][] actionRefs = new short[actionCount][];
			byte[][] actionRotations = new byte[actionCount][];
			byte[][] actionGroupIds = new byte[actionCount][];
			FrameImage[][] actionImages = new FrameImage[actionCount][];
			short[][] actionWidths = new short[actionCount][];
			short[][] actionHeights = new short[actionCount][];
			short[][] actionSubRows = new short[actionCount][];
			short[][] actionSubCols = new short[actionCount][];

			for (int i = 0; i < actionCount; i++) {
				// Entry counts are signed single bytes. Each entry is an index into the tile
				// table, so it must be below tileCount, followed by a column short and then a row
				// short.
				int entryCount = stream.readByte();
				actionRefs[i] = new short[entryCount];
				actionRotations[i] = new byte[entryCount];
				actionGroupIds[i] = new byte[entryCount];
				actionImages[i] = new FrameImage[entryCount];
				actionWidths[i] = new short[entryCount];
				actionHeights[i] = new short[entryCount];
				actionSubRows[i] = new short[entryCount];
				actionSubCols[i] = new short[entryCount];

				for (int j = 0; j < entryCount; j++) {
					short entryId = stream.readShort();
					actionRefs[i][j] = tileRefs[entryId];
					actionWidths[i][j] = tileWidths[entryId];
					actionHeights[i][j] = tileHeights[entryId];
					actionRotations[i][j] = tileRotations[entryId];
					actionGroupIds[i][j] = tileGroupIds[entryId];
					actionImages[i][j] = tileImages[entryId];
					actionSubCols[i][j] = stream.readShort();
					actionSubRows[i][j] = stream.readShort();
				}
			}
			stream.close();
			System.gc();

			// --- Load action sequences ---
			stream = new DataInputStream(ResourceLoader.openStream(actionDescId));
			ResourceLoader.releaseId(actionDescId);

			short sequenceCount = stream.readShort();
			// Frame groups share the rows of the already loaded action tables
			groups = new FrameGroup[sequenceCount];
			for (int i = 0; i < sequenceCount; i++) {
				FrameGroup anim = new FrameGroup();
				groups[i] = anim;
				// Each sequence is a frame count, then an action index and a part count for each
				// frame.
				int frameCount = stream.readShort();
				anim.partIds = new short[frameCount][];
				anim.partFlags = new byte[frameCount][];
				anim.partTypes = new byte[frameCount][];
				anim.partImages = new FrameImage[frameCount][];
				anim.partX = new short[frameCount][];
				anim.partY = new short[frameCount][];
				anim.partW = new short[frameCount][];
				anim.partH = new short[frameCount][];
				anim.partCount = new int[frameCount];

				for (int j = 0; j < frameCount; j++) {
					int actionIdx = stream.readShort();
					anim.partIds[j] = actionRefs[actionIdx];
					anim.partFlags[j] = actionRotations[actionIdx];
					anim.partTypes[j] = actionGroupIds[actionIdx];
					anim.partImages[j] = actionImages[actionIdx];
					// Columns become partX and rows become partY.
					anim.partX[j] = actionSubCols[actionIdx];
					anim.partY[j] = actionSubRows[actionIdx];
					anim.partW[j] = actionWidths[actionIdx];
					anim.partH[j] = actionHeights[actionIdx];
					anim.partCount[j] = stream.readShort();
				}
			}
			stream.close();
		} catch (Throwable e) {
			// Any Throwable, including OutOfMemoryError or a bad index, yields null instead of a
			// partial set.
			groups = null;
		}

		return groups;
	}
}
