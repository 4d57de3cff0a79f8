/*
 * Runs a still-photo screen on the camera2 API and returns one processed JPEG to its caller. Once
 * the TextureView surface exists, openCamera takes cameraLock and opens the first listed camera.
 * onOpened builds a preview session whose outputs are the preview surface and the ImageReader
 * surface. A capture starts from the button or a voice result, then walks captureCallback's focus
 * and exposure states, with a 2100 ms timeout as fallback, until captureStillImage sends a still
 * request to the reader. The reader listener stores JPEG bytes in photoData and switches to
 * confirm mode. Confirming scales, rotates, pads, overlays text, writes the file and returns its
 * path; onResume and onPause open and close the camera and background thread.
 */
package it.fenletec.gea5.activities.reading.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.ui.BaseActivity;
import app.core.ActivityUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.AttributeNames;
import app.core.DialogUtils;
import app.core.StringUtils;
import androidx.core.app.ActivityCompat;
import it.fenletec.gea5.smat.R;
import app.prefs.EncryptedPreferences;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Shared fields are touched from three threads: the UI thread (buttons, lifecycle, confirm mode),
 * the "CameraBackground" handler thread (captureCallback and the image listener) and the
 * main-thread timeout runnable. captureState and captureRequested in particular are read and
 * written from more than one of them.
 */
@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
public class Camera2Activity extends BaseActivity {

    /**
     * Shows the decoded captured photo while confirm mode is on; it is hidden and cleared
     * otherwise.
     */
    private ImageView previewImage;
    /**
     * Created on the UI thread in onCreate, so the capture timeout it posts runs on the main
     * thread; onDestroy sets it to null.
     */
    private Handler mainHandler;


    /**
     * Acts as a re-entry guard for the image listener: while it is non-null a new callback returns
     * at once, and it is closed and cleared as soon as its bytes are copied.
     */
    private Image latestImage;

    protected CameraDevice cameraDevice;
    protected CameraCaptureSession captureSession;
    protected CaptureRequest previewRequest;
    protected CaptureRequest.Builder previewRequestBuilder;
    /**
     * Rebuilt on each still capture from the reader surface plus a new Surface over the preview
     * texture; onDestroy clears it.
     */
    List<Surface> outputSurfaces;
    CameraManager cameraManager;
    private String cameraId;
    private int callerId;
    private String title;
    /**
     * Index positions matter: 0 is OFF, 1 is SINGLE and 2 is TORCH. The flash button cycles
     * through these indexes and the preferences store the index.
     */
    private ArrayList<Integer> flashModes;
    private ArrayList<Integer> focusModes;
    /**
     * Set in openCamera from the first SurfaceTexture output size the camera reports.
     */
    private Size previewSize;
    private TextureView textureView;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    /**
     * Holds a 640x480 JPEG reader with room for a single image; closeCamera nulls it, and
     * setupTextureView, onResume or ensureImageReader create it again.
     */
    private ImageReader imageReader;
    private String fileName;
    private String folder;
    private boolean addTimestampOverlay;
    private boolean addGpsOverlay;
    private String customOverlay;
    private String readingOverlay;
    private int overlayBackgroundColor;
    private int overlayForegroundColor;
    private boolean skipSave;
    /**
     * Holds the JPEG bytes of the last still capture. A non-null value makes setConfirmMode show
     * the photo; saveProcessedPhoto and the cancel button set it back to null.
     */
    private byte[] photoData;
    /**
     * Taken from the "photores" extra. 1 gives a 320x240 target and text size 12, 2 gives 1024x768
     * and size 28, and any other value gives 640x480 and size 20.
     */
    private int photoResolution;
    private int targetWidth;
    private int targetHeight;
    /**
     * Steps by 3 between 0 and ten times the camera's maximum digital zoom; applyZoom turns it
     * into cropRegion.
     */
    private float zoomLevel;
    private int focusModeIndex;
    private int flashModeIndex;
    /**
     * Starts at 2, the value of FLASH_MODE_TORCH, and is reassigned from flashModes by
     * applyFlashMode.
     */
    private int flashMode = 2;
    /**
     * Stays null until the first zoom step; after that, every still capture reuses the same crop
     * as the preview.
     */
    private Rect cropRegion;
    private CaptureRequest.Builder stillRequestBuilder;
    /**
     * The key names below must match the extras the caller puts in and reads back. callerIdKey and
     * callerIdAltKey hold the same string, so the caller id goes back under the key it came in
     * with.
     */
    public final String jpgExtension = ".jpg";
    public final String titleKey = "title";
    public final String photoResolutionKey = "photores";
    public final String callerIdKey = "callerid";
    public final String fileNameLowerKey = "filename";
    public final String timestampOverlayKey = "addtimestampoverlay";
    public final String gpsOverlayKey = "addgpsoverlay";
    public final String customOverlayKey = "addcustomoverlay";
    public final int retryLimit = 5;
    public final String fileNameKey = "fileName";
    public final String filePathKey = "filePath";
    public final String callerIdAltKey = "callerid";
    /**
     * Names the encrypted preference store that keeps the focus and flash indexes across pauses.
     */
    private final String prefsName = "userprefs_camera";
    /**
     * Matches the three entries of flashModes and is the wrap point when the flash button cycles.
     */
    private final int flashModeCount = 3;
    private SpeechRecognizer speechRecognizer = null;
    /**
     * Drives the state machine in captureCallback. triggerAutoFocus moves it from PREVIEW to
     * WAITING_LOCK, and restartPreview moves it back to PREVIEW after each still.
     */
    private int captureState = STATE_PREVIEW;
    /**
     * Binary lock around opening and closing the device. openCamera acquires it before calling
     * CameraManager.openCamera, each StateCallback path releases it, and closeCamera acquires it,
     * so a close waits for a pending open.
     */
    private Semaphore cameraLock = new Semaphore(1);

    /**
     * Transitions run PREVIEW to WAITING_LOCK (focus trigger). From there the machine goes either
     * to PICTURE_TAKEN, or through WAITING_PRECAPTURE and WAITING_NON_PRECAPTURE to PICTURE_TAKEN;
     * restartPreview returns it to PREVIEW.
     */
    private static final int STATE_PREVIEW = 0;   // Camera state: Showing camera preview.
    private static final int STATE_WAITING_LOCK = 1;   // Camera state: Waiting for the focus to be locked.
    private static final int STATE_WAITING_PRECAPTURE = 2;   // Camera state: Waiting for the exposure to be precapture state.
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;    // Camera state: Waiting for the exposure state to be something other than precapture.
    private static final int STATE_PICTURE_TAKEN = 4;    // Camera state: Picture was taken.
    /**
     * Set by startCapture and cleared on entry to captureStillImage. Because of that, a single
     * press yields at most one still, whether the state machine or the timeout reaches
     * captureStillImage first.
     */
    private boolean captureRequested = false;

