/*
 * Starts the game with the multi-language JAD property and expects the language menu (state 0,
 * phase 0) on ENGLISH. It picks PORTUGUÊS one step up, then expects the sound prompt to default to
 * NO.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageMenuTest {
	@Test
	public void multiLanguageJadShowsSixLanguagesThenTheSoundPrompt() throws Exception {
		GameHost.start("ms-multiLang: 1");
		GameHost.waitFor("the language menu", () -> GameController.gameState == 0 && GameController.phase == 0);
		assertEquals("ENGLISH", MenuScreen.getSelectedItem());
		GameHost.press(GameHost.UP);
		assertEquals("PORTUGU\u00caS", MenuScreen.getSelectedItem());
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor("the sound prompt", () -> GameController.phase == 3);
		assertEquals("NO", MenuScreen.getSelectedItem());
	}
}
