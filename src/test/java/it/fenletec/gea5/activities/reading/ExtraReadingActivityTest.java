/*
 * Drives the extra-reading screen end to end for a new customer. ReadingScreen.download restarts
 * the test server and runs the transmission, then ExtraReadingActivity is opened for ente 1, its
 * matricola and value fields are filled and a make is picked in the census fragment's spinner. The
 * first save must leave the upload list empty. The photo button's camera request is then answered
 * with a real JPEG written at the requested file name, and the second save closes the screen and
 * stores one LetturaExtra whose fields are checked one by one.
 */
package it.fenletec.gea5.activities.reading;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import app.core.AppState;
import app.core.AttributeNames;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.smat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExtraReadingActivityTest {

    @Test
    public void extraReadingOfNewCustomerIsSavedForUpload() throws Exception {
        // The contract's configuration and make catalogue come from the transmission run here, so
        // it must finish before the activity is built.
        ReadingScreen.download();

        // Opened from the navigation drawer as ViewPagerActivity.openExtraReading does.
        ExtraReadingActivity screen = Robolectric.buildActivity(ExtraReadingActivity.class, new Intent(ReadingScreen.app, ExtraReadingActivity.class).putExtra("ente_id", 1)).setup().get();
        // Running the posted main-looper work lets the fragments attach, so the census fragment's
        // view exists for the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.matricolaText)).setText("M900001");
        ((EditText) screen.findViewById(R.id.letturaText)).setText("00123");
        // The census part: the new meter's make, from the contract's catalogue.
        Spinner marca = screen.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.contentReadCensimentoCombo);
        // Selecting index 1 is what the final check expects to find stored as marca_nuova 1.
        marca.setSelection(1);

        // The contract asks for one photo: without it nothing is saved.
        screen.findViewById(R.id.saveButton).performClick();
        // The same query runs after the second save, so an empty list here shows that the first
        // save stored nothing.
        assertTrue(ReadingsDAO.getListExtraReadingsToUpload(true, 10, 0).isEmpty());

        // The handler is called with no view, and the shadow records the camera screen it starts
        // for a result.
        screen.onPhotoButtonClicked(null);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        String name = camera.getStringExtra("filename");
        // The file name is built from the typed matricola and photo slot 1, giving "M900001" plus
        // "_1.jpg".
        assertEquals("M900001_1.jpg", name);
        File photo = AppState.StorageEngine.getFile(ReadingScreen.app, AttributeNames.folder, name);
        // mkdirs is needed because the storage folder may not exist yet in a fresh test sandbox.
        photo.getParentFile().mkdirs();
        // A real 8x8 JPEG is written so that the saved record has actual image bytes to carry.
        try (FileOutputStream out = new FileOutputStream(photo)) { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
        // The callerid of 1 ties this result to photo slot 1, and it comes with the name and
        // absolute path of the file just written.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("callerid", 1).putExtra("fileName", name).putExtra("filePath", photo.getAbsolutePath()));
        screen.findViewById(R.id.saveButton).performClick();
        assertTrue(screen.isFinishing());

        List<LetturaExtra> toUpload = ReadingsDAO.getListExtraReadingsToUpload(true, 10, 0);
        assertEquals(1, toUpload.size());
        LetturaExtra extra = toUpload.get(0);
        assertEquals(1, extra.ente_id);
        assertEquals("M900001", extra.matricola);
        assertEquals("00123", extra.lettura);
        // terminale is never typed on the screen, so the 17 comes from the data that download()
        // set up.
        assertEquals(17, extra.terminale);
        assertEquals(1, extra.marca_nuova);
        assertEquals(1, extra.flag_foto_1);
        assertEquals(name, extra.foto_1_name);
        // The stored record carries the photo content itself, not only its name.
        assertNotNull(extra.foto_1);
    }
}
