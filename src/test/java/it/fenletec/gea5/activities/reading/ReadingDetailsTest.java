/*
 * Three tests check what the reading screen shows after ReadingScreen.download. The first checks
 * the details page: its title, the detail rows in order, the label padding and text contrast, the
 * due-date dialog and the map launch with the reading's latitude. The second checks that the
 * summary screen shows the matricola and an entered value. The third checks that the sub-meter
 * family button, once confirmed, opens DefalchiActivity, and that clicking an entry there reopens
 * ReadingActivity at that position in navigation mode. ReadingScreen.open destroys the previous
 * test's screen, and reading state passes between screens through ReadingSessionState.
 */
package it.fenletec.gea5.activities.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;


import it.fenletec.gea5.activities.map.MapActivity;
import it.fenletec.gea5.activities.reading.defalchi.DefalchiActivity;
import it.fenletec.gea5.smat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadingDetailsTest {

    @Test
    public void detailsShowTheReadingDueDateAndMap() throws Exception {
        ReadingScreen.download();
        // open(0) loads the linear list into ReadingSessionState, builds ReadingActivity at
        // position 0 in navigation mode and idles so that the page is laid out.
        ReadingActivity screen = ReadingScreen.open(0);
        // the appalto's layout, filled from the reading with its codes translated
        assertEquals("Acquedotto Demo", ((TextView) ReadingScreen.page().findViewById(R.id.title).findViewById(R.id.content)).getText().toString());
        ViewGroup rows = ReadingScreen.page().findViewById(R.id.detailsContainer);
        StringBuilder shown = new StringBuilder();
        // Each row adds "label content\n". The later contains checks therefore test adjacent rows
        // in order, and an empty content leaves "Stato contatore \n".
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.label), content = rows.getChildAt(i).findViewById(R.id.content);
            shown.append(label.getText()).append(' ').append(content.getText()).append('\n');
            // label and content kept apart, both readable on the row's background (the highlighted Matricola too)
            int background = ((ColorDrawable) rows.getChildAt(i).getBackground()).getColor();
            // Positive end padding keeps the label text from running into the content.
            assertTrue(label.getPaddingEnd() > 0);
            for (TextView text : new TextView[]{label, content})
                assertTrue(text.getText().toString(), ColorUtils.calculateContrast(text.getCurrentTextColor(), background) >= 4.5);
        }
        assertTrue(shown.toString(), shown.toString().contains("Stato contatore \nFornitura Acqua\nPeriodicità Mensile\n"));
        assertTrue(shown.toString(), shown.toString().contains("Accessibilità Accessibile\n"));

        screen.findViewById(R.id.letturaScadenza).performClick();
        // dialogText joins the title and the message with ": ".
        assertEquals("Appuntamento: Dal 01/12/2026 al 31/12/2026", ReadingScreen.dialogText());

        screen.findViewById(R.id.custDataBtnMap).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The 1e-6 delta allows for floating-point error in the double passed as an extra.
        assertEquals(45.071, map.getDoubleExtra("target_lat", 0), 1e-6);
    }

    @Test
    public void summaryShowsWhatTheReadingHolds() throws Exception {
        ReadingScreen.download();
        ReadingActivity screen = ReadingScreen.open(0);
        ReadingValueTest.enterValue("8100");
        // The intent has no extras, so the matricola and the value shown come from state shared
        // with the open reading screen.
        ReadingSummaryActivity summary = Robolectric.buildActivity(ReadingSummaryActivity.class, new Intent(screen, ReadingSummaryActivity.class)).setup().get();

        assertEquals("M001001", ((TextView) summary.findViewById(R.id.matricolaText)).getText().toString());
        ViewGroup rows = summary.findViewById(R.id.container);
        assertEquals("8100", ((TextView) rows.getChildAt(0).findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void subMeterFamilyIsListedAndOpened() throws Exception {
        ReadingScreen.download();
        // Position 2 holds the parent meter, whose matricola is passed on as matricola_padre.
        ReadingActivity screen = ReadingScreen.open(2);
        screen.findViewById(R.id.letturaDefalchi).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReadingScreen.idle();
        Intent family = shadowOf(screen).getNextStartedActivity();
        assertEquals("M001002", family.getStringExtra("matricola_padre"));

        DefalchiActivity defalchi = Robolectric.buildActivity(DefalchiActivity.class, family).setup().get();
        ListView list = defalchi.findViewById(R.id.genericListView);
        // The parent's family is listed with two entries.
        assertEquals(2, list.getCount());
        // The assertions expect the clicked index to be passed on as POSITION_LIST 1, with
        // navigation mode turned on.
        shadowOf(list).performItemClick(1);
        Intent reading = shadowOf(defalchi).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), reading.getComponent().getClassName());
        assertEquals(1, reading.getIntExtra("POSITION_LIST", -1));
        assertTrue(reading.getBooleanExtra("MODE_NAVIGATION", false));
    }
}
