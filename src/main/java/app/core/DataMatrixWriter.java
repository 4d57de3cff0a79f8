package app.core;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import java.util.Map;

/**
 * This object renders a Data Matrix code as a {@link q7.b_2}.
 *
 */
public class DataMatrixWriter implements Writer {

  /**
   * Contents must be non-empty and the format must be DATA_MATRIX. Null contents throws
   * NullPointerException from isEmpty(). Width and height only have to be non-negative, so 0 is
   * accepted.
   */
  @Override
  public q7.b_2 encode(String contents, BarcodeFormat format, int width, int height,
                                  Map<EncodeHintType,?> hints) {

    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != BarcodeFormat.DATA_MATRIX) {
      throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
    }

    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' +
          height);
    }


    // These defaults hold when hints is null or a key is absent. Each hint value is cast, so a
    // value of another type throws ClassCastException.
    w7.l_2 shape = w7.l_2.FORCE_NONE;
    Dimension minSize = null;
    Dimension maxSize = null;
    if (hints != null) {
      w7.l_2 requestedShape = (w7.l_2) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
      if (requestedShape != null) {
        shape = requestedShape;
      }
      Dimension requestedMinSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
      if (requestedMinSize != null) {
        minSize = requestedMinSize;
      }
      Dimension requestedMaxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
      if (requestedMaxSize != null) {
        maxSize = requestedMaxSize;
      }
    }

    //1. step: Data encodation
    String encoded = w7.j_2.b(contents, shape, minSize, maxSize);

    w7.k_2 symbolInfo = w7.k_2.l(encoded.length(), shape, minSize, maxSize, true);

    //2. step: ECC generation
    String codewords = w7.i_2.b(encoded, symbolInfo);

    //3. step: Module placement in matrix
    w7.e_2 matrix = new w7.e_2(codewords, symbolInfo.h(), symbolInfo.g());
    matrix.h();

    //4. step: low-level encoding
    return placeModules(matrix, symbolInfo);
  }

  /**
   * Convert the {@link l8.b_2} to {@link q7.b_2}.
   *
   * @param matrix The input matrix.
   * @return The output matrix.
   */
  private static q7.b_2 toBitMatrix(l8.b_2 matrix) {
    // Only cells whose b() value is exactly 1 are set with v(). Every other cell stays as it was
    // after d().
    int width = matrix.e();
    int height = matrix.d();
    q7.b_2 output = new q7.b_2(width, height);
    output.d();
    for (int x = 0; x < width; ++x) {
      for (int y = 0; y < height; ++y) {
        if (matrix.b(x, y) == 1)
          output.v(x, y);
      }
    }
    return output;
  }

  // Return the bit matrix of the input matrix.
  private static q7.b_2 placeModules(w7.e_2 input, w7.k_2 symbolInfo) {
    int symbolWidth = symbolInfo.h();
    int symbolHeight = symbolInfo.g();

    l8.b_2 matrix = new l8.b_2(symbolInfo.j(), symbolInfo.i());

    // matrixY advances separately from y because border rows are inserted between the symbol rows.
    int matrixY = 0;

    for (int y = 0; y < symbolHeight; ++y) {
      // Fill the top edge with alternate 0 / 1
      int matrixX;
      if ((y % symbolInfo.e) == 0) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.j(); ++x) {
          // The row starts with 1 at column 0, since x % 2 == 0 there.
          matrix.g(matrixX, matrixY, (x % 2) == 0);
          matrixX++;
        }
        matrixY++;
      }
      matrixX = 0;
      for (int x = 0; x < symbolWidth; ++x) {
        // Fill the left edge with full 1
        if ((x % symbolInfo.d) == 0) {
          matrix.g(matrixX, matrixY, true);
          matrixX++;
        }
        matrix.g(matrixX, matrixY, input.e(x, y));
        matrixX++;
        // Fill the right edge with alternate 0 / 1
        if ((x % symbolInfo.d) == (symbolInfo.d - 1)) {
          // The right column alternates by symbol row: 1 on even y, 0 on odd y.
          matrix.g(matrixX, matrixY, (y % 2) == 0);
          matrixX++;
        }
      }
      matrixY++;
      // Fill the bottom edge with full 1
      if ((y % symbolInfo.e) == (symbolInfo.e - 1)) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.j(); ++x) {
          matrix.g(matrixX, matrixY, true);
          matrixX++;
        }
        matrixY++;
      }
    }
    return toBitMatrix(matrix);
  }
}
