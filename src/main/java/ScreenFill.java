/*
 * Paints the whole screen in one colour, using the controller's screen width and height.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenFill {

	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
	}
}
