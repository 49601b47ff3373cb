/*
 * Runs the player ship as static state shared by every caller: startGame and initLevel reset it,
 * then each frame update handles respawn, death, jumps, movement and firing, steer applies thrust,
 * turning and drift, and render draws the ship and shots. Collisions arrive through scheduleEvent,
 * which keeps one pending event, and handleEvents applies it as damage, a pickup or death before
 * clearEvent empties it. Positions are fixed point with 10 fractional bits, so 1024 units make one
 * pixel. Mode 2 adds weapon levels and timed ring, clock and radial power-ups, while mode 1 has
 * its own rules for levels 1 and 3.
 */
import javax.microedition.lcdui.Graphics;

public final class GameEngine
{

	public GameEngine()
	{
	}

	/**
	 * Rounds a heading in degrees to the nearest of angleSteps directions: with 8 steps, (22 +
	 * 100) / 45 gives index 2, which maps back to 90 degrees.
	 */
	private static int toAngleIndex(int i)
	{
		return (180 / angleSteps + i) / (360 / angleSteps);
	}

	private static void selectWeapon(int i)
	{
		currentWeapon = i;
		GameScreen.weaponSprite.setModel(
			GameWorld.overlayTiles[ActorPool.typeIndices[currentWeapon]],
			1, true, 0);
	}

	private static void onPlayerDeath()
	{
		int i = deathGroups[GameWorld.currentLevel];

		// Switches the ship to its death animation; update waits for that animation to return to
		// frame 0 before it costs an attempt.
		mainSprite.setModel(GameWorld.mapTiles[i], 1, false, 0);
		dying = true;
		if (!SoundPlayer.soundEnabled || GameWorld.currentLevel == 0)
		{
			SoundPlayer.vibrate(1000);
		}
		if (GameWorld.gameMode == 1 && GameWorld.currentLevel == 3
				&& SpawnDirector.active)
		{
			SpawnDirector.spawnUnits();
			SpawnDirector.launch();
		}
	}

	public static void startGame()
	{
		if (mainSprite == null)
		{
			mainSprite = GameWorld.createActor();
		}
		if (GameWorld.gameMode == 1 && GameWorld.currentLevel == 1)
		{
			// Scale for the level-1 combo distance: 135 squared is 18225, stored shifted left by
			// 10.
			scaleSquared = tuning[6] * 100 / 100;
			scaleSquared = scaleSquared * scaleSquared << 10;
		}
		// initLevel sets the model on mainSprite, so the actor must be created first.
		initLevel();
		healthPercent = 100;
		if (GameWorld.gameMode == 2)
		{
			if (ringSprite == null)
			{
				ringSprite = GameWorld.createActor();
			}
			// Laser reach in fixed point, e.g. 135 pixels becomes 138240.
			laserLength = tuning[6] * 100 / 100 << 10;
			SpriteLayers.tipIndex = 0;
			selectWeapon(0);
			// Only weapon 0 starts owned; -1 marks a weapon not yet collected.
			for (int i = 0; i < 7; i++)
			{
				weaponLevels[i] = -1;
				if (i == 0)
				{
					weaponLevels[i] = 0;
				}
			}

			// Gun barrels sit a quarter of the ship model's width from its centre, and the ring
			// radius is half the ring model's width, both in fixed point.
			gunOffset = GameWorld.mapTiles[shipGroup].partW[0][0] >> 2 << 10;
			ringSprite.setModel(GameWorld.overlayTiles[3], 1, false, 0);
			ringRadius = GameWorld.overlayTiles[3].partW[0][0] >> 1 << 10;
		}
		active = true;
	}

