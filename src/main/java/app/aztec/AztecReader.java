/*
 * Decodes an Aztec symbol from a binary bitmap in up to two passes on one detector: detect(false)
 * first, then detect(true) only if the first pass produced no decoder result. The points from the
 * pass that succeeded go to an optional callback hint and into the Result, which also gets
 * byte-segment and error-correction metadata when the decoder supplies them.
 */
package app.aztec;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import java.util.List;
import java.util.Map;

import common.DecoderResult;
import decoder.AztecDecoder;
import detector.AztecDetector;

public final class AztecReader implements Reader {
	@Override
	public Result decode(BinaryBitmap image,
									   Map<DecodeHintType,?> hints)
			throws NotFoundException, FormatException {
		NotFoundException notFoundException = null;
		FormatException formatException = null;
		AztecDetector detector = new AztecDetector(image.a());
		DecoderResult decoderResult = null;
		ResultPoint[] points = null;
		try {
			AztecCode r = detector.detect(false);
			AztecCode code = r;
			points = code.getPoints();
			AztecDecoder decoder = new AztecDecoder();
			decoderResult = decoder.decode(code);
		} catch (NotFoundException e) {
			notFoundException = e;
		} catch (FormatException e) {
			formatException = e;
		}
		// Null here when the first pass threw either exception or the decoder returned no result;
		// the second pass reuses the same detector with the flag set to true.
		if (decoderResult == null) {
			try {
				AztecCode code = detector.detect(true);
				points = code.getPoints();
				AztecDecoder rawDecoder = new AztecDecoder();
				decoderResult = rawDecoder.decode(code);
			} catch (NotFoundException | FormatException e) {
				// If the second pass also fails, the first pass's exception is rethrown in its
				// place, NotFoundException before FormatException; e is thrown only when the first
				// pass threw neither.
				if (notFoundException != null) {
					throw notFoundException;
				}
				if (formatException != null) {
					throw formatException;
				}
				throw e;
			}
		}
		ResultPoint[] pointsLocal = points;
		if (hints != null) {
			// The hint value is cast without a check, so a value of another type throws
			// ClassCastException here.
			ResultPointCallback pointCallback = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
			if (pointCallback != null) {
				for (ResultPoint point : pointsLocal) {
					pointCallback.foundPossibleResultPoint(point);
				}
			}
		}
        // The timestamp is the wall-clock time when decoding finished, not when the image was
        // captured.
        Result r = new Result(decoderResult.getText(), decoderResult.getRawBytes(), decoderResult.getNumBits(), pointsLocal, com.google.zxing.BarcodeFormat.AZTEC, System.currentTimeMillis());
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            r.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getEcLevel();
        if (ecLevel != null) {
            r.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return r;
	}
	@Override
	public void reset() {
		// do nothing
	}

}
