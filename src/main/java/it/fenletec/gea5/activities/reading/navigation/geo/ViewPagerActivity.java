/*
 * Runs the readings navigation screen: a pager of drill-down list pages, plus a side drawer, a
 * matricola search box, and QR and NFC lookups. Selecting a page clears the shared static filters
 * for deeper levels and drops the pages after it. showPage appends the page for the next level,
 * and back steps up one level the same way. The set of pages depends on the mode in
 * ReadingSessionState.loaded and loadedCount, which the drawer sets and resetPages applies.
 * PagesAdapter shares the activity's fragments list, so edits through either name show after
 * notifyDataSetChanged.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import it.fenletec.gea5.adapter.DrawerReadingAdapter;
import app.ui.BaseActivity;
import app.core.AppState;
import app.core.AppUtils;
import app.core.DialogUtils;
import app.map.ReadingsMapFragment;
import app.reading.ReadingSessionState;
import it.fenletec.gea5.common.reading.ReadingSearchParams;
import app.reading.address.AddressListFragment;
import app.reading.address.BaseFragment;
import app.reading.address.CityListFragment;
import app.reading.address.ReadingListFragment;
import app.reading.address.StreetListFragment;
import app.reading.address.UserListFragment;
import app.reading.address.RouteListFragment;
import app.ui.dialogs.Side;

import com.activeandroid.query.Select;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.fenletec.gea5.activities.puntiprese.PuntiPagerActivity;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.ExtraReadingActivity;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.ReadingSearchActivity;
import it.fenletec.gea5.activities.statistics.StatisticsActivity;
import it.fenletec.gea5.custom_view.DirectionViewPager;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.StatisticsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import readings.ReadingGroupsFragment;
import readings.ReadingsListFragment;

import reading.ui.ReadingSearchFragment;

/**
 * Listens to its own pager, so every page change runs onPageSelected; the two scroll callbacks do
 * nothing.
 */