	private static void initLevel()
	{
		decayRate = tuning[1];
		if (GameWorld.difficulty == 2)
		{
			// For difficulty 2 the decay is scaled by that level's percentage, e.g. a percentage
			// of 50 doubles 20 to 40.
			decayRate = tuning[1] * 100 / GameWorld.difficultyPercents[2];
		}
		invulnTimer = 0;
		jumpCount = 0;
		respawnDelay = 0;
		dying = false;
		currentSpeed = tuning[4] * 100 / 100 << 10;
		maxSpeed = tuning[3] * 100 / 100 << 10;
		applyViewport();
		shipGroup = shipGroups[GameWorld.currentLevel];
		thrustGroup = thrustGroups[GameWorld.currentLevel];
		mainSprite.setModel(GameWorld.mapTiles[shipGroup], 1, true, 0);
		// One animation frame per direction, so the frame count sets the rotation granularity used
		// by toAngleIndex.
		angleSteps = GameWorld.mapTiles[shipGroup].partCount.length;
		for (int i = 0; i < 30; i++)
		{
			HomingShots.initShot(shots[i], i);
		}

		fireCooldown = 0;
		headingDeg = 90;
		shipAngle = 90;
		headingIndex = toAngleIndex(headingDeg);
		FrameSequencer.seekFrames(mainSprite.frameState, headingIndex);
		thrusting = false;
		inertia = 0;
		// Mode 1 level 1, and level 3 while its cooldown runs, return here after their own resets;
		// the mode 2 resets below never apply to them.
		if (GameWorld.gameMode == 1 && GameWorld.currentLevel == 1)
		{
			damageTaken = 0;
			CarSprites.clearStops();
			return;
		}
		if (GameWorld.gameMode == 1 && GameWorld.currentLevel == 3
				&& SpawnDirector.cooldown > 0)
		{
			SpawnDirector.cooldown = 10000;
			return;
		}
		if (GameWorld.gameMode == 2)
		{
			rearShotCounter = 0;
			ringActive = false;
			clockActive = false;
			clockSlowdown = 0;
			radialActive = false;
		}
	}

	private static void applyViewport()
	{
		shipPosition[0] = GameController.screenWidth >> 1 << 10;
		shipPosition[1] = GameController.screenHeight >> 1 << 10;
	}

	// Index of the first free slot, or 30 when all are taken.
	private static int findFreeShot()
	{
		int i = 0;
		do
		{
			// A slot is free when its field 6 is 0; the bound test comes first, so shots[30] is
			// never read.
			if (i >= 30 || shots[i][6] == 0)
			{
				break;
			}
			i++;
		} while (true);
		return i;
	}

	/**
	 * Launches up to three shots spaced along the firing direction, with step 2, 1 and 0 times
	 * shotSpacing. The first shot that lands records its slot in field 15 of the later ones. If
	 * the first shot finds no slot, firstSlot stays 0.
	 */
	private static void fireVolley(int origin[], int angle, int kind)
	{
		int firstSlot = 0;
		int part = 0;
		int step = 2;
		do
		{
			if (step < 0)
			{
				break;
			}
			// tryFireShot searches again and, with nothing changed in between, takes this same
			// slot, so slot names the shot just launched.
			int slot = findFreeShot();
			// Steps 2, 1 and 0 place the shots from farthest out back to the origin along the
			// firing direction.
			GameWorld.rotateVector(scratchPos, angle, step * SpriteLayers.shotSpacing);
			VectorMath.add(scratchPos, origin, scratchPos);
			if (tryFireShot(scratchPos, angle, kind))
			{
				HomingShots.slotSprite[slot].setModel(GameWorld.overlayTiles[11 + part], 1, true, 0);
				if (part > 0)
				{
					shots[slot][15] = firstSlot;
				} else
				if (part == 0)
				{
					firstSlot = slot;
				}
				shots[slot][11] = 1;
			}
			step--;
			part++;
		} while (true);
	}

	public static boolean tryFireShot(int origin[], int angle, int kind)
	{
		boolean launched;
		int slot;
		findSlot:
		{
			launched = false;
			slot = findFreeShot();
			if (slot < 30)
			{
				break findSlot;
			}
			return launched;
		}
		// Tuning entries 5 and 6 go to launchShot, and each shot uses the sprite owned by its
		// slot.
		HomingShots.launchShot(shots[slot], origin, tuning[5] * 100 / 100, tuning[6] * 100 / 100, angle, kind,
		 HomingShots.slotSprite[slot],  true);
		// Only a 14-entry origin, not a 2-entry position, supplies the value copied into field 10.
		if (GameWorld.gameMode == 2 && currentWeapon == 5 && origin.length == 14)
		{
			shots[slot][10] = origin[5];
		}
		launched = true;
		return launched;
	}

