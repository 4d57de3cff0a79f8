package it.fenletec.gea5.activities.reading;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import app.reading.ReadingSessionState;

import it.fenletec.gea5.activities.activation.ActivationActivityTest;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.smat.R;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Test support: the device's work downloaded from the stand-in server by the program's transmission, and the reading screen opened as its callers open it. */
class ReadingScreen {
    static Application app;
    private static ActivityController<ReadingActivity> screen;
    private static int port;

    /** Starts the stand-in server on its seed, activates the device and runs the main menu's transmission. */
    static void download() throws Exception {
        // A server left from an earlier download is stopped first, so every test starts from the
        // seed and the port field names the running server.
        if (port > 0) StandInServer.stop(port);
        app = ApplicationProvider.getApplicationContext();
        port = ActivationActivityTest.startServer(app);
        ActivationActivityTest.transmit(app);
    }

    /** Opens ReadingActivity on the linear list at the given position, as ReadingsListFragment does. */
    static ReadingActivity open(int position) {
        // The screen reads its list from the session state, so it is reloaded from the database
        // after each download; a list kept from an earlier test would hold rows that no longer
        // exist.
        ReadingSessionState.readings = ReadingsDAO.getLinearListReading();
        Intent intent = new Intent(app, ReadingActivity.class);
        intent.putExtra("POSITION_LIST", position);
        intent.putExtra("MODE_NAVIGATION", true);
        if (screen != null) screen.pause().stop().destroy(); // the screen of the previous test is gone
        ActivityController<ReadingActivity> c = screen = Robolectric.buildActivity(ReadingActivity.class, intent).setup();
        // Setup leaves posted work on the main looper; running it here builds the first page's
        // sections before the caller looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** The text of the dialog on screen (title and message), or null. */
    static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so only a showing dialog counts.
        if (d == null || !d.isShowing()) return null;
        android.widget.TextView m = d.findViewById(android.R.id.message);
        android.widget.TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
        // Title "Attenzione" with message "X" gives "Attenzione: X"; with no title the message
        // stands alone, and with neither the result is "".
        return (t != null ? t.getText() + ": " : "") + (m != null ? m.getText() : "");
    }

    /** The view of the current page's section at index i, in the configuration's order. */
    static android.view.View section(int i) {
        return ReadingSessionState.activityHandler.getChildFragmentManager().getFragments().get(i).getView();
    }

    /** The reading screen's current page. */
    static android.view.View page() {
        return ReadingSessionState.activityHandler.getView();
    }

    /**
     * Presses the button that starts the confirmation chain, then runs what it posted, so the
     * dialog it may stop at is on screen for dialogText.
     */
    static void confirm(ReadingActivity screen) {
        screen.findViewById(R.id.readingContentBtnGps).performClick();
        idle();
    }

    /** Takes the meter photo (the configuration's photo 1) as the camera screen returns it; returns its file. */
    static File takePhoto(ReadingActivity screen) throws Exception {
        page().findViewById(R.id.contentReadPhotoBtnCamera).performClick();
        idle();
        // The camera button may first ask for confirmation; its positive answer is taken so the
        // camera screen is started.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The file is named as the screen expects photo 1 of the current reading, and its name and
        // path come back as the camera result with caller id 1.
        File photo = new File(app.getFilesDir(), "foto_" + ReadingSessionState.getCurrentReading().lettura_id + "_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write(new byte[6000]); }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("callerid", 1)
                .putExtra("fileName", photo.getName()).putExtra("filePath", photo.getPath()));
        idle();
        return photo;
    }

    /** Answers the chain's GPS step (no fix here) with a point picked on the map. */
    static void pickPointOnMap(ReadingActivity screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent map = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picked point comes back as the map's result; its latitude ends up in the reading's
        // latitudine.
        shadowOf(screen).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("target_lat", 45.0712).putExtra("target_long", 7.6879));
        idle();
    }

    /**
     * Clicks and results post work to the main looper; their effects show only after this runs it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
