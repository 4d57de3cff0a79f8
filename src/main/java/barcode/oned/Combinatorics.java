/*
 * Counting helpers for one-dimensional barcode widths. countWaysToFit walks the bars left to
 * right. For every smaller width the current bar could have had, it adds how many width sequences
 * fill the rest, using binomial for the compositions and subtracting adjustments for maxWidth and
 * the noNarrow flag.
 */
package barcode.oned;

public final class Combinatorics {
    // n choose r, dividing along the way to keep intermediate values small
    private static int binomial(int n, int r) {
        int maxDenominator = n - r;
        // Makes maxDenominator the larger of r and n - r, so the first loop multiplies only the
        // shorter run of factors above it, and r becomes the smaller divisor range.
        if (maxDenominator <= r) {
            int swap = maxDenominator;
            maxDenominator = r;
            r = swap;
        }
        int result = 1;
        int divisor = 1;
        // Divides by 1, 2, ... while multiplying, so each partial result is itself a binomial and
        // divides exactly. Example binomial(5, 2): 5/1 = 5, then 20/2 = 10, stopping at n = 3,
        // giving 10.
        while (n > maxDenominator) {
            result *= n;
            if (divisor <= r) {
                result /= divisor;
                divisor++;
            }
            n--;
        }
        while (divisor <= r) {
            result /= divisor;
            divisor++;
        }
        return result;
    }

    /**
     * Sums, over each bar but the last and each width below that bar's actual width, the number of
     * ways to split the remaining total among the later bars, minus the maxWidth and noNarrow
     * adjustments. Example: {2, 1} with maxWidth 8 and noNarrow false gives 1 (the split {1, 2});
     * {1, 1} gives 0.
     */
    public static int countWaysToFit(int[] widths, int maxWidth, boolean noNarrow) {
        int total = 0;
        for (int width : widths) {
            total += width;
        }
        int barCount = widths.length;
        int bar = 0;
        int result = 0;
        // The current bar's bit is set until its first candidate width has been counted. A bar of
        // width 1 never enters the loop and keeps its bit, so narrowMask is 0 only when every bar
        // so far, the current one included, is past width 1.
        int narrowMask = 0;
        while (true) {
            int lastBar = barCount - 1;
            if (bar >= lastBar) {
                return result;
            }
            int barBit = 1 << bar;
            narrowMask |= barBit;
            int elements = 1;
            while (elements < widths[bar]) {
                int remaining = total - elements;
                int barsLeft = barCount - bar;
                int barsLeftMinusTwo = barsLeft - 2;
                // Ways to split remaining among the barsLeft - 1 later bars with each at least 1:
                // choose barsLeft - 2 cut points among remaining - 1 gaps.
                int subValue = binomial(remaining - 1, barsLeftMinusTwo);
                // With noNarrow, once no bar is pinned at width 1, a further binomial(remaining -
                // barsLeft, barsLeftMinusTwo) splits are removed, but only if enough width remains
                // for them.
                if (noNarrow && narrowMask == 0) {
                    int barsLeftMinusOne = barsLeft - 1;
                    if (remaining - barsLeftMinusOne >= barsLeftMinusOne) {
                        subValue -= binomial(remaining - barsLeft, barsLeftMinusTwo);
                    }
                }
                // With at least two later bars, counts the splits whose widest element would
                // exceed maxWidth, scaled by lastBar - bar. With one later bar, that bar takes all
                // of remaining, so the single split is dropped when remaining exceeds maxWidth.
                if (barsLeft - 1 > 1) {
                    int lessValue = 0;
                    for (int widest = remaining - barsLeftMinusTwo; widest > maxWidth; widest--) {
                        lessValue += binomial(remaining - widest - 1, barsLeft - 3);
                    }
                    subValue -= lessValue * (lastBar - bar);
                } else if (remaining > maxWidth) {
                    subValue--;
                }
                result += subValue;
                elements++;
                narrowMask &= ~barBit;
            }
            // elements now equals widths[bar], so total becomes the width still to place across
            // the bars after this one.
            total -= elements;
            bar++;
        }
    }
}
