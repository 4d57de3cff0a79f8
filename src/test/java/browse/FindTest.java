/*
 * Finds a single reading by typed serial, by scanned QR code and by customer name, and checks that
 * each one opens it as the only entry of the session list. tapFirst is shared by both searches and
 * expects exactly one result.
 */
package browse;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.reading.ReadingSessionState;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.ReadingSearchActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.smat.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindTest {

    static void tapFirst(Fragment results) throws Exception {
        ListView list = results.getView().findViewById(R.id.genericListView);
        assertEquals(1, list.getAdapter().getCount());
        // The row is clicked with id 0; the settle lets the reading load before callers check
        // ReadingSessionState.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        BrowseSeed.settle();
    }

    @Test
    public void serialTypedAndQrCodeOpenTheirReading() throws Exception {
        ViewPagerActivity a = BrowseTest.open();
        ((EditText) a.findViewById(R.id.pagerTxtSearchText)).setText("M001003");
        // The search results appear in a fragment tagged search on the browsing screen.
        a.pagerBtnSearchClick(null);
        BrowseSeed.settle();
        tapFirst(a.getSupportFragmentManager().findFragmentByTag("search"));
        assertEquals("M001003", ReadingSessionState.readings.get(0).matricola);
        // Only checks that a ReadingActivity start was queued, and consumes it before the QR step.
        BrowseTest.openedReading(a);

        a.pagerBtnQrCodeClick(null);
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(QrCodeActivity.class.getName(), scan.getComponent().getClassName());
        // The scan screen never runs; its result is delivered directly, carrying the scanned
        // serial in the result extra.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "M001005"));
        BrowseTest.openedReading(a);
        // The scanned serial replaces the earlier search, leaving one reading in the session list.
        assertEquals(1, ReadingSessionState.readings.size());
        assertEquals("M001005", ReadingSessionState.readings.get(0).matricola);
    }

    @Test
    public void searchByNameListsTheMatchAndOpensIt() throws Exception {
        BrowseSeed.load();
        // The search screen is built after seeding; its results go into the fragment in
        // search_container.
        ReadingSearchActivity s = Robolectric.buildActivity(ReadingSearchActivity.class).setup().get();
        ((EditText) s.findViewById(R.id.readingSearchTxtNominativo)).setText("Utente 1006");
        s.readingSearchBtnSearchClick(null);
        BrowseSeed.settle();
        tapFirst(s.getSupportFragmentManager().findFragmentById(R.id.search_container));
        BrowseTest.openedReading(s);
        assertEquals("Utente 1006", ReadingSessionState.readings.get(0).utente);
    }
}
