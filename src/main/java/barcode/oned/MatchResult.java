/*
 * Result of one pattern match on a scan row: the start offset, the counts array as passed in, and
 * two points at startX and endX with the row as y. Equality and hash use only startOffset.
 */
package barcode.oned;

import com.google.zxing.o_2;

public final class MatchResult {
    private final int startOffset;
    private final int[] counts;
    private final o_2[] points;

    /**
     * counts is stored without copying, so later changes by the caller show through getCounts.
     */
    public MatchResult(int startOffset, int[] counts, int startX, int endX, int row) {
        this.startOffset = startOffset;
        this.counts = counts;
        float y = (float) row;
        this.points = new o_2[]{new o_2((float) startX, y), new o_2((float) endX, y)};
    }

    public o_2[] getPoints() {
        return this.points;
    }

    public int[] getCounts() {
        return this.counts;
    }

    public int getStartOffset() {
        return this.startOffset;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MatchResult)) {
            return false;
        }
        // Two results with the same startOffset are equal even if their counts or points differ;
        // hashCode returns the same offset to match.
        return this.startOffset == ((MatchResult) obj).startOffset;
    }

    @Override
    public int hashCode() {
        return this.startOffset;
    }
}
