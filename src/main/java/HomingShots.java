/*
 * Moves, steers and retires projectiles, each stored as an int array whose slots hold position,
 * heading, speed, range, hit timing and homing state. launchShot sets a shot's sprite, speed and
 * range from the game mode, the kind and the current weapon. updateShot spends range and homes.
 * moveShot advances the shot and bounces it. registerShot keeps the earliest pending hit, and
 * renderShot moves the shot to that hit and applies it. Player shots and turret shots use separate
 * mate tables, chosen by isPlayer and indexed by shot[4].
 */
import javax.microedition.lcdui.Graphics;

public final class HomingShots {

	public static AnimatedSprite[] slotSprite = new AnimatedSprite[30];

	public static int[][] shotTargets = new int[30][];

	// Scratch vector for movement and steering
	public static int[] tmpData = new int[2];

	public static AnimatedSprite[] companionSprites = new AnimatedSprite[3];

	public static int[][] turretShotTargets = new int[3][];

	// Frame index matching the current heading
	private static int computeAngleStep(int[] shot) {
		// Rounds the heading to the nearest frame. With 16 frames, 90 degrees gives (90 + 11) / 22
		// = 4.
		return (shot[5] + 180 / shot[11]) / (360 / shot[11]);
	}

	private static int findNearestTarget(int[] shot) {
		// Only entities whose flag entityData[i][8] is 1 count; when there are none the result is
		// index 0.
		int minDist = 0;
		int bestIdx = 0;
		int d = Integer.MAX_VALUE;
		for (int i = 0; i < 30; i++) {
			if (GameWorld.entityData[i][8] == 1 && (minDist = SweepCollision.distanceSq(shot, GameWorld.entityData[i])) < d) {
				d = minDist;
				bestIdx = i;
			}
		}
		return bestIdx;
	}

	public static void initShot(int[] shot, int side) {
		// All 30 shot sprites and 3 companion sprites are created together, on the first call
		// only.
		if (slotSprite[0] == null) {
			for (int i = 0; i < 30; i++) {
				slotSprite[i] = GameWorld.createActor();
			}
			for (int i = 0; i < 3; i++) {
				companionSprites[i] = GameWorld.createActor();
			}
		}

		shot[4] = side;
		shot[6] = 0; // inactive
	}

	public static void launchShot(int[] shot, int[] srcPos, int speed, int range, int startAngle, int kind, AnimatedSprite spr, boolean isPlayer) {
		shot[15] = -1;

		if (GameWorld.gameMode == 2) {
			// Kind 1 homes from the launch point and trades speed for reach; speed 300 and range
			// 100 become 100 and 200.
			if (kind == 1) {
				spr.setModel(GameWorld.overlayTiles[2], 1, true, 0);
				shot[14] = findNearestTarget(srcPos);
				range *= 2;
				speed /= 3;
			} else if (kind == 2) {
				spr.setModel(GameWorld.overlayTiles[1], 1, true, 0);
				range = GameEngine.shotRanges[GameEngine.weaponLevels[GameEngine.currentWeapon]];
			} else {
				if (GameEngine.currentWeapon == 1) {
					speed = GameEngine.sizeTable[GameEngine.weaponLevels[GameEngine.currentWeapon]];
					range = GameEngine.frameTable[GameEngine.weaponLevels[GameEngine.currentWeapon]];
				}
				if (GameEngine.currentWeapon == 5 && isPlayer) {
					spr.setModel(GameWorld.overlayTiles[16], 1, true, 0);
				} else
					spr.setModel(GameWorld.mapTiles[GameEngine.shotGroups[GameWorld.currentLevel]], 1, true, 0);
			}
			shot[13] = kind;
			shot[12] = 0;
			if (GameEngine.currentWeapon == 6) {
				speed = speed * GameEngine.thresholdsA[GameEngine.weaponLevels[GameEngine.currentWeapon]] / 100;
			}
		} else
			spr.setModel(GameWorld.mapTiles[GameEngine.shotGroups[GameWorld.currentLevel]], 1, true, 0);

		// Speed and range are kept in 10-bit fixed point, like the positions.
		shot[10] = speed << 10;
		shot[5] = startAngle;
		shot[11] = spr.model.partCount.length;
		// A sprite with one frame per heading step shows its heading instead of animating, and
		// updateShot skips advance for it.
		if (shot[11] == GameEngine.angleSteps) {
			FrameSequencer.seekFrames(spr.frameState, computeAngleStep(shot));
		}

		shot[6] = 1;
		shot[0] = srcPos[0];
		shot[1] = srcPos[1];
		shot[7] = range << 10; // range
	}

