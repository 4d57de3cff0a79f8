/*
 * Shows the readings for the current address filter in a paged list, with two counters above it.
 * bindViews wires up the list and a scroll pager that loads pages at either edge and reports
 * through onPageLoaded. On radio builds it also starts a 500 ms main-thread timer that repaints
 * the counters. reload runs ReloadReadingsTask to refetch the page holding
 * ReadingSessionState.readingIndex and scroll to that row. Tapping a row goes through the optional
 * askShowDefalchi prompt and the AppaltoAlertChecker check before openReading passes the list and
 * position to ReadingActivity. The WalkBy Bluetooth callback registered in onCreate is
 * unregistered in onDestroy.
 */
package app.reading.address;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.ReadingListAdapter;
import it.fenletec.gea5.BuildConfig;
import app.core.AppState;
import app.core.AppUtils;
import app.core.AppaltoAlertChecker;
import it.fenletec.gea5.common.PrimitiveListener;
import app.core.StringUtils;
import app.reading.ReadingHelper;
import app.reading.ReadingPager;
import app.reading.ReadingSessionState;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothCallBack;
import it.fenletec.walk_by.bluetooth.entity.WalkByModel;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import it.fenletec.gea5.model.CounterReading;

import it.fenletec.wmbus.config.RadioModel;

public class UserListFragment extends BaseListFragment implements ReadingPager.PageListener, WalkByBluetoothCallBack {
    /**
     * Holds the counter refresh timer. It is created in bindViews and disposed both there, before
     * a rebind replaces it, and in onDestroy.
     */
    private CompositeDisposable disposables;
    /**
     * Cached counts from CounterReading, set to 0 when no row comes back. They reach the screen
     * only through updateCounterViews.
     */
    private int doneCounter = 0;
    private int totalCounter = 0;
    private TextView doneValueView;
    private TextView totalValueView;
    private ListView listView;
    private ReadingPager scrollHelper;
    /**
     * Written by the background task and read in onPostExecute, which runs after doInBackground
     * returns.
     */
    private CounterReading counter;

    /**
     * The tick value is ignored: each tick just repaints the counters, and that is how changes
     * made in onMessageReceived become visible.
     */
    private void onTimerTick(Long timerTick) {
        updateCounterViews();
    }