    /**
     * Sets a rotation transform on the texture view for landscape displays, then opens the camera
     * for every orientation.
     */
    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @SuppressLint("SwitchIntDef")
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.d("LOG_PHOTO_READING", " TextureView.SurfaceTextureListener AVAILABLE ");

            // Only ROTATION_90 and ROTATION_270 get a transform; for 0 and 180 the view keeps its
            // current transform.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:

                    float centerX;
                    float centerY;
                    Matrix matrix = new Matrix();

                    RectF bufferRect = new RectF(0, 0, width, height);
                    // The view rectangle uses the view height as its width and the view width as
                    // its height, because the landscape buffer has to be mapped onto a swapped
                    // frame.
                    RectF viewRect = new RectF(0, 0, textureView.getHeight(), textureView.getWidth());
                    centerX = bufferRect.centerX();
                    centerY = bufferRect.centerY();
                    // Centres the view rectangle on the buffer's centre so the later scale and
                    // rotation pivot on the same point.
                    viewRect.offset(centerX - viewRect.centerX(), centerY - viewRect.centerY());
                    matrix.setRectToRect(bufferRect, viewRect, Matrix.ScaleToFit.FILL);
                    float scale = Math.max(
                            (float) bufferRect.width() / bufferRect.width(),
                            (float) bufferRect.height() / bufferRect.width());

                    matrix.postScale(scale, scale, centerX, centerY);
                    // Rotation is 90*(rotation-2). ROTATION_90 has value 1 and gives -90 degrees;
                    // ROTATION_270 has value 3 and gives +90 degrees.
                    matrix.postRotate(90 * (rotation - 2), centerX, centerY);

