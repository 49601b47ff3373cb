import javax.microedition.lcdui.Graphics;

public final class ActorPool {

	public static final int[] typeIndices = {4, 5, 7, 6, 8, 10, 9};

	public static int[] slotSpeed = new int[5];

	public static int[][] slotPos = new int[5][2];

	public static int[] slotAngle = new int[5];

	public static AnimatedSprite[] slotSprite = new AnimatedSprite[5];

	public static boolean[] slotActive = new boolean[5];

	public static int[][] slotVel = new int[5][2];

	public static byte[] slotType = new byte[5];

	public static int[][] slotIndex = new int[5][1];

	public static int radius;

	public static int size;

	// Scratch vector for the per-frame movement step
	public static int[] tmpVec = new int[2];

	public static void spawnSlot(int[] data) {
		// Takes the first inactive slot of the five; when all are active the spawn is dropped.
		int slot = 0;
		while (slot < 5 && slotActive[slot]) slot++;
		if (slot == 5) return;

		slotActive[slot] = true;
		if (GameController.cheatsEnabled && GameController.spareFlagB) {
			// With both flags set the type follows GameWorld.debugDropType; the cast to byte does no
			// range check, and typeIndices has only seven entries.
			slotType[slot] = (byte)GameWorld.debugDropType;
		} else {
			slotType[slot] = (byte)MathUtil.random(7);
		}

		// data is read at indices 0, 1, 5 and 6, so it must hold at least seven values.
		slotSpeed[slot] = data[5];
		slotAngle[slot] = data[6];
		slotPos[slot][0] = data[0];
		slotPos[slot][1] = data[1];
		slotSprite[slot].setModel(
			GameWorld.overlayTiles[typeIndices[slotType[slot]]],
			1, true, 0);

		// Resets radius to size in fixed point with 10 fractional bits, e.g. 3 becomes
		// 3072.
		radius = size << 10;
	}

	public static void initSlots() {
		for (int i = 0; i < 5; i++) {
			slotIndex[i][0] = i;
			// Sprites are created once and kept across later calls, so re-initialising only clears
			// the active flags.
			if (slotSprite[i] == null) slotSprite[i] = GameWorld.createActor();
			slotActive[i] = false;
		}
		// Must run after GameWorld.overlayTiles is loaded, because it reads the first part height
		// of the first type.
		size = GameWorld.overlayTiles[typeIndices[0]].partH[0][0];
		SpriteLayers.shotSpacing = GameWorld.overlayTiles[11].partH[0][0] << 10;
	}

	public static void updateSlot(int slot, int delta) {
		if (!slotActive[slot]) return;
		slotSprite[slot].advance(delta);
		moveSlot(slot, delta);
		// A slot leaving the world horizontally is retired; a vertical overrun is clamped instead.
		if (slotPos[slot][0] > GameWorld.scrollMaxX || slotPos[slot][0] < 0) {
			slotActive[slot] = false;
			return;
		}
		GameWorld.clampToBounds(slotPos[slot]);
	}

	public static void drawSlot(int slot, Graphics g) {
		if (!slotActive[slot]) return;
		// Positions are fixed-point with 10 fractional bits
		slotSprite[slot].render(g, slotPos[slot][0] >> 10, slotPos[slot][1] >> 10);
	}

	public static void moveSlot(int slot, int delta) {
		if (!slotActive[slot]) return;
		// Speed per second scaled by elapsed milliseconds, e.g. 90 with delta 500 gives 45.
		int step = slotSpeed[slot] * delta / 1000;
		GameWorld.rotateVector(tmpVec, slotAngle[slot], step);
		VectorMath.add(slotPos[slot], slotPos[slot], tmpVec);
	}
}
