/*
 * Drives one game session through the main menu entries by name, checking screen numbers and
 * static game state after each key press. Every test but the last returns to screen 0, because the
 * following test starts there. The last test ends the MIDlet, so its name must sort last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Every main menu item opens its screen, and back returns; the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
	/**
	 * The session starts once for the whole class, so state such as sound and scores carries over
	 * between tests.
	 */
	@BeforeClass
	public static void startAtTheMainMenu() throws Exception {
		GameHost.start();
		GameHost.toMainMenu();
	}

	/**
	 * The right soft key acts as back here; waiting for the target screen keeps the next press
	 * from landing on the old one.
	 */
	static void back(int screen) throws InterruptedException {
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForScreen(screen);
	}

	@Test
	public void a_newGameLeadsThroughDifficultyAndLevelsToTheInstructions() throws Exception {
		GameHost.choose("CLASSIC GAME");
		GameHost.waitForScreen(10);
		GameHost.choose("HARD");
		GameHost.waitForScreen(9);
		assertEquals(2, GameWorld.difficulty);
		// In this session only the first of the four levels is open on HARD.
		assertArrayEquals(new boolean[] { true, false, false, false }, MenuScreen.itemEnabled);
		// A locked level opens page 21 with its unlock condition instead of starting.
		GameHost.choose("RAINBOW");
		GameHost.waitForScreen(21);
		assertEquals("SCORE 5000 IN CLASSIC LEVEL OR 20000 IN ARSENAL TO OPEN RAINBOW.", MenuController.pageMessage);
		back(9);
		// RAINBOW is the third item, so two UP presses reach CLASSIC.
		GameHost.press(GameHost.UP, GameHost.UP);
		GameHost.choose("CLASSIC");
		GameHost.waitForScreen(11);
		back(9);
		back(10);
		back(0);
	}

	@Test
	public void b_highScoresBrowseTheNineTablesWithLeftAndRight() throws Exception {
		GameHost.choose("HIGH SCORES");
		GameHost.waitForScreen(2);
		assertEquals(0, ScoreTable.bestIndex);
		GameHost.press(GameHost.LEFT);
		// LEFT from table 0 wraps to the last of the nine, index 8.
		GameHost.waitFor("the last table", () -> ScoreTable.bestIndex == 8);
		// Two RIGHT presses wrap from 8 through 0 to 1.
		GameHost.press(GameHost.RIGHT, GameHost.RIGHT);
		GameHost.waitFor("the second table", () -> ScoreTable.bestIndex == 1);
		back(0);
	}

	@Test
	public void c_settingsToggleSoundAndResetScoresAfterConfirming() throws Exception {
		GameHost.choose("SETTINGS");
		GameHost.waitForScreen(5);
		assertEquals("SOUND: OFF", MenuScreen.getSelectedItem());
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("sound on", () -> SoundPlayer.soundEnabled && "SOUND: ON".equals(MenuScreen.getSelectedItem()));
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("sound off", () -> !SoundPlayer.soundEnabled && "SOUND: OFF".equals(MenuScreen.getSelectedItem()));
		// A score is written directly so the reset has something to clear; it must survive the
		// confirm screen 22 until FIRE confirms.
		ScoreTable.getRow(4)[0] = 1234;
		GameHost.choose("RESET SCORES");
		GameHost.waitForScreen(22);
		assertEquals(1234, ScoreTable.getRow(4)[0]);
		GameHost.press(GameHost.FIRE);
		GameHost.waitForScreen(5);
		assertEquals(0, ScoreTable.getRow(4)[0]);
		back(0);
	}

	@Test
	public void d_helpListsTopicsAndShowsEachText() throws Exception {
		// The text font measures each letter by its own glyph, the last of its set too.
		BitmapFont font = GameController.secondaryFont;
		assertTrue(font.stringWidth("T") < font.stringWidth("W"));
		assertTrue(font.stringWidth("\u00de") > 0);
		GameHost.choose("HELP");
		GameHost.waitForScreen(6);
		// Each topic is chosen by its title, and the text page (screen 23) must report the same
		// index.
		for (int topic = 0; topic < MenuController.itemTitles.length; topic++) {
			GameHost.choose(MenuController.itemTitles[topic]);
			GameHost.waitForScreen(23);
			assertEquals(topic, MenuController.selectedIndex);
			back(6);
		}
		back(0);
	}

	@Test
	public void e_aboutShowsTheVersion() throws Exception {
		GameHost.choose("ABOUT");
		GameHost.waitForScreen(7);
		// A result above zero means the version appears after some leading text.
		assertTrue(MenuController.aboutText.indexOf("V 1.0.0") > 0);
		back(0);
	}

	@Test
	public void f_exitAsksAndNoReturnsWhileYesEndsTheMidlet() throws Exception {
		GameHost.choose("EXIT");
		// Exit asks a question in state 3, phase 2 rather than a numbered screen; FIRE on the
		// default answer returns to the menu.
		GameHost.waitFor("the exit question", () -> GameController.gameState == 3 && GameController.phase == 2);
		GameHost.press(GameHost.FIRE);
		GameHost.waitForScreen(0);
		// On the main menu the right soft key opens the exit question again.
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitFor("the exit question", () -> GameController.gameState == 3 && GameController.phase == 2);
		// UP moves to the yes answer.
		GameHost.press(GameHost.UP, GameHost.FIRE);
		// The MIDlet has ended once the loop thread is cleared and an exit is pending.
		GameHost.waitFor("the MIDlet to end", () -> GameController.loopThread == null && GameController.exitPending);
	}
}