                    textureView.setTransform(matrix);
                    break;
            }
            openCamera();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.d("LOG_PHOTO_READING", " TextureView.SurfaceTextureListener DESTROYED ");
            // Returning true lets the TextureView release the SurfaceTexture itself once this
            // callback ends.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.d("LOG_PHOTO_READING", " TextureView.SurfaceTextureListener SIZE CHANGED ");

        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

    };

    /**
     * Registered on backgroundHandler by captureStillImage, so it runs on the camera background
     * thread, not the UI thread.
     */
    ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Log.d("LOG_PHOTO_READING", "ImageReader.OnImageAvailableListener ");
            // While an earlier image is still held, the new one stays in the reader and this call
            // does nothing.
            if (latestImage != null) return;
            latestImage = reader.acquireLatestImage();
            // On API 23 and above the image goes through AppUtils.imageToJpeg. Older versions copy
            // plane 0 directly, since a JPEG image carries its whole compressed stream in that
            // single plane.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                photoData = AppUtils.imageToJpeg(latestImage);
            } else {
                ByteBuffer buffer = latestImage.getPlanes()[0].getBuffer();
                // The array is sized to the buffer's capacity and the whole buffer is copied into
                // it.
                photoData = new byte[buffer.capacity()];
                buffer.get(photoData);
            }

            // setConfirmMode touches views, so it is posted to the UI thread; it reads the
            // photoData assigned just above.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setConfirmMode(true);
                }
            });

            // Closing returns the image to the reader, which holds only one; without this, later
            // acquires on that reader would have nothing free to use.
            if (latestImage != null) {
                latestImage.close();
                latestImage = null;
            }
        }
    };


    /**
     * Receives results for the repeating preview and the one-shot focus and exposure triggers, on
     * the background thread. Both partial and complete results go through process, so a state
     * change can happen before a frame completes.
     */
    private CameraCaptureSession.CaptureCallback captureCallback
            = new CameraCaptureSession.CaptureCallback() {
        private void process(CaptureResult result) {
            switch (captureState) {
                // In plain preview the results are ignored.
                case STATE_PREVIEW: {

                    break;
                }
                case STATE_WAITING_LOCK: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // A null focus state means the device reports no autofocus state, so the still
                    // is taken at once without waiting for a lock.
                    if (afState == null) {
                        captureStillImage();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        // CONTROL_AE_STATE can be null on some devices
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // With focus locked and exposure converged, or not reported, the sequence
                        // ends. The timeout is cancelled and the still is taken if a request is
                        // still pending.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            captureState = STATE_PICTURE_TAKEN;
                            if (mainHandler != null)
                                mainHandler.removeCallbacks(captureTimeoutRunnable);
                            if (captureRequested)
                                captureStillImage();
                        } else {
                            // Focus is locked but exposure is not converged, so an exposure
                            // precapture is started and the machine moves to WAITING_PRECAPTURE.
                            triggerAePrecapture();
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    // CONTROL_AE_STATE can be null on some devices
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // The machine moves on once exposure reports precapture or flash-required, or
                    // reports nothing.
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        captureState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    // CONTROL_AE_STATE can be null on some devices
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Waits until exposure leaves the precapture state. Any other value, or null,
                    // ends the sequence as in the focus-locked case.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        captureState = STATE_PICTURE_TAKEN;
                        if (mainHandler != null)
                            mainHandler.removeCallbacks(captureTimeoutRunnable);

                        if (captureRequested)
                            captureStillImage();
                    }
                    break;
                }
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(result);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            process(partialResult);
        }
    };

    /**
     * Sends one capture with AF_TRIGGER_START from the preview builder and arms the state machine.
     * The builder keeps the START trigger for later builds until restartPreview sets it to CANCEL.
     * A CameraAccessException is only printed, leaving captureState at WAITING_LOCK and the
     * timeout still pending.
     */
    private void triggerAutoFocus() {
        try {
            // This is how to tell the camera to lock focus.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            previewRequestBuilder.set(
                    CaptureRequest.JPEG_ORIENTATION, 0);
            // Tell captureCallback to wait for the lock.
            captureState = STATE_WAITING_LOCK;
            captureSession.capture(previewRequestBuilder.build(), captureCallback,
                    backgroundHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the exposure precapture sequence with a one-shot request and hands control to the
     * WAITING_PRECAPTURE branch. Access and state errors are printed and leave the state as set.
     */
    private void triggerAePrecapture() {
        try {
            // This is how to tell the camera to trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell captureCallback to wait for the precapture sequence to be set.
            captureState = STATE_WAITING_PRECAPTURE;
            captureSession.capture(previewRequestBuilder.build(), captureCallback,
                    backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted 2100 ms after each capture press as a fallback when focus or exposure never settles.
     * If the state machine already took the still, captureRequested is false and captureStillImage
     * returns at once.
     */
    private Runnable captureTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            captureStillImage();
            captureRequested = false;
        }
    };

    /**
     * No handler is passed to openCamera, so these callbacks run on the looper of the thread that
     * opened the camera. Every path releases the cameraLock permit that openCamera acquired.
     */
    @SuppressLint("NewApi")
    private final CameraDevice.StateCallback cameraStateCallback
            = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            Log.d("LOG_PHOTO_READING", " CameraDevice.StateCallback OPENED, create preview ");
            cameraLock.release();
            Log.e("PHOTO", "onOpened");
            cameraDevice = camera;
            // The preview session needs the reader's surface as a second output, so it is built
            // only when the reader exists.
            if (imageReader != null)
                createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            cameraLock.release();
            Log.d("LOG_PHOTO_READING", "CameraDevice.StateCallback   ONDISCONNECTED ");
            // On disconnect or error the device is closed and the field cleared, so later capture
            // attempts stop at the null check in captureStillImage.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.d("LOG_PHOTO_READING", "CameraDevice.StateCallback  ERROR ");
            cameraLock.release();
            camera.close();
            cameraDevice = null;
        }
    };

    /**
     * Builds and sends one still request to the reader and registers the image listener. It pauses
     * the repeating preview while the still runs, and restarts the preview once the still
     * completes.
     */
    private void captureStillImage() {
        try {
            // The flag is cleared before anything else, so the state machine and the timeout
            // cannot both produce a still for one press.
            if (!captureRequested) return;
            captureRequested = false;
            if (cameraDevice == null) return;
            if (imageReader == null)
                ensureImageReader();

            outputSurfaces = new ArrayList<Surface>(2);
            outputSurfaces.add(imageReader.getSurface());
            outputSurfaces.add(new Surface(textureView.getSurfaceTexture()));

            // The still-capture template targets only the reader surface, so the preview texture
            // does not receive this frame.
            stillRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            stillRequestBuilder.addTarget(imageReader.getSurface());

            // Re-registered on every capture so the listener runs on the background handler of the
            // current camera session.
            imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);

            stillRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);


            // A flash value outside 0..2 is replaced with FLASH_MODE_TORCH (2) before it goes into
            // the request.
            if (flashMode < 0 || flashMode > 2) {
                flashMode = CaptureRequest.FLASH_MODE_TORCH;
            }

            stillRequestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
            // Carries the preview zoom crop into the still; zoomLevel goes back to 0 but
            // cropRegion is kept.
            if (cropRegion != null) {
                stillRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                zoomLevel = 0;
            }
            stillRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG);

            // Orientation
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            // getRotation returns 0 to 3, which becomes degrees counted the other way. For
            // example, ROTATION_90 (1) gives (360-90)%360 = 270, and ROTATION_0 gives 0.
            int rotation = (360 - getWindowManager().getDefaultDisplay().getRotation() * 90) % 360;
            stillRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, computeJpegOrientation(characteristics, rotation));

            // Restart the preview once the still capture has completed.
            CameraCaptureSession.CaptureCallback stillCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    restartPreview();
                }
            };
            // The repeating preview is stopped before the still is queued; stillCallback calls
            // restartPreview when the still has completed.
            captureSession.stopRepeating();

            captureSession.capture(stillRequestBuilder.build(), stillCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /*
    Calculate the JPEG orientation from the device rotation
     */
    private static int computeJpegOrientation(CameraCharacteristics characteristics, int rotation) {
        // ORIENTATION_UNKNOWN is -1; for that value the JPEG is tagged with no rotation.
        if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return 0;
        }
        // The sensor's mounting angle in degrees, such as 90.
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Round device orientation to a multiple of 90
        rotation = (rotation + 45) / 90 * 90;
        // Reverse device orientation for front-facing cameras
        boolean facingFront = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        if (facingFront) {
            // For a front lens the angle is negated. With sensor 90 and rotation 270, a back lens
            // gives (90+270+360)%360 = 0 and a front lens gives (90-270+360)%360 = 180.
            rotation = -rotation;
        }

        // Calculate desired JPEG orientation relative to camera orientation to make
        // the image upright relative to the device orientation
        int jpegOrientation = (sensorOrientation + rotation + 360) % 360;
        return jpegOrientation;
    }

    /**
     * Takes cameraLock first, so a close never overlaps an open that is still in progress. It
     * closes the session, then the device, then the reader, and nulls each one. The finally block
     * returns the permit even if a close throws.
     */
    private void closeCamera() {
        try {
            cameraLock.acquire();

            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }

            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cameraLock.release();
        }
    }


    /**
     * Every capture callback and the image listener post to this thread's handler, so it must be
     * running before the camera is opened.
     */
    protected void startBackgroundThread() {
        Log.d("LOG_PHOTO_READING", "START BACKGROUD THREAD ");
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

    }

    /**
     * quitSafely lets queued messages drain before the looper stops. The main-handler capture
     * timeout is also cancelled, so it cannot fire after onPause has closed the camera.
     */
    protected void stopBackgroundThread() {
        Log.d("LOG_PHOTO_READING", "STOPBACKGROUD THREAD ");
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
        }
        if (backgroundThread != null && !backgroundThread.isInterrupted()) {
            backgroundThread.interrupt();
        }
        if (backgroundHandler != null) {
            backgroundHandler.removeCallbacks(null);
            mainHandler.removeCallbacks(captureTimeoutRunnable);
        }
        // Both fields are nulled so the next onResume creates a new thread and handler.
        backgroundThread = null;
        backgroundHandler = null;
    }


    /**
     * Creates the preview request and a capture session configured for both the preview surface
     * and the reader surface. The still request in captureStillImage can target the reader only
     * because the reader surface is already one of this session's outputs.
     */
    private void createPreviewSession() {
        SurfaceTexture surfaceTexture;
        try {

            surfaceTexture = textureView != null ? textureView.getSurfaceTexture() : null;
            // Fixes the preview buffer at 600x480 whatever the view or previewSize is.
            surfaceTexture.setDefaultBufferSize(600, 480);
            Surface previewSurface = new Surface(surfaceTexture);

            if (imageReader == null)
                ensureImageReader();
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewSurface);

            // With a null handler the session callbacks run on the calling thread's looper, which
            // is the UI thread for both callers here.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            // If the device closed while the session was being configured, the new
                            // session is ignored.
                            if (cameraDevice == null) return;
                            captureSession = cameraCaptureSession;
                            try {
                                // The preview runs with continuous-picture focus and the torch on,
                                // and repeats on the background handler so captureCallback sees
                                // every frame.
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                // The built request is kept because restartPreview resumes the
                                // preview with this same request after each still.
                                previewRequest = previewRequestBuilder.build();
                                captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
                                cameraLock.release();
                                Log.d("TAG_PHOTO_BUTTON", "AFTER CANCEL onConfigured READY " + System.currentTimeMillis());

                            } catch (CameraAccessException | IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                        }
                    }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Makes sure the reader exists before a session or a still request uses its surface; it uses
     * the same settings as in setupTextureView.
     */
    private void ensureImageReader() {
        if (imageReader == null)
            imageReader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 1);
    }


    /**
     * Returns a taller ARGB copy with the original drawn at the top, which leaves a blank band at
     * the bottom for the custom overlay. The band is lines times (int)(font bottom + text size +
     * 10); for example, a bottom of 5.0 and size 20 gives 35 px per line.
     */
    private Bitmap padBitmapBottom(Bitmap bitmap, int padLines) {

        Paint paint = createOverlayPaint();
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fontHeight = (float) (fontMetrics.bottom + paint.getTextSize() + 10);
        int extraHeight = (int) (fontHeight) * padLines;

        Bitmap cs = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + extraHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cs);
        canvas.drawBitmap(bitmap, 0f, 0f, null);
        return cs;
    }

    /**
     * Like padBitmapBottom, but the original is drawn lower by the band height, so the blank band
     * is at the top, where the timestamp and GPS text go.
     */
    private Bitmap padBitmapTop(Bitmap bitmap, int padLines) {
        Paint paint = createOverlayPaint();
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fontHeight = (float) (fontMetrics.bottom + paint.getTextSize() + 10);
        int extraHeight = (int) (fontHeight) * padLines;
        Bitmap cs = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + extraHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cs);
        canvas.drawBitmap(bitmap, 0f, extraHeight, null);
        return cs;
    }

    /**
     * Intent extras are read first because resolution and overlay settings depend on them.
     * initFocusModes must run before loadPreferences, which checks indexes against those lists.
     * Voice listening starts at once, so a spoken result can trigger a capture from the start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_camera2);
        previewImage = findViewById(R.id.camera_preview_imageview);
        mainHandler = new Handler();
        readIntentExtras();
        initFocusModes();
        loadPreferences();
        setupTextureView();
        setConfirmMode(false);

        speechRecognizer=SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(new VoiceCommandListener());
        startVoiceRecognition();
        ActivityUtils.logActivityNavigation(Camera2Activity.class);

    }

    /**
     * Registers the listener that opens the camera once the surface exists, and creates the reader
     * early so onOpened can build the session straight away.
     */
    @TargetApi(19)
    private void setupTextureView() {
        Log.d("LOG_PHOTO_READING", " initcamera2 ");
        textureView = (TextureView) findViewById(R.id.cameraPreviewContainer);
        textureView.setSurfaceTextureListener(surfaceListener);
        imageReader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 1);
    }


    @Override
    protected void onStop() {
        Log.d("LOG_PHOTO_READING", "ONSTOP");
        super.onStop();
    }

    /**
     * Fills the flash and focus lists; their order defines the meaning of the stored indexes and
     * of each step of the buttons. Focus order is continuous-picture, auto, macro, off.
     */
    private void initFocusModes() {
        flashModes = new ArrayList<>();
        flashModes.add(CaptureRequest.FLASH_MODE_OFF);
        flashModes.add(CaptureRequest.FLASH_MODE_SINGLE);
        flashModes.add(CaptureRequest.FLASH_MODE_TORCH);

        focusModes = new ArrayList<>();
        focusModes.add(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        focusModes.add(CaptureRequest.CONTROL_AF_MODE_AUTO);
        focusModes.add(CaptureRequest.CONTROL_AF_MODE_MACRO);
        focusModes.add(CaptureRequest.CONTROL_AF_MODE_OFF);
    }

    /**
     * Resets title, skipSave and photoResolution before reading, so missing extras fall back to
     * defaults. Any exception is shown as an alert rather than stopping the activity.
     */
    private void readIntentExtras() {
        try {
            title = null;
            skipSave = false;
            photoResolution = 0;

            if (getIntent().getExtras() != null) {
                callerId = getIntent().getExtras().getInt(callerIdKey);
                title = getIntent().getExtras().getString(titleKey);
                photoResolution = getIntent().getExtras().getInt(photoResolutionKey, 0);
                fileName = getIntent().getExtras().getString(fileNameLowerKey);
                // Missing extras give Bundle defaults: AttributeNames.folder for the folder, false
                // for the flags, null for the strings and 0 for the colours.
                folder = getIntent().getExtras().getString("folder", AttributeNames.folder);
                addTimestampOverlay = getIntent().getExtras().getBoolean(timestampOverlayKey);
                addGpsOverlay = getIntent().getExtras().getBoolean(gpsOverlayKey);
                customOverlay = getIntent().getExtras().getString(customOverlayKey);
                readingOverlay = getIntent().getExtras().getString("addReadingOverlay");
                overlayBackgroundColor = getIntent().getExtras().getInt("customOverlayBackgroundColor");
                overlayForegroundColor = getIntent().getExtras().getInt("customOverlayForegroundColor");
            }
            if (title != null && title.length() > 0) {
                TextView titleText = findViewById(R.id.cameraLabelTile);
                titleText.setText(title);
            }
            // Maps the resolution code to the target width used when scaling the saved photo; the
            // height is set too, but saving derives the height from the aspect ratio.
            targetWidth = 640;
            targetHeight = 480;
            if (photoResolution == 1) {
                targetWidth = 320;
                targetHeight = 240;
            } else if (photoResolution == 2) {
                targetWidth = 1024;
                targetHeight = 768;
            }
        } catch (Exception e) {

            showException(e, DialogUtils.MessageType.Alert);
        }
    }

    /**
     * Each drawing helper starts from this paint, first filling a background rectangle in the
     * background colour and then switching to the foreground colour for the text.
     */
    private Paint createOverlayPaint() {
        Paint p = new Paint();
        p.setColor(overlayBackgroundColor);
        if (photoResolution == 1)// low
            p.setTextSize(12);
        else if (photoResolution == 2)// high
            p.setTextSize(28);
        else
            p.setTextSize(20);
        return p;
    }

    /**
     * The stored focus index is read and reset to 0 if it falls outside the focus list. The flash
     * index is not read from the store: it is set to 2, which is TORCH's position in flashModes.
     */
    private void loadPreferences() {
        try {
            EncryptedPreferences d = new EncryptedPreferences(this, prefsName);
            if (focusModes.size() > 0) {
                focusModeIndex = d.getInt("currentFocusModeIdx", 0);
                if (focusModeIndex < 0 || focusModeIndex >= focusModes.size())
                    focusModeIndex = 0;
            }
            if (flashModes.size() > 0) {
                flashModeIndex = CameraMetadata.FLASH_MODE_TORCH;
                if (flashModeIndex >= flashModes.size()) {
                    flashModeIndex = CameraMetadata.FLASH_MODE_TORCH;
                    applyFlashMode();
                }
            }
        } catch (Exception e) {

            logError(e);
        }
    }

    /**
     * Each ACTION_DOWN resends one capture from the current preview builder, carrying whatever
     * trigger values the builder holds. It returns true to consume the down event and false for
     * every other action or on error.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            try {
                captureSession.capture(previewRequestBuilder.build(), captureCallback,
                        backgroundHandler);

            } catch (CameraAccessException e) {
            }
            return true;
        } catch (Exception e) {

            Log.e("GEA5", "Error on touch event.", e);
            return false;
        }
    }

    /**
     * Without camera permission it only issues request code 200 for camera and storage. Otherwise
     * it picks the first camera, reads its first preview size and opens it under cameraLock.
     */
    @SuppressLint("NewApi")
    private void openCamera() {
        Log.d("TAG_PHOTO_BUTTON", "AFTER CANCEL openCamera READY " + System.currentTimeMillis());
        // The permission request is issued whenever the camera permission is not granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(Camera2Activity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        } else {
            Log.d("LOG_PHOTO_READING", "openCamera  ");
            if (cameraManager == null)
                cameraManager = (CameraManager) getApplication().getSystemService(Context.CAMERA_SERVICE);
            try {
                // Uses the first id the CameraManager lists.
                cameraId = cameraManager.getCameraIdList()[0];
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                previewSize = map.getOutputSizes(SurfaceTexture.class)[0];
                // Waits up to 2500 ms for a pending open or close to finish. On timeout it throws
                // a RuntimeException, which the catch blocks below do not handle.
                if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    throw new RuntimeException("Time out waiting to lock camera opening.");
                }
                try {
                    cameraManager.openCamera(cameraId, cameraStateCallback, null);
                } catch (CameraAccessException e) {
                    // If the open call itself fails, the permit is returned so a later open or
                    // closeCamera does not block.
                    cameraLock.release();
                    throw e;
                }
            } catch (CameraAccessException e) {
                Log.d("LOG_PHOTO_READING", "openCamera CameraAccessException " + e.getMessage());
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d("LOG_PHOTO_READING", "openCamera  END");
        }
    }

    @SuppressLint("NewApi")
    @Override

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a denied or empty camera result, which is at index 0, is handled: a toast is shown
        // and the activity finishes. Other request codes go to the superclass.
        if (requestCode == 200) {
            // The first result is the camera permission
            if (grantResults.length < 1 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Log.d("LOG_PHOTO_READING", "Sorry!!!, you can't use this app without granting permission");
                Toast.makeText(this, "Sorry!!!, you can't use this app without granting permission", Toast.LENGTH_LONG).show();
                finish();
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // The background thread starts first because the session callbacks post to it. If the
        // texture is already available, as after a pause, the camera opens straight away;
        // otherwise surfaceListener opens it when the surface arrives. The reader is recreated
        // here because closeCamera nulled it.
        super.onResume();
        Log.d("LOG_PHOTO_READING", "ONRESUME");
        startBackgroundThread();

        if (textureView.isAvailable())
            openCamera();
        else
            textureView.setSurfaceTextureListener(surfaceListener);
        if (speechRecognizer != null)
            startVoiceRecognition();

        if (imageReader == null)
            imageReader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 1);
        Log.d("LOG_PHOTO_READING", "ONRESUME END");
    }


    @Override
    protected void onPause() {
        // Preferences are saved before the camera is closed. The close comes before the thread
        // stops, so camera callbacks still have a live handler while the device shuts down.
        Log.d("GEA_LOG_DEBUG", "onPause");
        Log.d("LOG_PHOTO_READING", "ONPAUSE");
        savePreferences();
        try {
            if (speechRecognizer != null)
                speechRecognizer.stopListening();
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }


    @Override
    protected void onDestroy() {

        // closeCamera and stopBackgroundThread run only if onPause left something open. The speech
        // recognizer is destroyed, main-handler callbacks are removed, and audio is unmuted even
        // if cleanup throws.
        Log.d("LOG_PHOTO_READING", "ONDESTROY");
        try {
            if (cameraDevice != null) {

                closeCamera();
            }
            if (backgroundThread != null) {

                stopBackgroundThread();
            }
            if (outputSurfaces != null)
                outputSurfaces.clear();
            if (textureView != null) {
                textureView.removeCallbacks(null);
                textureView.setSurfaceTextureListener(null);
            }
            try {
                if (speechRecognizer != null)
                    speechRecognizer.destroy();
            } catch (Exception e) {
                e.printStackTrace();

            }
            if (mainHandler != null) {
                mainHandler.removeCallbacks(null);
                mainHandler.removeCallbacks(captureTimeoutRunnable);
                mainHandler = null;
            }
        } catch (Exception e) {
            Log.e("GEA5", "onDestroy Error releasing camera.", e);
        }

        AppUtils.setAudioMuted(this, false);
        super.onDestroy();
    }

    private void setConfirmMode(boolean confirm) {

        // With confirm true and bytes present, the JPEG is decoded for display. Landscape images
        // are rotated 90 degrees so the preview matches the portrait orientation
        // saveProcessedPhoto writes.
        if (confirm && photoData != null) {
            Bitmap bm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
            Matrix mtx = new Matrix();
            if (bm.getWidth() > bm.getHeight()) {
                mtx.postRotate(90);
            }


            Bitmap photo = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
            previewImage.setImageBitmap(photo);

        } else previewImage.setImageDrawable(null);
        previewImage.setVisibility(confirm ? View.VISIBLE : View.GONE);

        // Confirm mode shows the confirm panel and hides the option and capture panels; leaving it
        // does the reverse.
        findViewById(R.id.cameraConfirmPanel).setVisibility(confirm ? View.VISIBLE : View.GONE);
        findViewById(R.id.cameraOptionPanel).setVisibility(confirm ? View.GONE : View.VISIBLE);
        findViewById(R.id.cameraCapturePanel).setVisibility(confirm ? View.GONE : View.VISIBLE);


    }

    /**
     * Starts a capture; any exception is shown as an alert instead of propagating.
     */
    public void cameraBtnCaptureClick(View view) {
        try {
            Log.d("LOG_PHOTO_READING", "CLICK SUL BOTTONE SCATTO");
            startCapture();
        } catch (Exception e) {

            showException(e, DialogUtils.MessageType.Alert);
        }
    }

    /**
     * Sets the request flag, arms the 2100 ms fallback and hides the capture button, then triggers
     * autofocus. Hiding the button also blocks voice-triggered captures until cancel shows it
     * again.
     */
    private void startCapture() {
        captureRequested = true;
        mainHandler.postDelayed(captureTimeoutRunnable, 2100L);
        findViewById(R.id.cameraBtnCapture).setVisibility(View.GONE);
        triggerAutoFocus();
    }

    /**
     * Discards the captured bytes, returns to capture mode and rebuilds the preview session
     * through the current camera device.
     */
    public void cameraBtnCancelClick(View view) {
        try {
            photoData = null;
            setConfirmMode(false);
            findViewById(R.id.cameraBtnCapture).setVisibility(View.VISIBLE);
            Log.d("TAG_PHOTO_BUTTON", "BTTON CANCEL CLICK " + System.currentTimeMillis());
            createPreviewSession();
        } catch (Exception e) {

            showException(e, DialogUtils.MessageType.Alert);
        }
    }

    public void cameraBtnFocusClick(View view) {
        try {
            if (focusModes.size() > 0) {

                // The index wraps after the last focus mode, so presses cycle continuous-picture,
                // auto, macro, off, and back.
                focusModeIndex++;
                if (focusModeIndex >= focusModes.size()) focusModeIndex = 0;

                applyFocusMode();
            }
        } catch (Exception e) {

            showException(e, DialogUtils.MessageType.Toast);
        }
    }

    /**
     * Of all the recognizer callbacks, only onResults acts; the others are empty.
     */
    private class VoiceCommandListener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {

        }

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onError(int error) {

        }

        @Override
        public void onResults(Bundle results) {
            // Each recognised candidate equal to "scatta", ignoring case, starts a capture only
            // while the capture button is visible. The first match hides the button, so later
            // matches in the same result are skipped.
            List<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            for (String match : matches) {
                if (match.equalsIgnoreCase("scatta") && findViewById(R.id.cameraBtnCapture).getVisibility() == View.VISIBLE) {

                    Log.d("LOG_PHOTO_READING", "SCATTO TRAMITE COMANDO VOCALE");
                    startCapture();
                }
            }
            // Listening restarts after every result, so recognition runs again and again while the
            // screen is up.
            startVoiceRecognition();
        }


        @Override
        public void onPartialResults(Bundle partialResults) {

        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }
    }

    /**
     * Starts one listening pass with the free-form language model; speechRecognizer must already
     * exist, as it does after onCreate.
     */
    private void startVoiceRecognition() {
        Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                "free_form");
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getPackageName());
        speechRecognizer.startListening(speechRecognizerIntent);
    }

    public void cameraBtnConfirmClick(View view) {
        try {
            // The recognizer is stopped and destroyed before saving, so no voice result can start
            // a capture while the activity finishes.
            if (speechRecognizer != null) {
                speechRecognizer.stopListening();
                speechRecognizer.destroy();
            }
        } catch (Exception e) {
            Log.d("LOG_PHOTO_READING", "ERROR DESTROYING SPEECHRECOGNIZER " + e.getMessage());
            e.printStackTrace();
        }

        String photoFullPath = saveProcessedPhoto(photoData);
        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // An empty path, from missing bytes, skipSave or a failed save, still returns RESULT_OK
        // but with no data. Otherwise the trimmed file name, full path and caller id are returned.
        if (photoFullPath.equals("")) {
            this.setResult(RESULT_OK);
        } else {
            i.putExtra(fileNameKey, fileName.trim());
            i.putExtra(filePathKey, photoFullPath);
            i.putExtra(callerIdAltKey, callerId);
            this.setResult(RESULT_OK, i);
        }
        finish();
    }

    /**
     * Turns the captured JPEG into the final file and returns its external path, or an empty
     * string when nothing is saved. The steps are: name the file, decode, scale to the target
     * width, rotate to portrait, pad, draw overlays, compress and write.
     */
    private String saveProcessedPhoto(byte[] data) {
        try {
            Runtime runtime = Runtime.getRuntime();
            long totalMem = runtime.totalMemory();
            long freeMem = runtime.freeMemory();
            Log.d("LOG_PHOTO_READING", "TOTAL MEMORY = " + totalMem + " FREE MEMORY= " + freeMem);
            Log.d("LOG_PHOTO_READING", "DATA IS " + data);
            // Null or empty bytes show an info dialog and return an empty path.
            if (data == null || data.length == 0) {
                DialogUtils.showInfo(this, "ATTENZIONE", "La foto va rifatta, non verrà salvata");
                return "";
            }

            if (skipSave) {
                photoData = null;
                System.gc();
                return "";
            }
            String photoFullPath = "";
            // The name gets a "_yyyyMMdd_HHmmss" suffix. An empty name becomes "IMG" + suffix +
            // ".jpg"; a given name such as "meter.jpg" has the suffix inserted before its ".jpg".
            String date = new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new Date());

            if (fileName == null || fileName.length() == 0)
                fileName = "IMG" + date + jpgExtension;
            else {
                fileName = fileName.substring(0, fileName.indexOf(jpgExtension)) + date + jpgExtension;
            }
            Log.d("LOG_PHOTO_READING", "fileName photo = " + fileName);


            // Convert data to bitmap and scale to correct size

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inMutable = true;
            // The first decode only fills opt.outWidth and opt.outHeight and returns no bitmap, so
            // the size is known without allocating pixels.
            opt.inJustDecodeBounds = true;


            Bitmap bitmap = BitmapFactory.
                    decodeByteArray(data, 0, data.length, opt);


            int imageWidth = opt.outWidth;
            int imageHeight = opt.outHeight;
            Log.d("LOG_PHOTO_READING", "width = " + imageWidth + " height= " + imageHeight);
            opt.inJustDecodeBounds = false;

            int scaledWidth = imageWidth;
            int scaledHeight = imageHeight;
            // Scaling keeps the aspect ratio and fixes the width to the target. For example, a
            // 480x640 image with target 640 gives split 0.75 and height (int)(640/0.75) = 853.
            if (imageWidth != targetWidth) {
                float split = (float) imageWidth / (float) imageHeight;
                scaledHeight = (int) (targetWidth / split);
                scaledWidth = targetWidth;
            }

            // The second decode loads the full pixels; when a resize is needed, the decoded
            // original is recycled after the scaled copy is made.
            Bitmap scaledBitmap = BitmapFactory.
                    decodeByteArray(data, 0, data.length, opt);
            if (scaledWidth != imageWidth) {
                Bitmap decoded = scaledBitmap;
                scaledBitmap = Bitmap.createScaledBitmap(decoded, scaledWidth, scaledHeight, true);
                decoded.recycle();
            }

            if (bitmap != null)
                bitmap.recycle();

            // Landscape results are rotated 90 degrees so the saved photo is always portrait.
            if (scaledBitmap.getWidth() > scaledBitmap.getHeight()) {
                Matrix matrix = new Matrix();

                matrix.postRotate(90);
                try {
                    Log.d("LOG_PHOTO_READING", "ROTATION PHOTOD");
                    scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                } catch (Exception e) {
                    Log.d("LOG_PHOTO_READING", "PHOTO CRASHED");
                    showException(e, DialogUtils.MessageType.Alert);

                }
            }

            // Bottom padding comes first, one line if a custom overlay exists. Top padding is then
            // applied to the padded copy, two lines with GPS or one with only a timestamp.
            Bitmap newBitmap = padBitmapBottom(scaledBitmap, getCustomOverlayLineCount());

            newBitmap = padBitmapTop(newBitmap, getOverlayLineCount());

            // With the timestamp flag the top-right text is the reading overlay, or an empty
            // string, plus a space and the current time. Without it, only a non-empty reading
            // overlay is drawn there.
            if (addTimestampOverlay) {
                drawTopRightText(newBitmap, (readingOverlay != null && !readingOverlay.isEmpty() ? readingOverlay : "") + " " + StringUtils.formatNow());
            } else {
                if (readingOverlay != null && !readingOverlay.isEmpty()) {
                    drawTopRightText(newBitmap, readingOverlay);
                }
            }

            if (addGpsOverlay) {
                // GPS text is drawn from the top-left and is split into lines on "-";
                // drawMultiLineText draws nothing for text without a dash.
                drawMultiLineText(newBitmap, StringUtils.getCoordinatesText());
            }

            if (!StringUtils.isBlank(customOverlay)) {
                drawBottomRightText(newBitmap, customOverlay);
            }

            Log.d("LOG_PHOTO_READING", "WROTE OVERLAY PHOTO " + newBitmap.getAllocationByteCount());

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The bitmap is compressed as JPEG at quality 75.
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);

            Log.d("LOG_PHOTO_READING", "STREAM COMPRESSED");
            Log.d("LOG_PHOTO_READING", "PHOTO Image= " + Base64.encodeToString(stream.toByteArray(), 0));

            // The external write supplies the returned path. The internal copy is written inside
            // the argument of the next log call, so it happens every time that line runs.
            photoFullPath = AppState.StorageEngine.writeExternalFile(this, folder, fileName, stream.toByteArray());
            Log.d("LOG_PHOTO_READING", "PHOTO FILEPATH= " + AppState.StorageEngine.writeInternalFile(this, folder, fileName, stream.toByteArray()));
            Log.d("LOG_PHOTO_READING", "PHOTO EXTERNAL FILEPATH= " + photoFullPath);
            stream.close();

            photoData = null;
            newBitmap.recycle();
            if (bitmap != null)
                bitmap.recycle();
            System.gc();

            return photoFullPath;
        } catch (Exception e) {

            // Any exception is shown as an alert, and the method then returns an empty path.
            showException(e, DialogUtils.MessageType.Alert);
        }
        System.gc();

        return "";

    }

    /**
     * Stores both indexes under the names loadPreferences uses; failures are only logged.
     */
    private void savePreferences() {
        try {
            EncryptedPreferences d = new EncryptedPreferences(this, prefsName);
            d.putInt("currentFocusModeIdx", focusModeIndex);
            d.putInt("currentFlashModeIdx", flashModeIndex);
        } catch (Exception e) {

            logError(e);
        }
    }

    public void cameraBtnFlashClick(View view) {
        // The current index is applied first, then advanced with a wrap at 3 and applied again, so
        // presses cycle OFF, SINGLE, TORCH. Each apply resets the repeating preview and the button
        // icon.
        applyFlashMode();
        try {
            flashModeIndex++;
            if (flashModeIndex >= flashModeCount) flashModeIndex = 0;
            applyFlashMode();
        } catch (Exception e) {

            showException(e, DialogUtils.MessageType.Toast);
        }
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private void applyFlashMode() {
        try {
            // Maps the index to a flash constant, resends the repeating preview with it and sets
            // the icon: 0 off, 1 on, anything else torch. The same flashMode value is reused by
            // the next still capture.
            flashMode = flashModes.get(flashModeIndex);
            try {
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);

                // Finally, we start displaying the camera preview.
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            ImageButton flash = findViewById(R.id.cameraBtnFlash);
            flash.setImageResource(flashMode == 0 ? R.drawable.btn_flash_off :
                    flashMode == 1 ? R.drawable.btn_flash_on :
                            R.drawable.btn_flash_torch);
        } catch (Exception e) {

            showException(e, DialogUtils.MessageType.Toast);
        }

    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private void applyFocusMode() {
        try {
            // Indexes outside the focus list are ignored; a valid one updates the repeating
            // preview and picks the icon for that focus mode.
            if (focusModeIndex < focusModes.size()) {
                int focusMode = focusModes.get(focusModeIndex);
                try {
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode);

                    // Finally, we start displaying the camera preview.
                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                ImageButton flash = findViewById(R.id.cameraBtnAutoFocus);
                flash.setImageResource(focusMode == CaptureRequest.CONTROL_AF_MODE_MACRO ? R.drawable.btn_autofocus_macro :
                        focusMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE ? R.drawable.btn_autofocus_continuous_mode :
                                focusMode == CaptureRequest.CONTROL_AF_MODE_OFF ? R.drawable.btn_autofocus_fixed_mode :
                                        focusMode == CaptureRequest.CONTROL_AF_MODE_AUTO ? R.drawable.btn_autofocus_on :
                                                R.drawable.btn_autofocus_off);
            }
        } catch (Exception e) {

            showException(e, DialogUtils.MessageType.Toast);
        }

    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public void cameraBtnZoomOutOnClick(View view) {

        try {
            // Zooming out steps down by 3 and clamps at 0 before the crop is recomputed.
            if (zoomLevel > 0) zoomLevel -= 3;
            if (zoomLevel < 0) zoomLevel = 0;
            applyZoom(zoomLevel);
        } catch (Exception e) {

            showException(e, DialogUtils.MessageType.Toast);
        }
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public void applyZoom(float zoom) {

        try {
            CameraManager manager = (CameraManager) getApplication().getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            // Zoom works on a 0..max*10 scale. For example, with max digital zoom 4 on a 4000x3000
            // array: maxZoom 40, minimum crop 100x75, difW 3900, difH 2925. At zoom 6, cropW =
            // min(39*6, 1950) = 234 and cropH = min(29*6, 1462) = 174.
            float maxZoom = (characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)) * 10;
            Rect m = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            int minW = (int) (m.width() / maxZoom);
            int minH = (int) (m.height() / maxZoom);
            int difW = m.width() - minW;
            int difH = m.height() - minH;
            // Each margin is capped at half the difference, so the crop never shrinks below the
            // minimum window the maximum digital zoom allows.
            int cropW = Math.min(difW / 100 * (int) zoom, difW / 2);
            int cropH = Math.min(difH / 100 * (int) zoom, difH / 2);
            // Clearing the low two bits rounds each margin down to a multiple of 4: 234 becomes
            // 232 and 174 becomes 172, giving the rectangle 232,172 to 3768,2828.
            cropW -= cropW & 3;
            cropH -= cropH & 3;
            cropRegion = new Rect(cropW, cropH, m.width() - cropW, m.height() - cropH);
            try {
                // The crop is stored for later still captures even when no session exists yet; the
                // preview is updated only when a session does exist.
                previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                if (captureSession != null)
                    captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

            showException(e, DialogUtils.MessageType.Toast);
        }
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public void cameraBtnZoomInOnClick(View view) {

        try {
            CameraManager manager2 = (CameraManager) getApplication().getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics cm = manager2.getCameraCharacteristics(cameraId);

            float maxZoom = (cm.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)) * 10;
            // Zooming in steps up by 3 and clamps at ten times the camera's maximum digital zoom.
            if (zoomLevel < maxZoom) zoomLevel += 3;
            if (zoomLevel > maxZoom) zoomLevel = maxZoom;
            applyZoom(zoomLevel);
        } catch (Exception e) {

            showException(e, DialogUtils.MessageType.Toast);
        }
    }

    /**
     * Draw text at bottom-right with background
     */
    private void drawBottomRightText(Bitmap bitmap, String text) {
        Canvas canvas = new Canvas(bitmap);

        Paint paint = createOverlayPaint();
        // The text's right edge sits on the bitmap's right edge and its baseline at the bottom
        // row. The background rectangle runs from the font's top (negative, above the baseline) to
        // its bottom, with a 5 px margin; the text itself is drawn 5 px higher.
        float x = canvas.getWidth() - paint.measureText(text);
        float y = canvas.getHeight();

        canvas.drawRect(x - 5, y + paint.getFontMetrics().top - 5, x + paint.measureText(text) + 5, y + paint.getFontMetrics().bottom + 5, paint);

        paint.setColor(overlayForegroundColor);
        canvas.drawText(text, x, y - 5, paint);
    }

    /**
     * Draw multi-line text at top-left with background
     */
    private void drawMultiLineText(Bitmap bitmap, String text) {
        // Text without a "-" draws nothing; otherwise each dash-separated part gets its own line.
        if (text == null || !text.contains("-")) return;
        String[] lines = text.split("-");
        Canvas canvas = new Canvas(bitmap);
        Paint measurePaint = createOverlayPaint();
        float maxWidth = 0;
        // Every background rectangle is made as wide as the widest line, so the block has an even
        // right edge.
        for (String line : lines) {
            if (measurePaint.measureText(line) > maxWidth)
                maxWidth = measurePaint.measureText(line);
        }
        int lineIndex = 0;
        for (String line : lines) {
            Paint paint = createOverlayPaint();
            // Line n starts at n*(font bottom + text size + 10), the same line height padBitmapTop
            // reserved, so two GPS lines fit the two-line top band.
            float y = lineIndex * (paint.getFontMetrics().bottom + paint.getTextSize() + 10) + 0;
            canvas.drawRect(-5, y + paint.getFontMetrics().top + paint.getTextSize() - 5, maxWidth + 0 + 5, y + paint.getFontMetrics().bottom + paint.getTextSize() + 5, paint);
            paint.setColor(overlayForegroundColor);
            canvas.drawText(line, 0, y + paint.getTextSize() + 5, paint);
            lineIndex++;
            paint.reset();
        }
    }

    /**
     * Draw text at top-right with background
     */
    private void drawTopRightText(Bitmap bitmap, String text) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = createOverlayPaint();
        // The text is right-aligned on the first top line, with its baseline at text size + 5; the
        // background rectangle is shifted down by the text size to match.
        float x = canvas.getWidth() - paint.measureText(text);
        float y = 0;
        canvas.drawRect(x - 5, y + paint.getFontMetrics().top + paint.getTextSize() - 5, x + paint.measureText(text) + 5, y + paint.getFontMetrics().bottom + paint.getTextSize() + 5, paint);
        paint.setColor(overlayForegroundColor);
        canvas.drawText(text, x, y + paint.getTextSize() + 5, paint);
        paint.reset();
    }

    /**
     * Get total lines for GPS or timestamp overlay
     */
    private int getOverlayLineCount() {
        // GPS takes priority, giving 2 lines even when the timestamp is also on. In that case the
        // timestamp shares the first band, drawn at the top-right while the GPS text starts at the
        // top-left.
        if (addGpsOverlay) return 2;
        if (addTimestampOverlay) return 1;
        return 0;
    }

    /**
     * Get total lines for custom overlay
     */
    private int getCustomOverlayLineCount() {
        // One bottom line is reserved only for a non-blank custom overlay, and drawBottomRightText
        // fills it.
        if (!StringUtils.isBlank(customOverlay)) return 1;
        return 0;
    }

    private void restartPreview() {
        try {
            // The builder gets a focus CANCEL trigger, torch flash and zero-shutter-lag noise
            // reduction; captureState returns to PREVIEW. The repeating request resumed is the
            // previewRequest stored in onConfigured, not a new build from this builder.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            previewRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG);
            captureState = STATE_PREVIEW;
            captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


}
