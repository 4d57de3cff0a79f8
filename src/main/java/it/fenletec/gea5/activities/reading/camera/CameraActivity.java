/*
 * Runs a camera screen that takes one photo, optionally lets the user review it, and returns it to
 * the calling activity as an annotated JPEG file. onCreate opens the camera, fixes a portrait
 * orientation, collects the supported flash and focus modes, restores saved indices and reads the
 * caller's extras before attaching the preview. A shot starts from the capture button, a tap on
 * the preview or the spoken word "scatta". Autofocus runs with a 1.5 s fallback timer, and
 * capturePicture delivers the JPEG bytes to onPictureTaken. saveAndReturnPhoto then rescales,
 * rotates, extends and labels the bitmap, writes it to storage and sets the activity result.
 */
package it.fenletec.gea5.activities.reading.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ActivityUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.AttributeNames;
import app.core.CameraOpener;
import app.core.DialogUtils;
import app.core.StringUtils;

import preview.CameraPreview;
import app.ui.BaseActivity;
import app.prefs.EncryptedPreferences;

import it.fenletec.gea5.smat.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is itself the Camera.PictureCallback passed to takePicture, so the JPEG bytes
 * arrive in onPictureTaken. Deprecation warnings are suppressed because everything here runs on
 * android.hardware.Camera.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends BaseActivity implements Camera.PictureCallback {
    /**
     * Opened in onCreate and released in onDestroy; every settings change is a getParameters,
     * modify, setParameters round trip on it.
     */
    private Camera camera;
    private CameraPreview cameraPreview;
    /**
     * Supported flash modes in a fixed order (auto, on, torch, off), with unsupported ones left
     * out; flashModeIndex points into it and is only meaningful when the list is non-empty.
     */
    private ArrayList<String> flashModes;
    private int flashModeIndex;
    /**
     * Current zoom step, starting at 0; the zoom buttons move it in steps of 3 and clamp it to
     * 0..getMaxZoom().
     */
    private int zoomLevel;
    /**
     * Supported focus modes; focusModeIndex points into it and is restored from preferences.
     */
    private ArrayList<String> focusModes;
    private int focusModeIndex;
    private int callerId;
    private String title;
    private boolean previewOnly;
    private String fileName;
    /**
     * 1 selects the small size and small overlay text, 2 the large ones, and any other value the
     * defaults.
     */
    private int photoResolution;
    /**
     * Target picture size for the chosen resolution; pictureWidth is also the width the saved
     * image is rescaled to, even when the camera could not be set to it.
     */
    private int pictureWidth;
    private int pictureHeight;
    /**
     * Read from the "addtimestampoverlay" extra; when set, a timestamp is drawn top-right and the
     * top strip gets one line.
     */
    private boolean captureGptTxt;
    private boolean captureGpsCoord;
    private String captureTxt;
    /**
     * JPEG bytes kept between the shot and the confirm or cancel buttons when the review step is
     * used.
     */
    private byte[] pictureData;
    private ImageView previewImage;
    private String readingLabel;

    /**
     * Set false in onCreate and true once takePicture has been called.
     */
    private boolean isCapturing;
    private SpeechRecognizer speechRecognizer;
    /**
     * Applied only in the "extra_letture" naming branch; the other branches end the name with
     * lowercase ".jpg".
     */
    public final String fileExtension = ".JPG";

    /**
     * Created on the UI thread in onCreate; it runs captureTimeoutTask and is cleared in
     * onDestroy.
     */
    private Handler handler;
    /**
     * True while an autofocus started here is pending. The callback shoots only while it is still
     * true, so a late success after the timeout has already fired does not take a second picture.
     */
    private boolean isFocusing = false;

    private long captureStartTime = 0;

    /**
     * Fallback that fires 1.5 s after triggerAutoFocusCapture when autofocus has not reported
     * success; it shoots even though focus may not be set.
     */
    private Runnable captureTimeoutTask = new Runnable() {
        @Override
        public void run() {
            capturePicture();
            isFocusing = false;
        }
    };

    /**
     * Only a successful focus is handled. On failure nothing happens here, and the pending timeout
     * takes the picture instead.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                 try {

                    Log.d("LOG_PHOTO_READING", "myAutoFocusCallback " + success);
                    // Cancels the fallback so the timer cannot fire a second shot after this one.
                    handler.removeCallbacks(captureTimeoutTask);
                    if (isFocusing) capturePicture();
                    isFocusing = false;
                } catch (Exception ex) {
                     Log.d("LOG_PHOTO_READING", "myAutoFocusCallback " + ex);
                     ex.printStackTrace();
                    Log.e("GEA5", "Error on focus callback.", ex);
                }
            }
        }
    };

    /**
     * Shared entry point for the capture button and the voice command. The flag and timer are set
     * before autoFocus is called, so whichever of callback or timer comes first finds isFocusing
     * true.
     */
    private void triggerAutoFocusCapture() {
        isFocusing = true;
        // Start a backup timer to force capture if callback fails
        handler.postDelayed(captureTimeoutTask, 1500);

        // Try to autofocus
        camera.autoFocus(autoFocusCallback);

        // Hide the capture and option panels
        findViewById(R.id.cameraCapturePanel).setVisibility(View.GONE);
        findViewById(R.id.cameraOptionPanel).setVisibility(View.GONE);
    }

    /**
     * Applies flashModes[flashModeIndex] to the camera and shows the matching icon; the auto mode
     * and any unlisted mode use the auto icon. With an empty list, or an index past the end,
     * nothing changes.
     */
    private void updateFlashMode() {
        try {
            if (flashModeIndex < flashModes.size()) {
                Camera.Parameters params = camera.getParameters();
                String flashMode = flashModes.get(flashModeIndex);
                params.setFlashMode(flashMode);
                camera.setParameters(params);

                Log.d("LOG_PHOTO_READING", "updateCurrentFlashMode " + flashMode);

                ImageButton button = (ImageButton) findViewById(R.id.cameraBtnFlash);
                if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) button.setImageResource(R.drawable.btn_flash_off);
                else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) button.setImageResource(R.drawable.btn_flash_on);
                else if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) button.setImageResource(R.drawable.btn_flash_torch);
                else button.setImageResource(R.drawable.btn_flash_auto);
            }
        } catch (Exception ex) {
            showException(ex, DialogUtils.MessageType.Toast);
        }
    }

    /**
     * Applies focusModes[focusModeIndex] and sets the icon for macro, continuous, fixed or auto;
     * any other mode shows the "off" icon. Out-of-range indices are ignored.
     */
    private void updateFocusMode() {
        try {
            if (focusModeIndex < focusModes.size()) {
                Camera.Parameters params = camera.getParameters();
                String focusMode = focusModes.get(focusModeIndex);
                params.setFocusMode(focusMode);
                camera.setParameters(params);

                Log.d("LOG_PHOTO_READING", "updateCurrentFocusMode " + focusMode);

                ImageButton button = (ImageButton) findViewById(R.id.cameraBtnAutoFocus);

                if (Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode)) button.setImageResource(R.drawable.btn_autofocus_macro);
                else if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode)) button.setImageResource(R.drawable.btn_autofocus_continuous_mode);
                else if (Camera.Parameters.FOCUS_MODE_FIXED.equals(focusMode)) button.setImageResource(R.drawable.btn_autofocus_fixed_mode);
                else if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) button.setImageResource(R.drawable.btn_autofocus_on);
                else button.setImageResource(R.drawable.btn_autofocus_off);
            }
        } catch (Exception ex) {
            showException(ex, DialogUtils.MessageType.Toast);
        }
    }

    /**
     * Draws captureTxt right-aligned at the bottom edge. The same Paint first fills a black box
     * padded by 5 px, then switches to green for the text, whose baseline sits 5 px above the
     * bottom.
     */
    private void drawTextBottomRight(Bitmap bitmap, String text) {
        Canvas canvas = new Canvas(bitmap);

        Paint paint = createOverlayPaint();

        // Right alignment: for a 480 px wide bitmap and a 200 px wide text, the text starts at x =
        // 280.
        float xPos = canvas.getWidth() - paint.measureText(text);
        float yPos = canvas.getHeight();

        canvas.drawRect(xPos - 5, yPos + paint.getFontMetrics().top - 5, xPos + paint.measureText(text) + 5, yPos + paint.getFontMetrics().bottom  + 5, paint);
        paint.setColor(Color.GREEN);
        canvas.drawText(text, xPos, yPos - 5, paint);
    }

    /**
     * Left-aligned text in the top row with its baseline at textSize + 5; the box's left edge at
     * -5 lies outside the bitmap and is clipped.
     */
    private void drawTextTopLeft(Bitmap bitmap, String text) {
        Canvas canvas = new Canvas(bitmap);

        Paint paint = createOverlayPaint();

        float xPos = 0;
        float yPos = 0;

        canvas.drawRect(xPos - 5, yPos + paint.getFontMetrics().top + paint.getTextSize() - 5, xPos + paint.measureText(text) + 5, yPos + paint.getFontMetrics().bottom + paint.getTextSize() + 5, paint);
        paint.setColor(Color.GREEN);
        canvas.drawText(text, xPos, yPos + paint.getTextSize() + 5, paint);
        paint.reset();
    }

    /**
     * Right-aligned in the top row, using the same vertical placement as drawTextTopLeft, so both
     * texts share one line.
     */
    private void drawTextTopRight(Bitmap bitmap, String text) {
        Canvas canvas = new Canvas(bitmap);

        Paint paint = createOverlayPaint();

        float xPos = canvas.getWidth() - paint.measureText(text);
        float yPos = 0;

        canvas.drawRect(xPos - 5, yPos + paint.getFontMetrics().top + paint.getTextSize() - 5, xPos + paint.measureText(text) + 5, yPos + paint.getFontMetrics().bottom + paint.getTextSize() + 5, paint);
        paint.setColor(Color.GREEN);
        canvas.drawText(text, xPos, yPos + paint.getTextSize() + 5, paint);
    }

    /**
     * Switches between live preview and review. When shown, the captured JPEG is decoded and
     * rotated for display, and only the confirm panel is visible; otherwise the image is cleared
     * and the capture and option panels return.
     */
    private void showCapturedImage(boolean show) {
        if (show && pictureData != null) {
            int rotation = 0;
            try {
                // setRotation(90) may be honoured by rotating the pixels or only by writing the
                // EXIF orientation tag, so the tag is read back to make the review image upright
                // either way.
                androidx.exifinterface.media.ExifInterface reader = new androidx.exifinterface.media.ExifInterface(new ByteArrayInputStream(pictureData));
                int orientation = reader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    case ExifInterface.ORIENTATION_UNDEFINED:
                    default:
                        rotation = 0;
                        break;
                }
            } catch (IOException e) {
                logError(e);
                // An unreadable EXIF block falls back to showing the image unrotated.
                rotation = 0;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            Bitmap source = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
            Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

            previewImage.setImageBitmap(rotated);
        } else {
            previewImage.setImageDrawable(null);
        }
        previewImage.setVisibility(show ? View.VISIBLE : View.GONE);

        findViewById(R.id.cameraConfirmPanel).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.cameraOptionPanel).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.cameraCapturePanel).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds flashModes and focusModes from what the camera reports and hides the zoom, flash or
     * focus buttons that would do nothing. It must run before restoreSettings and the update
     * methods, which index these lists.
     */
    private void setupSupportedModes() {
        try {
            Camera.Parameters params = camera.getParameters();

            if (!params.isZoomSupported()) {
                findViewById(R.id.cameraBtnZoomIn).setVisibility(View.GONE);
                findViewById(R.id.cameraBtnZoomOut).setVisibility(View.GONE);
            }

            this.flashModes = new ArrayList<String>();
            if (params.getSupportedFlashModes() != null) {
                // This order defines what each flash index means; with all four supported, index 2
                // is torch.
                if (params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)) this.flashModes.add(Camera.Parameters.FLASH_MODE_AUTO);
                if (params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON)) this.flashModes.add(Camera.Parameters.FLASH_MODE_ON);
                if (params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) this.flashModes.add(Camera.Parameters.FLASH_MODE_TORCH);
                if (params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) this.flashModes.add(Camera.Parameters.FLASH_MODE_OFF);
            }
            if (this.flashModes.size() == 0) {
                findViewById(R.id.cameraBtnFlash).setVisibility(View.GONE);
            }

            this.focusModes = new ArrayList<String>();
            if (params.getSupportedFocusModes() != null) {
                // At most one of continuous-picture and auto is offered, with continuous
                // preferred; macro and fixed follow when supported.
                if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) this.focusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                else if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) this.focusModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
                if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_MACRO)) this.focusModes.add(Camera.Parameters.FOCUS_MODE_MACRO);
                if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED)) this.focusModes.add(Camera.Parameters.FOCUS_MODE_FIXED);
            }
            if (this.focusModes.size() == 0) {
                findViewById(R.id.cameraBtnAutoFocus).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Keeps the recognizer listening in a loop: it restarts after an error and after every result,
     * and it only reacts to final results.
     */
    private class SpeechResultListener implements RecognitionListener {

        @Override
        public void onBeginningOfSpeech() {
            // Nothing to do
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            // Nothing to do
        }

        @Override
        public void onEndOfSpeech() {
            // Nothing to do
        }

        /**
         * Errors such as silence or no match end a session, so listening is restarted here to keep
         * waiting for the command.
         */
        @Override
        public void onError(int i) {
            // Keep listening for the voice command
            startVoiceRecognition();
        }

        @Override
        public void onEvent(int i, Bundle bundle) {
            // Nothing to do
        }

        @Override
        public void onPartialResults(Bundle bundle) {
            // Nothing to do
        }

        @Override
        public void onReadyForSpeech(Bundle bundle) {
            // Nothing to do
        }

        /**
         * Any of the recognizer's alternative transcriptions equal to "scatta", ignoring case,
         * triggers a capture.
         */
        @Override
        public void onResults(Bundle bundle) {
            List<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            for (String result : results)
            {
                if (result.equalsIgnoreCase("scatta")) {
                    // The capture button is hidden from capturePicture until cancel or confirm, so
                    // the voice command is ignored while a shot is running or under review.
                    if (findViewById(R.id.cameraBtnCapture).getVisibility() == View.VISIBLE) {
                        Log.d("LOG_PHOTO_READING", "SCATTO TRAMITE COMANDO VOCALE");
                        triggerAutoFocusCapture();
                    }
                }
            }
            // Restarted after every result, whether or not it matched.
            startVoiceRecognition();
        }

        @Override
        public void onRmsChanged(float v) {
            // Nothing to do
        }
    }

    /**
     * Copies the image to the top of a taller bitmap, leaving marginH * lines empty rows below it,
     * where drawTextBottomRight places captureTxt. With 0 lines it returns a same-size copy.
     */
    private Bitmap addTopBanner(Bitmap sourceImage, int lines) {
        Paint paint = createOverlayPaint();

        paint.setColor(Color.MAGENTA);

        // Height of one text line: text size plus the font's bottom extent plus 10. For size 20
        // that is 30 px plus the bottom extent.
        int marginH = (int) (paint.getFontMetrics().bottom + paint.getTextSize() + 10);

        int newHeight = sourceImage.getHeight() + (marginH * lines);
        Bitmap newImage = Bitmap.createBitmap(sourceImage.getWidth(), newHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newImage);
        canvas.drawBitmap(sourceImage, 0, 0, null);

        return newImage;
    }

    /**
     * Draws the image shifted down by marginH * lines, leaving an empty strip at the top for the
     * timestamp and GPS texts.
     */
    private Bitmap addBottomBanner(Bitmap sourceImage, int lines) {
        Paint paint = createOverlayPaint();

        paint.setColor(Color.MAGENTA);

        int marginH = (int) (paint.getFontMetrics().bottom + paint.getTextSize() + 10);

        int newHeight = sourceImage.getHeight() + (marginH * lines);
        Bitmap newImage = Bitmap.createBitmap(sourceImage.getWidth(), newHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newImage);
        canvas.drawBitmap(sourceImage, 0, marginH * lines, null);

        return newImage;
    }

    /**
     * Fixes a portrait setup: setDisplayOrientation turns the on-screen preview, and setRotation
     * asks the camera to rotate the JPEG it delivers.
     */
    private void configureCameraOrientation() {
        try {
            camera.setDisplayOrientation(90);

            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(90);
            camera.setParameters(parameters);

        } catch (Exception ex) {
            showException(ex, DialogUtils.MessageType.None);
        }
    }

    /**
     * Text size follows photoResolution, so the overlays scale with the image: 12 for the small
     * size, 28 for the large one and 20 otherwise. Black is the box colour; callers switch to
     * green for the text.
     */
    private Paint createOverlayPaint() {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        if (photoResolution == 1) paint.setTextSize(12);
        else if (photoResolution == 2) paint.setTextSize(28);
        else paint.setTextSize(20);

        return paint;
    }

    /**
     * Reads the caller's extras and chooses the camera picture size. It needs the opened camera
     * and the title view.
     */
    private void configureFromIntent() {
        try {
            // Defaults are reset first, so a start without extras gets the default resolution, no
            // title and a saving (non-preview) run.
            title = null;
            previewOnly = false;
            photoResolution = 0;
            if (getIntent().getExtras() != null) {
                callerId = getIntent().getExtras().getInt("callerid");
                title = getIntent().getExtras().getString("title");
                previewOnly = getIntent().getExtras().getBoolean("previewonly", false);
                photoResolution = getIntent().getExtras().getInt("photores", 0);
                fileName = getIntent().getExtras().getString("filename");
                captureGptTxt = getIntent().getExtras().getBoolean("addtimestampoverlay");
                captureGpsCoord = getIntent().getExtras().getBoolean("addgpsoverlay");
                captureTxt = getIntent().getExtras().getString("addcustomoverlay");
                readingLabel = getIntent().getExtras().getString("addReadingOverlay");
            }

            if (title != null && title.length() > 0)
                ((TextView)findViewById(R.id.cameraLabelTile)).setText(title);

            Camera.Parameters params = camera.getParameters();

            List<Camera.Size> sizes = params.getSupportedPictureSizes();

            boolean foundDimension = false;

            // Resolution 0 or any unknown value gives 640x480, 1 gives 320x240 and 2 gives
            // 1024x768.
            pictureWidth = 640;
            pictureHeight = 480;
            if (photoResolution == 1) {
                pictureWidth = 320;
                pictureHeight = 240;
            } else if (photoResolution == 2) {
                pictureWidth = 1024;
                pictureHeight = 768;
            }

            // An exact match of the supported sizes is preferred.
            for (Camera.Size curr : sizes) {
                if (curr.width == pictureWidth && curr.height == pictureHeight) {
                    params.setPictureSize(curr.width, curr.height);
                    foundDimension = true;
                    break;
                }
            }

            // Otherwise the first size with the same aspect ratio and at least the target width is
            // used. For example, with 640x480 missing, 1280x960 qualifies since 1280/960 equals
            // 640/480. If none matches, the camera keeps its current size, and saving later
            // rescales to pictureWidth.
            if (!foundDimension) {
                float ratio = (float)pictureWidth / (float)pictureHeight;
                for (Camera.Size curr : sizes) {
                    if (curr.height != 0 && curr.width >= pictureWidth && (float)curr.width / (float)curr.height == ratio) {
                        params.setPictureSize(curr.width, curr.height);
                        foundDimension = true;
                        break;
                    }
                }
            }

            camera.setParameters(params);
        } catch (Exception ex) {
            this.showException(ex, DialogUtils.MessageType.Alert);
        }
    }

    /**
     * Runs after setupSupportedModes because it bounds the restored indices by the list sizes.
     */
    private void restoreSettings() {
        try {
            EncryptedPreferences settings = new EncryptedPreferences(this, "userprefs_camera_crypt");

            if (focusModes.size() > 0) {
                focusModeIndex = settings.getInt("currentFocusModeIdx", 0);
                // A stored index outside the list, for example when fewer focus modes are
                // supported now, falls back to the first mode.
                if (focusModeIndex < 0 || focusModeIndex >= focusModes.size()) focusModeIndex = 0;
            }
            if (flashModes.size() > 0) {
                // The flash index is not read from preferences. It starts at index 2 (torch when
                // all four modes are supported), or 0 when fewer than three modes exist.
                flashModeIndex = 2;
                if (flashModeIndex >= flashModes.size()) flashModeIndex = 0;
            }
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * One extra line when custom text is given; this feeds addTopBanner.
     */
    private int getCustomOverlayLines() {
        if (!StringUtils.isBlank(captureTxt)) return 1;
        return 0;
    }

    /**
     * Two lines when GPS is on, whether or not the timestamp is, one for the timestamp alone,
     * otherwise none; this feeds addBottomBanner.
     */
    private int getBottomBannerLines() {
        if (captureGpsCoord) return 2;
        if (captureGptTxt) return 1;
        return 0;
    }

    /**
     * Turns the raw JPEG into the final annotated file and sets the activity result; both callers
     * call finish right after it. Errors are reported in an alert and leave the result unset.
     */
    private void saveAndReturnPhoto(byte[] data) {

        try {
            Log.d("LOG_PHOTO_READING","TOTAL MEMORY = " + Runtime.getRuntime().totalMemory() + " FREE MEMORY= " + Runtime.getRuntime().freeMemory());

            Log.d("LOG_PHOTO_READING","DATA IS " + data);

            // Empty data shows a notice and returns without a result, so the activity finishes
            // with the default canceled result.
            if (data == null || data.length == 0){
                DialogUtils.showInfo(this, "ATTENZIONE","La foto va rifatta, non verrà salvata");
                return;
            }

            if (!previewOnly) {

                // Pattern for the suffix appended to every saved name, so repeated shots for the
                // same caller get distinct files.
                String timeStamp = (new SimpleDateFormat("_yyyyMMdd_HHmmss")).format(new Date());

                // A name such as "meter.jpg" becomes "meter" + timestamp + ".jpg", or + "_1.JPG"
                // when the title contains "extra_letture"; the part before ".jpg" is kept.
                if (fileName != null && fileName.length() != 0) {
                    if (title!=null && title.contains("extra_letture"))
                        fileName = fileName.substring(0, fileName.indexOf(".jpg")) + timeStamp + "_1" + fileExtension;
                    else
                        fileName = fileName.substring(0, fileName.indexOf(".jpg")) + timeStamp + ".jpg";
                } else {
                    // No name given: "IMG" + timestamp + ".jpg".
                    fileName = "IMG" + timeStamp + ".jpg";
                }

                Log.d("LOG_PHOTO_READING","fileName photo = "+fileName);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                options.inPurgeable = true; // Tell to gc that whether it needs free memory, the Bitmap can be cleared

                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);

                Log.d("LOG_PHOTO_READING","width = "+bitmap.getWidth()+" height= "+bitmap.getHeight());

                //salviamo l'immagine resampled bitmap
                if (bitmap.getWidth() != pictureWidth) {
                    // Scales to pictureWidth while keeping the aspect ratio. A 1280x960 shot with
                    // pictureWidth 640 gives a ratio of 1.333 and a new height of 480.
                    float scalePercent = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                    float newHeight = pictureWidth / scalePercent;
                    bitmap = Bitmap.createScaledBitmap(bitmap, pictureWidth, (int)newHeight, false);
                }

                // Landscape output is turned 90 degrees into portrait, for example 640x480 into
                // 480x640; a portrait image is left unrotated.
                if (bitmap.getWidth() > bitmap.getHeight()) {

                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    Log.d("LOG_PHOTO_READING","ROTATION PHOTOD");
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                // The custom-text strip is added below the image first, then the timestamp/GPS
                // strip above it, so the top texts land in the upper strip and captureTxt in the
                // lower one.
                bitmap = addTopBanner(bitmap, getCustomOverlayLines());
                bitmap = addBottomBanner(bitmap, getBottomBannerLines());

                // With the timestamp on, the text is the label, a space and the current time,
                // starting with a space when there is no label; without it, only a non-empty label
                // is drawn.
                if (captureGptTxt) {
                    drawTextTopRight(bitmap, ((readingLabel != null && !readingLabel.isEmpty())?readingLabel:"") + " " + StringUtils.formatNow());
                }else{
                    if (readingLabel != null && !readingLabel.isEmpty()){
                        drawTextTopRight(bitmap,readingLabel);
                    }
                }

                // GPS text goes top-left on the same row as the top-right text.
                if (captureGpsCoord) {
                    drawTextTopLeft(bitmap, StringUtils.getCoordinatesText());
                }
                if (!StringUtils.isBlank(captureTxt)) {
                    drawTextBottomRight(bitmap, captureTxt);
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Re-encoded as JPEG at quality 75; these bytes are what gets stored, not the
                // camera's original data.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);

                Log.d("LOG_PHOTO_READING","STREAM COMPRESSED");
                Log.d("LOG_PHOTO_READING","PHOTO Image= "+Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));

                // Salviamo l'immagine nella cartella dell'app
                String externalFilePath = AppState.StorageEngine.writeExternalFile(this, AttributeNames.folder, fileName, out.toByteArray());

                // A second copy goes to internal storage; its path is only logged, and the
                // external path is the one returned.
                Log.d("LOG_PHOTO_READING","PHOTO FILEPATH= "+AppState.StorageEngine.writeInternalFile(this, AttributeNames.folder, fileName, out.toByteArray()));
                Log.d("LOG_PHOTO_READING","PHOTO EXTERNAL FILEPATH= "+externalFilePath);

                // The caller gets the final name, the external path and its own callerid back.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("fileName", fileName);
                returnIntent.putExtra("filePath", externalFilePath);
                returnIntent.putExtra("callerid", callerId);
                setResult(Activity.RESULT_OK, returnIntent);

                out.close();
            } else {
                // In preview-only mode nothing is written and OK is returned without extras.
                pictureData = null;
                setResult(Activity.RESULT_OK);
            }
        } catch (Exception e) {
            showException(e, DialogUtils.MessageType.Alert);
        }
    }

    /**
     * Called from onStop; both indices are written, though restoreSettings reads only the focus
     * index back.
     */
    private void saveSettings() {
        try {
            EncryptedPreferences settings = new EncryptedPreferences(this, "userprefs_camera_crypt");
            settings.putInt("currentFocusModeIdx", focusModeIndex);
            settings.putInt("currentFlashModeIdx", flashModeIndex);
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Starts one free-form recognition session; results and errors go to SpeechResultListener,
     * which calls this again.
     */
    private void startVoiceRecognition() {
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,getPackageName());
        speechRecognizer.startListening(speechIntent);
    }

    /**
     * Failures are ignored so that a camera error cannot block onResume.
     */
    private void resumePreview() {
        try {
            if (camera != null) camera.startPreview();
        } catch (Exception ex) {}
    }

    private void stopVoiceRecognition() {
        if (speechRecognizer != null) speechRecognizer.stopListening();
    }

    private void stopPreview() {
        try {
            if (camera != null) camera.stopPreview();
        } catch (Exception ex) {}
    }

    // =============================================================================================
    // Events
    // =============================================================================================

    public void cameraBtnCancelClick(View view) {
        // Discards the reviewed shot and returns to live preview, reapplying the focus and flash
        // settings.
        try {
            pictureData = null;

            showCapturedImage(false);

            findViewById(R.id.cameraBtnCapture).setVisibility(View.VISIBLE);

            updateFocusMode();
            updateFlashMode();

            // takePicture leaves the preview stopped, so it has to be restarted before the next
            // shot.
            camera.startPreview();

            // Cycle from the first flash mode to restore the default one
            flashModeIndex = 0;
            // Two steps from index 0 end on index 2 when three or more modes exist (0, 1, 2),
            // matching restoreSettings; with two modes they wrap back to 0.
            cameraBtnFlashClick(null);
            cameraBtnFlashClick(null);


        } catch(Exception e){
            showException(e, DialogUtils.MessageType.Alert);
        }
    }

    /**
     * Errors from starting autofocus are shown as an alert.
     */
    public void cameraBtnCaptureClick(View view) {
        try {
            Log.d("LOG_PHOTO_READING", "CLICK SUL BOTTONE SCATTO");
            triggerAutoFocusCapture();
        } catch (Exception e) {
            showException(e, DialogUtils.MessageType.Alert);
        }
    }

    /**
     * Saves the reviewed bytes and closes; the button is made visible again even though the
     * activity then finishes.
     */
    public void cameraBtnConfirmClick(View view){;
        saveAndReturnPhoto(pictureData);
        findViewById(R.id.cameraBtnCapture).setVisibility(View.VISIBLE);
        finish();
    }

    /**
     * Advances to the next flash mode, wrapping from the last entry to the first.
     */
    public void cameraBtnFlashClick(View view){
        try {
            if (flashModes.size() > 0) {
                if (++flashModeIndex >= flashModes.size()) flashModeIndex = 0;
                updateFlashMode();
            }
        } catch (Exception e) {
            showException(e, DialogUtils.MessageType.Toast);
        }
    }

    /**
     * Advances to the next focus mode, wrapping around.
     */
    public void cameraBtnFocusClick(View view){
        try {
            if (focusModes.size() > 0) {
                if (++focusModeIndex >= focusModes.size()) focusModeIndex = 0;
                updateFocusMode();
            }
        } catch (Exception e) {
            showException(e, DialogUtils.MessageType.Toast);
        }
    }

    /**
     * Steps of 3, clamped to the maximum: with max 10 and zoom 9, the next level is 10 rather than
     * 12.
     */
    public void cameraBtnZoomInOnClick(View view) {
        try {
            Camera.Parameters params = camera.getParameters();

            if (zoomLevel < params.getMaxZoom()) {
                zoomLevel += 3;
                if (zoomLevel > params.getMaxZoom()) zoomLevel = params.getMaxZoom();
                params.setZoom(zoomLevel);
                camera.setParameters(params);
            }
        } catch (Exception e) {
            showException(e, DialogUtils.MessageType.Toast);
        }
    }

    /**
     * Steps of 3, clamped at 0: from 2 the next level is 0.
     */
    public void cameraBtnZoomOutOnClick(View view) {
        try {
            Camera.Parameters params = camera.getParameters();

            if (zoomLevel > 0) {
                zoomLevel -= 3;
                if (zoomLevel < 0) zoomLevel = 0;
                params.setZoom(zoomLevel);
                camera.setParameters(params);
            }
        } catch (Exception e) {
            showException(e, DialogUtils.MessageType.Toast);
        }
    }

    // =============================================================================================
    // Android Camera Events
    // =============================================================================================

    public void capturePicture() {
        // Hides the capture button, which blocks further button and voice captures, then requests
        // only the JPEG callback; shutter and raw callbacks are null.
        try {
            captureStartTime = 0;
            Log.d("LOG_PHOTO_READING", "capturePicture ");

            // Nasconde il pulsante e scatta la foto
            findViewById(R.id.cameraBtnCapture).setVisibility(View.GONE);

            camera.takePicture(null, null, this);

            isCapturing = true;
        } catch (Exception ex) {
            showException(ex, DialogUtils.MessageType.Alert);
        }
    }
    /**
     * Takes a rectangle in the camera's -1000..1000 coordinates with the maximum weight of 1000
     * and uses it for both focus and metering. Because isFocusing is set, a successful tap focus
     * also takes a picture; no timeout is posted, so a failed one takes nothing.
     */
    public void focusOnArea(Rect area) {
        try {
            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            Camera.Parameters params = camera.getParameters();

            Camera.Area focusArea = new Camera.Area(area, 1000);
            focusList.add(focusArea);

            // Setta focus e exposure in quell'area
            params.setFocusAreas(focusList);
            params.setMeteringAreas(focusList);
            camera.setParameters(params);

            isFocusing = true;
            camera.autoFocus(autoFocusCallback);
        } catch (Exception ex) {
            logError(ex);
        }
    }
    // =============================================================================================
    // Android Lifecycle Events
    // =============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The setup order matters: camera and orientation first, then supported modes, saved
        // indices and extras, and the preview only once the parameters are set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_camera);

        previewImage = (ImageView) findViewById(R.id.camera_preview_imageview);

        handler = new Handler();

        // The camera stays open for the activity's whole life and is released in onDestroy.
        camera = CameraOpener.open();

        configureCameraOrientation();
        setupSupportedModes();
        restoreSettings();
        configureFromIntent();

        cameraPreview = new CameraPreview(this, camera);
        ((FrameLayout) findViewById(R.id.cameraPreviewContainer)).addView(cameraPreview);

        isCapturing = false;

        showCapturedImage(false);
        updateFocusMode();
        updateFlashMode();

        // Audio is muted while this screen exists and unmuted in onDestroy.
        AppUtils.setAudioMuted(this,true);

        // Voice capture starts at once and keeps listening for as long as the activity lives.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(new SpeechResultListener());

        startVoiceRecognition();

        ActivityUtils.logActivityNavigation(CameraActivity.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Removes any pending capture timeout so it cannot call capturePicture on a released
            // camera.
            handler.removeCallbacksAndMessages(null);
            handler = null;
            stopVoiceRecognition();
            if (speechRecognizer != null) speechRecognizer.destroy();
            stopPreview();
            camera.release();
        } catch (Exception ex) {
            Log.e("GEA5", "Error releasing camera.", ex);
        }
        AppUtils.setAudioMuted(this, false);
    }

    @Override
    protected void onPause() {
        // The preview is stopped here and restarted in onResume; the camera itself stays open.
        stopPreview();
        super.onPause();
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // With auto-close the shot is saved and returned at once; otherwise it is kept in
        // pictureData for the confirm or cancel step.
        if (AppState.UserSettings.cameraAutoClosePreview){
            saveAndReturnPhoto(data);
            finish();
        }else{
            pictureData = data;
            showCapturedImage(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumePreview();
    }

    @Override
    protected void onStop() {
        // Flash and focus indices are saved on every stop, so the next session can restore the
        // focus index.
        saveSettings();
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap maps a 200x200 px square around the touch point into camera focus coordinates.
        try {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Get the touch coordinate on the screen
                float x = event.getX();
                float y = event.getY();

                // Create a 200x200 rect at touch position
                Rect touchArea = new Rect((int) (x - 100), (int) (y - 100), (int) (x + 100), (int) (y + 100));

                // Adjust rect to be between -1000 and 1000
                Rect adjustedArea = new Rect();
                // Integer mapping from view pixels to -1000..1000. On a 1000 px wide preview, a
                // touch at x = 500 gives left 400 -> -200 and right 600 -> 200.
                adjustedArea.left = touchArea.left * 2000 / cameraPreview.getWidth() - 1000;
                adjustedArea.top = touchArea.top * 2000 / cameraPreview.getHeight() - 1000;
                adjustedArea.right = touchArea.right * 2000 / cameraPreview.getWidth() - 1000;
                adjustedArea.bottom = touchArea.bottom * 2000 / cameraPreview.getHeight() - 1000;

                focusOnArea(adjustedArea);
                // The touch is consumed only on ACTION_DOWN; other actions, and errors, return
                // false.
                return true;
            }
        } catch (Exception ex) {
            Log.e("GEA5", "Error on touch event.", ex);
        }
        return false;
    }


}