    private void openReading(Lettura lettura, int position) {
        // Shares the live list with the reading screen, which gets only the position as an extra.
        ReadingSessionState.readings = items;
        Log.d("LOG_PAGER_READINGS", "OPENED the reading id " + lettura.lettura_id + " position " + position);
        // The chosen reading id is stored in AppState.Filters.lettura_id before the activity
        // starts, and the step log reads it back from there.
        AppState.Filters.lettura_id = lettura.lettura_id;
        Intent intent = new Intent(getContext(), ReadingActivity.class);
        intent.putExtra("POSITION_LIST", position);
        // Logs the step before handing off. The launch goes through the host, which must be a
        // ViewPagerActivity or the cast throws ClassCastException.
        AppUtils.logStep(getHostActivity(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: GEOGRAFICA " + AppState.Filters.lettura_id);
        ((ViewPagerActivity) getActivity()).startReadingActivity(intent);


    }

    /**
     * Runs on the main thread, from the timer and right after each counter refresh. Concatenating
     * with an empty string turns the ints into text.
     */
    private void updateCounterViews() {

        totalValueView.setText("" + doneCounter);
        doneValueView.setText("" + totalCounter);
    }

    @Override
    public void bindViews(View view) {
        // The timer exists only when radioModel is not NO_RADIO. onDestroy disposes it under the same
        // test, so both conditions must stay identical.
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {

            // Disposing the previous set first keeps a single timer alive when bindViews runs
            // again for a new view.
            if (disposables != null) {
                disposables.dispose();
            }
            disposables = new CompositeDisposable();
            // onBackpressureDrop discards ticks the main thread has not taken yet, so a busy UI
            // never builds a backlog of repaints.
            disposables.add(Flowable
                    .interval(500L, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(timerTick -> onTimerTick(timerTick))
            );
        }


        listView = (ListView) view.findViewById(R.id.genericListView);
        doneValueView = (TextView) view.findViewById(R.id.reading_stat_done_value);
        totalValueView = (TextView) view.findViewById(R.id.reading_stat_total_value);

        // Reaching an edge asks the pager for the next or previous page into the shared items
        // list. The results come back through onPageLoaded.
        listView.setOnScrollListener(new ScrollPagingListener(getContext()) {
            @Override
            public void onEdgeReached(ReadingPager.Direction edge) {
                scrollHelper.loadPage(edge, items);
            }
        });
        // Starts empty. Rows arrive through reload or the pager, not here.
        items.clear();
        // The counters are read synchronously on the calling thread, and a null result leaves both
        // at 0.
        CounterReading counterTotalDone = ReadingsDAO.getCounterTotalDoneForAddress(AppState.OldFilters);
        doneCounter = counterTotalDone != null ? counterTotalDone.mCounterTotal : 0;
        totalCounter = counterTotalDone != null ? counterTotalDone.getmCounterDone : 0;
        updateCounterViews();

        adapter = new ReadingListAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // Ignores taps while the list is empty or has just been cleared.
                    if (items == null || items.size() == 0) {
                        return;
                    }
                    Lettura lettura = (Lettura) listView.getItemAtPosition(position);
                    // Skips a row the adapter still shows but that is no longer in items, for
                    // example after a reload replaced the list.
                    if (!items.contains(lettura)) {
                        return;
                    }

                    // When matricola_contatore_padre is non-blank, the askShowDefalchi prompt
                    // comes first. Only an explicit false answer continues to the alert check;
                    // true or null stops here.
                    if (!StringUtils.isBlank(lettura.matricola_contatore_padre)) {
                        ReadingHelper.askShowDefalchi(getActivity(), lettura, new PrimitiveListener<Boolean>() {
                            @Override
                            public void listen(Boolean result) {
                                if (result != null && !result) {
                                    // The reading opens only from the checker's callback, after
                                    // any alert for the reading's appalto has been handled.
                                    AppaltoAlertChecker.checkAlert(CommonsDAO.getAppaltoById(lettura.appalto_id), getParentFragmentManager(), (ok) -> openAfterAlert(lettura, position, ok));
                                }
                            }

                            private void openAfterAlert(Lettura lettura, int position, final Void ok) {
                                openReading(lettura, position);
                            }
                        });
                    } else
                        AppaltoAlertChecker.checkAlert(CommonsDAO.getAppaltoById(lettura.appalto_id), getParentFragmentManager(), (ok) -> openAfterAlert(lettura, position, ok));

                } catch (Exception e) {
                }
            }

            // Same helper as the one inside the prompt listener; the Void argument from the
            // checker is ignored.
            private void openAfterAlert(Lettura lettura, int position, final Void ok) {
                openReading(lettura, position);
            }
        });
    }


    @Override
    public void reload() {
        // A negative index means the last reload already used it, because onPostExecute sets it to
        // -1. Nothing is refetched until readingIndex is set again, for example to 0 by
        // onActivityResult.
        if (ReadingSessionState.readingIndex < 0) return;
        scrollHelper.reset();
        // Runs on the thread pool, so it does not queue behind other AsyncTasks on the default
        // serial executor.
        new ReloadReadingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPageLoaded(ReadingPager.Direction direction, int added) {
        // Keeps the visible row in place when a page is inserted above it. For example, first
        // visible position 3 with 20 rows added becomes position 23 at the same pixel offset.
        // Pages added at the bottom need no adjustment.
        if (added > 0) {
            int index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = v == null ? 0 : v.getTop();
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            if (direction == ReadingPager.Direction.TOP) {
                listView.setSelectionFromTop(index + added, top);
            }
        }
    }


    ///////////////////////////////////////
    ////// Fragment lifecycle methods
    ///////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so nothing is inflated and bindViews is
        // skipped, leaving the views and the timer unset.
        if (container == null) {
            return null;
        }
        // Uses the user-list layout instead of the base class layout.
        rootView = inflater.inflate(R.layout.activity_nav_list_user, container, false);
        bindViews(rootView);

        return rootView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // On RESULT_OK the list is emptied and readingIndex is reset to 0, so the next reload
            // fetches from the first page instead of returning early.
            case 60001:

                if (resultCode == Activity.RESULT_OK) {

                    ReadingSessionState.readingIndex = 0;
                    items.clear();
                    adapter.clear();

                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager reports back to this fragment through onPageLoaded.
        scrollHelper = new ReadingPager(getActivity(), this, 1);
        // Registration is conditional, and onDestroy unregisters under the same condition, so the
        // callback is never left registered.
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            WalkBySdk.Bluetooth().registerFragment3LettureCallback(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            WalkBySdk.Bluetooth().unregisterFragment3LettureCallback();
            if (disposables != null) {
                disposables.dispose();
            }
        }
    }

    public class ReloadReadingsTask extends AsyncTask<Void, Integer, List<Lettura>> {
        @Override
        protected List<Lettura> doInBackground(Void... voids) {

            // The page size 20 must match the step in the loop below so that the offset lands on a
            // page boundary.
            AppState.Filters.limitCount = 20;
            AppState.Filters.limitOffset = 0;

            // advance the start index to the page that holds the current reading
            while (AppState.Filters.limitOffset + 20 <= ReadingSessionState.readingIndex) {
                AppState.Filters.limitOffset += 20;
            }
            // Example: readingIndex 45 moves the offset through 0, 20 and 40, then stops because
            // 60 > 45. The limits are set on the shared AppState.Filters just before
            // getListaLetture is called with no arguments, and its result replaces items.
            items = ReadingsDAO.getListaLetture();
            // The counter is fetched here as well, so onPostExecute can update the rows and the
            // counters together on the main thread.
            counter = ReadingsDAO.getCounterTotalDoneForAddress(AppState.OldFilters);
            return items;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment AsyncReadingTask start");
        }

        @Override
        protected void onPostExecute(List<Lettura> list) {
            super.onPostExecute(list);
            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment onPostExecute list size " + list.size());
            adapter.setItems(list);
            adapter.notifyDataSetChanged();


            doneCounter = counter != null ? counter.mCounterTotal : 0;
            totalCounter = counter != null ? counter.getmCounterDone : 0;
            updateCounterViews();
            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment SET SELECTION " + AppState.Filters.limitOffset + " position=" + ReadingSessionState.readingIndex + "list size " + list.size());
            // The index is always below offset + 20 and the offset is at least 20, so readingIndex
            // % limitOffset is the row within the loaded page. For example, 45 with offset 40
            // gives row 5. With offset 0 the index is used as is, and index 0 needs no scrolling.
            if (ReadingSessionState.readingIndex > 0) {
                // set selection
                listView.setSelection(AppState.Filters.limitOffset > 0 ? ReadingSessionState.readingIndex % AppState.Filters.limitOffset : ReadingSessionState.readingIndex);
            }

            // Marks the index as used, so a later reload returns early until readingIndex is set
            // again.
            ReadingSessionState.readingIndex = -1;


            // clear the focus of the search field and hide the keyboard
            if (getActivity() != null && getActivity() instanceof ViewPagerActivity) {
                // The host check matters because pagerTxtSearchText is looked up in the host
                // activity's layout.
                getActivity().findViewById(R.id.pagerTxtSearchText).clearFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
            }

            // Closes the progress dialog only after the rows, counters and selection are in place.
            hideProgress();
        }
    }

    @Override
    public void onMessageReceived(List<WalkByModel> tappedDevices, String tagLetturaID) {
        // Only updates the fields; the 500 ms timer, which exists under the same radio condition,
        // repaints them. The DAO query runs on whatever thread delivers the callback.
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {

            CounterReading counterTotalDone = ReadingsDAO.getCounterTotalDoneForAddress(AppState.OldFilters);
            doneCounter = counterTotalDone != null ? counterTotalDone.mCounterTotal : 0;
            totalCounter = counterTotalDone != null ? counterTotalDone.getmCounterDone : 0;
        }
    }

    /**
     * Left empty: this screen does nothing with WalkBy error logs or additional info.
     */
    @Override
    public void onErrorLog(String message) {
    }

    @Override
    public void onAdditionalInfoReceived(String deviceName, HashMap<String, String> requestMap, String interval, String letturaID, int refresh) {
    }
}
