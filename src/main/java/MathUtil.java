import java.util.Random;

/**
 * MathUtil — random numbers and the masked-key search and sort the resource cache keeps its keys
 * in order with.
 */
public final class MathUtil {
	private static Random random = new Random();

	/**
	 * A value in 0..n-1.
	 */
	public static int random(int n) {
		// The shift drops the sign, so % n lands in 0..n-1. n must be positive; 0 throws
		// ArithmeticException.
		return (random.nextInt() >>> 1) % n;
	}

	/**
	 * A value in a..b, both included.
	 */
	public static int randomBetween(int a, int b) {
		// b must be at least a; b == a - 1 makes n 0, which throws.
		return a + random(b - a + 1);
	}

	public static int half(int value) {
		// Rounds toward negative infinity: half(-3) is -2.
		return value >> 1;
	}

	/**
	 * Index of the entry among the first count keys whose masked value equals the masked key, or a
	 * negative number when none does. The keys must be sorted on their masked value.
	 */
	public static int binarySearch(int[] keys, int key, int mask, int count) {
		int wanted = key & mask;
		int low = 0;
		int high = count - 1;
		while (low <= high) {
			// The unsigned shift keeps the sum from turning negative on large indexes.
			int mid = (low + high) >>> 1;
			int value = keys[mid] & mask;
			if (value < wanted) {
				low = mid + 1;
			} else if (value > wanted) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		// Returns -(insertion point + 1), as java.util.Arrays.binarySearch does.
		return -(low + 1);
	}

	/**
	 * Sorts a[from..to], both included, on the masked value.
	 */
	public static void sortMasked(int[] a, int from, int to, int mask) {
		// Insertion sort, so entries with equal masked values keep their order.
		for (int i = from + 1; i <= to; i++) {
			int value = a[i];
			int pos = i;
			while (pos > from && (a[pos - 1] & mask) > (value & mask)) {
				a[pos] = a[pos - 1];
				pos--;
			}
			a[pos] = value;
		}
	}
}
