/*
 * Runs the pooled moving objects of the playfield, each an int array in GameWorld.entityData:
 * slots 0 and 1 hold position in fixed point with 10 fractional bits, 4 the sprite index, 5 speed,
 * 6 heading in degrees, 7 size type, 8 an active flag, 9 a variant, and 10 to 13 level-specific
 * timers and flags. initSprite builds the shared sprites once and picks a start point, placeSprite
 * sets type, speed, heading and model, and updateSprite and drawSprite run each frame. hitSprite
 * scores a hit and either splits the object or removes it, possibly spawning drops.
 */
import javax.microedition.lcdui.Graphics;

public final class CarSprites {
	/**
	 * One sprite per entity slot; entity[4] selects which sprite an entity animates and draws.
	 */
	public static AnimatedSprite[] sprites = new AnimatedSprite[30];
	public static final int[] hitScores = { 100, 50, 20 };
	public static final int[] offsets = { 5, 5, -1, 5 };
	public static final int[] radii = { 22, 19, 16 };
	public static final int[][][] spawnTable = { { { 4, 15 }, { 4, 11 }, { 4, 7 } },
			{ { 2, 11 }, { 2, 9 }, { 2, 7 } },
			{ { 3, 13 }, { 3, 10 }, { 3, 7 } },
			{ { 2, 15 }, { 4, 11 }, { 4, 7 } } };
	/**
	 * Shared scratch vectors; their contents matter only within a single call.
	 */
	public static int[] posBuffer = new int[2];
	public static int[] velBuffer = new int[2];
	public static int[] accelBuffer = new int[2];
	public static int[] steerBuffer = new int[2];
	public static int[] prevBuffer = new int[2];

	/**
	 * On level 2 the value grows with size type and variant, e.g. type 1 with variant 3 gives 19 +
	 * 3 = 22; other levels use one fixed value per level.
	 */
	private static int steerLimit(int[] entity) {
		return GameWorld.currentLevel == 2 ? radii[entity[7]] + entity[9] : offsets[GameWorld.currentLevel];
	}

	public static void initSprite(int[] payload, int slot) {
		// The pool is filled on first use, so sprites exist before placeSprite calls setModel on
		// them.
		if (sprites[0] == null) {
			for (int i = 0; i < 30; i++) {
				sprites[i] = GameWorld.createActor();
			}
		}
		payload[4] = slot;
		boolean tooClose = true;
		// Random points are retried until the squared distance from the ship reaches 921600, so
		// nothing starts on top of the ship.
		while (tooClose) {
			posBuffer[0] = (MathUtil.random(GameController.screenWidth) << 10);
			posBuffer[1] = (MathUtil.random(GameController.screenHeight) << 10);
			tooClose = SweepCollision.distanceSq(posBuffer, GameEngine.shipPosition) < 921600;
		}
		payload[8] = 0;
	}

	public static void placeSprite(int[] entity, int type, int[] start, int other) {
		entity[10] = 0;
		entity[7] = type;
		entity[5] = MathUtil.randomBetween(GameStats.minSpeeds[entity[7]], GameStats.maxSpeeds[entity[7]]);
		// Speed is scaled as a percentage, e.g. a rolled 300 at a scaled size of 80 becomes 240.
		entity[5] = (entity[5] * GameWorld.getScaledSize(true) / 100);
		entity[6] = MathUtil.random(360);
		entity[8] = 1;
		entity[0] = start[0];
		entity[1] = start[1];
		if (GameWorld.gameMode == 1 && GameWorld.currentLevel == 1) {
			entity[11] = 0;
		}
		int mapIndex = 0;
		if (GameWorld.gameMode == 1 && GameWorld.currentLevel == 2) {
			// The model index is a per-level, per-type base plus the variant in entity[9], so
			// currentLevel must index spawnTable (0 to 3) and entity[7] must be 0 to 2.
			mapIndex = spawnTable[GameWorld.currentLevel][entity[7]][1];
			entity[9] = GameStats.randomColour ? MathUtil.random(GameStats.colourCount) : other;
		} else {
			mapIndex = spawnTable[GameWorld.currentLevel][entity[7]][1];
			entity[9] = MathUtil.random(spawnTable[GameWorld.currentLevel][entity[7]][0]);
		}
		mapIndex += entity[9];
		sprites[entity[4]].setModel(GameWorld.mapTiles[mapIndex], 1, true, 0);
	}

