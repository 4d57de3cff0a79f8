/*
 * Drives SignatureActivity under Robolectric in two tests. One draws a stroke on the signature pad
 * and confirms it, then checks the result extras and the saved image. The other cancels an
 * untouched pad and checks for a canceled result. setUp initializes ActiveAndroid before each test
 * builds an activity.
 */
package it.fenletec.gea5.activities.reading.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import it.fenletec.gea5.smat.R;

@RunWith(RobolectricTestRunner.class)
public class SignatureActivityTest {

    @Before
    public void setUp() {
        // Runs before each test so the ORM has its database before any activity is built.
        ActiveAndroid.initialize(ApplicationProvider.getApplicationContext());
    }

    /**
     * Sends one touch event of the given action at (x, y), using the current uptime as both down
     * time and event time. The event is recycled once the dispatch returns.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void drawnSignatureIsSavedWithTimestampedNameAndReturned() {
        // "filename" is the base name the activity extends into the saved file's name.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SignatureActivity.class)
                .putExtra("filename", "firma_1001.jpg")
                .putExtra("addcustomoverlay", "Mario Rossi");
        ActivityController<SignatureActivity> controller = Robolectric.buildActivity(SignatureActivity.class, intent).setup().visible();
        SignatureActivity activity = controller.get();

        View pad = activity.findViewById(R.id.signature_view);
        // Fixing the pad at 400 by 200 is what makes 400 the expected width of the saved bitmap
        // checked at the end.
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 400, 200);
        // Down, move and up trace one stroke across the pad, so it is not empty when confirmed.
        touch(pad, MotionEvent.ACTION_DOWN, 20, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 200, 150);
        touch(pad, MotionEvent.ACTION_UP, 380, 60);

        activity.findViewById(R.id.signatureBtnConfirm).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        String fileName = result.getStringExtra("fileName");
        // The saved name gains a group of 8 digits and a group of 6 digits before ".jpg". The
        // first argument prints the actual name if the match fails.
        assertTrue(fileName, fileName.matches("firma_1001_\\d{8}_\\d{6}\\.jpg"));
        File file = new File(result.getStringExtra("filePath"));
        assertTrue(file.exists());
        Bitmap saved = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertNotNull(saved);
        assertEquals(400, saved.getWidth());
    }

    @Test
    public void cancelWithEmptyPadEndsWithoutResult() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SignatureActivity.class);
        // Built with no extras and never touched, so the pad stays empty.
        SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();

        activity.findViewById(R.id.signatureBtnCancel).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