	private static boolean isSafeToRespawn()
	{
		int i;
		if (Turret.active)
		{
			return false;
		}
		// Look for a live entity too close to the ship.
		for (i = 0; i < 30 && (GameWorld.entityData[i][8] != 1
				|| SweepCollision.distanceSq(GameWorld.entityData[i], shipPosition) >= 921600); i++)
		{
		}
		if (i < 30)
		{
			return false;
		}
		if (Turret.active && SweepCollision.distanceSq(Turret.position, shipPosition) < 921600)
		{
			return false;
		}
		return true;
	}

	// Relocates the ship; returns true when too many uses in a row killed it.
	private static boolean jump()
	{
		// A window starts only when none is running, so repeated jumps share one 8-second window.
		if (invulnTimer == 0)
		{
			invulnTimer = 8000;
		}
		// The ship stays hidden for 1.5 seconds; update counts respawnDelay down and then
		// reactivates it.
		respawnDelay = 1500;
		active = false;
		if (GameWorld.gameMode != 2)
		{
			// Outside mode 2, a fifth jump before jumpCount is reset kills the ship. The counter
			// is reset only when the invulnerability window expires.
			jumpCount++;
			if (jumpCount > 4)
			{
				onPlayerDeath();
				return true;
			}
		}
		// The ship reappears at the screen centre with drift and speed cleared, so the next thrust
		// builds up from zero rather than from the base speed.
		shipPosition[0] = MathUtil.half(GameController.screenWidth) << 10;
		shipPosition[1] = MathUtil.half(GameController.screenHeight) << 10;
		inertia = 0;
		currentSpeed = 0;
		return false;
	}

