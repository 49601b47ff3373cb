/*
 * Ends an easy-to-set-up NORMAL classic game with one asteroid shot and the last attempt lost,
 * then checks the results text, the score table entry, the newly opened level and CONTINUE. It
 * then exits the MIDlet and starts it again in the same JVM, where the score and saved difficulty
 * must come back from the record store files under GameHost.home.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {
	@Test
	public void gameOverShowsResultsEntersTheScoreOpensALevelAndItAllSurvivesARestart() throws Exception {
		GameHost.start();
		GameHost.toMainMenu();
		GameHost.play("CLASSIC GAME", "NORMAL", "CLASSIC");
		GameHost.shoot(GameHost.asteroid(2));
		// With one attempt left, the collision below ends the game.
		GameScreen.attemptsLeft = 1;
		int[] asteroid = GameHost.asteroid(-1);
		GameHost.calmField(asteroid);
		GameHost.placeAhead(asteroid, 0);
		GameHost.waitFor("the results", () -> GameController.gameState == 2 && GameController.phase == 1);
		// The asteroid that hit the ship counts too.
		int score = GameScreen.score;
		assertEquals("SCORE : " + score + "\nASTEROIDS: 2\nSAUCERS: 0\nSTAGE: 1\n\nNEW LEVEL OPEN: VORTEX",
				MenuScreen.getSelectedItem());
		assertEquals(score, ScoreTable.getRow(1)[0]);

		GameHost.press(GameHost.FIRE);
		GameHost.waitForScreen(2);
		assertEquals(1, ScoreTable.bestIndex);
		GameHost.press(GameHost.FIRE);
		GameHost.waitForScreen(9);
		assertEquals("VORTEX", MenuScreen.getSelectedItem());
		// Of the four levels, only the first two are open now.
		assertArrayEquals(new boolean[] { true, true, false, false }, MenuScreen.itemEnabled);

		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForScreen(10);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForScreen(0);
		// CONTINUE must bring back the saved game's difficulty, 1, not this 2.
		GameWorld.difficulty = 2;
		GameHost.choose("CONTINUE");
		GameHost.waitFor("play", () -> GameController.gameState == 2 && GameController.phase == 0);
		assertEquals(0, GameWorld.gameMode);
		assertEquals(1, GameWorld.difficulty);
		assertEquals(0, GameWorld.currentLevel);

		// Quit and start again: scores and the game to continue come back from the record store.
		GameHost.quitToMainMenu();
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitFor("the exit question", () -> GameController.gameState == 3 && GameController.phase == 2);
		GameHost.press(GameHost.UP, GameHost.FIRE);
		GameHost.waitFor("the MIDlet to end", () -> GameController.loopThread == null && GameController.exitPending);
		// The MIDlet's classes stay loaded in this JVM: clear what a new process would start without.
		ScoreTable.clear();
		// Saved difficulty is cleared here, so the 1 asserted after the restart can only come from
		// the record store.
		GameWorld.savedDifficulty = 0;
		ResourceLoader.setLocked(false);
		GameHost.start();
		GameHost.toMainMenu();
		assertEquals(score, ScoreTable.getRow(1)[0]);
		assertEquals(1, GameWorld.savedDifficulty);
	}
}
