/**
 * TextKeys — two tables of six resource ids.
 */
public final class TextKeys {
    /**
     * Six resource ids, the same count as secondaryKeys; both arrays are final references, but
     * their elements can still be changed.
     */
    public static final int[] primaryKeys = {
        622330432,
        622330564,
        622330724,
        622330738,
        622330787,
        622330885
    };

    public static final int[] secondaryKeys = {
        622330890,
        622330894,
        622330898,
        622330902,
        622330906,
        622330910
    };
}