	public static void update(int delta)
	{
		// Order matters: a respawn delay, the countdown, waiting for a clear area and the death
		// animation each end the frame before any input is read.
		if (respawnDelay > 0)
		{
			respawnDelay -= delta;
			if (respawnDelay <= 0)
			{
				respawnDelay = 0;
				active = true;
			}
			return;
		}
		if (GameWorld.countdownActive)
		{
			return;
		}
		if (!active)
		{
			// After a death the ship reappears only once isSafeToRespawn finds no hazard near it.
			if (isSafeToRespawn())
			{
				active = true;
			}
			return;
		}
		if (dying)
		{
			mainSprite.advance(delta);
			// Frame 0 after advancing means the death animation has wrapped; initLevel resets the
			// ship and active stays false until the area is clear.
			if (mainSprite.frameState[0][0] == 0)
			{
				GameScreen.attemptsLeft--;
				initLevel();
				active = false;
			}
			return;
		}
		if (invulnTimer > 0)
		{
			invulnTimer -= delta;
			if (invulnTimer <= 0)
			{
				invulnTimer = 0;
				jumpCount = 0;
			}
		}
		if (GameWorld.keyPressed[4])
		{
			// The radial burst fires before jump moves the ship, so it leaves from the spot the
			// ship jumps away from, while active is still true.
			if (GameWorld.gameMode == 2 && radialActive)
			{
				fireRadialShots();
			}
			if (jump())
			{
				return;
			}
			if (GameWorld.gameMode == 1 && GameWorld.currentLevel == 1)
			{
				CarSprites.clearStops();
			}
		}
		if (GameWorld.gameMode == 1 && GameWorld.currentLevel == 1)
		{
			VectorMath.add(shipPosition, shipPosition, shipVelocity);
			accumulateDamage(delta);
			if (healthPercent <= 0)
			{
				onPlayerDeath();
				return;
			}
		} else
		{
			VectorMath.add(shipPosition, shipPosition, shipVelocity);
		}
		GameWorld.clampToBounds(shipPosition);
		if (GameWorld.gameMode == 2)
		{
			tickRing(delta);
			tickClock(delta);
			tickRadial(delta);
		}
		// While thrusting, the thrust frame shows until flickerTimer reaches 150 ms, then the
		// plain frame shows for the one frame that resets it.
		int frame = shipGroup;
		if (thrusting)
		{
			flickerTimer += delta;
			if (flickerTimer >= 150)
			{
				flickerTimer = 0;
			} else
			{
				frame = thrustGroup;
			}
		}
		mainSprite.setModel(GameWorld.mapTiles[frame], 1, true, 0);
		FrameSequencer.seekFrames(mainSprite.frameState, headingIndex);
		int cooldown;
		pickCooldown:
		{
			// Cooldown is tuning entry 7 (300 ms) except in mode 2 for weapons 1 and 5, whose
			// per-level tables shorten it, e.g. weapon 1 at level 3 waits 750 ms.
			cooldown = tuning[7];
			if (GameWorld.gameMode != 2)
			{
				break pickCooldown;
			}
			int table[];
			if (currentWeapon == 1)
			{
				table = thresholdsB;
			} else
			if (currentWeapon == 5)
			{
				table = decayTable;
			} else
			{
				break pickCooldown;
			}
			cooldown = table[weaponLevels[currentWeapon]];
		}
		// fireCooldown stops growing once it passes the cooldown, so it stays bounded while fire
		// is idle and the next press fires at once.
		if (fireCooldown <= cooldown)
		{
			fireCooldown += delta;
		}
		if (fireHeld || GameWorld.keyPressed[0])
		if (fireCooldown > cooldown)
		{
			fireCooldown = 0;
			if (GameWorld.gameMode == 2)
			{
				if (currentWeapon == 1)
				{
					// Adding 360 before the modulo keeps angles in 0 to 359, e.g. a shipAngle of
					// 10 gives a lower angle of 340.
					int upperAngle = ((360 + shipAngle + 30) % 360);
					int lowerAngle = ((360 + shipAngle - 30) % 360);
					// Level 0 fires one volley ahead, levels 1 and 2 fire two volleys at plus and
					// minus 30 degrees, and level 3 adds the straight volley to those two.
					switch (weaponLevels[currentWeapon])
					{
					case 3: // '\003'
						fireVolley(shipPosition, shipAngle, 0);
						// fall through
					case 1: // '\001'
					case 2: // '\002'
						fireVolley(shipPosition, upperAngle, 0);
						fireVolley(shipPosition, lowerAngle, 0);
						break;

					case 0: // '\0'
						fireVolley(shipPosition, shipAngle, 0);
						break;
					}
					return;
				}
				// Weapon 0 at level 0 skips this and fires the single straight shot at the end.
				if (currentWeapon == 0 && weaponLevels[currentWeapon] > 0)
				{
					int upperAngle = ((360 + shipAngle + 45) % 360);
					int lowerAngle = ((360 + shipAngle - 45) % 360);
					// Level 1 fires two parallel shots from guns offset at plus and minus 45
					// degrees; level 2 adds a rear pair at plus and minus 135 degrees on every
					// seventh firing; level 3 also adds two diagonal shots.
					switch (weaponLevels[currentWeapon])
					{
					case 3: // '\003'
						tryFireShot(shipPosition, upperAngle, 0);
						tryFireShot(shipPosition, lowerAngle, 0);
						// fall through
					case 2: // '\002'
						if (currentWeapon == 0)
						{
							rearShotCounter++;
							if (rearShotCounter > 6)
							{
								rearShotCounter = 0;
								int rearUpperAngle = ((360 + shipAngle + 135) % 360);
								int rearLowerAngle = ((360 + shipAngle - 135) % 360);
								tryFireShot(shipPosition, rearUpperAngle, 1);
								tryFireShot(shipPosition, rearLowerAngle, 1);
							}
						}
						// fall through
					case 1: // '\001'
						GameWorld.rotateVector(scratchVector, upperAngle, gunOffset);
						VectorMath.add(scratchVector, shipPosition, scratchVector);
						tryFireShot(scratchVector, shipAngle, 0);
						GameWorld.rotateVector(scratchVector, lowerAngle, gunOffset);
						VectorMath.add(scratchVector, shipPosition, scratchVector);
						tryFireShot(scratchVector, shipAngle, 0);
						break;
					}
					return;
				}
			}
			tryFireShot(shipPosition, shipAngle, 0);
		}
		return;
	}

