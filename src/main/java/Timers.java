/**
 * Five countdown slots, indexed 0 to 4, each either one-shot or repeating, advanced by tick with
 * elapsed milliseconds.
 */
public final class Timers {
    private static int[] remaining = new int[5];
    private static int[] period = new int[5];
    private static boolean[] active = new boolean[5];

    public static boolean isActive(int timerId) {
        return active[timerId];
    }

    public static void start(int timerId, int duration) {
        // Clears period, so startRepeating has to set it after calling this.
        period[timerId] = 0;
        remaining[timerId] = duration;
        active[timerId] = true;
    }

    public static void startRepeating(int timerId, int duration) {
        start(timerId, duration);
        period[timerId] = duration;
    }

    public static boolean tick(int timerId, int deltaMs) {
        boolean finished = false;
        if (active[timerId]) {
            remaining[timerId] -= deltaMs;
            if (remaining[timerId] <= 0) {
                if (period[timerId] > 0) {
                    // Adds one period and keeps the overshoot: period 100, remaining 30 and delta
                    // 50 leave 80. A delta larger than a whole period leaves remaining
                    // non-positive, so the timer fires again on the next tick.
                    remaining[timerId] += period[timerId];
                } else {
                    active[timerId] = false;
                }

                finished = true;
            }
        }

        return finished;
    }
}
