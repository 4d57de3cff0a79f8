/*
 * Tests that PhotoPreviewActivity fetches a reading's photo over HTTP. Each test starts the server
 * from the seed file and stops it afterwards. The test uploads a 64x48 PNG as foto_1 of reading
 * 1001 with a fresh token. It then saves a local Lettura 1001, points
 * AppState.Dispositivo.rest_server at the server and stores the token in the app's encrypted
 * preferences. Finally it opens the preview for photo 1 and waits until the image view shows the
 * 64-pixel-wide bitmap with the progress bar gone.
 */
package it.fenletec.gea5.activities.reading.camera;

import static app.ui.BaseActivityTest.http;
import static it.fenletec.gea5.activities.activation.ActivationActivityTest.await;
import static app.ui.BaseActivityTest.token;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import app.core.AppState;
import app.prefs.EncryptedPreferences;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;

@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewActivityTest {

    private int port;
    private String base;

    @Before
    public void setUp() throws Exception {
        ActiveAndroid.initialize(ApplicationProvider.getApplicationContext());
        // Port 0 lets the server pick a free port. The bound port is returned and reused for base
        // and for stop.
        port = server.StandInServer.start(0, "stubs/server/seed.json");
        base = "http://127.0.0.1:" + port + "/";
    }

    @After
    public void tearDown() {
        // Stopping in @After frees the port even when the test fails.
        server.StandInServer.stop(port);
    }

    @Test
    public void downloadsTheReadingPhotoFromTheServer() throws Exception {
        // the server holds photo 1 of reading 1001, sent earlier with the reading
        String token = token(base);
        // The width of 64 is checked at the end. ImageIO builds the PNG on the JVM, without
        // Android graphics.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // The photo goes as Base64 under foto_1, in a JSON array entry with id 1001, on the
        // register endpoint.
        http("POST", base + "api/mobile/v2/letture/register", "application/json",
                "[{\"id\":1001,\"foto_1\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}]", token);

        Context ctx = ApplicationProvider.getApplicationContext();
        Lettura reading = new Lettura();
        reading.lettura_id = 1001;
        // The row is saved locally with the same id that the intent asks for.
        reading.save();
        AppState.Dispositivo = new Dispositivo();
        AppState.Dispositivo.rest_server = base;
        // The token that registered the photo is stored under accessToken, in the preference file
        // named by preference_gea.
        new EncryptedPreferences(ctx, ctx.getString(R.string.preference_gea)).putString("accessToken", token);

        Intent intent = new Intent(ctx, PhotoPreviewActivity.class)
                .putExtra("title", "Foto contatore").putExtra("letturaId", 1001).putExtra("photoIndex", 1);
        PhotoPreviewActivity activity = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();

        ImageView image = activity.findViewById(R.id.photoPreviewImage);
        // The check waits for a drawable instead of testing it right after setup.
        await(() -> image.getDrawable() != null);
        // A width of 64 shows that the server's image was shown and not some other drawable.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