	public static void updateSprite(int[] entity, int dt) {
		if (entity[8] == 0) {
			return;
		}
		// On level 3 an orbiting object counts 6000 ms, then is marked stopped (entity[11] = 1),
		// which hides it in drawSprite and freezes it in moveSprite.
		if (GameWorld.gameMode == 1 && GameWorld.currentLevel == 3 && SpawnDirector.active && entity[13] == 1) {
			entity[12] += dt;
			if (entity[12] >= 6000) {
				entity[12] = 0;
				entity[11] = 1;
				entity[13] = 0;
			}
		}
		sprites[entity[4]].advance(dt);
		moveSprite(entity, dt);
		GameWorld.clampToBounds(entity);
		// Once per 1000 ms the heading is turned toward the ship by adding the unit vector toward
		// the ship to the current heading vector, so it bends rather than snaps.
		if (GameWorld.gameMode == 1 && GameWorld.currentLevel == 1 && !GameEngine.dying && GameEngine.active
				&& entity[11] == 0) {
			entity[10] += dt;
			if (entity[10] >= 1000) {
				entity[10] = 0;
				VectorMath.subtract(velBuffer, GameEngine.shipPosition, entity);
				velBuffer[1] = -velBuffer[1];
				VectorMath.normalize(velBuffer, velBuffer);
				VectorMath.fromAngle(accelBuffer, entity[6]);
				VectorMath.add(velBuffer, velBuffer, accelBuffer);
				entity[6] = VectorMath.angleOf(velBuffer);
			}
		}
	}

	public static void drawSprite(int[] entity, Graphics g) {
		if (entity[8] == 0) {
			return;
		}
		if (GameWorld.gameMode == 1 && GameWorld.currentLevel == 3 && entity[11] == 1) {
			return;
		}
		sprites[entity[4]].render(g, entity[0] >> 10, entity[1] >> 10);
	}

	public static void moveSprite(int[] entity, int dt) {
		if (entity[8] == 0) {
			return;
		}
		// Slowdown applies only to movement, not to animation or timers in updateSprite.
		if (GameWorld.gameMode == 2 && GameEngine.clockActive) {
			// The clock slows time: a slowdown of 40 turns a dt of 100 into 60.
			dt -= dt * GameEngine.clockSlowdown / 100;
		}
		if (GameWorld.gameMode == 1 && GameWorld.currentLevel == 3 && SpawnDirector.active) {
			if (entity[11] == 1) {
				return;
			}
			if (entity[13] == 1) {
				VectorMath.subtract(velBuffer, entity, SpawnDirector.spawnPos);
				int angle = VectorMath.angleOf(velBuffer);
				// Orbit step is 135 degrees per second but never under 15, e.g. dt 100 gives 13,
				// raised to 15.
				int delta = 135 * dt / 1000;
				delta = Math.max(delta, 15);
				angle = (angle + 360 - delta) % 360;
				VectorMath.fromAngle(velBuffer, angle);
				// Orbit radius shrinks linearly with elapsed time, e.g. 3000 ms in gives 35840 *
				// 3000 / 6000 = 17920, reaching 0 at 6000 ms.
				int accelBudget = 35840 * (6000 - entity[12]) / 6000;
				VectorMath.scale(velBuffer, velBuffer, accelBudget);
				VectorMath.add(entity, SpawnDirector.spawnPos, velBuffer);
				return;
			}
		}
		// A stopped object on level 1 rides along with the ship's velocity instead of its own
		// heading.
		if (GameWorld.gameMode == 1 && GameWorld.currentLevel == 1 && entity[11] == 1) {
			VectorMath.add(entity, entity, GameEngine.shipVelocity);
			return;
		}
		// Speed is per second, e.g. speed 200 at dt 50 moves 10 units.
		int speed = entity[5] * dt / 1000;
		GameWorld.rotateVector(velBuffer, entity[6], speed);
		VectorMath.add(entity, entity, velBuffer);
	}

