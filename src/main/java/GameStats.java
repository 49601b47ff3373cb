/**
 * Static fields with no behaviour, holding asteroid count limits, three speed bounds, turret delay
 * bounds and chance, and colour settings.
 */
public final class GameStats {

	public static int minAsteroids;

	public static int maxAsteroids;

	public static int asteroidCount;

	public static int[] minSpeeds  = new int[3];
	public static int[] maxSpeeds  = new int[3];

	public static int minTurretDelay;
	public static int maxTurretDelay;
	public static int turretVariantChance;

	public static int colourCount;

	public static boolean randomColour;
}
