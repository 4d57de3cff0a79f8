/*
 * Turns a text into a barcode bitmap using ZXing. The constructor fixes the format, using QR_CODE
 * when none is given, and stores the text. encodeAsBitmap lets MultiFormatWriter size the matrix
 * from the requested dimension and maps each module to one pixel. encodeDataMatrixAsBitmap asks
 * for the bare matrix and scales it into a fixed 300x300 image. Both draw set modules as opaque
 * black and the rest as opaque white.
 */
package it.fenletec.gea5.common;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeHelper {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private String contents = null;
    private String displayContents = null;
    private String title = null;
    private BarcodeFormat format = null;

    private boolean encoded = false;
    private int dimension;

    /**
     * encoded is worked out once here and is false when contents is null or empty, which makes
     * encodeAsBitmap return null.
     */
    public BarcodeHelper(String contents, BarcodeFormat requestFormat, int dimension) {
        this.dimension = dimension;
        encoded = encodeContents(contents, requestFormat);
    }

    /**
     * Returns UTF-8 only when some char is above 0xFF: "Città" ('à' is 0xE0) gives null and no
     * CHARACTER_SET hint, while "10 €" ('€' is 0x20AC) gives UTF-8.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF)
                return "UTF-8";
        }
        return null;
    }

    private void encodeQRCodeContents(String contents) {
        if (contents != null && contents.length() > 0) {
            this.contents = contents;
            this.displayContents = contents;
            this.title = "Text";
        }
    }

    /**
     * Returns true only when contents is non-empty. A null requestFormat falls back to QR_CODE,
     * and any other format is kept as given.
     */
    private boolean encodeContents(String contents, BarcodeFormat requestFormat) {
        this.format = null;
        try {
            if (requestFormat != null)
                this.format = requestFormat;
        } catch (IllegalArgumentException e) {
        }

        if (this.format == null || this.format == BarcodeFormat.QR_CODE) {
            this.format = BarcodeFormat.QR_CODE;
            encodeQRCodeContents(contents);
        }

        if (contents != null && contents.length() > 0) {
            this.contents = contents;
            this.displayContents = contents;
            this.title = "Text";
        }

        return (this.contents != null && this.contents.length() > 0);
    }

    public Bitmap encodeDataMatrixAsBitmap() throws com.google.zxing.WriterException {
        Map<EncodeHintType, Object> hints = null;


        hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET,"UTF-8");
        hints.put(EncodeHintType.MARGIN,2);

        // The stored format must be DATA_MATRIX here, since this writer encodes only that format.
        // With QR_CODE, which the constructor picks for a null request, encode throws
        // IllegalArgumentException.
        DataMatrixWriter writer = new DataMatrixWriter();

        // size 0: the bare modules, which the loop below scales into its own 300x300 image
        BitMatrix result = writer.encode(contents, format, 0, 0, hints);

        int width = result.getWidth();
        int height = result.getHeight();
        // scale is the largest whole factor that fits both sides in 300. A 20x20 matrix gives 15
        // and fills the image exactly, while an 18x18 matrix gives 16 and paints only 288x288. The
        // rest of the pixels keep their initial 0, which ARGB_8888 shows as transparent.
        int dim = 300;
        int sw = dim / width;
        int sh = dim / height;
        int scale = sw<sh?sw:sh;
        int[] pixels = new int[dim*dim];

        // Each matrix module is drawn as a scale x scale block in a fixed 300x300 image
        int offset=0;
        for (int y = 0; y < height; y++) {
            // Each matrix row is written scale times, one image row per pass, so offset advances
            // by dim on each pass and not on each matrix row.
            for (int z=0;z<scale;z++) {
                for (int x = 0; x < width; x++) {
                    int color = result.get(x, y) ? BLACK : WHITE;
                    for (int k = 0; k < scale; k++) {
                        pixels[offset + x * scale + k] = color;
                    }
                }
                offset += dim;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, dim, 0, 0, dim, dim);
        return bitmap;
    }

    public Bitmap encodeAsBitmap() throws com.google.zxing.WriterException {
        Map<EncodeHintType, Object> hints = null;
        String encoding = null;

        if (!encoded) return null;
        encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();

        // hints stays null for text with no char above 0xFF, leaving the character set to the
        // writer's default.
        BitMatrix result = writer.encode(contents, format,dimension, dimension, hints);

        // The bitmap takes the returned matrix's size, which need not equal dimension.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
