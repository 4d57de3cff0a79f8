package it.fenletec.gea5.activities.reading;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.core.AppState;
import app.core.DeviceId;
import app.reading.ConfigurationResolver;
import app.reading.ReadingSessionState;
import app.rest.RestClient;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.*;
import it.fenletec.gea5.smat.R;

import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Test support: the stand-in server's seed stored as the download stores it, and the reading screen opened as its callers open it. */
class ReadingScreen {
    static final Context app = ApplicationProvider.getApplicationContext();
    private static ActivityController<ReadingActivity> screen;

    /** The seed list under key, parsed by the download's Gson; the table is emptied first, as the download tasks do. */
    static <T extends Model> List<T> seed(JsonObject seed, String key, Class<T[]> type) {
        CommonsDAO.clearTable(type.getComponentType());
        return Arrays.asList(RestClient.gson.fromJson(seed.get(key), type));
    }

    /** Stores the seed the way the download tasks do; configXml, when given, replaces the configuration's sections. */
    static void download(String configXml) throws Exception {
        ActiveAndroid.initialize(app);
        // A device that has done no work yet.
        for (Class<?> done : new Class<?>[]{Lettura.class, ActivityEntity.class, LetturaFoto.class, LetturaFirma.class, LetturaRilevazione.class})
            CommonsDAO.clearTable(done);
        JsonObject seed = JsonParser.parseReader(new FileReader("stubs/server/seed.json")).getAsJsonObject();
        List<Configurazione> configs = seed(seed, "configurazioni", Configurazione[].class);
        if (configXml != null) configs.get(0).config_xml = "<Views>" + configXml + "</Views>";
        CommonsDAO.createOrUpdate(configs, true);
        ConfigurationResolver.initCache();
        CommonsDAO.createOrUpdate(seed(seed, "appalti", Appalto[].class));
        CommonsDAO.createOrUpdate(seed(seed, "system", GeaSystem[].class));
        CommonsDAO.createOrUpdate(seed(seed, "enti", Ente[].class), true);
        CommonsDAO.createOrUpdate(seed(seed, "segnalazioni", Segnalazione[].class), true);
        CommonsDAO.createOrUpdate(seed(seed, "sotto_segnalazioni", SottoSegnalazione[].class), true);
        CommonsDAO.createOrUpdate(seed(seed, "letture_tipi", TipoRilevazione[].class), true);
        CommonsDAO.createOrUpdate(seed(seed, "cataloghi", Catalogo[].class), true);
        CommonsDAO.createOrUpdate(seed(seed, "locazioni", Locazione[].class), true);
        CommonsDAO.createOrUpdate(seed(seed, "contatori", Contatore[].class), true);
        CommonsDAO.createOrUpdate(seed(seed, "diagnostiche", Diagnostica[].class), false);
        CommonsDAO.createOrUpdate(seed(seed, "operazioni", ActivityOperation[].class), true);
        for (Magazzino m : seed(seed, "magazzino", Magazzino[].class)) m.save();
        for (MagazzinoConsumabili m : seed(seed, "magazzino_consumabili", MagazzinoConsumabili[].class)) m.save();
        CommonsDAO.createOrUpdateLetture(seed(seed, "letture", Lettura[].class));
        // The activated device, as ActivationActivity stores it.
        Dispositivo device = seed(seed, "devices", Dispositivo[].class).get(0);
        device.uid = new DeviceId(app).getDeviceUuid().toString();
        CommonsDAO.createOrUpdateDispositivo(device);
        AppState.mainActivity = app;
        AppState.loadAppContext(app);
    }

    /** Opens ReadingActivity on the linear list at the given position, as ReadingsListFragment does. */
    static ReadingActivity open(int position) {
        ReadingSessionState.readings = ReadingsDAO.getLinearListReading();
        Intent intent = new Intent(app, ReadingActivity.class);
        intent.putExtra("POSITION_LIST", position);
        intent.putExtra("MODE_NAVIGATION", true);
        if (screen != null) screen.pause().stop().destroy(); // the screen of the previous test is gone
        ActivityController<ReadingActivity> c = screen = Robolectric.buildActivity(ReadingActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** The text of the dialog on screen (title and message), or null. */
    static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        android.widget.TextView m = d.findViewById(android.R.id.message);
        android.widget.TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
        return (t != null ? t.getText() + ": " : "") + (m != null ? m.getText() : "");
    }

    /** The reading screen's current page. */
    static android.view.View page() {
        return ReadingSessionState.activityHandler.getView();
    }

    static void confirm(ReadingActivity screen) {
        screen.findViewById(R.id.readingContentBtnGps).performClick();
        idle();
    }

    /** Answers the chain's GPS step (no fix here) with a point picked on the map. */
    static void pickPointOnMap(ReadingActivity screen) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent map = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(map, android.app.Activity.RESULT_OK, new Intent().putExtra("target_lat", 45.0712).putExtra("target_long", 7.6879));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
