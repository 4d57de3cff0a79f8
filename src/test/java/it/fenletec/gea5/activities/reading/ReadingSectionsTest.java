package it.fenletec.gea5.activities.reading;

import static it.fenletec.gea5.activities.reading.ReadingScreen.confirm;
import static it.fenletec.gea5.activities.reading.ReadingScreen.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.query.Select;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.smat.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadingSectionsTest {

    private static void select(Spinner spinner, String startsWith) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (String.valueOf(spinner.getItemAtPosition(i)).startsWith(startsWith)) spinner.setSelection(i);
        ReadingScreen.idle();
    }

    @Test
    public void anomalyIsReportedAndItsNoteAsked() throws Exception {
        ReadingScreen.download(ReadingValueTest.CONFIG);
        ReadingActivity screen = ReadingScreen.open(0);
        select(page().findViewById(R.id.contentReadSegnalazione), "A01");
        confirm(screen);

        assertEquals("A01", ReadingsDAO.getLetturaById(1001).segn1);
        assertEquals("Attenzione: Il campo Nota è obbligatorio.", ReadingScreen.dialogText());
    }

    @Test
    public void photoTakenIsStoredWithTheReading() throws Exception {
        ReadingScreen.download("<Photo><Label>Foto contatore</Label><PhotoIndex>1</PhotoIndex><IsRequired>true</IsRequired></Photo>");
        ReadingActivity screen = ReadingScreen.open(0);
        page().findViewById(R.id.contentReadPhotoBtnCamera).performClick();
        ReadingScreen.idle();
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ReadingScreen.idle();
        }
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        File photo = new File(ReadingScreen.app.getFilesDir(), "foto_1001_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write(new byte[6000]); }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("callerid", 1)
                .putExtra("fileName", photo.getName()).putExtra("filePath", photo.getPath()));
        ReadingScreen.idle();
        confirm(screen);

        LetturaFoto stored = new Select().from(LetturaFoto.class).where("lettura_id = ?", 1001).executeSingle();
        assertEquals(photo.getPath(), stored.percorso_file);
        assertEquals(1, stored.indice_foto);
    }

    @Test
    public void surveyFieldIsStored() throws Exception {
        ReadingScreen.download("<Censimento><Label>Ubicazione</Label><FieldName>ubicazione_nuova</FieldName><IsRequired>false</IsRequired></Censimento>");
        ReadingActivity screen = ReadingScreen.open(0);
        ((EditText) page().findViewById(R.id.contentReadCensimentoTextMultiline)).setText("Cantina");
        confirm(screen);

        assertEquals("Cantina", ReadingsDAO.getLetturaById(1001).ubicazione_nuova);
    }

    @Test
    public void noticeLeftIsStored() throws Exception {
        ReadingScreen.download("<Avviso><IsRequired>true</IsRequired><CounterPhotoRequired>0</CounterPhotoRequired></Avviso>");
        ReadingActivity screen = ReadingScreen.open(0);
        confirm(screen);
        assertEquals("Attenzione: Lascia l'avviso prima di continuare.", ReadingScreen.dialogText());

        page().findViewById(R.id.contentReadNoticeButton).performClick();
        assertTrue(ReadingsDAO.getLetturaById(1001).esito_contatto.matches("\\d\\d/\\d\\d/\\d{4}-\\d\\d:\\d\\d"));
    }
}
