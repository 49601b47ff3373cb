/**
 * IntPairBuffer — keeps a backup of the pair at [0..1] of an int[4] in its slots [2..3].
 */
public final class IntPairBuffer {
    /** save buf[0..1] into buf[2..3] */
    public static void saveCoords(int[] buf) {
        // Overwrites the backup; buf needs at least four elements.
        buf[2] = buf[0];
        buf[3] = buf[1];
    }

    /** restore buf[0..1] from buf[2..3] */
    public static void restoreCoords(int[] buf) {
        buf[0] = buf[2];
        buf[1] = buf[3];
    }
}