public class ViewPagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ImageView filterButton;
    private EditText searchText;
    private ViewPager pager;
    private PagerTabStrip tabStrip;
    private PagesAdapter pagesAdapter;
    /**
     * Contract settings for the current ente. flag_sezione_civici decides whether level 4 is a
     * street-number page (users then move to level 5), and navigation_route decides whether the
     * drawer offers route mode. Every use checks for null.
     */
    private Appalto appalto;
    /**
     * Backing list of the pager. The same object becomes PagesAdapter.pages, so adding or clearing
     * here or through pagesAdapter.pages edits one list, and the pager sees the change only after
     * notifyDataSetChanged.
     */
    private List<Fragment> fragments = new Vector<Fragment>();
    /**
     * Live readings list page for single mode. It is kept so showPage can re-add it and
     * onPostResume can check for it; resetPages sets it to null for modes without it.
     */
    private ReadingsListFragment livePage;
    private DrawerLayout drawerLayout;
    /**
     * Parallel to drawerIcons: index i of each describes the same drawer entry. The prese entry
     * leads both arrays only with an active configuration, and onItemSelected adjusts positions
     * for that.
     */
    private int[] drawerLabels;
    private int[] drawerIcons;
    private RecyclerView.Adapter drawerAdapter;
    private FloatingActionButton fab;
    /**
     * Button for the NFC lookup; it is hidden whenever getNfcIntent finds no launchable app.
     */
    private FloatingActionButton nfcFab;

    /**
     * Builds the views, the drawer entries and the first pages. setupDrawer needs the drawer
     * arrays filled first, and updateFilterButton needs filterButton already found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nav_pager);

        // Sets the mode flag that the page builders read, so the third page becomes the live
        // readings list.
        ReadingSessionState.loaded = true;

        pager = (ViewPager) findViewById(R.id.viewPagerContent);
        this.filterButton = (ImageView) findViewById(R.id.buttonFilter);
        searchText = (EditText) findViewById(R.id.pagerTxtSearchText);
        tabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        tabStrip.setDrawFullUnderline(true);
        tabStrip.setTabIndicatorColor(Color.WHITE);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        nfcFab = (FloatingActionButton) findViewById(R.id.nfcFab);
        // A null launch intent means the NFC app cannot be started, so its button starts hidden.
        Intent nfcIntent = getNfcIntent();
        if (nfcIntent == null) {
            nfcFab.hide();
        }

        // With an active configuration the drawer gets a fourth, leading entry for prese. Labels
        // and icons must keep the same order so their indexes line up.
        if (PreseDAO.hasActiveConfigurazione()) {
            drawerLabels = new int[] {
                R.string.drawer_prese,
                R.string.drawer_reading_extra,
                R.string.search,
                R.string.drawer_come_home,
            };
            drawerIcons = new int[] {
                android.R.drawable.ic_menu_more,
                android.R.drawable.ic_menu_add,
                android.R.drawable.ic_menu_search,
                android.R.drawable.ic_menu_revert
            };
        }
        else {
            drawerLabels = new int[] {
                R.string.drawer_reading_extra,
                R.string.search,
                R.string.drawer_come_home,
            };
            drawerIcons = new int[] {
                android.R.drawable.ic_menu_add,
                android.R.drawable.ic_menu_search,
                android.R.drawable.ic_menu_revert
            };
        }

        // Sends every page selection to onPageSelected, which trims the deeper pages and clears
        // the deeper filters.
        pager.addOnPageChangeListener(this);

        // Levels 0 and 1 are added first; since loaded was just set, the third page is the live
        // readings list.
        fragments.add(Fragment.instantiate(this, ReadingGroupsFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, ReadingListFragment.class.getName()));

        if (ReadingSessionState.loaded) {
            livePage = ReadingsListFragment.newInstance();
            fragments.add(livePage);
        }
        else
            fragments.add(Fragment.instantiate(this, CityListFragment.class.getName()));

        // The adapter wraps the fragments list itself, not a copy. The pager from this layout is a
        // DirectionViewPager, and swipes are limited to Side.LEFT before the adapter is attached.
        pagesAdapter = new PagesAdapter(super.getSupportFragmentManager(), fragments);

        ((DirectionViewPager) pager).setAllowedSwipeDirection(Side.LEFT);
        pager.setAdapter(pagesAdapter);

        // setupDrawer may load appalto, which later page choices and tab titles read.
        setupDrawer();
        updateFilterButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * On return, reloads the visible page when it is the user list, the live list at position 2 in
     * single mode, or position 3 in route mode (loadedCount 2). The search fragment is then
     * reloaded too if it is open.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // the user list is on page 5 when street numbers are enabled, on page 4 otherwise
        if (appalto != null && appalto.flag_sezione_civici > 0 && pager.getCurrentItem() == 5 || pager.getCurrentItem() == 4) {
            ((BaseFragment) pagesAdapter.getItem(pager.getCurrentItem())).reload();
        }
        else if (ReadingSessionState.loaded && livePage != null && pager.getCurrentItem() == 2) {
            // At position 2, only a ReadingsListFragment is reloaded.
            BaseFragment page = (BaseFragment) pagesAdapter.getItem(pager.getCurrentItem());
            if (page instanceof ReadingsListFragment)
                page.reload();
        }
        else if (ReadingSessionState.loadedCount == 2 && pager.getCurrentItem() == 3) {
            ((BaseFragment) pagesAdapter.getItem(pager.getCurrentItem())).reload();
        }

        // pagerBtnSearchClick sets dataHelper and onBackPressed clears it, so it is non-null only
        // while a search fragment is in use.
        BaseFragment dataHelper = ReadingSessionState.dataHelper;
        if (dataHelper != null)
            dataHelper.reload();

        // This is only a request to the JVM to collect garbage; it does not touch page state.
        System.gc();
    }

    /**
     * Rebuilds the pages for the mode chosen in the drawer. Both filter sets lose progressivo,
     * localita, comune, zona and indirizzo, and pending readings, sync callback and current
     * reading are dropped before the list is refilled. Modes 1 and 2 start with two pages and grow
     * through showPage, and mode 4 shows only the map. A loadedCount outside 0, 1, 2 and 4 leaves
     * the pager empty. Example: switching to route mode leaves groups and list at positions 0 and
     * 1, then returns to page 0.
     */
    private void resetPages() {

        AppState.Filters.progressivo = 0;
        AppState.Filters.localita = "";
        AppState.Filters.comune = "";
        AppState.Filters.zona = "";
        AppState.Filters.indirizzo = "";

        AppState.OldFilters.progressivo = 0;
        AppState.OldFilters.localita = "";
        AppState.OldFilters.comune = "";
        AppState.OldFilters.zona = "";
        AppState.OldFilters.indirizzo = "";

        ReadingSessionState.pendingReadings = null;
        ReadingSessionState.syncCallback = null;
        ReadingSessionState.setCurrentReading(null);
        // Clears the list the adapter also holds. The old fragments leave the pager only at the
        // notifyDataSetChanged below, where getItemPosition reports them as gone.
        fragments.clear();
        switch (ReadingSessionState.loadedCount) {
            case 0: {
                // In single mode the live page is created fresh instead of reusing an instance
                // from an earlier mode.
                livePage = ReadingsListFragment.newInstance();
                fragments.add(Fragment.instantiate(this, ReadingGroupsFragment.class.getName()));
                fragments.add(Fragment.instantiate(this, ReadingListFragment.class.getName()));
                fragments.add(livePage);
                break;
            }
            case 1:
            case 2: {
                livePage = null;

                fragments.add(Fragment.instantiate(this, ReadingGroupsFragment.class.getName()));
                fragments.add(Fragment.instantiate(this, ReadingListFragment.class.getName()));
                break;
            }
            case 4: {
                livePage = null;
                fragments.add(Fragment.instantiate(this, ReadingsMapFragment.class.getName()));
                break;
            }
        }

        // Tab titles depend on loadedCount, so the strip is redrawn along with the data change.
        pagesAdapter.notifyDataSetChanged();
        tabStrip.refreshDrawableState();
        pager.setCurrentItem(0);
    }

    /**
     * Clears the handler held in ReadingSessionState, then opens the reading screen for result
     * with code 60000. onActivityResult does nothing with that code except forward it to a pending
     * extra reading.
     */
    public void startReadingActivity(Intent intent) {

        ReadingSessionState.activityHandler = null;
        startActivityForResult(intent, 60000);
    }

    /**
     * Back works in three tiers: leave an open extra reading, close the search fragment, or climb
     * one level of the drill-down. Only on page 0 does the activity finish, after the old filters,
     * search params and session state are reset.
     */
    @Override
    public void onBackPressed() {

        Log.d("LOG_PAGER_READINGS", "reloadFragment onBackPressed clicked , current item " + pager.getCurrentItem());
        AppUtils.logStep(this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: BACK current page:" + pager.getCurrentItem());
        // Logs the old and new filter values and the reading index as one step entry.
        AppUtils.logStep(this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: BACK filters:" + AppState.OldFilters.progressivo + AppState.Filters.progressivo + " " + AppState.OldFilters.ente + AppState.Filters.ente + " " + AppState.OldFilters.localita + AppState.Filters.zona + " " + AppState.OldFilters.zona + " " + AppState.Filters.localita + " " + AppState.OldFilters.indirizzo + AppState.Filters.indirizzo + " " + AppState.OldFilters.civico + AppState.Filters.civico + " " + ReadingSessionState.readingIndex);
        // extra reading
        if (ReadingSessionState.extraActivity != null) {
            // The pending extra reading is dropped before the default back handling, so later
            // results are no longer forwarded to it.
            ReadingSessionState.extraActivity = null;
            super.onBackPressed();
        }
        else
        // the search fragment is shown: close it
        if (ReadingSessionState.dataHelper != null) {

            // Clearing dataHelper marks the search as closed for onPostResume and later back
            // presses. The matricola, the progressive order and the text box are emptied, and
            // popBackStack undoes the transaction added in pagerBtnSearchClick.
            ReadingSessionState.dataHelper = null;
            AppState.Filters.searchParams.matricola = "";
            AppState.Filters.searchParams.progressiveOrder = "";
            searchText.setText("");
            getSupportFragmentManager().popBackStack();
        }
        else {
            // On the first page, back leaves the readings navigation entirely.
            if (pager.getCurrentItem() == 0) {
                AppState.OldFilters.clearAll();
                AppState.Filters.searchParams = new ReadingSearchParams();
                ReadingSessionState.reset();
                super.onBackPressed();
            }
            else {
                // Each case clears, in both filter sets, the fields of the level being left and
                // every deeper one. readingIndex is zeroed when leaving page 1 always, page 2 only
                // in mode 0, page 3 only in mode 2 and page 4 only in mode 1. Example: back from
                // page 3 in route mode clears localita through civico, zeroes readingIndex, moves
                // to page 2 and drops pages 3 onward.
                int currPage = pager.getCurrentItem();
                int toPage = currPage - 1;

                switch (currPage) {
                    case 1 : {
                        AppState.OldFilters.progressivo = 0;
                        AppState.Filters.progressivo = 0;
                        AppState.OldFilters.ente = "";
                        AppState.Filters.ente = "";
                        AppState.OldFilters.enteId = 0;
                        AppState.Filters.enteId = 0;
                        AppState.OldFilters.zona = "";
                        AppState.Filters.zona = "";
                        AppState.OldFilters.localita = "";
                        AppState.Filters.localita = "";
                        AppState.OldFilters.comune = "";
                        AppState.Filters.comune = "";
                        AppState.OldFilters.indirizzo = "";
                        AppState.Filters.indirizzo = "";
                        AppState.OldFilters.civico = "";
                        AppState.Filters.civico = "";
                        ReadingSessionState.readingIndex = 0;
                        break;
                    }

                    case 2 : {
                        AppState.OldFilters.ente = "";
                        AppState.Filters.ente = "";
                        AppState.OldFilters.enteId = 0;
                        AppState.Filters.enteId = 0;
                        AppState.OldFilters.zona = "";
                        AppState.Filters.zona = "";
                        AppState.OldFilters.localita = "";
                        AppState.Filters.localita = "";
                        AppState.OldFilters.comune = "";
                        AppState.Filters.comune = "";
                        AppState.OldFilters.indirizzo = "";
                        AppState.Filters.indirizzo = "";
                        AppState.OldFilters.civico = "";
                        AppState.Filters.civico = "";
                        if (ReadingSessionState.loadedCount == 0)
                            ReadingSessionState.readingIndex = 0;
                        break;
                    }

                    case 3 : {
                        AppState.OldFilters.localita = "";
                        AppState.Filters.localita = "";
                        AppState.OldFilters.comune = "";
                        AppState.Filters.comune = "";
                        AppState.OldFilters.zona = "";
                        AppState.Filters.zona = "";
                        AppState.OldFilters.indirizzo = "";
                        AppState.Filters.indirizzo = "";
                        AppState.OldFilters.civico = "";
                        AppState.Filters.civico = "";
                        if (ReadingSessionState.loadedCount == 2)
                            ReadingSessionState.readingIndex = 0;
                        break;
                    }

                    case 4 : {
                        AppState.OldFilters.indirizzo = "";
                        AppState.Filters.indirizzo = "";
                        AppState.OldFilters.civico = "";
                        AppState.Filters.civico = "";
                        if (ReadingSessionState.loadedCount == 1)
                            ReadingSessionState.readingIndex = 0;
                        break;
                    }

                    case 5 : {
                        AppState.OldFilters.civico = "";
                        AppState.Filters.civico = "";
                        break;
                    }
                }

                // The pager moves first with a smooth scroll; removePagesFrom then drops the page
                // that was left and any pages after it.
                pager.setCurrentItem(toPage, true);
                removePagesFrom(currPage);
            }
        }
    }

    /**
     * Removes every page at index removeFrom and beyond by deleting at the same index each time,
     * since each removal shifts the rest down. A start at or past the size removes nothing but
     * still notifies. Example: with 5 pages and removeFrom 3, index 3 is removed twice, leaving 3
     * pages.
     */
    private void removePagesFrom(int removeFrom) {

        int idx = removeFrom;
        while (idx < pagesAdapter.pages.size()) {
            pagesAdapter.pages.remove(idx);
        }
        pagesAdapter.notifyDataSetChanged();
    }

    /**
     * Scroll progress is not used; only onPageSelected acts on page changes.
     */
    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Searches by the matricola typed in the box; empty text shows a warning and stops. Otherwise
     * the text goes into searchParams, the params become this activity's result under res_params,
     * and a ReadingSearchFragment replaces the reading container on the back stack. Because
     * ReadingSessionState.dataHelper holds that fragment, back and resume know a search is open.
     */
    public void pagerBtnSearchClick(View view) {

        if (searchText.getText().toString().equals("")) {

            DialogUtils.showInfo(this,
                    getResources().getString(R.string.std_alert_warning_title),
                    getResources().getString(R.string.alert_insert_matricola));
            return;
        }

        AppState.Filters.searchParams.matricola = searchText.getText().toString();
        AppUtils.logStep(this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: RICERCA MATRICOLA DA NAVIGAZIONE matricola="+ AppState.Filters.searchParams.matricola);

        // Any failure while building the result or committing the fragment is only logged; the
        // matricola stays in the search params.
        try{
            Log.d("GEA_LOG_DEBUG", "READING SEARCH " + searchText.getText().toString());
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("res_params", AppState.Filters.searchParams);
            intent.putExtras(bundle);

            setResult(RESULT_OK, intent);
            DialogUtils.hideKeyboard(this);
            // The current reading is kept as selectedReading before the search fragment takes
            // over.
            ReadingSessionState.selectedReading = ReadingSessionState.getCurrentReading();
            ReadingSessionState.dataHelper = ReadingSearchFragment.newInstance();

            getSupportFragmentManager().beginTransaction().replace(R.id.reading_container, ReadingSessionState.dataHelper, "search")
                    // Add this transaction to the back stack
                    .addToBackStack(null)
                    .commit();
        } catch (Exception e){
            Log.e("ReadingSearchActivity", "Reading search error", e);
        }
    }

    /**
     * Opens the QR scanner with request 5100; onActivityResult uses its result string as the
     * matricola to look up.
     */
    public void pagerBtnQrCodeClick(View view) {

        startActivityForResult(new Intent(this, QrCodeActivity.class), 5100);
    }

    /**
     * Launches the NFC app for a read with request 5102; if the app cannot be launched, nothing
     * happens.
     */
    public void pagerBtnNfcClick(View view) {


        Intent nfcIntent = getNfcIntent();

        if (nfcIntent != null) {
            nfcIntent.putExtra("ACTION_TYPE", "ACTION_TYPE_READ");
            // The launch intent carries FLAG_ACTIVITY_NEW_TASK. Clearing the flags lets the app
            // run for a result; with that flag the caller would get an immediate cancel.
            nfcIntent.setFlags(0);
            startActivityForResult(nfcIntent, 5102);
        }
    }

    /**
     * Asks the package manager for the launch intent of a fixed external NFC package; null means
     * the package is absent or has nothing to launch.
     */
    private Intent getNfcIntent() {
        return getPackageManager().getLaunchIntentForPackage("com.idnova.cryptonfc");
    }

    /**
     * Opens the filter screen with request 60001; its result is passed on to the page on screen.
     */
    public void pagerBtnFiltersClick(View view) {

        try {
            AppUtils.logStep(this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE:  APERTURA FILTRI");
            startActivityForResult(new Intent(this, ActivityNavFilters.class), 60001);
        }
        catch (Exception exc) {
            Log.e("FENLETEC", "Errore pagerBtnFiltersClick " + exc);
        }
    }

    /**
     * Dispatches by request code. QR (5100) and NFC (5102) results open a reading and return
     * early, so they never reach the extra-reading forwarding at the end. 6003 acts as a back
     * press, and 60001 hands the filter result to the visible page and recolors the filter button.
     * Other codes, such as 60000 and 60002, are only forwarded to a pending extra reading.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 5100: {
                if (resultCode == RESULT_OK) {
                    String matricola = data.getStringExtra("result");
                    openReadingByMatricola(matricola);
                }
            }
            return;
            case 5102: {
                // A missing intent or any status other than OK is ignored.
                String status = data != null ? data.getStringExtra("STATUS") : null;
                if("OK".equals(status)) {
                    // DATA_READ holds a JSON object of string pairs, parsed with Gson into a map;
                    // its detachment_number entry becomes the lookup key. Example:
                    // detachment_number mapped to A1 opens the reading found for A1.
                    String strJson = data.getStringExtra("DATA_READ");

                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    Type type = new com.google.gson.reflect.TypeToken<Map<String, String>>(){}.getType();
                    Map<String, String> strMap = gson.fromJson(strJson, type);

                    String readCod = strMap.get("detachment_number");
                    openReadingByMatricola(readCod);
                }
            }
            return;
            case 6003: {
                onBackPressed();
            }
            break;
            case 60001: {
                // The result goes to the current page before the button color reads the updated
                // filter state.
                pagesAdapter.getItem(pager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
                updateFilterButton();
            }
            break;
        }

        // for extra reading
        if (ReadingSessionState.extraActivity != null)
            ReadingSessionState.extraActivity.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks the code up first as the matricola of an active reading, then as a supply point. A hit
     * replaces ReadingSessionState.readings with a one-item list and opens ReadingActivity through
     * startReadingActivity; a miss shows a short toast.
     */
    private void openReadingByMatricola(String matricola) {

        Lettura r = ReadingsDAO.getActiveLetturaByMatricola(matricola);
        if (r == null){
            r = ReadingsDAO.getLetturaByPuntoErogazione(matricola);
        }

        if (r != null) {
            ReadingSessionState.readings = new ArrayList<>();
            ReadingSessionState.readings.add(r);

            Intent i = new Intent(ViewPagerActivity.this, ReadingActivity.class);
            startReadingActivity(i);
        }
        else {
            Toast t = Toast.makeText(ViewPagerActivity.this,
                    "Nessun risultato corrispondente trovato.", Toast.LENGTH_SHORT);
            t.show();
        }
    }

    /**
     * Appends a live readings page built with newInstance(true) to the end of the shared list,
     * redraws the tabs and moves to position 1.
     */
    public void addLivePage() {

        livePage = ReadingsListFragment.newInstance(true);
        fragments.add(livePage);

        pagesAdapter.notifyDataSetChanged();
        tabStrip.refreshDrawableState();
        pager.setCurrentItem(1);
    }

    /**
     * Appends at most one page for level pgNum, then moves there, with isReloadAll as the
     * smooth-scroll flag. Size checks stop a level from being added twice, so a repeated call only
     * moves the pager. In single mode the list grows to at most three pages: a list page when
     * moving to 1 with fewer than two pages, otherwise the live page while fewer than three exist.
     * Example: in route mode with 3 pages, showPage(3, true) adds a UserListFragment.
     */
    public void showPage(int pgNum, boolean isReloadAll) {
        Log.d("LOG_PAGER_READINGS", "reloadFragment SET ITEM = " + pgNum);
        // Entering level 2 reloads appalto from OldFilters.enteId; it decides the level 4 page
        // class and the titles.
        if (pgNum == 2)
            appalto = CommonsDAO.getAppaltoByEnteId(AppState.OldFilters.enteId);

        if (ReadingSessionState.loaded) {

            if (pgNum == 1 && pagesAdapter.pages.size() < 2) {
                pagesAdapter.pages.add(Fragment.instantiate(this, ReadingListFragment.class.getName()));
                pagesAdapter.notifyDataSetChanged();
            }
            else if (pagesAdapter.pages.size() < 3) {

                // Reuses the live page from onCreate or addLivePage when there is one.
                if (livePage == null)
                    livePage = ReadingsListFragment.newInstance();

                pagesAdapter.pages.add(livePage);
                pagesAdapter.notifyDataSetChanged();
                tabStrip.refreshDrawableState();
            }
        }
        else

            switch (pgNum) {

                case 1:
                    if (pagesAdapter.pages.size() < 2) {
                        pagesAdapter.pages.add(Fragment.instantiate(this, ReadingListFragment.class.getName()));
                        pagesAdapter.notifyDataSetChanged();
                    }

                    break;
                case 2:
                    if (pagesAdapter.pages.size() < 3) {

                        if (ReadingSessionState.loadedCount == 2) {
                            pagesAdapter.pages.add(Fragment.instantiate(this, RouteListFragment.class.getName()));
                        } else {
                            pagesAdapter.pages.add(Fragment.instantiate(this, CityListFragment.class.getName()));
                        }

                        pagesAdapter.notifyDataSetChanged();
                    }
                    break;
                case 3:
                    if (pagesAdapter.pages.size() < 4) {

                        if (ReadingSessionState.loadedCount == 2) {
                            pagesAdapter.pages.add(Fragment.instantiate(this, UserListFragment.class.getName()));
                        } else {
                            pagesAdapter.pages.add(AddressListFragment.newInstance());
                        }
                        pagesAdapter.notifyDataSetChanged();
                    }
                    break;
                case 4:
                    if (pagesAdapter.pages.size() < 5) {

                        // With street numbers enabled, level 4 is a street-number list and users
                        // follow at level 5; otherwise users are at level 4.
                        if (appalto != null && appalto.flag_sezione_civici > 0) {
                            pagesAdapter.pages.add(Fragment.instantiate(this, StreetListFragment.class.getName()));
                            pagesAdapter.notifyDataSetChanged();
                        } else {
                            pagesAdapter.pages.add(Fragment.instantiate(this, UserListFragment.class.getName()));
                            pagesAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 5:
                    if (pagesAdapter.pages.size() < 6) {
                        pagesAdapter.pages.add(Fragment.instantiate(this, UserListFragment.class.getName()));
                        pagesAdapter.notifyDataSetChanged();
                    }
                    break;
            }

        pager.setCurrentItem(pgNum, isReloadAll);
    }

    /**
     * Builds the drawer list with reading counts and navigation modes, wires its two callbacks,
     * and attaches the toggle that refreshes the counts on open. If appalto is still null it is
     * resolved here, from OldFilters.enteId when set or ente id 1 otherwise, because the route
     * mode entry depends on it.
     */
    private void setupDrawer() {

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.drawer_recycler_view);
        recyclerView.setHasFixedSize(true);

        // Two counts from StatisticsDAO with LET in different argument slots; both go to the
        // adapter and are recomputed each time the drawer opens.
        int totalCount = StatisticsDAO.getLettureCount(null, "LET", null, null, null, null, null);

        int activeCount = StatisticsDAO.getLettureCount("LET", null, null, null, null, null, null);

        if (appalto == null) {

            if (AppState.OldFilters.enteId > 0)
                appalto = CommonsDAO.getAppaltoByEnteId(AppState.OldFilters.enteId);
            else
                appalto = CommonsDAO.getAppaltoByEnteId(1);
        }

        List<String> navigationValues = new ArrayList<String>();
        navigationValues.add(getString(R.string.drawer_change_navigation_single));
        navigationValues.add(getString(R.string.drawer_change_navigation_multi));
        navigationValues.add(getString(R.string.drawer_change_navigation_map));
        // Route navigation is listed only when navigation_route is above zero; the other three
        // modes are always offered.
        if (appalto != null && appalto.navigation_route > 0)
            navigationValues.add(getString(R.string.drawer_change_navigation_route));

        drawerAdapter = new DrawerReadingAdapter(getApplicationContext(), drawerLabels, drawerIcons, navigationValues, activeCount, totalCount);
        ((DrawerReadingAdapter)drawerAdapter).setOnItemClickListener(new DrawerReadingAdapter.OnItemSelectedListener() {
            // Maps the chosen mode name to the session flags: single sets loadedCount 0 with
            // loaded true, and multi 1, route 2 and map 4 each set loaded false. Map mode also
            // hides both buttons. The drawer then closes and resetPages rebuilds the pager; a name
            // that matches no mode keeps the flags but still rebuilds.
            @Override
            public void onSpinnerSelected(View view, int position, String nav) {

                boolean showFab = true;

                if (nav.equals(getString(R.string.drawer_change_navigation_single))) {
                    ReadingSessionState.loadedCount = 0;
                    ReadingSessionState.loaded = true;
                }
                else if (nav.equals(getString(R.string.drawer_change_navigation_multi))) {
                    ReadingSessionState.loadedCount = 1;
                    ReadingSessionState.loaded = false;
                }
                else if (nav.equals(getString(R.string.drawer_change_navigation_route))) {
                    ReadingSessionState.loadedCount = 2;
                    ReadingSessionState.loaded = false;
                }
                else if (nav.equals(getString(R.string.drawer_change_navigation_map))) {
                    ReadingSessionState.loadedCount = 4;
                    ReadingSessionState.loaded = false;
                    showFab = false;
                }

                //fabs
                if (showFab) {

                    // The NFC button comes back only when the NFC app can be launched.
                    fab.show();
                    if (getNfcIntent() != null)
                        nfcFab.show();
                }
                else {
                    fab.hide();
                    nfcFab.hide();
                }

                drawerLayout.closeDrawers();
                resetPages();
            }

            @Override
            public void onItemSelected(View view, int position) {

                Log.d("GEA_LOG_DEBUG", "ARRIVED,, drawer click item :  " + position);
                // Without the prese entry, each positive position is moved up by one so it lands
                // on the same cases as the four-entry layout. Example: position 1, extra reading,
                // becomes 2.
                if (position > 0 && !PreseDAO.hasActiveConfigurazione())
                    position++;

                switch (position) {
                    case -1 : // stats
                    {
                        Intent statsIntent = null;
                        try {
                            statsIntent = new Intent(getApplicationContext(), StatisticsActivity.class);

                            startActivity(statsIntent);
                        } catch (Exception exc) {
                            showException(exc, DialogUtils.MessageType.Alert);
                        }
                    }
                    break;
                    case 1 : // prese
                    {
                        Intent intent = new Intent(ViewPagerActivity.this, PuntiPagerActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case 2 : // extra reading
                    {
                        AppUtils.logStep(ViewPagerActivity.this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: DRAWER LETTURA EXTRA");
                        // Finds each ente with at least one reading in state ASS, CAR or LET, one
                        // row per ente, sorted by description. None shows an alert, one opens
                        // directly, and several open a chooser whose item index matches the list.
                        final List<Ente> entes = new Select().from(Ente.class).as("e").join(Lettura.class).as("l").on("e.ente_id = l.ente_id").where("l.stato IN ('ASS', 'CAR', 'LET')").groupBy("e.ente_id").orderBy("e.ente_descrizione").execute();
                        int cnt = entes.size();
                        if (cnt == 0) {
                            new androidx.appcompat.app.AlertDialog.Builder(ViewPagerActivity.this).setTitle(android.R.string.dialog_alert_title).setMessage("Devi selezionare una lavorazione per poter effettuare una lettura extra.").setPositiveButton(android.R.string.ok, null).show();
                        } else if (cnt == 1) {
                            openExtraReading(entes.get(0));
                        } else {
                            String[] items = new String[entes.size()];
                            for (int i = 0; i < entes.size(); i++)
                                items[i] = entes.get(i).ente_descrizione;

                            new androidx.appcompat.app.AlertDialog.Builder(ViewPagerActivity.this).setTitle("Seleziona ente").setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    openExtraReading(entes.get(i));
                                    dialogInterface.dismiss();
                                }
                            }).show();
                        }
                    }
                    break;
                    case 3 : // SEARCH
                    {
                        AppUtils.logStep(ViewPagerActivity.this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: DRAWER RICERCA");
                        drawerLayout.closeDrawers();
                        Log.d("GEA_LOG_DEBUG", "READING DRAWER " + getResources().getString(R.string.search));
                        Intent intent = new Intent(getApplicationContext(), ReadingSearchActivity.class);
                        // The search screen starts with request 60002, which onActivityResult only
                        // forwards to a pending extra reading.
                        startActivityForResult(intent, 60002);
                    }
                    break;
                    case 4 : // HOME
                    {
                        AppUtils.logStep(ViewPagerActivity.this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: DRAWER HOME");
                        Log.d("GEA_LOG_DEBUG", "READING DRAWER " + getResources().getString(R.string.drawer_come_home));

                        // Clears the old filters and search params before finishing, as back on
                        // page 0 does, but without ReadingSessionState.reset.
                        AppState.OldFilters.clearAll();
                        AppState.Filters.searchParams = new ReadingSearchParams();
                        finish();
                    }
                    break;
                }
            }
        });
        recyclerView.setAdapter(drawerAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // drawerLayout is assigned only here; the click callbacks above read it when they run
        // later.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        androidx.appcompat.app.ActionBarDrawerToggle actionBarDrawerToggle =
                new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, new Toolbar(getApplicationContext()), R.string.navigation_drawer_open, R.string.navigation_drawer_close) {


                    // Each opening recomputes both counts and marks the current navigation mode in
                    // the adapter before redrawing.
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        ((DrawerReadingAdapter)drawerAdapter).mReadingTodo = StatisticsDAO.getLettureCount(null, "LET", null, null, null, null, null);
                        ((DrawerReadingAdapter)drawerAdapter).mReadingDone = StatisticsDAO.getLettureCount("LET", null, null, null, null, null, null);
                        ((DrawerReadingAdapter)drawerAdapter).mReadingNavigationSelected = ReadingSessionState.loadedCount;
                        drawerAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                    }
                };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // syncState matches the toggle indicator to the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();
    }

    /**
     * Closes the drawer and starts ExtraReadingActivity for the chosen ente, passing its ente_id;
     * this launch does not wait for a result.
     */
    private void openExtraReading(Ente ente) {

        drawerLayout.closeDrawers();
        Log.d("GEA_LOG_DEBUG", "READING DRAWER " + getResources().getString(R.string.drawer_reading_extra));
        Intent startExtraIntent = new Intent(ViewPagerActivity.this, ExtraReadingActivity.class);
        startExtraIntent.putExtra("ente_id", ente.ente_id);
        startActivity(startExtraIntent);
    }

    /**
     * Runs whenever the selected item changes, including changes made by setCurrentItem. Filters
     * deeper than the new page are cleared, pages after it are dropped, and the current page is
     * reloaded if it is a BaseFragment. Example: selecting page 1 from page 3 clears ente through
     * civico, zeroes readingIndex and leaves two pages.
     */
    @Override
    public void onPageSelected(int pgNum) {

        clearFiltersFor(pgNum);
        removePagesFrom(pgNum+1);

        if (pagesAdapter.getItem(pager.getCurrentItem()) instanceof BaseFragment)
            ((BaseFragment)pagesAdapter.getItem(pager.getCurrentItem())).reload();
    }

    /**
     * Clears, in both filter sets, the fields tied to the levels after pgNum: from progressivo on
     * page 0, from ente on page 1, from localita on page 2, from indirizzo on page 3, and only
     * civico on page 4. Page 5 and beyond clear nothing, and readingIndex is zeroed on pages 0 and
     * 1.
     */
    private void clearFiltersFor(int pgNum) {

        switch (pgNum) {

            case 0 : {
                AppState.OldFilters.progressivo = 0;
                AppState.Filters.progressivo = 0;
                AppState.OldFilters.ente = "";
                AppState.Filters.ente = "";
                AppState.OldFilters.enteId = 0;
                AppState.Filters.enteId = 0;
                AppState.OldFilters.localita = "";
                AppState.Filters.localita = "";
                AppState.OldFilters.comune = "";
                AppState.Filters.comune = "";
                AppState.OldFilters.indirizzo = "";
                AppState.Filters.indirizzo = "";
                AppState.OldFilters.civico = "";
                AppState.Filters.civico = "";
                ReadingSessionState.readingIndex = 0;
            } break;

            case 1 : {
                AppState.OldFilters.ente = "";
                AppState.Filters.ente = "";
                AppState.OldFilters.enteId = 0;
                AppState.Filters.enteId = 0;
                AppState.OldFilters.localita = "";
                AppState.Filters.localita = "";
                AppState.OldFilters.comune = "";
                AppState.Filters.comune = "";
                AppState.OldFilters.indirizzo = "";
                AppState.Filters.indirizzo = "";
                AppState.OldFilters.civico = "";
                AppState.Filters.civico = "";
                ReadingSessionState.readingIndex = 0;
            } break;

            case 2 : {
                AppState.OldFilters.localita = "";
                AppState.Filters.localita = "";
                AppState.OldFilters.comune = "";
                AppState.Filters.comune = "";
                AppState.OldFilters.indirizzo = "";
                AppState.Filters.indirizzo = "";
                AppState.OldFilters.civico = "";
                AppState.Filters.civico = "";
            } break;

            case 3 : {
                AppState.OldFilters.indirizzo = "";
                AppState.Filters.indirizzo = "";
                AppState.OldFilters.civico = "";
                AppState.Filters.civico = "";
            } break;

            case 4 : {
                AppState.OldFilters.civico = "";
                AppState.Filters.civico = "";
            } break;
        }
    }

    /**
     * Colors the filter button red while Filters reports an active filter and transparent
     * otherwise; it runs at creation and after the filter screen returns.
     */
    private void updateFilterButton() {

        if (AppState.Filters.isFilterEnabled()) {
            this.filterButton.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        }
        else {
            this.filterButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Pager adapter over the activity's shared fragment list. Titles are computed at draw time
     * from the session mode and appalto, following the same level scheme as showPage.
     */
    private class PagesAdapter extends FragmentStatePagerAdapter {

        /**
         * The same list object as the activity's fragments field.
         */
        private List<Fragment> pages;

        private PagesAdapter(androidx.fragment.app.FragmentManager fragmentManager, List<Fragment> pages) {
            super(fragmentManager);

            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        /**
         * Reports a fragment's current index, or POSITION_NONE once it is no longer in the list.
         * After notifyDataSetChanged, removed pages are therefore destroyed and kept ones stay in
         * place.
         */
        @Override
        public int getItemPosition(Object object) {

            int match = pages.indexOf(object);
            if (match == -1)
                match = -2; // POSITION_NONE
            return match;
        }

        /**
         * Returns the stored instance rather than creating one; an index outside the list throws.
         */
        @Override
        public Fragment getItem(int i) {
            return pages.get(i);
        }

        /**
         * In map mode every tab is titled as the map. Otherwise position 2 is the live list in
         * single mode, route in mode 2 and city otherwise. Position 3 is users in mode 2 and
         * address otherwise, 4 is street numbers or users by the contract flag, and 5 is users.
         * Any other position gets no title.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            if (ReadingSessionState.loadedCount == 4) {
                return getString(R.string.pager_map);
            }
            switch (position) {
                case 0: return getString(R.string.pager_lavorazioni);
                case 1: return getString(R.string.pager_enti);
                case 2: {
                    if (ReadingSessionState.loaded)
                        return getString(R.string.pager_list );
                    switch (ReadingSessionState.loadedCount) {
                        case 2: return getString(R.string.pager_route);
                        default: return getString(R.string.pager_city);
                    }
                }
                case 3: {
                    switch (ReadingSessionState.loadedCount) {
                        case 2: return getString(R.string.pager_users);
                        default: return getString(R.string.pager_adress);
                    }                }
                case 4: {
                    if (appalto != null && appalto.flag_sezione_civici > 0)
                        return getString(R.string.pager_streetnumber);
                    else
                        return getString(R.string.pager_users);
                }
                case 5: return getString(R.string.pager_users);
            }
            return null;
        }
    }
}
