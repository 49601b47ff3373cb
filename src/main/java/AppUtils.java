import javax.microedition.midlet.MIDlet;

/**
 * AppUtils — the MIDlet's JAD/manifest attributes and a plain sleep.
 */
public final class AppUtils {

	/**
	 * The attribute's value, or null when the JAD and manifest do not name it.
	 */
	public static String getAttribute(MIDlet midlet, String name) {
		return midlet.getAppProperty(name);
	}

	/**
	 * Thread.sleep; an interruption only ends the sleep early.
	 */
	public static void sleep(long millis) {
		// Thread.sleep clears the interrupt status when it throws, and nothing here sets it again.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
