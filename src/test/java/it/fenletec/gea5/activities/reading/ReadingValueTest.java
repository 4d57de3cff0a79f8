package it.fenletec.gea5.activities.reading;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.reading.ReadingSessionState;

import it.fenletec.gea5.activities.map.MapActivity;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadingValueTest {

    static final String CONFIG = "<Lettura><Label>Lettura</Label><LastReading>true</LastReading></Lettura>"
            + "<Segnalazione><Label>Segnalazione</Label><FieldName>segn1</FieldName><IsRequired>false</IsRequired></Segnalazione>";

    static void enterValue(String value) {
        ((EditText) ReadingSessionState.activityHandler.getView().findViewById(R.id.contentReadValue)).setText(value);
    }

    @Test
    public void valueConfirmedThroughTheChainIsSavedAsRead() throws Exception {
        ReadingScreen.download(CONFIG);
        ReadingActivity screen = ReadingScreen.open(0);
        Lettura reading = ReadingSessionState.getCurrentReading();

        enterValue("8100");
        screen.findViewById(R.id.readingContentBtnGps).performClick();
        ReadingScreen.idle();

        // No GPS fix: the point is picked on the map and the chain goes on from the result.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReadingScreen.idle();
        Intent map = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        shadowOf(screen).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("target_lat", 45.0712).putExtra("target_long", 7.6879));
        ReadingScreen.idle();

        Lettura saved = ReadingsDAO.getLetturaById(reading.lettura_id);
        assertEquals("LET", saved.stato);
        assertEquals("8100", saved.Rilevazioni.get(0).lettura);
        assertEquals("45.0712", saved.latitudine);
        assertEquals(1, screen.contentPager.getCurrentItem());
    }

    @Test
    public void valueTheRulesRefuseIsNotSaved() throws Exception {
        ReadingScreen.download(CONFIG);
        // Reading 1007 holds only the Ct check entry: a value there needs an ordinary measurement too.
        ReadingActivity screen = ReadingScreen.open(6);
        enterValue("8100");
        screen.findViewById(R.id.readingContentBtnGps).performClick();
        ReadingScreen.idle();

        assertEquals("Attenzione: Compila il campo richiesto dalla segnalazione: Ct", ReadingScreen.dialogText());
        assertEquals("ASS", ReadingsDAO.getLetturaById(1007).stato);
        assertEquals(6, screen.contentPager.getCurrentItem());
    }
}