	public static void render(Graphics graphics)
	{
		// Weapon 6 draws the laser as a red line from the ship to laserLength along its heading.
		if (active && GameWorld.gameMode == 2 && currentWeapon == 6)
		{
			graphics.setColor(16711680);
			GameWorld.rotateVector(laserEnd, shipAngle, laserLength);
			VectorMath.add(laserEnd, shipPosition, laserEnd);
			graphics.drawLine(shipPosition[0] >> 10, shipPosition[1] >> 10,
					laserEnd[0] >> 10, laserEnd[1] >> 10);
		}
		// Shots are drawn even while the ship is hidden; the ship and its ring are not.
		for (int i = 0; i < 30; i++)
		{
			HomingShots.drawShot(shots[i], graphics, HomingShots.slotSprite[i]);
		}

		if (!active)
		{
			return;
		}
		mainSprite.render(graphics, shipPosition[0] >> 10, shipPosition[1] >> 10);
		if (GameWorld.gameMode == 2 && ringActive)
		{
			ringSprite.render(graphics, shipPosition[0] >> 10, shipPosition[1] >> 10);
		}
	}

	public static void steer(int delta)
	{
		if (dying || !active)
		{
			return;
		}
		if (GameWorld.keyPressed[7])
		{
			if (!thrusting)
			{
				// Thrusting again along the drift heading turns the drift back into speed, so none
				// of it is lost.
				if (inertia > 0 && shipAngle == brakeHeading)
				{
					currentSpeed = inertia;
					inertia = 0;
				}
				GameWorld.playEffect(721748482);
			}
			thrusting = true;
			// Speed grows by tuning entry 0 per millisecond up to maxSpeed, and the step is speed
			// times delta over 1000, so speed is in fixed-point units per second.
			currentSpeed += tuning[0] * delta;
			currentSpeed = Math.min(currentSpeed, maxSpeed);
			int i = currentSpeed * delta / 1000;
			GameWorld.rotateVector(scratchVector, shipAngle, i);
			VectorMath.add(shipPosition, shipPosition, scratchVector);
		} else
		if (thrusting)
		{
			thrusting = false;
			// Carry the released thrust over as drift.
			if (inertia > 0 && brakeHeading != shipAngle)
			{
				if (inertia < currentSpeed)
				{
					brakeHeading = shipAngle;
				}
				inertia = Math.abs(currentSpeed - inertia);
			} else
			{
				inertia = Math.max(inertia, currentSpeed);
				brakeHeading = shipAngle;
			}
			// Speed falls back to the base speed from tuning entry 4 for the next thrust.
			currentSpeed = tuning[4] * 100 / 100 << 10;
		}
		int j = 0;
		// Keys 5 and 1 turn one way and keys 6 and 2 the other; the first pair wins if both are
		// held.
		if (GameWorld.keyPressed[5]
				|| GameWorld.keyPressed[1])
		{
			j = 1;
		} else
		if (GameWorld.keyPressed[6]
				|| GameWorld.keyPressed[2])
		{
			j = -1;
		}
		if (j != 0)
		{
			// Turn rate is tuning entry 2 in degrees per second, so at 180 a 50 ms frame turns 9
			// degrees but a frame under 6 ms turns none; shipAngle snaps to the nearest sprite
			// direction while headingDeg keeps the exact value.
			int k = tuning[2] * delta / 1000;
			headingDeg += j * k;
			headingDeg = (360 + headingDeg) % 360;
			headingIndex = toAngleIndex(headingDeg);
			shipAngle = headingIndex * 360 / angleSteps;
		}
		if (inertia > 0)
		{
			// Drift decays linearly by decayRate per millisecond and stops at 0, moving the ship
			// along brakeHeading in the meantime.
			inertia -= decayRate * delta;
			inertia = Math.max(0, inertia);
			int l = inertia * delta / 1000;
			GameWorld.rotateVector(scratchVector, brakeHeading, l);
			VectorMath.add(shipPosition, shipPosition, scratchVector);
		}
	}

