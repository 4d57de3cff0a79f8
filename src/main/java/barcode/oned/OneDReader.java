/*
 * Base for one-dimensional readers that adds fixed-size scratch arrays and static helpers for
 * adjusting and checking module counts. Subclasses reach the arrays through getters that hand out
 * the fields themselves, so the same buffers are reused and overwritten from call to call on one
 * reader. The helpers nudge a count down or up at the smallest or largest error, test a four-count
 * guard by ratio and spread, and pick a pattern index through patternVariance.
 */
package barcode.oned;

import com.google.zxing.NotFoundException;

import reader.OneDReaderBase;

public abstract class OneDReader extends OneDReaderBase {
    private final int[] barCounts = new int[4];
    private final int[] patternCounts = new int[8];
    private final float[] barScores = new float[4];
    private final float[] patternScores = new float[4];
    /**
     * Both arrays are half the length of patternCounts, so 4 each.
     */
    private final int[] evenCounts = new int[this.patternCounts.length / 2];
    private final int[] oddCounts = new int[this.patternCounts.length / 2];

    protected OneDReader() {
    }

    /**
     * Subtracts 1 from the count whose error is smallest, with the earliest index winning on ties.
     * Only the first counts.length errors are read.
     */
    protected static void decrementMinCount(int[] counts, float[] errors) {
        float min = errors[0];
        int index = 0;
        for (int j = 1; j < counts.length; j++) {
            float error = errors[j];
            if (error < min) {
                index = j;
                min = error;
            }
        }
        counts[index] = counts[index] - 1;
    }

    /**
     * Mirrors decrementMinCount: adds 1 at the largest error, earliest index on ties.
     */
    protected static void incrementMaxCount(int[] counts, float[] errors) {
        float max = errors[0];
        int index = 0;
        for (int j = 1; j < counts.length; j++) {
            float error = errors[j];
            if (error > max) {
                index = j;
                max = error;
            }
        }
        counts[index] = counts[index] + 1;
    }

    protected static boolean isPlausibleGuard(int[] counts) {
        int firstTwoSum = counts[0] + counts[1];
        // Share of the first two counts in the four-count total, computed in float to avoid
        // integer division.
        float ratio = ((float) firstTwoSum) / ((float) ((counts[2] + firstTwoSum) + counts[3]));
        // Accepts only ratios inside this fixed band, then requires the largest count to be under
        // ten times the smallest. Example: {8, 3, 1, 1} gives 11/13 ≈ 0.846 and 8 < 10, so the
        // result is true.
        if (ratio >= 0.7916667f && ratio <= 0.89285713f) {
            int minCounter = Integer.MAX_VALUE;
            int maxCounter = Integer.MIN_VALUE;
            for (int counter : counts) {
                if (counter > maxCounter) {
                    maxCounter = counter;
                }
                if (counter < minCounter) {
                    minCounter = counter;
                }
            }
            return maxCounter < minCounter * 10;
        }
        return false;
    }

    protected static int findBestPatternIndex(int[] counters, int[][] patterns) throws NotFoundException {
        // Returns the first pattern in array order whose variance is under 0.2, with 0.45 passed
        // as patternVariance's third argument. A later pattern with a lower variance is never
        // looked at.
        for (int i = 0; i < patterns.length; i++) {
            if (OneDReaderBase.patternVariance(counters, patterns[i], 0.45f) < 0.2f) {
                return i;
            }
        }
        throw NotFoundException.a();
    }

    /**
     * This getter and the others return the field array itself, not a copy.
     */
    protected final int[] getPatternCounts() {
        return this.patternCounts;
    }

    protected final int[] getBarCounts() {
        return this.barCounts;
    }

    protected final int[] getOddCounts() {
        return this.oddCounts;
    }

    protected final float[] getPatternScores() {
        return this.patternScores;
    }

    protected final int[] getEvenCounts() {
        return this.evenCounts;
    }

    protected final float[] getBarScores() {
        return this.barScores;
    }
}
