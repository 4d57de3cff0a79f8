/*
 * Captures a hand-drawn signature and saves it as a JPEG with the current time drawn at the top
 * right and optional caller text at the bottom right. The intent extra "filename" gives the base
 * name and "addcustomoverlay" the bottom text. Confirm saves only a non-empty drawing and returns
 * "fileName" and the external "filePath" with RESULT_OK. The same JPEG bytes are written to both
 * external and internal storage.
 */
package it.fenletec.gea5.activities.reading.signature;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import app.core.ActivityUtils;
import app.core.AppState;
import app.core.AttributeNames;
import app.core.DialogUtils;
import app.core.StringUtils;

import com.kyanogen.signatureview.SignatureView;

import it.fenletec.gea5.smat.R;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.ui.BaseActivity;

public class SignatureActivity extends BaseActivity {
    private SignatureView signatureView;
    private String fileName, overlayText;


    /**
     * Each overlay uses one of these paints: it draws the background box in black first, then
     * turns the paint green for the text.
     */
    private Paint createTextPaint() {
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);//text color
        textPaint.setTextSize(28);//text size
        return textPaint;
    }

    private void saveSignedPhoto(Bitmap bmp) {

        try {
            // The pattern gives the timestamp suffix, including its leading underscore.
            SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMdd_HHmmss");

            if (fileName == null || fileName.length() == 0)
                fileName = "IMG" + sdf.format(new Date()) + ".jpg";
            else {
                // The timestamp goes before ".jpg": "meter.jpg" becomes "meter" +
                // "_yyyyMMdd_HHmmss" + ".jpg". A name without ".jpg" makes indexOf return -1, so
                // substring throws and the error is shown as an alert.
                fileName = fileName.substring(0, fileName.indexOf(".jpg"))
                        + sdf.format(new Date()) + ".jpg";
            }
            Log.d("LOG_PHOTO_READING","fileName photo = "+fileName);
            Log.d("LOG_PHOTO_READING","width = "+bmp.getWidth()+" height= "+bmp.getHeight());
            // Overlays are drawn straight onto the signature bitmap, which Canvas requires to be
            // mutable.
            drawTopOverlay(bmp, StringUtils.formatNow());

            if(!StringUtils.isBlank(overlayText)) {
                drawBottomOverlay(bmp, overlayText.trim());
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // JPEG at quality 75; the resulting bytes are reused for the log and both storage
            // writes.
            bmp.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            Log.d("LOG_PHOTO_READING", "STREAM COMPRESSED");
            Log.d("LOG_PHOTO_READING", "SIGNATURE Image= " + Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
            // Only the external path goes into the result; the internal path is only logged.
            String externalFilePath = AppState.StorageEngine.writeExternalFile(this, AttributeNames.folder, fileName, stream.toByteArray());
            String localFilePath = AppState.StorageEngine.writeInternalFile(this, AttributeNames.folder, fileName, stream.toByteArray());
            Log.d("LOG_PHOTO_READING", "SIGNATURE FILEPATH= " + localFilePath);
            Log.d("LOG_PHOTO_READING", "SIGNATURE EXTERNAL FILEPATH= " + externalFilePath);


            Intent i = new Intent();
            i.putExtra("fileName", fileName);
            i.putExtra("filePath", externalFilePath);
            setResult(RESULT_OK, i);
            stream.close();
        } catch (Exception ex) {
            showException(ex, DialogUtils.MessageType.Alert);
        }

    }

    /**
     * Right-aligned at the bottom edge. For example, with width 800 and text width 200, the text
     * starts at x 600 and the box spans 595 to 805. The box is the font's top-to-bottom extent
     * around a baseline at the image height, plus 5px padding, and the text is drawn 5px above the
     * bottom.
     */
    private void drawBottomOverlay(Bitmap bmp, String printText) {
        Canvas canvas = new Canvas(bmp);
        Paint textPaint = createTextPaint();
        float printTextStartX = canvas.getWidth() - textPaint.measureText(printText);
        float printTextStartY = canvas.getHeight();
        //Rectangle for Print Text
        canvas.drawRect(printTextStartX - 5, printTextStartY + textPaint.getFontMetrics().top - 5, printTextStartX + textPaint.measureText(printText) + 5,
                printTextStartY + textPaint.getFontMetrics().bottom + 5, textPaint);

        textPaint.setColor(Color.GREEN);//text color
        canvas.drawText(printText, printTextStartX, printTextStartY - 5, textPaint);

    }

    /**
     * Right-aligned like the bottom overlay, but the baseline sits at textSize + 5, which is 33px
     * with size 28, so the text falls inside the image. The box is the font extent shifted down by
     * textSize, plus 5px padding.
     */
    private void drawTopOverlay(Bitmap b, String text) {
        Canvas canvas = new Canvas(b);
        Paint textPaint = createTextPaint();
        float printTextStartX = canvas.getWidth() - textPaint.measureText(text);
        float printTextStartY = 0;
        //Rectangle for Print Text
        canvas.drawRect(printTextStartX - 5, printTextStartY + textPaint.getFontMetrics().top + textPaint.getTextSize() - 5, printTextStartX + textPaint.measureText(text) + 5,
                printTextStartY + textPaint.getFontMetrics().bottom + textPaint.getTextSize() + 5, textPaint);

        textPaint.setColor(Color.GREEN);//text color
        canvas.drawText(text, printTextStartX, printTextStartY + textPaint.getTextSize() + 5, textPaint);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_signature);

        signatureView = (SignatureView) findViewById(R.id.signature_view);

        // Either extra may be absent; a null fileName gets a generated "IMG" name, and null
        // overlay text skips the bottom overlay.
        this.fileName = getIntent().getStringExtra("filename");
        this.overlayText = getIntent().getStringExtra("addcustomoverlay");

        ActivityUtils.logActivityNavigation(SignatureActivity.class);
    }

    /**
     * Cancel acts in two steps: on a drawn canvas it only clears it, and on an empty canvas it
     * ends with RESULT_CANCELED.
     */
    public void signatureBtnCancelClick(View v) {
        if (signatureView.isBitmapEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
        } else
            signatureView.clearCanvas();
    }

    public void signatureBtnConfirmClick(View v) {
        // Saves only when isBitmapEmpty() is false; cancel treats isBitmapEmpty() as true for
        // ending without a result.
        // When saving fails the activity still finishes with no result set.
        if (signatureView.isBitmapEmpty() == false) {
            // put overlays on picture and save
            saveSignedPhoto(signatureView.getSignatureBitmap());
            finish();
        }
    }
}
