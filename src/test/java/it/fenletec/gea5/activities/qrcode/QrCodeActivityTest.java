/*
 * Checks that QrCodeActivity decodes QR codes from camera preview frames and returns the text as
 * its result. The test reaches the activity's camera field by reflection, takes the preview size
 * from its parameters and feeds frames through the shadow camera's preview callback. A blank frame
 * must leave the screen open. A frame built by frameShowing must finish it with RESULT_OK and the
 * text in the result extra.
 */
package it.fenletec.gea5.activities.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QrCodeActivityTest {

    @Before
    public void setUp() {
        ActiveAndroid.initialize(ApplicationProvider.getApplicationContext());
    }

    /** An NV21 frame of the preview size showing the given text as a QR code (grey chroma). */
    private static byte[] frameShowing(String text, Camera.Size size) throws Exception {
        // NV21 holds width*height luma bytes followed by half as many chroma bytes. For example,
        // 640x480 gives 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the picture has no colour.
        Arrays.fill(frame, (byte) 128);
        // The luma plane starts fully white; only the code's dark modules are drawn over it.
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        // The code is 40 pixels smaller than the shorter side, which leaves a 20-pixel margin. For
        // 640x480 it is 440 pixels square.
        int side = Math.min(size.width, size.height) - 40;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                if (qr.get(x, y)) frame[(y + 20) * size.width + x + 20] = 0;
        return frame;
    }

    @Test
    public void returnsTheTextOfTheCodeInFrontOfTheCamera() throws Exception {
        QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // a frame with no code keeps scanning
        byte[] blank = new byte[size.width * size.height * 3 / 2];
        // Uniform luma 200 carries no pattern, so nothing decodes and scanning must go on.
        Arrays.fill(blank, (byte) 200);
        shadowOf(camera).invokePreviewCallback(blank);
        assertFalse(activity.isFinishing());

        shadowOf(camera).invokePreviewCallback(frameShowing("PDR-00012345", size));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("PDR-00012345", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
