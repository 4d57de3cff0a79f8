package browse;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import app.core.AppState;
import it.fenletec.gea5.BuildConfig;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetooth;
import app.reading.ReadingSessionState;
import app.rest.RestClient;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Lavorazione;
import it.fenletec.gea5.db.entities.Lettura;

import static org.robolectric.Shadows.shadowOf;

/** Reader 7's work as the download stores it: the stand-in server's seed through the app's Gson and DAO. */
final class BrowseSeed {
    static Context load() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        ActiveAndroid.initialize(app);
        try { WalkBySdk.getContext(); } catch (RuntimeException notYet) { // as GeaApplication does
            WalkBySdk.with(app, true, new WalkByBluetooth(app, BuildConfig.radioModel, null));
        }
        AppState.Filters.clearAll();
        AppState.OldFilters.clearAll();
        ReadingSessionState.reset();
        ReadingSessionState.loadedCount = 0;
        JsonObject seed = JsonParser.parseReader(new FileReader("stubs/server/seed.json")).getAsJsonObject();
        CommonsDAO.createOrUpdate(list(seed, "enti", Ente.class), true);
        CommonsDAO.createOrUpdate(list(seed, "appalti", Appalto.class));
        CommonsDAO.createOrUpdate(list(seed, "lavorazioni", Lavorazione.class), true);
        JsonArray mine = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("letture")) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("_letturista_id").getAsInt() == 7 && !"NUL".equals(l.get("stato").getAsString())) mine.add(l);
        }
        JsonObject o = new JsonObject();
        o.add("letture", mine);
        CommonsDAO.createOrUpdateLetture(list(o, "letture", Lettura.class));
        return app;
    }

    static <T> List<T> list(JsonObject seed, String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(key)) out.add(RestClient.gson.fromJson(e, type));
        return out;
    }

    /** Lets worker threads and AsyncTasks finish and runs what they post to the main thread. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
