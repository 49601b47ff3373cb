/*
 * Drives one classic game through GameHost: the class setup starts the MIDlet, passes the title
 * screens and opens CLASSIC on EASY, and every test then works on that same running game. Each
 * test leaves the game where the next one in name order begins: the ship test and sprite test
 * first, then scoring, saucer, a lost attempt, an extra attempt and a cleared stage. The pause
 * menu test comes last because it ends back on the main menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mode 0 on level 0, and the pause menu; the tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassicModeTest {
	@BeforeClass
	public static void startAClassicGame() throws Exception {
		GameHost.start();
		GameHost.toMainMenu();
		GameHost.play("CLASSIC GAME", "EASY", "CLASSIC");
		// A reserve of attempts, so that the attempt lost in d_ and any stray collision do not end
		// the game before g_.
		GameScreen.attemptsLeft = 9;
	}

	@Test
	public void a_shipTurnsThrustsDriftsAndJumps() throws Exception {
		// Stops and parks every live asteroid in the top left corner and holds the saucer back, so
		// nothing hits the ship while it moves.
		GameHost.calmField(null);
		int angle = GameEngine.shipAngle;
		GameHost.hold(GameHost.LEFT, 300);
		assertNotEquals(angle, GameEngine.shipAngle);
		int x = GameEngine.shipPosition[0], y = GameEngine.shipPosition[1];
		GameHost.hold(GameHost.UP, 300);
		assertTrue(x != GameEngine.shipPosition[0] || y != GameEngine.shipPosition[1]);
		// Waits for inertia after the thrust, then checks that the ship keeps moving with no key
		// held.
		GameHost.waitFor("drift", () -> GameEngine.inertia > 0);
		int driftX = GameEngine.shipPosition[0], driftY = GameEngine.shipPosition[1];
		GameHost.waitFor("the drift to move the ship",
				() -> driftX != GameEngine.shipPosition[0] || driftY != GameEngine.shipPosition[1]);
		GameHost.press(GameHost.DOWN);
		GameHost.waitFor("the jump", () -> !GameEngine.active);
		GameHost.waitFor("the ship back in the centre", () -> GameEngine.active);
		// Positions have 10 fraction bits, so >> 10 gives pixels; the jump must land within 3
		// pixels of the screen's middle.
		assertEquals(GameController.screenWidth / 2, GameEngine.shipPosition[0] >> 10, 3);
	}

	@Test
	public void a_spritesAreDrawnCentredOnTheirPosition() throws Exception {
		int[] big = GameHost.asteroid(2);
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(60, 60);
		// A new mutable MIDP image starts all white, so any pixel that is not white was drawn by
		// the sprite.
		CarSprites.sprites[big[4]].render(image.getGraphics(), 30, 30);
		int[] pixels = new int[60 * 60];
		image.getRGB(pixels, 0, 60, 0, 0, 60, 60);
		// Starting values outside the image make the first drawn pixel set all four bounds.
		int left = 60, right = -1, top = 60, bottom = -1;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
				left = Math.min(left, i % 60);
				right = Math.max(right, i % 60);
				top = Math.min(top, i / 60);
				bottom = Math.max(bottom, i / 60);
			}
		}
		// The big asteroid is 24 px across.
		assertEquals(24, right - left + 1);
		// A 24 px frame offset by -12 spans 18 to 41 when drawn at 30, and (18 + 41 + 1) / 2 = 30.
		assertEquals(30, (left + right + 1) / 2);
		assertEquals(30, (top + bottom + 1) / 2);
	}

	@Test
	public void b_shotsSplitAsteroidsIntoSmallerOnesUntilTheSmallestVanish() throws Exception {
		int[] big = GameHost.asteroid(2);
		int live = GameHost.liveAsteroids();
		// Index 7 holds the size and index 8 the live flag; a big hit scores 20, leaves size 1 and
		// adds one live asteroid.
		GameHost.shoot(big);
		assertEquals(20, GameScreen.score);
		assertEquals(1, big[7]);
		assertEquals(live + 1, GameHost.liveAsteroids());
		GameHost.shoot(big);
		assertEquals(20 + 50, GameScreen.score);
		assertEquals(0, big[7]);
		GameHost.shoot(big);
		assertEquals(20 + 50 + 100, GameScreen.score);
		assertEquals(0, big[8]);
		// Besides the first split, the middle hit adds one and the smallest vanishes, so the count
		// is back to live + 1 after three hits.
		assertEquals(live + 1, GameHost.liveAsteroids());
		assertEquals(3, GameScreen.hitCounts[0]);
	}

	@Test
	public void c_saucerComesFiresAndCanBeShot() throws Exception {
		GameHost.calmField(null);
		// Undoes the hold from calmField so that the saucer is due at once.
		Turret.nextEventTime = 0;
		GameHost.waitFor("the saucer", () -> Turret.active);
		GameHost.waitFor("its shot", () -> Turret.projectiles[0][6] != 0);
		int score = GameScreen.score;
		// Up to 20 tries, each waiting for the ship to be back, since the saucer's shots may
		// destroy it between tries.
		for (int i = 0; i < 20 && GameScreen.hitCounts[1] == 0; i++) {
			GameHost.waitFor("the ship", () -> GameEngine.active && !GameEngine.dying);
			GameHost.placeAhead(Turret.position, 30);
			GameHost.press(GameHost.FIRE);
		}
		assertEquals(1, GameScreen.hitCounts[1]);
		// At least 200, because other hits during the tries may score too.
		assertTrue(GameScreen.score >= score + 200);
	}

	@Test
	public void d_contactDestroysTheShipAndCostsAnAttempt() throws Exception {
		GameHost.waitFor("the ship", () -> GameEngine.active && !GameEngine.dying);
		int attempts = GameScreen.attemptsLeft;
		int[] asteroid = GameHost.asteroid(-1);
		GameHost.calmField(asteroid);
		// At distance 0 the stopped asteroid sits on the ship itself.
		GameHost.placeAhead(asteroid, 0);
		GameHost.waitFor("the ship destroyed", () -> GameEngine.dying);
		GameHost.waitFor("an attempt lost", () -> GameScreen.attemptsLeft == attempts - 1);
	}

	@Test
	public void e_everyTenThousandPointsAddAnAttempt() throws Exception {
		GameHost.waitFor("the ship", () -> GameEngine.active && !GameEngine.dying);
		int attempts = GameScreen.attemptsLeft;
		// Any hit scores at least 20, so this hit takes the score past 10000.
		GameScreen.score = 9990;
		GameHost.shoot(GameHost.asteroid(-1));
		assertEquals(attempts + 1, GameScreen.attemptsLeft);
	}

	@Test
	public void f_aClearedStageLeadsToTheNext() throws Exception {
		for (int i = 0; i < 30; i++) {
			// Clearing the live flag of all 30 asteroid slots clears the stage; stage number 1 is
			// the second stage.
			GameWorld.entityData[i][8] = 0;
		}
		GameHost.waitFor("stage 2", () -> GameWorld.stageNumber == 1 && GameHost.liveAsteroids() > 0);
	}

	@Test
	public void g_pauseMenuResumesRestartsHelpsSetsAndQuits() throws Exception {
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitFor("the pause menu", () -> GameController.phase == 3);
		GameHost.choose("RESUME");
		GameHost.waitFor("play", () -> GameController.phase == 0);
		// The host pausing the MIDlet, as when its window loses focus, opens the same menu.
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		org.microemu.MIDletBridge.getMIDletAccess().startApp();
		GameHost.waitFor("the pause menu", () -> GameController.phase == 3);
		GameHost.choose("HELP");
		GameHost.waitFor("the help topics", () -> GameController.phase == 4);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("a help text", () -> GameController.phase == 11);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitFor("the help topics", () -> GameController.phase == 4);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitFor("the pause menu", () -> GameController.phase == 3);
		GameHost.choose("SETTINGS");
		GameHost.waitFor("the settings", () -> GameController.phase == 5);
		// Sound is off because toMainMenu answered the prompt with no, so fire here turns it on.
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("sound on", () -> SoundPlayer.soundEnabled);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitFor("the pause menu", () -> GameController.phase == 3);
		GameHost.choose("RESTART");
		GameHost.waitFor("the restart question", () -> GameController.phase == 8);
		// Up moves from the preselected no to yes, which restarts the game.
		GameHost.press(GameHost.UP, GameHost.FIRE);
		GameHost.waitFor("stage 1 again", () -> GameController.phase == 0 && GameWorld.stageNumber == 0);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitFor("the pause menu", () -> GameController.phase == 3);
		GameHost.choose("MAIN MENU");
		GameHost.waitFor("the quit question", () -> GameController.phase == 6);
		// Fire alone keeps the preselected no and returns to the pause menu.
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the pause menu", () -> GameController.phase == 3);
		GameHost.choose("MAIN MENU");
		GameHost.waitFor("the quit question", () -> GameController.phase == 6);
		GameHost.press(GameHost.UP, GameHost.FIRE);
		GameHost.waitForScreen(0);
	}
}
