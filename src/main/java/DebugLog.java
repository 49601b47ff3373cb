/*
 * Echoes each debug message to standard output and word-wraps it into a ring of screen-width text
 * lines drawn in the small plain system font, so the newest lines overwrite the oldest once the
 * ring is full.
 */
import javax.microedition.lcdui.Font;

public final class DebugLog
{

	public DebugLog()
	{
	}

	public static String getTrace()
	{
		String s = "";
		return "";
	}

	public static String getLastTrace()
	{
		return lastTrace;
	}

	public static void log(String s, boolean flush)
	{
		if (s == null)
		{
			s = "(null)";
		}
		System.out.println((new StringBuffer()).append("DEBUG> ").append(s).toString());
		if (logLines == null)
		{
			// Allocated on the first call, so GameController's screen size must be set by then;
			// each row takes a font height plus 2 pixels, e.g. a 208-pixel screen with a 14-pixel
			// font holds 13 lines.
			logLines = new String[GameController.screenHeight / (debugFont.getHeight() + 2)];
		}
		// Wrap the message into screen-wide lines kept in a ring buffer.
		while (s.length() > 0)
		{
			int i = 0;
			// Grows i while the first i+1 characters still fit inside the screen width less a
			// 4-pixel margin, so each chunk is the longest prefix that fits.
			while (i < s.length() && debugFont.stringWidth(s.substring(0, i + 1)) < GameController.screenWidth - 4)
			{
				i++;
			}
			logLines[logHead] = s.substring(0, i);
			s = s.substring(i);
			logHead = (logHead + 1) % logLines.length;
		}
		if (flush)
		{
			GameController.requestRepaint();
		}
	}

	private static Font debugFont = Font.getFont(0, 0, 8);
	public static String lastTrace;
	private static String logLines[] = null;
	private static int logHead;

}
