/*
 * Runs the app from its launcher intent through every activity start that follows. Each round
 * builds the queued activities, idles the main looper so their posted work runs, and collects the
 * activities started meanwhile. The loop ends with the first round that starts none. The server
 * addresses are passed as system properties pointing at the local server, set before the launcher
 * activity is built.
 */
package it.fenletec.gea5.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * The README start command: starts the stand-in server, then the manifest's launcher activity
 * under the manifest's application (GeaApplication), and every screen the program opens after it;
 * leaves the screen reached as screen.png and its visible texts in screen.txt, in the folder
 * given as -Dstart=FOLDER (runs only when it is given).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        // Without -Dstart the test is skipped rather than failed.
        Assume.assumeTrue(System.getProperty("start") != null);
        // start returns the port the server listens on, which is built into the base URL.
        String base = "http://127.0.0.1:" + StandInServer.start(0, "stubs/server/seed.json") + "/";
        System.setProperty("gea.activation_server", base);
        System.setProperty("gea.check_server", base + "api/");
        Application app = ApplicationProvider.getApplicationContext();
        // the user allows every permission the app asks for
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Activity top = null;
        List<Intent> started = new ArrayList<>();
        // The first round holds only the launcher intent.
        started.add(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (!started.isEmpty()) {
            for (Intent intent : started) {
                // Intents without a component are skipped. Every built activity replaces top, so
                // top ends as the last activity built in the final round that built any.
                if (intent.getComponent() != null)
                    top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            }
            // Idling runs the work the new activities posted, which may start further activities.
            shadowOf(Looper.getMainLooper()).idle();
            started.clear();
            // Inserting each intent at index 0 reverses the order in which getNextStartedActivity
            // returns them, so the next round builds them in that reversed order.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
                started.add(0, next);
        }
        File out = new File(System.getProperty("start"));
        // Creates the output folder and any missing parents.
        out.mkdirs();
        View screen = top.getWindow().getDecorView();
        // Sized to the decor view's laid-out width and height. The class's NATIVE graphics mode
        // makes the draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter text = new PrintWriter(new File(out, "screen.txt"), "UTF-8")) {
            // The first line names the activity class reached; the view texts follow in tree
            // order.
            text.println(top.getClass().getName());
            texts(screen, text);
            // A dialog draws in its own window, not the activity's decor view, so a showing
            // dialog's texts are appended separately.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
                texts(dialog.getWindow().getDecorView(), text);
        }
    }

    /**
     * Walks the view tree depth first, writing the text of each visible TextView. It falls back to
     * the hint when the text is empty. A view that is not VISIBLE is skipped together with all its
     * children.
     */
    private static void texts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            // The hint may be null or empty, in which case nothing is written for the view.
            if (text != null && text.length() > 0)
                out.println(text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
