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
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public interface Condition {
		boolean holds();
	}

	/**
	 * Starts the MIDlet with the JAD attributes given as "Name: value" lines. The record store is
	 * kept in files under target/home, so a later start in the same test sees what was saved.
	 */
	static void start(String... jadLines) throws IOException {
		File home = new File("target/home");
		home.mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
		File jad = File.createTempFile("game", ".jad", new File("target"));
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-Name: Asteroids\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n"
				+ "MIDlet-1: Asteroids,,GameMIDletAsteroids\n");
		for (int i = 0; i < jadLines.length; i++) {
			out.write(jadLines[i] + "\n");
		}
		out.close();
		Headless.main(new String[] { "--rms", "file", "--usesystemclassloader", "GameMIDletAsteroids",
				"--propertiesjad", jad.getPath() });
	}

	/** Presses and releases each key in turn, giving the game loop time to take it. */
	static void press(int... keys) throws InterruptedException {
		for (int i = 0; i < keys.length; i++) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keys[i]);
			Thread.sleep(60);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keys[i]);
			Thread.sleep(120);
		}
	}

	/** Waits up to 20 seconds for the condition, failing with what was awaited. */
	static void waitFor(String what, Condition condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			if (condition.holds()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what + " (game state " + GameController.gameState + ", phase "
				+ GameController.phase + ")");
	}

	/** Waits for the menu screen with the given id, as MenuController shows it. */
	static void waitForScreen(int screen) throws InterruptedException {
		waitFor("menu screen " + screen, () -> GameController.gameState == 1 && GameController.phase == screen);
	}

	/** Answers the sound prompt with the preselected no and skips the title and intro with fire. */
	static void toMainMenu() throws InterruptedException {
		waitFor("the sound prompt", () -> GameController.gameState == 0 && GameController.phase == 3);
		while (GameController.gameState != 1) {
			press(FIRE);
			Thread.sleep(200);
		}
		waitForScreen(0);
	}
}
