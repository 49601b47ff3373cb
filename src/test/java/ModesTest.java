import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** With cheats on in the JAD: UNLOCK, then every level of mode 0, the missions and arsenal. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {
	@BeforeClass
	public static void startWithCheats() throws Exception {
		// This JAD property adds the UNLOCK item and the '#' and '0' debug keys.
		GameHost.start("Glu-Cheats-Enable: true");
		GameHost.toMainMenu();
	}

	@Test
	public void a_unlockOpensEveryLevel() throws Exception {
		GameHost.levelList("MISSIONS", "EASY");
		// Before UNLOCK, the first three mission levels on EASY are closed.
		assertArrayEquals(new boolean[] { false, false, false }, java.util.Arrays.copyOf(MenuScreen.itemEnabled, 3));
		// Two right soft presses leave the level list and then the difficulty list.
		GameHost.press(GameHost.RIGHT_SOFT, GameHost.RIGHT_SOFT);
		GameHost.waitForScreen(0);
		GameHost.choose("UNLOCK");
		GameHost.waitForScreen(0);
		GameHost.levelList("MISSIONS", "EASY");
		assertArrayEquals(new boolean[] { true, true, true }, java.util.Arrays.copyOf(MenuScreen.itemEnabled, 3));
		GameHost.press(GameHost.RIGHT_SOFT, GameHost.RIGHT_SOFT);
		GameHost.waitForScreen(0);
	}

	@Test
	public void b_classicModePlaysEveryLevel() throws Exception {
		String[] names = { "CLASSIC", "MAGNETIC", "RAINBOW", "VORTEX" };
		// This runs levels 1 to 3 only, so names[level] must match GameWorld.currentLevel.
		for (int level = 1; level < 4; level++) {
			GameHost.play("CLASSIC GAME", "EASY", names[level]);
			assertEquals(level, GameWorld.currentLevel);
			assertNotNull(GameWorld.background);
			int[] big = GameHost.asteroid(2);
			GameHost.shoot(big);
			// Field 7 holds the asteroid's stage; a shot lowers it from 2 to 1.
			assertEquals(1, big[7]);
			GameHost.quitToMainMenu();
		}
	}

	@Test
	public void c_magneticAsteroidsStickToTheShipAndDrainItsHealth() throws Exception {
		GameHost.play("MISSIONS", "EASY", "MAGNETIC");
		int[] asteroid = GameHost.asteroid(2);
		GameHost.calmField(asteroid);
		GameHost.placeAhead(asteroid, 0);
		GameHost.waitFor("the asteroid to stick", () -> asteroid[11] == 1);
		// Health starting above 90 percent and falling below it shows the drain.
		GameHost.waitFor("the health to drain", () -> GameEngine.healthPercent < 90);
		GameHost.quitToMainMenu();
	}

	@Test
	public void d_rainbowChainsOfOneColourRaiseTheMultiplier() throws Exception {
		GameHost.play("MISSIONS", "EASY", "RAINBOW");
		int[] asteroid = GameHost.asteroid(2);
		int colour = asteroid[9];
		GameHost.shoot(asteroid);
		// On stage 1 the pieces keep their colour.
		assertEquals(colour, asteroid[9]);
		GameHost.shoot(asteroid);
		assertTrue(GameEngine.comboLevel >= 2);
		// The combo sprite uses the HUD tile at comboLevel - 1.
		assertSame(GameWorld.hudTiles[GameEngine.comboLevel - 1], GameScreen.comboSprite.model);
		GameHost.quitToMainMenu();
	}

	@Test
	public void e_vortexGathersSmallAsteroidsAndThrowsThemOut() throws Exception {
		GameHost.play("MISSIONS", "EASY", "VORTEX");
		// Opening, the vortex also frees what the last game left stuck.
		SpawnDirector.spawnDelay = 0;
		GameHost.waitFor("the vortex", () -> SpawnDirector.active);
		int[] big = GameHost.asteroid(2);
		GameHost.shoot(big);
		GameHost.shoot(big);
		int[] asteroid = GameHost.asteroid(0);
		// Gathered, it circles the vortex (field 13), then is held there (field 11) until thrown;
		// until then it is kept beside the vortex, wherever that opens, and the ship 70 px away.
		GameHost.waitFor("the vortex to gather it", () -> {
			if (asteroid[13] == 1 || asteroid[11] == 1) {
				return true;
			}
			GameHost.calmField(asteroid);
			// Positions are in 1/1024 px, so 70 << 10 = 71680 is 70 px. The ship goes right of the
			// vortex when the vortex is left of x = 88 px, otherwise left of it.
			GameEngine.shipPosition[0] = SpawnDirector.spawnPos[0] + (((SpawnDirector.spawnPos[0] >> 10) < 88 ? 70 : -70) << 10);
			GameEngine.shipPosition[1] = SpawnDirector.spawnPos[1];
			// Field 5 is held at 0 while waiting. Once the asteroid is thrown it reads 35840,
			// which is 35 << 10.
			asteroid[5] = 0;
			// 10 << 10 = 10240, so the asteroid sits 10 px to the vortex's right.
			asteroid[0] = SpawnDirector.spawnPos[0] + (10 << 10);
			asteroid[1] = SpawnDirector.spawnPos[1];
			return false;
		});
		GameHost.waitFor("the vortex to throw it",
				() -> asteroid[13] == 0 && asteroid[11] == 0 && asteroid[5] == 35840);
		GameHost.quitToMainMenu();
	}

	/** Shoots an asteroid as small, waiting for the next stage when none is left. */
	static void shootSmall() throws InterruptedException {
		GameHost.waitFor("an asteroid", () -> GameHost.asteroid(-1) != null);
		int[] asteroid = GameHost.asteroid(-1);
		// Stage 0 makes this asteroid small before the shot.
		asteroid[7] = 0;
		GameHost.shoot(asteroid);
	}

	/** Shoots small asteroids until one drops a power-up, which the ship then picks up. */
	static void collectPowerUp(int type) throws InterruptedException {
		// Each '0' press steps the debug drop type; an unreachable type would loop forever.
		while (GameWorld.debugDropType != type) {
			GameHost.press('0');
		}
		// Power-ups left from earlier drops are cleared away first.
		for (int i = 0; i < 5; i++) {
			ActorPool.slotActive[i] = false;
		}
		// At most 60 shots; slot 0 is where the expected drop must appear.
		for (int i = 0; i < 60 && !ActorPool.slotActive[0]; i++) {
			shootSmall();
		}
		assertEquals(type, ActorPool.slotType[0]);
		// The drop is moved to the ship only once the ship is alive and not dying.
		GameHost.waitFor("the ship", () -> GameEngine.active && !GameEngine.dying);
		GameHost.placeAhead(ActorPool.slotPos[0], 0);
		GameHost.waitFor("the pick-up", () -> !ActorPool.slotActive[0]);
	}

	@Test
	public void f_arsenalDropsPowerUpsAndHealthAndEndsWhenHealthRunsOut() throws Exception {
		GameHost.play("ARSENAL", "EASY", "MAGNETIC");
		// With cheats on, # makes the next power-up the kind 0 picks.
		GameHost.press('#');
		collectPowerUp(3);
		assertTrue(GameEngine.ringActive);
		// A small asteroid against the shield ring (11 px, the ship's own radius is 6) bursts and
		// scores, and the ship is unharmed.
		int score = GameScreen.score, health = GameEngine.healthPercent;
		GameHost.waitFor("an asteroid", () -> GameHost.asteroid(-1) != null);
		int[] touching = GameHost.asteroid(-1);
		touching[7] = 0;
		GameHost.calmField(touching);
		// At 12 px ahead the asteroid is outside the ship's own 6 px radius, so only the ring can
		// burst it.
		GameHost.placeAhead(touching, 12);
		GameHost.waitFor("the asteroid to burst on the ring", () -> GameScreen.score > score);
		assertEquals(health, GameEngine.healthPercent);
		assertFalse(GameEngine.dying);
		collectPowerUp(4);
		assertTrue(GameEngine.clockActive);
		collectPowerUp(2);
		assertTrue(GameEngine.radialActive);

		// Shooting goes on until a health pick-up takes effect slot 0.
		for (int i = 0; i < 60 && !EffectPool.effectActive[0]; i++) {
			shootSmall();
		}
		// Health set to 50 makes the pick-up's 2 percent show as exactly 52.
		GameEngine.healthPercent = 50;
		EffectPool.effectPos[0][0] = GameEngine.shipPosition[0] + (6 << 10);
		EffectPool.effectPos[0][1] = GameEngine.shipPosition[1];
		GameHost.waitFor("the health pick-up to reach the ship", () -> GameEngine.healthPercent == 52);

		// Weapons last: from its second level on, weapon 1 fires only to the sides.
		collectPowerUp(1);
		assertEquals(1, GameEngine.currentWeapon);
		int level = GameEngine.weaponLevels[1];
		assertTrue(level >= 0);
		assertSame(GameWorld.overlayTiles[ActorPool.typeIndices[1]], GameScreen.weaponSprite.model);
		collectPowerUp(1);
		// A second weapon 1 pick-up must raise that weapon's level.
		assertTrue(GameEngine.weaponLevels[1] > level);

		// With the ring off and 10 percent health, one hit ends the game and clamps health to 0.
		GameEngine.ringActive = false;
		GameEngine.healthPercent = 10;
		GameHost.waitFor("an asteroid", () -> GameHost.asteroid(-1) != null);
		int[] asteroid = GameHost.asteroid(-1);
		GameHost.calmField(asteroid);
		GameHost.placeAhead(asteroid, 0);
		GameHost.waitFor("the results", () -> GameController.gameState == 2 && GameController.phase == 1);
		assertEquals(0, GameEngine.healthPercent);
	}
}
