/*
 * Starts the game as a MIDlet: the constructor builds the canvas through GameController, startApp
 * shows it or restores the last screen shown and then resumes, pauseApp pauses, and run carries
 * out a job chosen by GameController.threadMode.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameMIDletAsteroids
	extends MIDlet implements Runnable
{

	public GameMIDletAsteroids()
	{
		try
		{
			GameController.midlet = this;
			gameCanvas = GameController.startGame();
		}
		catch (Exception exception)
		{
			// Startup failures are logged with the last trace rather than thrown, so construction
			// completes and gameCanvas may stay null.
			exception.printStackTrace();
			DebugLog.log((new StringBuffer()).append(
				"Ex in Control.event() [startup] (trace=\"").append(
				DebugLog.getLastTrace()).append("\"): ").append(
				exception.toString()).toString(), true);
		}
	}

	public final void destroyApp(boolean unconditional)
	{
	}

	public final void pauseApp()
	{
		GameController.pauseGame();
	}

	private static void showDisplayable(Displayable displayable)
	{
		if (displayable != null)
		{
			pendingDisplayable = displayable;
			GameController.display.setCurrent(displayable);
		}
	}

	public final void startApp()
	{
		Displayable displayable;

		// On the first start nothing is current, so the canvas is shown; on later resumes the last
		// screen shown here is restored if the display has moved elsewhere.
		if (GameController.display.getCurrent() == null)
		{
			displayable = gameCanvas;
			showDisplayable(displayable);
		} else
		if (pendingDisplayable != null && GameController.display.getCurrent() != pendingDisplayable)
		{
			displayable = pendingDisplayable;
			showDisplayable(displayable);
		}
		GameController.resumeGame();
	}

	public final void run()
	{
		GameController.frameDelay++;
		switch (GameController.threadMode)
		{
		default:
			break;
		case 2:
			GameController.setPlaying(false);
			break;
		case 3:
			GameController.saveSettings();
			MenuFlow.resetGame();
			MenuFlow.resultShown = false;
			break;
		}
		GameController.frameDelay--;
	}

	public static GameCanvas gameCanvas;
	private static Displayable pendingDisplayable;
}
