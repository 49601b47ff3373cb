/**
 * Shared mutable game state held in static fields.
 */
public final class GameStats {

	public static int score;

	public static int lives;

	public static int level;

	/**
	 * Both arrays have three entries, indexed by the same slot.
	 */
	public static int[] slotScores  = new int[3];
	public static int[] slotLevels  = new int[3];

	public static int timer;
	public static int combo;
	public static int bonus;

	public static int speedMul;

	public static boolean paused;
}
