/*
 * Drives the browsing screen, ViewPagerActivity, as a user would and checks which reading each
 * path opens. open seeds the database through BrowseSeed.load, builds the activity and lets its
 * background loads finish. page, tap and rows then act on whichever fragment the pager currently
 * shows, and openedReading takes the next activity the screen started for a result. Each test
 * walks the levels of one navigation mode by tapping rows, then checks the POSITION_LIST extra and
 * the reading list kept in ReadingSessionState. FilterStatsTest and FindTest reuse these static
 * helpers.
 */
package browse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.AppState;
import app.reading.ReadingPager;
import app.reading.address.ScrollPagingListener;
import app.reading.ReadingSessionState;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.smat.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    static ViewPagerActivity open() throws Exception {
        // Seeds first, so the activity's first load finds the transmitted work and cleared
        // filters.
        BrowseSeed.load();
        ViewPagerActivity a = Robolectric.buildActivity(ViewPagerActivity.class,
                new Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), ViewPagerActivity.class)).setup().get();
        // The settle lets that first load finish before any caller counts rows.
        BrowseSeed.settle();
        return a;
    }

    /**
     * Asks the pager's adapter for the fragment at the current index; the helpers below read its
     * view, so that fragment must already be shown.
     */
    static Fragment page(ViewPagerActivity a) {
        ViewPager pager = a.findViewById(R.id.viewPagerContent);
        return ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /** Taps row i of the current page's list, as the user does. */
    static void tap(ViewPagerActivity a, int i) throws Exception {
        // The adapter builds a fresh row with no recycled view only so there is a view to pass as
        // the clicked one; the list's listener then gets position i and the adapter's id for it.
        ListView list = page(a).getView().findViewById(R.id.genericListView);
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, list.getAdapter().getItemId(i));
        // Runs the loads the click started before the next step looks at the pager.
        BrowseSeed.settle();
    }

    static int rows(ViewPagerActivity a) {
        return ((ListView) page(a).getView().findViewById(R.id.genericListView)).getAdapter().getCount();
    }

    /**
     * Consumes one pending start-for-result from the activity's shadow, so two calls need two
     * starts; it fails unless the started target is ReadingActivity.
     */
    static Intent openedReading(Activity a) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(ReadingActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    @Test
    public void geographicBrowseOpensTheChosenReading() throws Exception {
        ViewPagerActivity a = open();
        Spinner navigation = a.findViewById(R.id.drawer_spinner_navigation);
        navigation.setSelection(1); // "Geografica"
        BrowseSeed.settle();
        // Choosing the mode triggers one load of readings, counted from the zero that
        // BrowseSeed.load set.
        assertEquals(1, ReadingSessionState.loadedCount);

        tap(a, 0);                       // lavorazione "Giro dicembre"
        tap(a, 0);                       // ente
        // Two taps moved the pager two levels in, to index 2.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewPagerContent)).getCurrentItem());
        tap(a, 0);                       // località Torino
        assertEquals(7, rows(a));        // one address per reading
        tap(a, 2);                       // third address
        // The page's onResume is called by hand after the address tap; after it the list holds
        // only the reading at that address.
        page(a).onResume();
        BrowseSeed.settle();
        assertEquals(1, rows(a));
        tap(a, 0);
        Intent intent = openedReading(a);
        // That single row is at position 0 of the new list, and the opened reading's address
        // matches the address filter the tap recorded.
        assertEquals(0, intent.getIntExtra("POSITION_LIST", -1));
        assertEquals(AppState.OldFilters.indirizzo, ReadingSessionState.readings.get(0).indirizzo);
    }

    @Test
    public void linearAndRouteModesOpenReadings() throws Exception {
        ViewPagerActivity a = open();              // single list (linear) is the default mode
        tap(a, 0);                                  // lavorazione
        tap(a, 0);                                  // ente: the live list follows
        // In linear mode the level after the ente is the readings list itself, with no address
        // level in between.
        assertTrue(page(a) instanceof readings.ReadingsListFragment);
        assertEquals(7, rows(a));
        ListView list = page(a).getView().findViewById(R.id.genericListView);
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list); // laid out by the appalto's list layout
        // The first two children of the row hold the serial with its label and the customer's
        // name.
        assertEquals("Mat: M001001", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("Utente 1001", ((TextView) row.getChildAt(1)).getText().toString());
        tap(a, 3);
        Intent intent = openedReading(a);
        // Opening from this list sets navigation mode and passes the tapped position, 3, while all
        // seven readings stay in the session list.
        assertTrue(intent.getBooleanExtra("MODE_NAVIGATION", false));
        assertEquals(3, intent.getIntExtra("POSITION_LIST", -1));
        assertEquals(7, ReadingSessionState.readings.size());

        // A second activity on the same seeded data; there is no reseed, so loadedCount keeps
        // counting from the first test step.
        a = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        BrowseSeed.settle();
        ((Spinner) a.findViewById(R.id.drawer_spinner_navigation)).setSelection(3); // "Per giro"
        BrowseSeed.settle();
        // The route mode's load is the second one since the seed.
        assertEquals(2, ReadingSessionState.loadedCount);
        tap(a, 0);
        tap(a, 0);
        assertTrue(page(a) instanceof app.reading.address.RouteListFragment); // the appalto offers route navigation
        assertEquals(2, rows(a));                   // its two rounds
        tap(a, 1);
        page(a).onResume();
        BrowseSeed.settle();
        // The second round holds three readings; tapping the third passes position 2, and index 2
        // of the session list is the reading with serial M001007.
        assertEquals(3, rows(a));
        tap(a, 2);
        assertEquals(2, openedReading(a).getIntExtra("POSITION_LIST", -1));
        assertEquals("M001007", ReadingSessionState.readings.get(2).matricola);
    }

    @Test
    public void contractAlertIsAnsweredBeforeItsReadingOpens() throws Exception {
        ViewPagerActivity a = open();
        tap(a, 0);
        tap(a, 0);
        tap(a, 5);                                  // Utente 1006, of the appalto with the seed's alert and its form
        // Tapping row 5 shows the appalto's alert as a dialog fragment instead of starting the
        // reading.
        DialogFragment alert = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        assertEquals("Controllo giornaliero", ((TextView) alert.getView().findViewById(R.id.title)).getText().toString());
        alert.getView().findViewById(R.id.confirmButton).performClick();
        BrowseSeed.settle();
        // Confirming with no choice made shows the required-field message in a separate dialog.
        assertEquals("Il campo Esito sopralluogo è obbligatorio.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("alert_dialog")); // the alert stays until answered

        ((RadioButton) alert.getView().findViewById(R.id.contentReadingActChoiceA)).setChecked(true);
        alert.getView().findViewById(R.id.confirmButton).performClick();
        BrowseSeed.settle();
        // With choice A checked the confirm goes through, the reading at position 5 opens and the
        // answer is stored as an Attivita row named esito.
        assertEquals(5, openedReading(a).getIntExtra("POSITION_LIST", -1));
        Attivita answer = new Select().from(Attivita.class).where("act_name = ?", "esito").executeSingle();
        assertEquals("Positivo", answer.act_value);
    }

    @Test
    public void listScrolledToItsEndAsksForTheNextPage() {
        List<ReadingPager.Direction> asked = new ArrayList<>();
        new ScrollPagingListener(androidx.test.core.app.ApplicationProvider.getApplicationContext()) {
            @Override
            public void onEdgeReached(ReadingPager.Direction direction) {
                asked.add(direction);
            }
        }.onScroll(null, 10, 10, 20);              // rows 10 to 19 of 20 shown
        assertEquals(Collections.singletonList(ReadingPager.Direction.BOTTOM), asked);
    }
}
