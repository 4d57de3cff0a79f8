package it.fenletec.gea5.activities.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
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
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.smat.R;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    private int port;

    @After
    public void stopServer() {
        server.StandInServer.stop(port);
    }

    private static String http(String method, String url, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream is = c.getInputStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean readOnServer(String base, String token, int id) throws Exception {
        for (JsonElement m : JsonParser.parseString(http("GET", base + "api/mobile/v2/messaggi", null, token))
                .getAsJsonObject().getAsJsonArray("data")) {
            if (m.getAsJsonObject().get("id").getAsInt() == id) return m.getAsJsonObject().get("flag_letto").getAsBoolean();
        }
        return false;
    }

    @Test
    public void aMessageOpenedFromTheListIsMarkedReadOnTheServer() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        ActiveAndroid.initialize(ctx);
        port = server.StandInServer.start(0, "stubs/server/seed.json");
        String base = "http://127.0.0.1:" + port + "/";
        String token = JsonParser.parseString(http("POST", base + "oauth/token",
                "grant_type=password&username=mrossi&password=Letture2026&client_id=mobile-client-1&client_secret=mobile-secret-1", null))
                .getAsJsonObject().get("access_token").getAsString();
        AppState.Dispositivo = new Dispositivo();
        AppState.Dispositivo.rest_server = base;
        new EncryptedPreferences(ctx, ctx.getString(R.string.preference_gea)).putString("accessToken", token);
        Messaggio message = new Messaggio();
        message.id = 2;
        message.titolo = "Avviso a tutti";
        message.contenuto = "Chiusura sede venerdì.";
        message.data_ora = new Date();
        message.flag_letto = false;
        message.save();

        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        ListView list = messages.findViewById(R.id.messagesList);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Chiusura sede venerdì.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(CommonsDAO.getMessaggioById(2).flag_letto);
        boolean read = false;
        for (int i = 0; i < 100 && !read; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            read = readOnServer(base, token, 2);
        }
        assertTrue(read);
    }
}