	public static void handleEvents(int delta)
	{
		// Every shot slot is processed first, even while the ship is dying or hidden.
		for (int i = 0; i < 30; i++)
		{
			HomingShots.renderShot(shots[i], true);
		}

		if (dying || !active)
		{
			return;
		}
		if (pendingEvent != null)
		{
			if (GameWorld.gameMode == 1 && GameWorld.currentLevel == 1
					&& pendingEventType == 0)
			{
				CarSprites.moveSprite(pendingEvent, pendingEventPriority);
				CarSprites.stopSprite(pendingEvent);
				clearEvent();
				return;
			}
			if (GameWorld.gameMode == 2)
			{
				if (pendingEventType == 4)
				{
					// For a pickup, field 0 of the event array is the ActorPool slot, and its type
					// picks the effect: 3 ring, 4 clock, 2 radial, otherwise a weapon whose level
					// rises by one, capped at 3, and which becomes current.
					int slot = pendingEvent[0];
					SpriteLayers.tipIndex = ActorPool.slotType[slot];
					GameScreen.nextAttempt();
					switch (ActorPool.slotType[slot])
					{
					case 3: // '\003'
						activateRing();
						break;

					case 4: // '\004'
						activateClock();
						break;

					case 2: // '\002'
						activateRadial();
						break;

					default:
						byte type = ActorPool.slotType[slot];
						weaponLevels[type]++;
						weaponLevels[type] = Math.min(weaponLevels[type], 3);
						selectWeapon(ActorPool.slotType[slot]);
						break;
					}
					ActorPool.slotActive[slot] = false;
					clearEvent();
					return;
				}
				// Without the ring, hits of types 0, 1 and 2 cost health instead of the ship: type
				// 0 by the entity's field 7 (15, 25 or 50), type 1 by turret variant (25 or 15),
				// type 2 a flat 10, and health clamped at 0 means death.
				if (!ringActive && (pendingEventType == 0
						|| pendingEventType == 2 || pendingEventType == 1))
				{
					int damage = 0;
					switch (pendingEventType)
					{
					case 0: // '\0'
						CarSprites.hitSprite(pendingEvent,  true, null);
						switch (pendingEvent[7])
						{
						case 0: // '\0'
							damage = 15;
							break;

						case 2: // '\002'
							damage = 50;
							break;

						case 1: // '\001'
							damage = 25;
							break;
						}
						break;

					case 1: // '\001'
						switch (Turret.variant)
						{
						case 0: // '\0'
							damage = 25;
							break;

						case 1: // '\001'
							damage = 15;
							break;
						}
						break;

					case 2: // '\002'
						damage = 10;
						break;
					}
					healthPercent -= damage;
					healthPercent = Math.max(0, healthPercent);
					if (healthPercent <= 0)
					{
						onPlayerDeath();
					}
					clearEvent();
					return;
				}
			}
			// Any other case is fatal unless a mode 2 ring absorbs it; steer is called with the
			// pending priority as its time step.
			steer(pendingEventPriority);
			if (GameWorld.gameMode != 2 || !ringActive)
			{
				onPlayerDeath();
			}
			if (pendingEventType == 0)
			{
				CarSprites.hitSprite(pendingEvent,  true, null);
			} else
			if (pendingEventType == 1 && Turret.position == pendingEvent)
			{
				GameScreen.recordHit(Turret.hitScores[Turret.variant],  1);
				GameWorld.playEffect(721748483);
			}
			clearEvent();
		}
	}

	public static int[] getShipHeadingVector()
	{
		// Returns the shared outputVector, overwritten on each call, so a caller must copy it to
		// keep it.
		GameWorld.rotateVector(outputVector, shipAngle, GameWorld.shipCentreOffset);
		return outputVector;
	}

	public static int getShipRadius()
	{
		if (GameWorld.gameMode == 2 && ringActive)
		{
			// An active ring widens the ship's collision radius to the ring's.
			return ringRadius;
		} else
		{
			return GameWorld.shipRadius;
		}
	}

	// Keeps the event with the lowest priority value.
	public static void scheduleEvent(int i, int j, int event[])
	{
		// Priority -1 means empty, so the first event always lands and ties keep the earlier one;
		// the field starts at 0, so clearEvent must run before scheduling or only negative
		// priorities are accepted.
		if (pendingEventPriority == -1 || i < pendingEventPriority)
		{
			pendingEventPriority = i;
			pendingEvent = event;
			pendingEventType = j;
		}
	}

