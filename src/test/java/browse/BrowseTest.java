package browse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.core.AppState;
import app.reading.ReadingSessionState;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.smat.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    static ViewPagerActivity open() throws Exception {
        BrowseSeed.load();
        ViewPagerActivity a = Robolectric.buildActivity(ViewPagerActivity.class,
                new Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), ViewPagerActivity.class)).setup().get();
        BrowseSeed.settle();
        return a;
    }

    static Fragment page(ViewPagerActivity a) {
        ViewPager pager = a.findViewById(R.id.viewPagerContent);
        return ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /** Taps row i of the current page's list, as the user does. */
    static void tap(ViewPagerActivity a, int i) throws Exception {
        ListView list = page(a).getView().findViewById(R.id.genericListView);
        View row = list.getAdapter().getView(i, null, list);
        list.performItemClick(row, i, list.getAdapter().getItemId(i));
        BrowseSeed.settle();
    }

    static int rows(ViewPagerActivity a) {
        return ((ListView) page(a).getView().findViewById(R.id.genericListView)).getAdapter().getCount();
    }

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
        assertEquals(1, ReadingSessionState.loadedCount);

        tap(a, 0);                       // lavorazione "Giro dicembre"
        tap(a, 0);                       // ente
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewPagerContent)).getCurrentItem());
        tap(a, 0);                       // località Torino
        assertEquals(7, rows(a));        // one address per reading
        tap(a, 2);                       // third address
        page(a).onResume();
        BrowseSeed.settle();
        assertEquals(1, rows(a));
        tap(a, 0);
        Intent intent = openedReading(a);
        assertEquals(0, intent.getIntExtra("POSITION_LIST", -1));
        assertEquals(AppState.OldFilters.indirizzo, ReadingSessionState.readings.get(0).indirizzo);
    }

    @Test
    public void linearAndRouteModesOpenReadings() throws Exception {
        ViewPagerActivity a = open();              // single list (linear) is the default mode
        tap(a, 0);                                  // lavorazione
        tap(a, 0);                                  // ente: the live list follows
        assertTrue(page(a) instanceof readings.ReadingsListFragment);
        assertEquals(7, rows(a));
        tap(a, 3);
        Intent intent = openedReading(a);
        assertTrue(intent.getBooleanExtra("MODE_NAVIGATION", false));
        assertEquals(3, intent.getIntExtra("POSITION_LIST", -1));
        assertEquals(7, ReadingSessionState.readings.size());

        it.fenletec.gea5.db.entities.Appalto appalto = it.fenletec.gea5.db.CommonsDAO.getAppaltoById(1);
        appalto.navigation_route = 1;               // an appalto that offers route navigation
        appalto.save();
        a = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        BrowseSeed.settle();
        ((Spinner) a.findViewById(R.id.drawer_spinner_navigation)).setSelection(3); // "Per giro"
        BrowseSeed.settle();
        assertEquals(2, ReadingSessionState.loadedCount);
        tap(a, 0);
        tap(a, 0);
        assertTrue(page(a) instanceof app.reading.address.RouteListFragment);
        tap(a, 0);
        page(a).onResume();
        BrowseSeed.settle();
        assertEquals(7, rows(a));
        tap(a, 6);
        assertEquals(6, openedReading(a).getIntExtra("POSITION_LIST", -1));
    }
}