	public static void updateShot(int[] shot, int dt, AnimatedSprite spr, boolean isPlayer) {
		if (shot[6] == 0)
			return;

		// Here the step only uses up range; moveShot does the actual movement.
		int distMoved = shot[10] * dt / 1000;

		VectorMath.copy(shot, isPlayer ? GameWorld.entityPrevBounds[shot[4]][1] : GameWorld.companionPrevBounds[shot[4]][1]);
		shot[7] -= distMoved; // range

		if (shot[11] != GameEngine.angleSteps)
			spr.advance(dt); // sprite anim

		// Homing shots steer toward the nearest target every 150 ms
		if (GameWorld.gameMode == 2 && isPlayer && shot[13] == 1) {
			shot[12] += dt;

			if (shot[12] >= 150) {
				if (GameWorld.entityData[shot[14]][8] == 0) {
					shot[14] = findNearestTarget(shot);
				}
				int[] target = GameWorld.entityData[shot[14]];
				shot[12] = 0;

				VectorMath.subtract(tmpData, target, shot);
				// y is negated to match the heading convention. Adding the current unit heading to
				// the normalized direction turns the shot only part of the way toward the target
				// on each update.
				tmpData[1] = -tmpData[1];
				VectorMath.normalize(tmpData, tmpData);

				VectorMath.fromAngle(CarSprites.accelBuffer, shot[5]);
				VectorMath.add(tmpData, tmpData, CarSprites.accelBuffer);

				shot[5] = VectorMath.angleOf(tmpData);

				if (shot[11] == GameEngine.angleSteps)
					FrameSequencer.seekFrames(spr.frameState, computeAngleStep(shot));
			}

			// Homing shots are retired when they leave the world, instead of being clamped.
			if (shot[0] > GameWorld.scrollMaxX || shot[0] < 0 || shot[1] > GameWorld.scrollMaxY || shot[1] < 0) {
				shot[6] = 0;
			}
			return;
		}

		GameWorld.clampToBounds(shot);
	}

	public static void drawShot(int[] shot, Graphics g, AnimatedSprite spr) {
		if (shot[6] == 0)
			return;

		spr.render(g, shot[0] >> 10, shot[1] >> 10);
	}

	public static void moveShot(int[] shot, int dt, boolean isPlayer) {
		if (shot[6] == 0)
			return;

		int distMoved = (shot[10] + GameEngine.currentSpeed) * dt / 1000;

		// Range drops below zero only through updateShot. In mode 2, a spent kind-2 shot also
		// plays an explosion.
		if (shot[7] < 0) {
			shot[6] = 0;
			if (GameWorld.gameMode == 2 && shot[13] == 2) {
				EffectSlots.playOnFreeSlot(shot, Turret.explosionGroups[GameWorld.currentLevel]);
			}
		} else {
			GameWorld.rotateVector(tmpData, shot[5], distMoved);
			VectorMath.add(shot, shot, tmpData);
		}

		// Bounce off the world edges
		if (GameWorld.gameMode == 2 && isPlayer && GameEngine.currentWeapon == 1) {
			if (shot[0] > GameWorld.scrollMaxX || shot[0] < 0) {
				// A side wall maps heading 30 to (540 - 30) % 360 = 150, and a shot 5 past
				// scrollMaxX is placed 5 before it; a top or bottom wall maps 30 to 330.
				shot[5] = (540 - shot[5]) % 360;
				shot[0] = shot[0] > GameWorld.scrollMaxX ? GameWorld.scrollMaxX - (shot[0] - GameWorld.scrollMaxX) : -shot[0];
			}
			if (shot[1] > GameWorld.scrollMaxY || shot[1] < 0) {
				shot[5] = 360 - shot[5];
				shot[1] = shot[1] > GameWorld.scrollMaxY ? GameWorld.scrollMaxY - (shot[1] - GameWorld.scrollMaxY) : -shot[1];
			}
		}
	}

	public static void renderShot(int[] shot, boolean isPlayer) {
		if (shot[6] == 0)
			return;

		int[] mate = null;
		if ((mate = (isPlayer ? shotTargets : turretShotTargets)[shot[4]]) != null) {
			if (shot[9] == 0) {
				// Priority 0 is a hit: the shot moves by exactly its stored hit time before the
				// hit is applied.
				moveShot(shot, shot[8], isPlayer);
				CarSprites.hitSprite(mate, isPlayer, shot);
			} else if (shot[9] == 1) {
				if (isPlayer && Turret.position == mate) {
					GameScreen.recordHit(Turret.hitScores[Turret.variant], 1);
				}
			}
			// In mode 2, player shots from weapon 1, or from weapon 6 at level 3, survive a hit;
			// every other shot ends.
			if (GameWorld.gameMode != 2 || (GameEngine.currentWeapon != 1 && (GameEngine.currentWeapon != 6 || GameEngine.weaponLevels[GameEngine.currentWeapon] != 3)) || !isPlayer) {
				shot[6] = 0;
			}
			unregisterShot(shot, isPlayer);
		}
	}

	public static int getShotRadius() {
		return GameWorld.shotRadius;
	}

	// Keeps the registration with the smallest value in shot[8]
	public static void registerShot(int[] shot, int hitTime, int priority, int[] mate, boolean isPlayer) {
		// -1 means nothing is registered yet. The test is strict, so on a tie the earlier
		// registration is kept.
		if (shot[8] == -1 || hitTime < shot[8]) {
			shot[8] = hitTime;
			(isPlayer ? shotTargets : turretShotTargets)[shot[4]] = mate;
			shot[9] = priority;
		}
	}

	public static void unregisterShot(int[] shot, boolean isPlayer) {
		(isPlayer ? shotTargets : turretShotTargets)[shot[4]] = null;
		shot[8] = -1;
		shot[9] = 5;
	}
}