	public static void clearEvent()
	{
		pendingEvent = null;
		pendingEventPriority = -1;
		// Type 5 matches none of the types handleEvents checks.
		pendingEventType = 5;
	}

	public static void updateCombo(int target[])
	{
		if (GameWorld.gameMode == 1)
		{
			if (GameWorld.currentLevel == 2)
			{
				// Level 2: consecutive hits on targets with the same field 9 raise the combo by
				// one up to 9; a different key restarts it at 1.
				if (lastScoreKey == target[9])
				{
					comboLevel++;
					comboLevel = Math.min(9, comboLevel);
					GameScreen.nextAttempt();
				} else
				{
					comboLevel = 1;
				}
				lastScoreKey = target[9];
			} else
			if (GameWorld.currentLevel == 1)
			{
				// Level 1: closeness sets the combo. The distance becomes a percentage of the
				// scale (times 100, shifted right by 10), and (100 - pct) / 34 gives 2, 1 or 0 for
				// a combo of 4, 2 or 1, e.g. pct 50 gives combo 2; percentages over 100 clamp to
				// combo 1.
				int i = SweepCollision.distanceSq(target, shipPosition) / (scaleSquared >> 10);
				i = 1 << Math.max(0, (100 - (i * 100 >> 10)) / 34);
				comboLevel = i;
			} else
			if (GameWorld.currentLevel == 3)
			{
				int j = 1;
				if (target[13] == 1)
				{
					// Level 3: targets with field 13 set score 2, 4 or 6 as field 12 reaches 0,
					// 2000 and 4000.
					j = (target[12] / 2000 + 1) * 2;
					j = Math.min(6, j);
				}
				comboLevel = j;
			}
		} else
		{
			comboLevel = 1;
			return;
		}
		if (comboLevel > 1)
		{
			// Combo k shows hudTiles[k-1] at the target's pixel position; a combo of 1 clears the
			// sprite.
			int k = comboLevel - 1;
			GameScreen.comboSprite.setModel(GameWorld.hudTiles[k], 1, false, 0);
			GameScreen.setOffset(target[0] >> 10, target[1] >> 10);
			return;
		} else
		{
			GameScreen.comboSprite.setModel(null, 1, false, 0);
			return;
		}
	}

	private static void accumulateDamage(int i)
	{
		for (int j = 0; j < 30; j++)
		{
			int entity[];
			if ((entity = GameWorld.entityData[j])[8] == 1 && entity[11] == 1)
			{
				// Each millisecond adds once per touching entity, and 10000 accumulated drains all
				// health, e.g. 5000 leaves 50 percent.
				damageTaken += i;
			}
		}

		healthPercent = 100 - damageTaken * 100 / 10000;
		healthPercent = Math.max(0, healthPercent);
	}

	private static void activateRing()
	{
		ringActive = true;
		ringTimer = 0;
	}

	private static void tickRing(int delta)
	{
		if (ringActive)
		{
			ringTimer += delta;
			// The ring lasts 15 seconds; on expiry tipIndex goes back to the current weapon.
			if (ringTimer > 15000)
			{
				ringTimer = 0;
				ringActive = false;
				SpriteLayers.tipIndex = currentWeapon;
				return;
			}
			ringSprite.advance(delta);
		}
	}

	private static void activateClock()
	{
		clockActive = true;
		clockTimerMs = 0;
		clockSlowdown += 100;
		// The sum is capped at 100, so the slowdown is 100 after every activation.
		clockSlowdown = Math.min(100, clockSlowdown);
	}

	private static void tickClock(int delta)
	{
		if (clockActive)
		{
			clockTimerMs += delta;
			// The clock lasts 5 seconds, then clears the slowdown and restores tipIndex.
			if (clockTimerMs > 5000)
			{
				clockTimerMs = 0;
				clockActive = false;
				clockSlowdown = 0;
				SpriteLayers.tipIndex = currentWeapon;
			}
		}
	}

	public static void activateRadial()
	{
		radialActive = true;
		radialTimer = 0;
	}

