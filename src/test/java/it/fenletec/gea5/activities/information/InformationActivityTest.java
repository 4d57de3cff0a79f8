/*
 * Checks that InformationActivity shows the device and reader held in AppState. The test fills
 * AppState.Dispositivo and AppState.Letturista before building the activity, because the screen
 * reads them during setup, and then compares each label's text. The ftp and crash-report server
 * strings are semicolon-separated. The expected labels show that the screen splits them into
 * parts, shows only the first two crash fields, and builds the update server from rest_server.
 */
package it.fenletec.gea5.activities.information;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.AppState;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.smat.R;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

    /**
     * Reads a label's current text. The cast throws ClassCastException if the id names a view that
     * is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDeviceTheServersAndTheReader() {
        // Initialises ActiveAndroid on the test application before any entity is built or the
        // activity touches the database.
        ActiveAndroid.initialize(ApplicationProvider.getApplicationContext());
        AppState.Dispositivo = new Dispositivo();
        AppState.Dispositivo.uid = "uid-0001";
        AppState.Dispositivo.dispositivo_id = 1;
        AppState.Dispositivo.rest_server = "http://127.0.0.1:8088/";
        AppState.Dispositivo.ftp_server = "127.0.0.1;foto";
        // Three semicolon-separated fields: server with path, user and password. The assertions
        // below expect the first two on screen and never the third.
        AppState.Dispositivo.crash_report_server = "127.0.0.1/crash;crash-user;crash-pass";
        AppState.Letturista = new Letturista();
        AppState.Letturista.letturista_numero = 17;
        AppState.Letturista.letturista_nome = "Mario Rossi";

        Activity info = Robolectric.buildActivity(InformationActivity.class).setup().get();

        assertEquals("uid-0001", text(info, R.id.infoDeviceIdLabel));
        assertEquals("http://127.0.0.1:8088/", text(info, R.id.infoServerLabel));
        assertEquals("127.0.0.1", text(info, R.id.infoFtpServerLabel));
        assertEquals("foto", text(info, R.id.infoUsernameLabel));
        assertEquals("127.0.0.1/crash", text(info, R.id.infoCrashReportServer));
        assertEquals("crash-user", text(info, R.id.infoCrashReportUsernameLabel));
        // Worked example: rest_server already ends in a slash, and adding updates/ gives the
        // expected text. So the screen must not insert another separator.
        assertEquals("http://127.0.0.1:8088/updates/", text(info, R.id.infoUpdateServer));
        // Numeric fields appear as decimal strings: dispositivo_id 1 shows as "1" and
        // letturista_numero 17 as "17".
        assertEquals("1", text(info, R.id.infoDispositivoId));
        assertEquals("17", text(info, R.id.infoTerminale));
        assertEquals("Mario Rossi", text(info, R.id.infoLetturista));
    }
}
