/*
 * Tests the CameraActivity path built on android.hardware.Camera. Setup must open the camera and
 * start the preview, which the Robolectric shadow reports. The test then calls onPictureTaken
 * itself with a 640x480 JPEG, expects the confirm panel to appear, and clicks confirm. The
 * activity must then finish with RESULT_OK, echo callerid 1 and return a time-stamped file name
 * whose file exists.
 */
package it.fenletec.gea5.activities.reading.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

import it.fenletec.gea5.smat.R;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Before
    public void setUp() {
        ActiveAndroid.initialize(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void pictureFromTheCameraIsConfirmedSavedAndReturned() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CameraActivity.class)
                .putExtra("title", "Foto contatore").putExtra("callerid", 1)
                .putExtra("filename", "foto_1001_1.jpg").putExtra("addtimestampoverlay", true);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // The private camera field is read by reflection, and its shadow shows that the preview
        // started during setup.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The callback is called with the same camera object, as the hardware would call it.
        activity.onPictureTaken(jpeg.toByteArray(), camera);
        // The confirm button clicked next belongs to this panel, so the panel has to be visible
        // first.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraConfirmPanel).getVisibility());

        activity.findViewById(R.id.cameraBtnConfirm).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra("callerid", 0));
        // The base name must be followed by an underscore, eight digits, an underscore, six digits
        // and ".jpg".
        assertTrue(result.getStringExtra("fileName").matches("foto_1001_1_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(new File(result.getStringExtra("filePath")).exists());
    }
}
