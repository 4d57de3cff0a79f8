/*
 * Checks the filter and sort screens and the statistics screen on the seeded work. The first test
 * goes from the browsing screen to the filter screen and on to the sort screen, each built from
 * the intent the previous one started, and hands every result back with receiveResult rather than
 * by finishing an activity. The second marks two readings as done in the database and reads the
 * counts the statistics screen shows.
 */
package browse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.AppState;
import it.fenletec.gea5.activities.reading.ReadingSortActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ActivityNavFilters;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.activities.statistics.StatisticsActivity;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilterStatsTest {

    @Test
    public void evenCivicsSortedByAddress() throws Exception {
        ViewPagerActivity a = BrowseTest.open();
        a.pagerBtnFiltersClick(null);
        Intent filtersIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        ActivityNavFilters f = Robolectric.buildActivity(ActivityNavFilters.class, filtersIntent).setup().get();
        ((ToggleButton) f.findViewById(R.id.filtersCiviciPari)).setChecked(true);

        f.findViewById(R.id.filtersOrdinamento).performClick();
        Intent sortIntent = shadowOf(f).getNextStartedActivityForResult().intent;
        // The sort screen is built from the intent the filter screen started; choosing sort by
        // address sets its result, which is then delivered to the filter screen by hand.
        ReadingSortActivity s = Robolectric.buildActivity(ReadingSortActivity.class, sortIntent).setup().get();
        s.readingSortBtnSortIndirizzoClick(null);
        shadowOf(f).receiveResult(sortIntent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        f.findViewById(R.id.filtersOrdinamento).performClick();   // opened again and left with back: the order stays
        // A cancelled result with no data is delivered for the second opening, and sortType is
        // still 1 afterward.
        shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        f.filtersBtnReturn(null);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        // The filter screen ended with RESULT_OK, so the same code is delivered to the browsing
        // screen, which reads the chosen filters from AppState.
        shadowOf(a).receiveResult(filtersIntent, Activity.RESULT_OK, null);
        assertEquals(1, AppState.Filters.sortType);
        // A filter in force gives the filter button a colour; a colour value of 0 would be fully
        // transparent.
        assertNotEquals(0, ((ColorDrawable) a.findViewById(R.id.buttonFilter).getBackground()).getColor());

        BrowseTest.tap(a, 0);
        BrowseTest.tap(a, 0);                      // live list with the filter and order applied
        ListView list = BrowseTest.page(a).getView().findViewById(R.id.genericListView);
        // Four of the seven readings have even civic numbers, and address order puts Corso Italia
        // first.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Corso Italia", ((Lettura) list.getAdapter().getItem(0)).indirizzo);
    }

    @Test
    public void statisticsCountReadingStates() throws Exception {
        BrowseSeed.load();
        // Readings 1002 and 1005 are marked as read (stato LET, lettura_eseguita E) directly in
        // the database.
        for (int id : new int[] {1002, 1005}) {
            Lettura l = ReadingsDAO.getLetturaById(id);
            l.stato = "LET";
            l.lettura_eseguita = "E";
            l.save();
        }
        StatisticsActivity st = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        assertEquals("7", ((TextView) st.findViewById(R.id.statisticTotalValueTxt)).getText().toString());
        assertEquals("2", ((TextView) st.findViewById(R.id.statisticTrattatiValueTxt)).getText().toString());
        assertEquals("5", ((TextView) st.findViewById(R.id.statisticNonTrattatiValueTxt)).getText().toString());
        // 2 of 7 is 28.57 percent, and the shown text keeps only the whole part.
        assertEquals("28%", ((TextView) st.findViewById(R.id.statisticRendimentoValueTxt)).getText().toString());
    }
}
