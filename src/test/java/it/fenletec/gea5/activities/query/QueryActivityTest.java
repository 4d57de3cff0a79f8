/*
 * Checks that QueryActivity runs SQL typed by the user and lists the rows. Two saved Messaggio
 * rows are selected from the messaggi table, and the row count and the columns of the second row
 * are checked. A query on a missing table must then show an error dialog and leave the previous
 * result in place.
 */
package it.fenletec.gea5.activities.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.smat.R;

@RunWith(RobolectricTestRunner.class)
public class QueryActivityTest {

    /**
     * Content and date get fixed values alongside the given id and title; only id and titolo are
     * checked.
     */
    private static void saveMessage(int id, String title) {
        Messaggio message = new Messaggio();
        message.id = id;
        message.titolo = title;
        message.contenuto = "-";
        message.data_ora = new Date();
        message.save();
    }

    @Test
    public void listsTheRowsOfASelectAndReportsABadQuery() {
        ActiveAndroid.initialize(ApplicationProvider.getApplicationContext());
        saveMessage(1, "Benvenuto");
        saveMessage(2, "Giro di dicembre");
        QueryActivity query = Robolectric.buildActivity(QueryActivity.class).setup().get();

        ((EditText) query.findViewById(R.id.queryText)).setText("SELECT id, titolo FROM messaggi ORDER BY id");
        query.queryBtnExecuteClick(null);

        ListView rows = query.findViewById(R.id.queryResultList);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("2", ((TextView) query.findViewById(R.id.queryRowCount)).getText().toString());
        // getView builds row 1 directly. Its children are the selected columns in order, id then
        // titolo.
        LinearLayout second = (LinearLayout) rows.getAdapter().getView(1, null, rows);
        assertEquals("2", ((TextView) second.getChildAt(0)).getText().toString());
        assertEquals("Giro di dicembre", ((TextView) second.getChildAt(1)).getText().toString());

        ((EditText) query.findViewById(R.id.queryText)).setText("SELECT * FROM no_such_table");
        query.queryBtnExecuteClick(null);
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The failed query leaves the two earlier rows in the adapter.
        assertEquals(2, rows.getAdapter().getCount());
    }
}
