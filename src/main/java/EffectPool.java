/*
 * Runs a pool of ten short-lived pickups spawned around a point. Each pickup waits until the ship
 * is inside the larger radius, then flies toward it, and inside the smaller radius adds two health
 * points (capped at 100) and disappears. initEffects must run first, since it creates the two
 * shared sprites and the squared radii.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectPool {

	public static int effectScale;          // world units * 1024 (fixed-point)
	public static int nearDist;    // squared attraction radius

	public static int farDist;    // squared collect radius

	public static int[] effectTimers = new int[10];              // elapsed ms (expire at 4000ms)

	public static AnimatedSprite[] effectSprites = new AnimatedSprite[2];

	public static int[][] effectPos = new int[10][2];

	public static int[][] effectVel = new int[10][2];

	public static boolean[] effectActive = new boolean[10];

	public static final int[] thresholds = {40, 70, 90, 100};

	public static void initEffects() {
		for (int i = 0; i < 2; i++) {
			if (effectSprites[i] == null) effectSprites[i] = GameWorld.createActor();
			effectSprites[i].setModel(
				GameWorld.overlayTiles[0], 1, true, 0);
			effectActive[i] = false;
		}
		for (int i = 2; i < 10; i++) {
			effectActive[i] = false;
		}
		// Spawn offset in 10-bit fixed point; a part width of 12 gives 12288.
		effectScale = 1 * GameWorld.overlayTiles[0].partW[0][0] << 10;

		// Pre-square thresholds for proximity checks
		nearDist = (GameEngine.gunOffset * 4) >> 5;
		nearDist *= nearDist;
		farDist = (GameEngine.gunOffset * 2) >> 5;
		farDist *= farDist;
	}

	private static int findFreeSlot() {
		int i;
		for (i = 0; i < 10 && effectActive[i]; i++) {
			// advance to first inactive slot
		}
		return i;
	}

	public static void spawnEffects(int[] pos, int count) {
		// At most three pickups per call, and a full pool drops the rest.
		int n = Math.min(count, 3);
		for (int i = 0; i < n; i++) {
			int idx;
			if ((idx = findFreeSlot()) < 10) {
				effectActive[idx] = true;
				effectTimers[idx] = 0;
				// Offset position toward quadrant: 45°, 135°, 225° for slot 0,1,2
				GameWorld.rotateVector(effectPos[idx], 45 + 90 * i, effectScale);
				VectorMath.add(effectPos[idx], effectPos[idx], pos);
			}
		}
	}

	public static void updateEffects(int dt) {
		int i;
		for (i = 0; i < 2; i++) {
			effectSprites[i].advance(dt);
		}
		for (i = 0; i < 10; i++) {
			if (effectActive[i]) {
				updateEffect(i, dt);
				// A slot expires only once its timer passes 4000, so at exactly 4000 it is still
				// live.
				effectTimers[i] += dt;
				if (effectTimers[i] > 4000) {
					effectActive[i] = false;
				}
			}
		}
	}

	// Within nearDist the effect flies toward the ship; within farDist it is collected
	private static void updateEffect(int slot, int dt) {
		if (!effectActive[slot]) return;

		int dist;
		// nearDist is the larger radius, so the farDist test only runs for pickups already being
		// pulled.
		if ((dist = SweepCollision.distanceSq(effectPos[slot], GameEngine.shipPosition)) < nearDist) {
			if (dist < farDist) {
				GameEngine.healthPercent = GameEngine.healthPercent + 2;
				GameEngine.healthPercent = Math.min(GameEngine.healthPercent, 100);
				effectActive[slot] = false;
			} else {
				VectorMath.subtract(effectVel[slot], GameEngine.shipPosition, effectPos[slot]);
				effectVel[slot][1] = -effectVel[slot][1];
				int angle = VectorMath.angleOf(effectVel[slot]);

				// Scale by delta
				int step = 30720 * dt / 1000;
				GameWorld.rotateVector(effectVel[slot], angle, step);
			}
		} else {
			// Outside the radius the velocity is cleared, so the pickup stays where it is.
			effectVel[slot][0] = 0;
			effectVel[slot][1] = 0;
		}
		VectorMath.add(effectPos[slot], effectPos[slot], effectVel[slot]);
	}

	public static void drawEffects(Graphics g) {
		for (int i = 0; i < 10; i++) {
			if (effectActive[i]) {
				// Slots 0 to 5 use the first sprite and slots 6 to 9 use the second.
				effectSprites[i / 6]
					.render(g, effectPos[i][0] >> 10, effectPos[i][1] >> 10);
			}
		}
	}

}
