import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless host inside the test JVM (the MIDlet's classes stay in
 * this class loader) and drives it with the phone's key codes, as a player does.
 */
public class GameHost {
	/**
	 * Passed to the display as key events: the negative codes the game reads for these keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

	/** This JVM's record store folder; a second start in the same test reads what the first saved. */
	static final File home = new File("target/home-" + System.nanoTime());

	public interface Condition {
		boolean holds();
	}

	/**
	 * Starts the MIDlet with the JAD attributes given as "Name: value" lines, its record store kept
	 * in files under home.
	 */
	static void start(String... jadLines) throws IOException {
		home.mkdirs();
		// Set before the emulator starts, so the file record store lands under home.
		System.setProperty("user.home", home.getAbsolutePath());
		// The target folder must already exist, since createTempFile does not make it.
		File jad = File.createTempFile("game", ".jad", new File("target"));
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-Name: Asteroids\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n"
				+ "MIDlet-1: Asteroids,,GameMIDletAsteroids\n");
		for (int i = 0; i < jadLines.length; i++) {
			out.write(jadLines[i] + "\n");
		}
		out.close();
		// --usesystemclassloader keeps the MIDlet in this class loader, so the tests read and
		// write the game's own static fields.
		Headless.main(new String[] { "--rms", "file", "--usesystemclassloader", "GameMIDletAsteroids",
				"--propertiesjad", jad.getPath() });
	}

	/** Presses and releases each key in turn, giving the game loop time to take it. */
	static void press(int... keys) throws InterruptedException {
		for (int i = 0; i < keys.length; i++) {
			// Each key takes about 180 ms: 60 held, 60 after release inside hold, and 60 more
			// here.
			hold(keys[i], 60);
			Thread.sleep(60);
		}
	}

	/** Holds a key down for the given milliseconds. */
	static void hold(int key, int millis) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(60);
	}

	/** Moves down the shown list to the item and picks it with fire. */
	static void choose(String item) throws InterruptedException {
		// At most 12 steps down; an item farther below the selection fails.
		for (int i = 0; i < 12 && !item.equals(MenuScreen.getSelectedItem()); i++) {
			press(DOWN);
		}
		if (!item.equals(MenuScreen.getSelectedItem())) {
			fail("no item " + item + " in the list");
		}
		press(FIRE);
	}

	/** From the main menu: the mode and difficulty items, on to the level list. */
	static void levelList(String mode, String difficulty) throws InterruptedException {
		choose(mode);
		waitForScreen(10);
		choose(difficulty);
		waitForScreen(9);
	}

	/** From the main menu: the mode, difficulty and level items, then fire on the instructions. */
	static void play(String mode, String difficulty, String level) throws InterruptedException {
		levelList(mode, difficulty);
		choose(level);
		waitForScreen(11);
		press(FIRE);
		waitFor("play", () -> GameController.gameState == 2 && GameController.phase == 0 && GameEngine.active);
	}

	/**
	 * Stops every live asteroid but the one given in the top left corner, away from the ship, and
	 * keeps the saucer from coming, so that only what a test sets up can touch the ship.
	 */
	static void calmField(int[] except) {
		// Integer.MAX_VALUE keeps the saucer's next event beyond any test's run.
		Turret.nextEventTime = Integer.MAX_VALUE;
		for (int i = 0; i < 30; i++) {
			int[] asteroid = GameWorld.entityData[i];
			// Element 8 is 1 for a live asteroid. Clearing element 5 and moving it to (12, 40) in
			// 10-bit fixed point stops it away from the ship.
			if (asteroid != except && asteroid[8] == 1) {
				asteroid[5] = 0;
				asteroid[0] = 12 << 10;
				asteroid[1] = 40 << 10;
			}
		}
	}

	/** Puts a thing, stopped if it is an asteroid, the given pixels ahead of the ship's nose. */
	static void placeAhead(int[] thing, int pixels) {
		int[] offset = new int[2];
		// pixels << 10 turns the distance into the 10-bit fixed point that positions use.
		GameWorld.rotateVector(offset, GameEngine.shipAngle, pixels << 10);
		thing[0] = GameEngine.shipPosition[0] + offset[0];
		thing[1] = GameEngine.shipPosition[1] + offset[1];
		// Only asteroid arrays here have 14 elements; for them element 5 is cleared as in
		// calmField.
		if (thing.length == 14) {
			thing[5] = 0;
		}
	}

	/** The first live asteroid of the given size (0 small, 2 big; -1 any size), or null. */
	static int[] asteroid(int size) {
		for (int i = 0; i < 30; i++) {
			if (GameWorld.entityData[i][8] == 1 && (size < 0 || GameWorld.entityData[i][7] == size)) {
				return GameWorld.entityData[i];
			}
		}
		return null;
	}

	static int liveAsteroids() {
		int live = 0;
		for (int i = 0; i < 30; i++) {
			live += GameWorld.entityData[i][8] == 1 ? 1 : 0;
		}
		return live;
	}

	static boolean shotInFlight() {
		for (int i = 0; i < 30; i++) {
			if (GameEngine.shots[i][6] != 0) {
				return true;
			}
		}
		return false;
	}

	/** Shoots the asteroid from close by, waiting for the hit to score. */
	static void shoot(int[] asteroid) throws InterruptedException {
		int score = GameScreen.score;
		// A press that the game loop does not take is tried again once no shot is left in flight.
		for (int i = 0; i < 10 && GameScreen.score == score; i++) {
			calmField(asteroid);
			placeAhead(asteroid, 30);
			press(FIRE);
			for (int wait = 0; wait < 50 && GameScreen.score == score && shotInFlight(); wait++) {
				Thread.sleep(20);
			}
		}
		waitFor("the hit to score", () -> GameScreen.score > score);
	}

	/** Waits up to 20 seconds for the condition, failing with what was awaited. */
	static void waitFor(String what, Condition condition) throws InterruptedException {
		// 1000 checks 20 ms apart make 20 seconds.
		for (int i = 0; i < 1000; i++) {
			if (condition.holds()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what + " (game state " + GameController.gameState + ", phase "
				+ GameController.phase + ")");
	}

	/** Opens the pause menu and quits to the main menu, confirming. */
	static void quitToMainMenu() throws InterruptedException {
		press(RIGHT_SOFT);
		waitFor("the pause menu", () -> GameController.gameState == 2 && GameController.phase == 3);
		choose("MAIN MENU");
		waitFor("the quit question", () -> GameController.phase == 6);
		press(UP, FIRE);
		waitForScreen(0);
	}

	/** Waits for the menu screen with the given id, as MenuController shows it. */
	static void waitForScreen(int screen) throws InterruptedException {
		waitFor("menu screen " + screen, () -> GameController.gameState == 1 && GameController.phase == screen);
	}

	/** Answers the sound prompt with the preselected no and skips the title and intro with fire. */
	static void toMainMenu() throws InterruptedException {
		waitFor("the sound prompt", () -> GameController.gameState == 0 && GameController.phase == 3);
		// Up to 100 presses about 380 ms apart, until the game state turns to the menus.
		for (int i = 0; i < 100 && GameController.gameState != 1; i++) {
			press(FIRE);
			Thread.sleep(200);
		}
		waitForScreen(0);
	}
}
