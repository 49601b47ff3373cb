/*
 * Starts the game without JAD properties and answers yes to the sound prompt. It then walks
 * through the title animation (phase 4) and the intro pages (phase 9) into the main menu, where
 * CONTINUE is selected.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startAsksForSoundThenPlaysTitleAndIntroIntoTheMainMenu() throws Exception {
		GameHost.start();
		GameHost.waitFor("the sound prompt", () -> GameController.gameState == 0 && GameController.phase == 3);
		assertEquals("NO", MenuScreen.getSelectedItem());
		// UP moves from NO to the yes answer, and FIRE confirms it, turning sound on.
		GameHost.press(GameHost.UP, GameHost.FIRE);
		GameHost.waitFor("the title animation", () -> GameController.phase == 4);
		assertTrue(SoundPlayer.soundEnabled);
		GameHost.waitFor("the first intro page", () -> GameController.phase == 9 && GameFlow.frameIdx == 0);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the second intro page", () -> GameController.phase == 9 && GameFlow.frameIdx == 1);
		// The last page times out by itself.
		GameHost.waitForScreen(0);
		assertEquals("CONTINUE", MenuScreen.getSelectedItem());
	}
}
