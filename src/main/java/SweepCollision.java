/**
 * Tests whether two moving circles touch during a move, in integer fixed point, and records the
 * time of contact in hitFraction. sweepCollide first rejects pairs whose swept bounding boxes
 * miss, then checks the end positions, then solves for the time of closest approach and tests the
 * distance there. All working arrays are static and overwritten on every call, so they and
 * hitFraction hold only the latest call's results.
 */
public final class SweepCollision {
    public static int hitFraction;
    public static int[][] rangeA = new int[2][2];
    public static int[][] rangeB = new int[2][2];
    public static int[] scratch = new int[2];

    private static boolean boxesOverlap(int[] minA, int[] maxA, int[] minB, int[] maxB) {
        // Intervals are open, so boxes that only share an edge do not overlap.
        if (minA[0] >= maxB[0]) {
            return false;
        } else if (minA[1] >= maxB[1]) {
            return false;
        } else if (maxA[0] <= minB[0]) {
            return false;
        } else {
            return maxA[1] > minB[1];
        }
    }

    public static final int distanceSq(int[] a, int[] b) {
        // Shifting each difference right by 5 before squaring yields the squared distance divided
        // by 1024: a dx of 7680 becomes 240, giving 57600.
        int dx = b[0] - a[0] >> 5;
        int dy = b[1] - a[1] >> 5;
        return dx * dx + dy * dy;
    }

    public static boolean sweepCollide(int[] startA, int[] targetA, int[] startB, int[] targetB, int radiusA, int radiusB, int maxFraction) {
        // Bounding boxes of both swept paths, grown by the radii.
        rangeA[0][0] = startA[0] < targetA[0] ? startA[0] - radiusA : targetA[0] - radiusA;
        rangeB[0][0] = startA[0] < targetA[0] ? targetA[0] + radiusA : startA[0] + radiusA;
        rangeA[0][1] = startA[1] < targetA[1] ? startA[1] - radiusA : targetA[1] - radiusA;
        rangeB[0][1] = startA[1] < targetA[1] ? targetA[1] + radiusA : startA[1] + radiusA;
        rangeA[1][0] = startB[0] < targetB[0] ? startB[0] - radiusB : targetB[0] - radiusB;
        rangeB[1][0] = startB[0] < targetB[0] ? targetB[0] + radiusB : startB[0] + radiusB;
        rangeA[1][1] = startB[1] < targetB[1] ? startB[1] - radiusB : targetB[1] - radiusB;
        rangeB[1][1] = startB[1] < targetB[1] ? targetB[1] + radiusB : startB[1] + radiusB;

        if (!boxesOverlap(rangeA[0], rangeB[0], rangeA[1], rangeB[1])) {
            return false;
        }

        int hitDist = radiusA + radiusB;
        // Scaled like distanceSq: radii 6144 and 1536 give 7680 * 7680 >> 10 = 57600.
        hitDist = hitDist * hitDist >> 10;
        int maxFraction0 = maxFraction << 10;
        int distSq;
        // A hit at the end positions reports the full fraction; end positions that coincide after
        // the shift (distSq 0) skip this shortcut and go on to the sweep.
        if ((distSq = distanceSq(targetA, targetB)) > 0 && distSq <= hitDist) {
            hitFraction = maxFraction;
            return true;
        }

        // With maxFraction below 1, maxFraction0 would be zero or negative, and the divisions
        // below need it positive.
        if (maxFraction < 1) {
            return false;
        }

        int signedDist;
        int[][] r = rangeA;
        VectorMath.subtract(scratch, targetA, startA);
        // rangeA now holds each body's displacement divided by maxFraction, that is, its motion
        // per unit of fraction.
        r[0][0] = (scratch[0] << 10) / maxFraction0;
        r[0][1] = (scratch[1] << 10) / maxFraction0;
        VectorMath.subtract(scratch, targetB, startB);
        r[1][0] = (scratch[0] << 10) / maxFraction0;
        r[1][1] = (scratch[1] << 10) / maxFraction0;
        int[] d1 = rangeB[0];
        int[] d2 = rangeB[1];
        VectorMath.subtract(d1, r[0], r[1]);
        VectorMath.subtract(d2, startA, startB);
        int dirLenSq = distanceSq(r[1], r[0]);
        signedDist = (d1[0] >> 5) * (d2[0] >> 5) + (d1[1] >> 5) * (d2[1] >> 5) << 1;
        int startDistSq = distanceSq(startB, startA);
        // Time of closest approach, in fixed point.
        int t = dirLenSq < 1 ? 0 : -((signedDist << 10) / (dirLenSq << 1));
        int bestSq;
        // t is clamped to the move: before the start the start distance is used, and past the end
        // the end distance is used.
        if (t <= 0) {
            hitFraction = 0;
            bestSq = startDistSq;
        } else if (t >= maxFraction0) {
            hitFraction = maxFraction;
            bestSq = distSq;
        } else {
            VectorMath.scale(r[0], r[0], t);
            VectorMath.add(r[0], r[0], startA);
            VectorMath.scale(r[1], r[1], t);
            VectorMath.add(r[1], r[1], startB);
            bestSq = distanceSq(r[0], r[1]);
            // The reported fraction is t's integer part.
            hitFraction = t >> 10;
        }

        if (bestSq <= hitDist) {
            return true;
        } else {
            return false;
        }
    }

    public static void configure() {
        GameWorld.largeAsteroidRadius = 12288;
        GameWorld.mediumAsteroidRadius = 9216;
        GameWorld.smallAsteroidRadius = 5120;
        GameWorld.shipRadius = 6144;
        GameWorld.shipCentreOffset = -2560;
        GameWorld.shotRadius = 1536;
        GameWorld.bigTurretRadius = 7168;
        GameWorld.smallTurretRadius = 5120;
    }
}
