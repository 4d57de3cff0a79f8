package it.fenletec.gea5.activities.qrcode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import app.core.ActivityUtils;
import app.core.CameraOpener;
import app.ui.BaseActivity;
import it.fenletec.gea5.smat.R;
import preview.CameraPreview;

/**
 * Barcode/QR scanner: shows the camera preview and decodes its frames with zxing until one holds
 * a code, then returns the code's text in the "result" extra (RESULT_OK). Back cancels.
 */
public class QrCodeActivity extends BaseActivity implements Camera.PreviewCallback {

    private Camera camera;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        // No camera could be opened: the caller gets RESULT_CANCELED with no "result" extra, the
        // same as Back.
        camera = CameraOpener.open();
        if (camera == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((FrameLayout) findViewById(R.id.qrcodePreviewContainer)).addView(new CameraPreview(this, camera));
        camera.setPreviewCallback(this);

        ActivityUtils.logActivityNavigation(QrCodeActivity.class);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The preview size is read for every frame, so the luminance source always matches the
        // frame's current dimensions.
        Camera.Size size = cam.getParameters().getPreviewSize();
        // the preview frames are NV21: the first width*height bytes are the luminance plane
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // Further frames are stopped before finishing, so a code gives only one result even if
            // more frames with it are already queued.
            cam.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
            finish();
        } catch (NotFoundException e) {
            // no code in this frame: wait for the next one
        } finally {
            // Runs whether or not a code was found, so nothing from this frame's decode carries
            // over to the next one.
            reader.reset();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            // The callback is cleared before stopping and releasing the camera, so no frame
            // reaches onPreviewFrame with a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