	private static void fireRadialShots()
	{
		if (active)
		{
			// Eight shots at 45-degree steps, each taking a free slot while any remains.
			for (int i = 0; i < 360; i += 45)
			{
				tryFireShot(shipPosition, i, 0);
			}

		}
	}

	private static void tickRadial(int delta)
	{
		if (radialActive)
		{
			radialTimer += delta;
			// The radial power-up lasts 10 seconds before tipIndex is restored.
			if (radialTimer > 10000)
			{
				radialTimer = 0;
				radialActive = false;
				SpriteLayers.tipIndex = currentWeapon;
			}
		}
	}

	/**
	 * Entries 0 to 4 and 7 feed thrust acceleration, drift decay, turn rate in degrees per second,
	 * top speed, base speed and fire cooldown in ms; entries 5 and 6 go to launchShot, and entry 6
	 * also sets laser length and the combo scale.
	 */
	public static int tuning[] =
	{
		85, 20, 180, 200, 10, 300, 135, 300, 50, 200, 
		60, 1200, 50, 200, 75, 2000
	};
	public static int currentSpeed;
	public static int maxSpeed;
	/**
	 * Drift speed along brakeHeading, kept after thrust is released.
	 */
	public static int inertia;
	public static int decayRate;
	public static int brakeHeading;
	public static boolean thrusting;
	/**
	 * Fixed point, 1024 units per pixel.
	 */
	public static int shipPosition[] = new int[2];
	public static int headingDeg;
	public static int shipAngle;
	public static int headingIndex;
	public static AnimatedSprite mainSprite;
	public static int angleSteps;
	public static boolean dying;
	public static boolean active;
	public static int velocity[] = new int[2];
	public static int pendingEvent[];
	/**
	 * -1 when no event is pending.
	 */
	public static int pendingEventPriority;
	public static int pendingEventType;
	public static int thrustGroup;
	public static int shipGroup;
	public static int flickerTimer;
	public static boolean fireHeld = false;
	/**
	 * 30 shot slots of 16 fields each; field 6 is 0 when the slot is free.
	 */
	public static int shots[][] = new int[30][16];
	public static int fireCooldown = 0;
	public static int invulnTimer = 0;
	public static int jumpCount = 0;
	public static int respawnDelay = 0;
	public static int comboLevel = 1;
	public static int lastScoreKey = -1;
	public static int scaleSquared;
	public static int shipVelocity[] = new int[2];
	public static int healthPercent = 100;
	public static int damageTaken = 0;
	public static int currentWeapon;
	/**
	 * -1 for a weapon not collected, else its level 0 to 3, which indexes the per-level tables.
	 */
	public static int weaponLevels[] = new int[7];
	public static int gunOffset;
	public static AnimatedSprite ringSprite;
	public static boolean ringActive;
	public static int ringTimer;
	public static int ringRadius;
	public static boolean clockActive;
	public static int clockTimerMs;
	public static int clockSlowdown;
	public static boolean radialActive;
	public static int radialTimer;
	public static final int shotSpeeds[] =
	{
		150, 200, 250, 300
	};
	public static final int shotRanges[] =
	{
		180, 200, 220, 250
	};
	public static final int decayTable[] =
	{
		500, 475, 450, 400
	};
	public static int laserLength;
	public static int laserEnd[] = new int[2];
	public static final int thresholdsA[] =
	{
		100, 150, 200, 300
	};
	public static final int thresholdsB[] =
	{
		850, 825, 800, 750
	};
	public static final int frameTable[] =
	{
		160, 180, 220, 280
	};
	public static final int sizeTable[] =
	{
		180, 200, 225, 250
	};
	public static int rearShotCounter = 0;
	public static final int shipGroups[] =
	{
		0, 0, 0, 0
	};
	public static final int thrustGroups[] =
	{
		1, 1, 1, 1
	};
	public static final int deathGroups[] =
	{
		6, 6, 6, 6
	};
	public static final int shotGroups[] =
	{
		4, 4, 4, 4
	};
	public static int scratchPos[] = new int[2];
	public static int scratchVector[] = new int[2];
	public static int outputVector[] = new int[2];
}
