package it.fenletec.gea5.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;

import app.core.AppState;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestReceiverTest {

    @Test
    public void telereadingBroadcastIsStoredOnTheOpenReading() {
        Context context = ApplicationProvider.getApplicationContext();
        ActiveAndroid.initialize(context);
        AppState.mainActivity = context;
        Appalto appalto = new Appalto();
        appalto.appalto_id = 7;
        appalto.fornitura = appalto.periodicita = appalto.pattern_in = appalto.pattern_out = "";
        CommonsDAO.createOrUpdate(appalto);
        Lettura l = new Lettura();
        l.appalto_id = 7;
        l.lettura_id = 5;
        l.matricola = "AMR1";
        l.stato = "CAR";
        l.fornitura = "A";
        LetturaRilevazione r = new LetturaRilevazione();
        r.let_lettura_id = 5;
        r.rilevazione_id = 1;
        r.tipo_rilevazione = "Cr";
        l.Rilevazioni.add(r);
        ReadingsDAO.saveLettura(l);

        context.sendBroadcast(new Intent("it.gestsrl.amrgest.AMR_MESSAGE").putExtra("Status", "OK")
                .putExtra("Matricola", "AMR1").putExtra("Lettura", 321).putExtra("Data", "20261212").putExtra("Ora", "101500"));
        shadowOf(Looper.getMainLooper()).idle();

        Lettura saved = ReadingsDAO.getLetturaById(5);
        assertEquals("LET", saved.stato);
        assertEquals(1, saved.telelettura);
        assertEquals("[TELELETTURA]", saved.nota);
        assertEquals("321", saved.Rilevazioni.get(0).lettura);
    }
}
