/*
 * Runs the synchronisation tasks the way the sync screen does, through a ChainRunner, against a
 * local HTTP server that StandInServer starts for each test from a seed file. Setup activates the
 * device, logs in and keeps the encrypted preferences that hold the tokens. Most tests then call
 * downloadWork to fill the database, change local rows and run an upload task. Results are read
 * from each task's getResult, polled by await, and checked against the database and the server's
 * replies. For a refused token refresh they are also checked against the logout dialog and the
 * next started activity.
 */
package app.sync;

import static it.fenletec.gea5.activities.activation.ActivationActivityTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.core.AppState;
import app.prefs.EncryptedPreferences;
import app.rest.ActivationApi;
import app.rest.ChainRunner;
import app.rest.GeaApi;
import app.rest.RestClient;
import app.ui.BaseActivity;
import app.ui.dialogs.TaskProgressDialog;
import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaFirma;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.smat.R;
import server.StandInServer;
import state.DoneState;
import state.ErrorState;
import state.SuccessState;
import state.UnauthorizedState;

/**
 * The transmission jobs, run as the sync screen runs them (a ChainRunner over SyncTasks) against
 * the stand-in server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TransmissionTest {
    /**
     * Bare BaseActivity subclass that hosts the tasks and the progress dialog; it is also set as
     * AppState.mainActivity.
     */
    public static class Host extends BaseActivity {
    }

    /**
     * Port returned by StandInServer.start, used in every URL and to stop that server after the
     * test.
     */
    private int port;
    private Host host;
    private EncryptedPreferences prefs;

    @Before
    public void activateAndLogIn() throws Exception {
        // Each test gets a server filled from the seed JSON, so the counts asserted below come
        // from that seed.
        port = StandInServer.start(0, "stubs/server/seed.json");
        ActiveAndroid.initialize(ApplicationProvider.getApplicationContext());
        host = Robolectric.buildActivity(Host.class).setup().get();
        AppState.mainActivity = host;
        // The activation client is built directly on the local server URL, since no device is
        // active yet.
        ActivationApi central = RestClient.createServiceForUrl(host, "http://127.0.0.1:" + port + "/", ActivationApi.class, false);
        // The activated device is kept in AppState.Dispositivo; the logout test saves it so that
        // its deletion can be counted.
        AppState.Dispositivo = central.activateCentral("test-uid", "ACT-2026-0001").execute().body().data;
        // The tokens the tests later read from or overwrite in prefs come from this login.
        assertTrue(RestClient.login(host, "mrossi", "Letture2026"));
        // Preferences under the preference_gea name; accessToken, refreshToken and fcmToken are
        // read and written through them.
        prefs = new EncryptedPreferences(host, host.getString(R.string.preference_gea));
    }

    @After
    public void stopServer() {
        StandInServer.stop(port);
    }

    /** Runs the tasks in a chain and waits until the last one ends or the chain stops. */
    private void run(SyncTask... tasks) throws InterruptedException {
        // The listener ignores progress; completion is observed through await instead.
        new ChainRunner(Arrays.asList(tasks), (task, state) -> { }).start();
        await(tasks);
    }

    /**
     * Polls up to 2000 times, calling settle and sleeping 10 ms between rounds, so it waits at
     * least about 20 s before giving up without failing; the assertions that follow then report
     * the missing result. It stops early when any task reports UnauthorizedState, which ends the
     * chain, or when the last task has a DoneState result, which relies on the tasks ending in
     * order.
     */
    private static void await(SyncTask... tasks) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            settle();
            boolean stopped = false;
            for (SyncTask t : tasks)
                stopped |= t.getResult() instanceof UnauthorizedState;
            if (stopped || tasks[tasks.length - 1].getResult() instanceof DoneState) return;
            Thread.sleep(10);
        }
    }

    /**
     * Fails unless the result is a SuccessState, naming the task together with its DoneState
     * message, or with the raw result when it is not a DoneState.
     */
    private static void assertSucceeded(SyncTask... tasks) {
        for (SyncTask t : tasks)
            assertTrue(t.getName() + ": " + (t.getResult() instanceof DoneState ? ((DoneState) t.getResult()).getMessage() : t.getResult()),
                    t.getResult() instanceof SuccessState);
    }

    private void downloadWork() throws InterruptedException {
        // One task per kind of data, with ReadingsSyncTask last, so await waits until it has ended
        // after the rest of the chain.
        SyncTask[] tasks = {
                new LetturistaDownloadTask(host, "letturista", ""), new AppaltiDownloadTask(host, "appalti", ""),
                new CatalogoDownloadTask(host, "cataloghi", ""), new CategorieCatalogoDownloadTask(host, "categorie_cataloghi", ""),
                new ConfigDownloadSync(host, "configurazioni", ""), new ConfigurazioneCensimentoPreseDownloadTask(host, "ccp", ""),
                new CounterDownloadSync(host, "contatori", ""), new DiagnosticsDownloadSync(host, "diagnostiche", ""),
                new EntityDownloadSync(host, "enti", ""), new SealDownloadSync(host, "fascette", ""),
                new ProcessingDownloadSync(host, "lavorazioni", ""), new LocazioneDownloadTask(host, "locazioni", ""),
                new MagazzinoDownloadTask(host, "magazzino", ""), new MagazzinoConsumabiliDownloadTask(host, "mc", ""),
                new MessagesDownloadTask(host, "messaggi", ""), new ActivityOperationsDownloadTask(host, "operazioni", ""),
                new PuntiErogazioneSyncTask(host, "punti_presa", ""), new SegnalazioniDownloadTask(host, "segnalazioni", ""),
                new SottoSegnalazioniDownloadTask(host, "sotto_segnalazioni", ""), new GeaSystemDownloadTask(host, "system", ""),
                new TipoRilevazioneDownloadTask(host, "tipi_rilevazione", ""), new CaricoTerminaleDownloadTask(host, "carichi", ""),
                new FormDownloadSync(host, "form", ""), new AlertsDownloadTask(host, "alert", ""),
                new ReadingsSyncTask(host, "letture", "", false)};
        run(tasks);
        assertSucceeded(tasks);
    }

    @Test
    public void downloadsTheWorkIntoTheDatabaseAndAcknowledgesIt() throws Exception {
        downloadWork();
        // The counts come from the seed: seven readings, two entities, three configurations and
        // reader number 17.
        assertEquals(7, new Select().from(Lettura.class).count());
        assertEquals(2, new Select().from(Ente.class).count());
        assertEquals(3, new Select().from(Configurazione.class).count());
        assertEquals(17, AppState.Letturista.letturista_numero);
        // acknowledged readings are not offered again without refresh
        assertEquals(0, (int) RestClient.createService(host, GeaApi.class).countLetture(false).execute().body().data);
    }

    @Test
    public void failedSupplyPointCountKeepsTheDownloadedSupplyPoints() throws Exception {
        downloadWork();
        // Snapshot of the supply and delivery points after a full download; both must be present
        // for the test to mean anything.
        int points = new Select().from(PuntoPresa.class).count();
        int deliveries = new Select().from(PuntoErogazione.class).count();
        assertTrue(points > 0 && deliveries > 0);
        StandInServer.stop(port);                   // offline: the count request fails
        SyncTask again = new PuntiErogazioneSyncTask(host, "punti_presa", "");
        run(again);
        // The failed count ends the task in ErrorState and leaves both tables as they were, so
        // nothing is cleared before the count succeeds.
        assertTrue(again.getResult() instanceof ErrorState);
        assertEquals(points, new Select().from(PuntoPresa.class).count());
        assertEquals(deliveries, new Select().from(PuntoErogazione.class).count());
    }

    /**
     * Writes a four-byte file named after the reading and photo index and saves a LetturaFoto for
     * it; foto_id is letturaId times 10 plus the index, so reading 1006 photo 2 gets 10062. The
     * cast to byte keeps only the low eight bits of the reading id, and the check at the end of
     * the upload test applies the same cast.
     */
    private static LetturaFoto photo(Host host, int letturaId, int index) throws Exception {
        File file = new File(host.getFilesDir(), letturaId + "_" + index + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) letturaId, (byte) index});
        }
        LetturaFoto foto = new LetturaFoto();
        foto.foto_id = letturaId * 10L + index;
        foto.lettura_id = letturaId;
        foto.indice_foto = index;
        foto.nome_file = file.getName();
        foto.percorso_file = file.getAbsolutePath();
        foto.save();
        return foto;
    }

    @Test
    public void uploadsDoneReadingsWithPhotosAndSignatureFiveAPageThenChecksThem() throws Exception {
        downloadWork();
        // Readings up to 1006, six of the seven seeded ones, are marked LET and E so the job
        // treats them as done and due to be sent.
        List<Lettura> letture = new Select().from(Lettura.class).where("lettura_id <= ?", 1006).execute();
        for (Lettura l : letture) {
            l.stato = "LET";
            l.lettura_eseguita = "E";
            l.save();
        }
        photo(host, 1001, 1);
        photo(host, 1006, 2);
        // The same file serves as a photo of 1002 and as its signature.
        LetturaFoto signed = photo(host, 1002, 1);
        LetturaFirma firma = new LetturaFirma();
        firma.lettura_id = 1002;
        firma.nome_file = signed.nome_file;
        firma.percorso_file = signed.percorso_file;
        firma.save();

        SyncTask job = new ReadingsUploadJob(host, "letture-upload", "", false, true);
        run(job);
        assertSucceeded(job);
        // The summary must count six registered and none ignored, in error or to resend.
        assertTrue(((SuccessState) job.getResult()).getMessage(), ((SuccessState) job.getResult()).getMessage()
                .startsWith("Record registrati con successo: 6.\nRecord ignorati perché già registrati: 0.\nRecord in errore: 0.\nRecord da ritrasmettere: 0."));
        // After the job each sent reading is in state SPE and no photo remains with inviato 0.
        assertEquals(6, new Select().from(Lettura.class).where("stato = ?", "SPE").count());
        assertEquals(0, new Select().from(LetturaFoto.class).where("inviato = ?", 0).count());
        // the server got the photo itself: it serves back the bytes written above
        Request get = new Request.Builder().url("http://127.0.0.1:" + port + "/api/mobile/letture/1006/photos/2")
                .header("Authorization", "Bearer " + prefs.getString("accessToken", "")).build();
        // The photo of 1006 is fetched back over HTTP with the current access token and must match
        // the bytes written by photo().
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 1006, 2}, new OkHttpClient().newCall(get).execute().body().bytes());
    }

    @Test
    public void readingTheServerRefusesStaysToSendAndTheJobReportsIt() throws Exception {
        downloadWork();
        Lettura foreign = new Lettura();
        // 2001 is not among the seeded readings, and the server refuses it.
        foreign.lettura_id = 2001;
        foreign.stato = "LET";
        foreign.lettura_eseguita = "E";
        foreign.save();

        SyncTask job = new ReadingsUploadJob(host, "letture-upload", "", false, true);
        run(job);
        // The job ends in ErrorState with one record in error, and the refused reading stays LET.
        assertTrue(job.getResult() instanceof ErrorState);
        assertTrue(((ErrorState) job.getResult()).getMessage().contains("Record in errore: 1."));
        assertEquals("LET", ReadingsDAO.getLetturaById(2001).stato);
    }

    @Test
    public void uploadsExtraReadingsSupplyPointsActivitiesRadioDataWarehouseAndReadMessages() throws Exception {
        // One pending row of each kind is prepared: an extra reading, a modified supply point, an
        // activity, a radio record, an installed warehouse item and a message marked read.
        downloadWork();
        LetturaExtra extra = new LetturaExtra();
        extra.ente_id = 1;
        extra.lettura = "123";
        extra.save();
        PuntoPresa presa = PreseDAO.getPuntoPresaById("PP-0001");
        presa.modificato = true;
        presa.save();
        Attivita attivita = new Attivita();
        attivita.uuid = "act-1";
        attivita.act_value = "Positivo";
        attivita.act_type = "C";
        attivita.act_name = "esito";
        attivita.entita_tipo = "lettura";
        attivita.entita_id = "1001";
        attivita.save();
        RadioDato radio = new RadioDato();
        radio.uuid = "radio-1";
        radio.matricola_radio = "R001";
        radio.chiave = "VOLUME";
        radio.valore = "12.5";
        radio.fabbricante = "Maddalena";
        radio.dataora_rilevazione = "2026-12-12 10:00:00";
        radio.save();
        Magazzino item = new Select().from(Magazzino.class).where("magazzino_id = ?", 1).executeSingle();
        item.stato = Magazzino.STATO_INSTALLATO;
        item.save();
        Messaggio message = new Select().from(Messaggio.class).where("id = ?", 1).executeSingle();
        message.flag_letto = true;
        message.save();

        SyncTask[] uploads = {new ExtraReadingsUploadTask(host, "letture-extra-upload", ""),
                new SupplyPointUploadSync(host, "prese", ""), new ActivityUploadSync(host, "attivita", ""),
                new RadioDataUploadSync(host, "radiodati", ""), new MagazzinoUploadTask(host, "update-magazzino", ""),
                new MessageUploadSync(host, "update-messaggi", "")};
        run(uploads);
        assertSucceeded(uploads);
        // Each success message reports one record; the warehouse task's message is not checked.
        assertEquals("1 record registrati con successo.", ((SuccessState) uploads[0].getResult()).getMessage());
        assertEquals("1 punti presa sincronizzati con successo.", ((SuccessState) uploads[1].getResult()).getMessage());
        assertEquals("1 attività sincronizzate con successo.", ((SuccessState) uploads[2].getResult()).getMessage());
        assertEquals("1 radio dati sincronizzati con successo.", ((SuccessState) uploads[3].getResult()).getMessage());
        assertEquals("1 messaggi sincronizzati con successo.", ((SuccessState) uploads[5].getResult()).getMessage());
        // After upload the extra readings are deleted, the activity and the radio record are
        // marked sent, and the installed warehouse item is removed.
        assertEquals(0, new Select().from(LetturaExtra.class).count());
        assertTrue(new Select().from(Attivita.class).<Attivita>executeSingle().inviato);
        assertEquals(1, new Select().from(RadioDato.class).<RadioDato>executeSingle().inviato);
        assertNull(new Select().from(Magazzino.class).where("magazzino_id = ?", 1).executeSingle());
    }

    @Test
    public void cancelledReadingsAreRemoved() throws Exception {
        downloadWork();
        Lettura cancelled = new Lettura();
        cancelled.lettura_id = 1008;
        // Reading 1008 in state ASS exists only locally.
        cancelled.stato = "ASS";
        cancelled.save();
        prefs.putString("fcmToken", "token-1");
        new EncryptedPreferences(host, host.getPackageName() + "_preferences_crypt").putBoolean("pref_first_activation", true);

        SyncTask task = new FcmTokenSyncTask(host, "aborted-reading", "", false);
        run(task);
        assertSucceeded(task);
        // The FcmTokenSyncTask run deletes reading 1008 and leaves the seven downloaded readings.
        assertNull(ReadingsDAO.getLetturaById(1008));
        assertEquals(7, new Select().from(Lettura.class).count());
    }

    @Test
    public void terminalNumberTheServerRefusesIsRolledBack() throws Exception {
        downloadWork();
        AppState.Letturista.letturista_id = 8; // another reader: the server refuses the change
        // Asks to change the terminal number from the downloaded 17 to 42.
        SyncTask change = new LetturistaNumberUploadTask(host, "numero", "", 42);
        run(change);
        assertTrue(change.getResult() instanceof ErrorState);
        // the network thread rolls the number back just after it publishes the error
        for (int i = 0; i < 100 && AppState.Letturista.letturista_numero != 17; i++) Thread.sleep(10);
        // The loop above waits up to 100 rounds of 10 ms for the rollback to 17.
        assertEquals(17, AppState.Letturista.letturista_numero);
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallRepeated() throws Exception {
        // The refresh token is kept so the test can see it replaced after the refresh.
        String oldRefresh = prefs.getString("refreshToken", "");
        // An invalid access token forces the refresh path on the first call.
        prefs.putString("accessToken", "expired");
        SyncTask task = new LetturistaDownloadTask(host, "letturista", "");
        run(task);
        assertSucceeded(task);
        // Success together with a new refresh token shows the refresh happened and the call was
        // repeated.
        assertNotEquals(oldRefresh, prefs.getString("refreshToken", ""));
    }

    @Test
    public void refusedRefreshStopsTheSyncAndLogsOut() throws Exception {
        // Saved so the logout can be seen deleting it.
        AppState.Dispositivo.save();
        prefs.putString("accessToken", "expired");
        prefs.putString("refreshToken", "revoked");
        SyncTask first = new LetturistaDownloadTask(host, "letturista", "");
        SyncTask second = new AppaltiDownloadTask(host, "appalti", "");
        // The dialog runs the tasks as the sync screen does and shows the logout prompt on
        // UnauthorizedState.
        TaskProgressDialog dialog = new TaskProgressDialog();
        dialog.setTasks(Arrays.asList(first, second));
        dialog.show(host.getSupportFragmentManager(), "tasksProgressDialog");
        await(first, second);
        assertTrue(first.getResult() instanceof UnauthorizedState);
        // The refused refresh stops the chain, so the second task never gets a result.
        assertNull(second.getResult());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming the prompt logs out: the device row is deleted and ActivationActivity is
        // started.
        assertEquals(0, new Select().from(Dispositivo.class).count());
        assertEquals(ActivationActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
