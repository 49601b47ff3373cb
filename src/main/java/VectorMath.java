/**
 * VectorMath — 2-vectors as int[2] in fixed point with 10 fraction bits. Angles are in degrees,
 * counter-clockwise with y pointing up. The result vector r may be one of the arguments.
 */
public final class VectorMath {

	public static void add(int[] r, int[] a, int[] b) {
		r[0] = a[0] + b[0];
		r[1] = a[1] + b[1];
	}

	public static void subtract(int[] r, int[] a, int[] b) {
		r[0] = a[0] - b[0];
		r[1] = a[1] - b[1];
	}

	public static void copy(int[] r, int[] v) {
		r[0] = v[0];
		r[1] = v[1];
	}

	/**
	 * r = v * s, with s in fixed point: a scale of 1024 keeps the length.
	 */
	public static void scale(int[] r, int[] v, int s) {
		// The long product cannot overflow. The shift rounds toward negative infinity: (2048, -3)
		// scaled by 512 gives (1024, -2).
		r[0] = (int) (((long) v[0] * s) >> 10);
		r[1] = (int) (((long) v[1] * s) >> 10);
	}

	/**
	 * r = v at length 1024; a zero vector stays zero.
	 */
	public static void normalize(int[] r, int[] v) {
		long x = v[0];
		long y = v[1];
		// The squares are summed in long, and the root is truncated.
		int length = (int) Math.sqrt((double) (x * x + y * y));
		if (length == 0) {
			r[0] = 0;
			r[1] = 0;
			return;
		}
		// (3, 4) has length 5 and becomes (614, 819).
		r[0] = (int) ((x << 10) / length);
		r[1] = (int) ((y << 10) / length);
	}

	/**
	 * r = (cos, sin) of the angle, times 1024.
	 */
	public static void fromAngle(int[] r, int degrees) {
		double radians = Math.toRadians(degrees);
		// floor(x + 0.5) rounds to nearest: 60 degrees gives (512, 887).
		r[0] = (int) Math.floor(Math.cos(radians) * 1024 + 0.5);
		r[1] = (int) Math.floor(Math.sin(radians) * 1024 + 0.5);
	}

	/**
	 * The direction of v in 0..359 degrees; 0 for a zero vector. CLDC has no atan, so the angle
	 * within the quadrant is found by bisection on sin and cos.
	 */
	public static int angleOf(int[] v) {
		double x = Math.abs(v[0]);
		double y = Math.abs(v[1]);
		int low = 0;
		int high = 90;
		// Finds the smallest whole degree d in 0..90 whose tangent at d + 0.5 is at least y / x,
		// that is, the nearest whole degree: (1024, 1024) gives 45.
		while (low < high) {
			int mid = (low + high) >> 1;
			double radians = Math.toRadians(mid + 0.5);
			if (y * Math.cos(radians) > x * Math.sin(radians)) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		int angle = low;
		// x < 0 maps a to 180 - a, and y < 0 then maps it to 360 - a. The final % 360 turns 360,
		// from a = 0 with y < 0, back into 0.
		if (v[0] < 0) {
			angle = 180 - angle;
		}
		if (v[1] < 0) {
			angle = 360 - angle;
		}
		return angle % 360;
	}
}
