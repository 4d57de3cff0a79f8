/*
 * Renders text as an Aztec symbol bitmap. Hints may set the charset (default ISO-8859-1), the
 * error-correction percentage (default 33) and the layer count (default 0). The text is turned
 * into bytes and passed to AztecEncoder, and the module matrix it returns is scaled by one
 * whole-number factor and centred in the requested size.
 */
package app.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import common.BitMatrix;
import encoder.AztecEncoder;
import encoder.AztecSymbol;

public final class AztecWriter implements Writer {

	@Override
	public BitMatrix encode(String contents,
									   BarcodeFormat format,
									   int width,
									   int height,
									   Map<EncodeHintType,?> hints) {
		Charset charset = StandardCharsets.ISO_8859_1;
		int eccPercent = 33;
		int layers = 0;
		if (hints != null) {
			if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
				// Hint values are read through toString, so a charset name given as a String or as
				// a Charset both work; an unknown name makes Charset.forName throw.
				charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
			}
			if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
				// Integer and String hint values both parse; non-numeric text throws
				// NumberFormatException.
				eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
			}
			if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
				layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
			}
		}
		return encodeAztec(contents, format, width, height, charset, eccPercent, layers);
	}

	private static BitMatrix encodeAztec(String contents, BarcodeFormat format,
										  int width, int height,
										  Charset charset, int eccPercent, int layers) {
		if (format != BarcodeFormat.AZTEC) {
			throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
		}

		AztecSymbol aztec = AztecEncoder.encode(contents.getBytes(charset), eccPercent, layers);
		return renderMatrix(aztec, width, height);
	}

	private static BitMatrix renderMatrix(AztecSymbol aztec, int width, int height) {
		BitMatrix matrix = aztec.getMatrix();
		if (matrix == null) {
			throw new IllegalStateException();
		}

		int matrixWidth = matrix.getWidth();
		int matrixHeight = matrix.getHeight();
		// The output is never smaller than the symbol, so a requested width or height of zero
		// yields one pixel per module.
		int outputWidth = Math.max(width, matrixWidth);
		int outputHeight = Math.max(height, matrixHeight);

		// Worked example: a 23x23 matrix drawn into 100x80 gives min(100/23, 80/23) = min(4, 3) =
		// 3, so each module becomes a 3x3 block, leftPadding is (100-69)/2 = 15 and topPadding is
		// (80-69)/2 = 5.
		int multiple = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);

		int leftPadding = (outputWidth - (matrixWidth * multiple)) / 2;
		int topPadding = (outputHeight - (matrixHeight * multiple)) / 2;

		BitMatrix output = new BitMatrix(outputWidth, outputHeight);

		for (int inputY = 0, outputY = topPadding; inputY < matrixHeight; inputY++, outputY += multiple) {
			// Write the contents of this row of the barcode
			for (int inputX = 0, outputX = leftPadding; inputX < matrixWidth; inputX++, outputX += multiple) {
				// Only dark modules are painted; light modules and the padding stay unset in the
				// new matrix.
				if (matrix.get(inputX, inputY)) {
					output.setRegion(outputX, outputY, multiple, multiple);
				}
			}
		}
		return output;
	}

}
