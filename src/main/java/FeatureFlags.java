/**
 * Two constant switches that both always return false, so every check takes its default path.
 */
public final class FeatureFlags {

	public static boolean isLowMemory() { return false; }

	public static boolean isDebugMode() { return false; }
}
