/*
 * End-to-end test of the unread-message dialog. A message saved locally must pop up when an
 * activity opens, be marked read locally when OK is pressed, and reach the local test server as
 * read. The static helpers talk to that server over plain HTTP from outside the app, to fetch a
 * token and to read back the message list, and they are public so other tests can reuse them.
 * setUp starts a seeded server on a fresh port for each test, and tearDown stops it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import app.core.AppState;
import app.prefs.EncryptedPreferences;
import it.fenletec.gea5.activities.reading.signature.SignatureActivity;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.smat.R;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private int port;
    private String base;

    @Before
    public void setUp() throws Exception {
        ActiveAndroid.initialize(ApplicationProvider.getApplicationContext());
        // Port 0 lets the server pick a free port, which it returns; the seed file fixes the data
        // it starts with.
        port = server.StandInServer.start(0, "stubs/server/seed.json");
        base = "http://127.0.0.1:" + port + "/";
    }

    @After
    public void tearDown() {
        server.StandInServer.stop(port);
    }

    /** Calls the stand-in server from outside the app: the body, when given, of the given content type. */
    public static String http(String method, String url, String contentType, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // With no token the request goes without an Authorization header, as the token request
        // itself needs.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setRequestProperty("Content-Type", contentType);
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException on an error status, so a failed call fails the test
        // instead of returning a body.
        try (InputStream is = c.getInputStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Reader mrossi's access token from the stand-in server at base. */
    public static String token(String base) throws Exception {
        // Password grant with the seeded reader's credentials; the token comes from the
        // access_token field of the JSON reply.
        return JsonParser.parseString(http("POST", base + "oauth/token", "application/x-www-form-urlencoded",
                "grant_type=password&username=mrossi&password=Letture2026&client_id=mobile-client-1&client_secret=mobile-secret-1", null))
                .getAsJsonObject().get("access_token").getAsString();
    }

    /** Whether the stand-in server at base holds message id as read. */
    public static boolean readOnServer(String base, String token, int id) throws Exception {
        for (JsonElement m : JsonParser.parseString(http("GET", base + "api/mobile/v2/messaggi", null, null, token))
                .getAsJsonObject().getAsJsonArray("data")) {
            if (m.getAsJsonObject().get("id").getAsInt() == id) return m.getAsJsonObject().get("flag_letto").getAsBoolean();
        }
        // An id missing from the list counts as not read.
        return false;
    }

    @Test
    public void unreadMessageIsShownOnAnyScreenAndSentAsReadOnOk() throws Exception {
        String token = token(base);
        Context ctx = ApplicationProvider.getApplicationContext();
        AppState.Dispositivo = new Dispositivo();
        // Points the app's REST calls at the local server.
        AppState.Dispositivo.rest_server = base;
        new EncryptedPreferences(ctx, ctx.getString(R.string.preference_gea)).putString("accessToken", token);
        Messaggio message = new Messaggio();
        message.id = 1;
        message.titolo = "Benvenuto";
        message.contenuto = "Giro di dicembre assegnato.";
        message.data_ora = new Date();
        message.save();

        // The signature screen is opened only as one screen among many; the dialog must appear on
        // it as on any other.
        Robolectric.buildActivity(SignatureActivity.class, new Intent(ctx, SignatureActivity.class)).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Giro di dicembre assegnato.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's pending main-thread work, after which the local record must already be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CommonsDAO.getMessaggioById(1).flag_letto);
        boolean read = false;
        // The server is told asynchronously, so it is polled up to 100 times, 50 ms apart: about
        // five seconds in all.
        for (int i = 0; i < 100 && !read; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            read = readOnServer(base, token, 1);
        }
        assertTrue(read);
    }
}
