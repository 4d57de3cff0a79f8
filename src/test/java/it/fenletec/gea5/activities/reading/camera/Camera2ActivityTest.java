/*
 * Tests Camera2Activity's confirm path without camera hardware. The activity is built with title,
 * callerid, file name and overlay extras, and a 640x480 JPEG is placed in its private photoData
 * field as if the camera had delivered it. Clicking confirm must finish the screen with RESULT_OK,
 * echo the callerid, return a time-stamped file name and write a file. That file must be a
 * portrait image, taller than the shot was wide.
 */
package it.fenletec.gea5.activities.reading.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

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
public class Camera2ActivityTest {

    @Before
    public void setUp() {
        // Runs before each build, so ActiveAndroid is ready when the activity starts.
        ActiveAndroid.initialize(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void confirmedShotIsSavedPortraitWithOverlaysAndReturnedToTheCaller() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), Camera2Activity.class)
                .putExtra("title", "Foto contatore").putExtra("photores", 0).putExtra("callerid", 2)
                .putExtra("filename", "foto_1001_2.jpg").putExtra("addtimestampoverlay", true)
                .putExtra("addcustomoverlay", "Terminale 17");
        Camera2Activity activity = Robolectric.buildActivity(Camera2Activity.class, intent).setup().get();
        assertEquals("Foto contatore", ((TextView) activity.findViewById(R.id.cameraLabelTile)).getText().toString());

        // the host camera delivers a 640x480 JPEG shot
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The field is set by reflection using its name as a string, so renaming photoData breaks
        // this test at runtime, not at compile time.
        ReflectionHelpers.setField(activity, "photoData", jpeg.toByteArray());

        activity.findViewById(R.id.cameraBtnConfirm).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(2, result.getIntExtra("callerid", 0));
        // The name must be the requested base name, an underscore, eight digits, an underscore,
        // six digits and ".jpg".
        assertTrue(result.getStringExtra("fileName").matches("foto_1001_2_\\d{8}_\\d{6}\\.jpg"));
        File saved = new File(result.getStringExtra("filePath"));
        assertTrue(saved.exists());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the dimensions are read and no pixels are decoded.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getAbsolutePath(), size);
        // turned to portrait, with bands added above and below for the overlay text
        assertEquals(480, size.outWidth);
        assertTrue(size.outHeight > 640);
    }
}