	/**
	 * Types other than 0, 1 and 2 give radius 0.
	 */
	public static int radiusOf(int[] entity) {
		int val = 0;
		switch (entity[7]) {
		case 0:
			val = GameWorld.smallAsteroidRadius;
			break;
		case 1:
			val = GameWorld.mediumAsteroidRadius;
			break;
		case 2:
			val = GameWorld.largeAsteroidRadius;
			break;
		}
		return val;
	}

	/**
	 * Type 0 is removed, possibly leaving a drop in mode 2. Larger types split into two pieces of
	 * the next smaller type. The score is hitScores[type] * combo: type 0 at combo 2 gives 200.
	 */
	public static void hitSprite(int[] entity, boolean scored, int[] shot) {
		if (scored) {
			GameEngine.updateCombo(entity);
			int type = entity[7];
			int score = hitScores[type] * GameEngine.comboLevel;
			GameScreen.recordHit(score, 0);
			GameWorld.playEffect(721748481);
		}
		EffectSlots.playOnFreeSlot(entity, steerLimit(entity));
		int heading = entity[6];
		if (entity[7] != 0) {
			// The hit entity is reused as the first smaller piece; the second takes the first
			// inactive slot, and if none is free kept stays 30 and only one piece exists.
			int key = entity[7] - 1;
			VectorMath.copy(posBuffer, entity);
			int dir = entity[9];
			placeSprite(entity, key, posBuffer, dir);
			int kept = 30;
			for (int i = 0; i < 30; i++) {
				if (GameWorld.entityData[i][8] == 0) {
					kept = i;
					placeSprite(GameWorld.entityData[i], key, posBuffer, dir);
					break;
				}
			}
			if (GameWorld.gameMode == 2 && scored) {
				// prevBuffer keeps the hit point before the pieces are pushed apart by their
				// radius, so any shots fired below start there.
				VectorMath.copy(prevBuffer, entity);
				int[] sibling = null;
				// The split pieces fly off at right angles to the original heading.
				int leftHeading = (360 + heading + 90) % 360;
				entity[6] = leftHeading;
				GameWorld.rotateVector(steerBuffer, leftHeading, radiusOf(entity));
				VectorMath.add(entity, entity, steerBuffer);
				if (kept < 30) {
					sibling = GameWorld.entityData[kept];
					int rightHeading = (360 + heading - 90) % 360;
					sibling[6] = rightHeading;
					GameWorld.rotateVector(steerBuffer, rightHeading, radiusOf(sibling));
					VectorMath.add(sibling, sibling, steerBuffer);
				}
				if (GameEngine.currentWeapon == 5 && shot != null && shot[13] != 2) {
					// Chance scales with the weapon level's shot speed, e.g. a shot speed of 150
					// gives 20 * 150 / 100 = 30 percent; a piece that fires is deactivated.
					int chance = 20 * GameEngine.shotSpeeds[GameEngine.weaponLevels[GameEngine.currentWeapon]] / 100;
					if (MathUtil.random(100) < chance && GameEngine.tryFireShot(prevBuffer, entity[6], 2)) {
						entity[8] = 0;
					}
					if (sibling != null && MathUtil.random(100) < chance && GameEngine.tryFireShot(prevBuffer, sibling[6], 2)) {
						sibling[8] = 0;
					}
				}
			}
		} else {
			if (GameWorld.gameMode == 2) {
				int roll = MathUtil.random(100);
				int tier;
				// tier becomes the first index whose threshold exceeds the roll, or the table
				// length if none does; tier 0 drops an actor slot half the time.
				for (tier = 0; tier < EffectPool.thresholds.length && roll >= EffectPool.thresholds[tier]; tier++) {
				}
				if (tier == 0) {
					if (MathUtil.random(100) < 50) {
						ActorPool.spawnSlot(entity);
					}
				} else {
					EffectPool.spawnEffects(entity, tier);
				}
			}
			entity[8] = 0;
		}
	}

	public static void stopSprite(int[] entity) {
		// A stopped entity stays flagged until clearStops resets every active one.
		GameScreen.nextAttempt();
		entity[11] = 1;
	}

	public static void clearStops() {
		for (int i = 0; i < 30; i++) {
			int[] entity = GameWorld.entityData[i];
			if (entity[8] != 1 || entity[11] != 1) {
				continue;
			}
			entity[11] = 0;
		}
	}
}
