/*
 * Stand-in for the random helpers of the lock-pattern library (not served here), which
 * bellatro.lockapps.lockpattern.PatternUtils calls to make random patterns.
 */
package app.bytes;

import java.util.Random;

public class Randoms {
    private static final Random RANDOM = new Random();

    private Randoms() {
    }

    /** A random int in [0, n). */
    public static int randomInt(int n) {
        return n <= 0 ? 0 : RANDOM.nextInt(n);
    }

    /** 0..n-1 in random order. */
    public static int[] randomIndices(int n) {
        return randomRange(0, n);
    }

    /** start..end-1 in random order; empty when end <= start. */
    public static int[] randomRange(int start, int end) {
        if (end <= start)
            return new int[0];
        int[] values = new int[end - start];
        for (int i = 0; i < values.length; i++)
            values[i] = start + i;
        for (int i = values.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int t = values[i];
            values[i] = values[j];
            values[j] = t;
        }
        return values;
    }
}
