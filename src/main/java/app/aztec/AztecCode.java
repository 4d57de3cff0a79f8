/*
 * Holds a detected Aztec symbol: the sampled bit matrix and corner points kept by DetectorResult,
 * plus whether the symbol is compact and its layer and codeword counts, which AztecReader passes
 * to AztecDecoder.
 */
package app.aztec;

import com.google.zxing.ResultPoint;

import common.BitMatrix;
import common.DetectorResult;

public final class AztecCode extends DetectorResult {

    private final boolean compact;
    private final int layers;
    private final int codeWords;

    public AztecCode(BitMatrix matrix, ResultPoint[] points, boolean compact, int layers, int codeWords) {
        super(matrix, points);
        this.compact = compact;
        this.layers = layers;
        this.codeWords = codeWords;
    }

    public int getLayers() {
        return layers;
    }

    public int getCodeWords() {
        return codeWords;
    }

    public boolean isCompact() {
        return compact;
    }

}
