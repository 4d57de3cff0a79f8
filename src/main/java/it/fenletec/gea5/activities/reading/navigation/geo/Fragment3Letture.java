/*
 * Shows a paged list of readings (Lettura) for the geographic navigation view, together with done
 * and total counters. initListView wires the list, the scroll-driven ReadingLoader and the item
 * click flow, and reloadFragment refills the list from the database on a background AsyncTask. The
 * fields read and total are shared between the DAO queries, the WalkBy Bluetooth callback and a
 * 500 ms ticker that copies them to the two TextViews. ReadingContext.currentPosition acts as a
 * one-shot reload request: a reload runs only while it is zero or more, and each completed reload
 * sets it back to -1.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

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

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.adapter.LettureListAdapter;
import it.fenletec.gea5.common.AlertHelper;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.PrimitiveListener;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.common.reading.ReadingLoader;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.model.CounterReading;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothCallBack;
import it.fenletec.walk_by.bluetooth.entity.WalkByModel;
import it.fenletec.wmbus.config.RadioModel;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Fragment3Letture extends BaseLettureFragment implements ReadingLoader.OnLoadingCompletedListener, WalkByBluetoothCallBack {

    private ListView listView;
    private ReadingLoader readingLoader;
    /**
     * Counter views; updateStats writes read into mTextViewTotal and total into mTextViewDone.
     */
    TextView mTextViewTotal, mTextViewDone;
    /**
     * Filled in doInBackground and read in onPostExecute.
     */
    private CounterReading counterReading;
    /**
     * Hold the DAO's mCounterTotal (read) and getmCounterDone (total), even though the names
     * differ from what they store.
     */
    private int read=0;
    private int total=0;

    /**
     * Owns the refresh ticker; it exists only when a radio model is configured.
     */
    private CompositeDisposable compositeDisposable;


    //region LIFECYCLE
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readingLoader = new ReadingLoader(getActivity(), this, 1);
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            // The fragment is registered as the single Bluetooth callback, so onMessageReceived
            // can refresh the counters; onDestroy unregisters it.
            WalkBySdk.Bluetooth().registerFragment3LettureCallback(this);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            WalkBySdk.Bluetooth().unregisterFragment3LettureCallback();
            // Stopping the ticker here keeps updateStats from writing to views after the fragment
            // is destroyed.
            if (compositeDisposable != null) {
                compositeDisposable.dispose();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container==null){
            // No view is created when there is no container to attach it to.
            return null;
        }
        mView = inflater.inflate(R.layout.activity_nav_list_user, container, false);
        initListView(mView);
        return mView;
    }

    //endregion

    //region Override BaseFragmentUserList

    @Override
    public void initListView(View view) {
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            // Refresh the counters on screen every 500 ms
            if (compositeDisposable != null) {
                // initListView can run more than once, so any earlier ticker is disposed first to
                // avoid running two of them.
                compositeDisposable.dispose();
            }
            compositeDisposable = new CompositeDisposable();
            // The ticker is the only code path that pushes the counters from onMessageReceived to
            // the screen.
            Disposable disposable = Observable.interval(500, TimeUnit.MILLISECONDS).timeInterval()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> {
                        updateStats();
                    });
            compositeDisposable.add(disposable);
        }
        listView = (ListView) view.findViewById(R.id.genericListView);
        mTextViewDone = (TextView) view.findViewById(R.id.reading_stat_done_value);
        mTextViewTotal = (TextView) view.findViewById(R.id.reading_stat_total_value);
        listView.setOnScrollListener(new DirectionScrollListener(getContext()) {

            @Override
            public void onLoadMore(ReadingLoader.Direction direction) {
                // Scrolling to either end asks the loader to add a page to the shared letture
                // list; the loader reports back through loadingCompleted.
                readingLoader.load(direction, letture);
            }

        });
        letture.clear();
        // Counters are loaded synchronously here for the first display, and again in the
        // background on each reload.
        CounterReading tmpCounterReading = ReadingsDAO.getCounterTotalDoneForAddress(AppContext.OldFilters);

        read = tmpCounterReading != null ? tmpCounterReading.mCounterTotal : 0;
        total = tmpCounterReading != null ? tmpCounterReading.getmCounterDone : 0;
        updateStats();

        userAdapter = new LettureListAdapter(getActivity(), letture);
        listView.setAdapter(userAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    if (letture != null && letture.size() > 0) {
                        final Lettura lettura = (Lettura) listView.getItemAtPosition(position);
                        if (letture.contains(lettura)) {
                            // A reading with a parent meter serial first goes through the
                            // askForDefalchi prompt. It is opened only when the answer is a
                            // non-null false, and a null or true answer opens nothing.
                            if (!JavaHelper.isNullOrEmpty(lettura.matricola_contatore_padre)) {
                                ReadingHelper.askForDefalchi(getActivity(), lettura, new PrimitiveListener<Boolean>() {
                                    @Override
                                    public void listen(Boolean value) {
                                        if (value != null && !value) {
                                            // The appalto alert runs before the reading is opened,
                                            // and openLetture is passed to it as the continuation.
                                            AlertHelper.checkAppaltoAlert(CommonsDAO.getAppaltoById(lettura.appalto_id),getFragmentManager(),v -> openLetture(lettura, position));
                                        }
                                    }
                                });
                            } else {
                                AlertHelper.checkAppaltoAlert(CommonsDAO.getAppaltoById(lettura.appalto_id),getFragmentManager(),v -> openLetture(lettura, position));
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    //endregion


    private void updateStats() {
        mTextViewTotal.setText(read + "");
        mTextViewDone.setText(total + "");
    }

    @Override
    public void loadingCompleted(ReadingLoader.Direction direction, int countChange) {
        if (countChange > 0) {
            // Records the first visible row and its pixel offset before the adapter is refreshed.
            int currentVisiblePosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int y = v == null ? 0 : v.getTop();
            userAdapter.setLetture(letture);
            userAdapter.notifyDataSetChanged();
            // Keep currently visible position.
            if (direction == ReadingLoader.Direction.TOP) {
                // Rows added at the top push existing rows down, so the selection moves by
                // countChange. For example, first visible 3 with 20 new rows becomes 23 at the
                // same pixel offset y.
                listView.setSelectionFromTop(currentVisiblePosition + countChange, y);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 60001 with RESULT_OK clears the list and sets currentPosition to 0, so the next
        // reloadFragment is allowed to run and starts from the top.
        if (requestCode == 60001) {
            if (resultCode == Activity.RESULT_OK) {
                ReadingContext.currentPosition = 0;
                letture.clear();
                userAdapter.clear();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void reloadFragment() {
        // A negative position means no reload is pending; it is set to -1 after each completed
        // reload.
        if(ReadingContext.currentPosition <0) {
            return;
        }
        // Resets the loader before the list is replaced with a fresh page.
        readingLoader.reset();
        new AsyncReadingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class AsyncReadingTask extends AsyncTask<Void, Integer, List<Lettura>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment AsyncReadingTask start");
        }

        @Override
        protected List<Lettura> doInBackground(Void... voids) {
            // Sets a page size of 20 and moves the offset forward in steps of 20 while the page
            // end is still at or before currentPosition. For example, position 45 gives offset 40,
            // and position 20 gives offset 20.
            AppContext.Filters.limitCount = 20;
            AppContext.Filters.limitOffset = 0;
            while (AppContext.Filters.limitOffset + AppContext.Filters.limitCount <= ReadingContext.currentPosition) {
                AppContext.Filters.limitOffset = AppContext.Filters.limitOffset + AppContext.Filters.limitCount;
            }
            // The query runs after the paging fields in AppContext.Filters are set, and it also
            // replaces the fragment's letture field.
            letture = ReadingsDAO.getListaLetture();
            counterReading = ReadingsDAO.getCounterTotalDoneForAddress(AppContext.OldFilters);
            return letture;
        }

        @Override
        protected void onPostExecute(List<Lettura> letture) {
            super.onPostExecute(letture);
            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment onPostExecute list size " + letture.size());
            userAdapter.setLetture(letture);
            userAdapter.notifyDataSetChanged();
            read = counterReading != null ? counterReading.mCounterTotal : 0;
            total = counterReading != null ? counterReading.getmCounterDone : 0;
            updateStats();
            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment SET SELECTION " + AppContext.Filters.limitOffset + " position=" + ReadingContext.currentPosition + "list size " + letture.size());
            if (ReadingContext.currentPosition > 0) {
                // Turns the absolute position into an index within the loaded page. Because the
                // offset is a multiple of 20 with position below offset+20, the modulo equals
                // position minus offset: 45 % 40 = 5. When the offset is 0, the position itself is
                // used.
                listView.setSelection(AppContext.Filters.limitOffset > 0 ? ReadingContext.currentPosition % AppContext.Filters.limitOffset : ReadingContext.currentPosition);
            }
            // Marks the reload as consumed so that later reloadFragment calls return early.
            ReadingContext.currentPosition = -1;

            // The search field is cleared and the keyboard hidden only when the host is a
            // ViewPagerActivity.
            if ((getActivity() != null) && (getActivity() instanceof ViewPagerActivity)) {
                getActivity().findViewById(R.id.pagerTxtSearchText).clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
            }
            // Hides the loading indicator from FragmentPageViewBase.blockUI.
            unblockUI();

        }
    }

    private void openLetture(Lettura lettura, int position) {
        // ReadingActivity relies on the shared list in ReadingContext and on Filters.lettura_id.
        // Both are set before launch, and the list position travels as the POSITION_LIST extra.
        ReadingContext.letture = letture;
        Log.d("LOG_PAGER_READINGS", "OPENED the reading id " + lettura.lettura_id + " position " + position);
        AppContext.Filters.lettura_id = lettura.lettura_id;
        Intent intent = new Intent(getContext(), ReadingActivity.class);
        intent.putExtra("POSITION_LIST", position);
        UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: GEOGRAFICA " + AppContext.Filters.lettura_id);
        ((ViewPagerActivity) getActivity()).launchPopUpAndRefreshViewPager(intent);
    }

    @Override
    public void onMessageReceived(List<WalkByModel> typeList, String ssid) {
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {


            // Only refreshes the fields; the 500 ms ticker displays them.
            CounterReading tmpCounterReading = ReadingsDAO.getCounterTotalDoneForAddress(AppContext.OldFilters);
            read = tmpCounterReading != null ? tmpCounterReading.mCounterTotal : 0;
            total = tmpCounterReading != null ? tmpCounterReading.getmCounterDone : 0;

        }
    }

    @Override
    public void onAdditionalInfoReceived(String serialNumberOrId, HashMap<String, String> info, String rssi, String fw, int battery) {

    }


    @Override
    public void onErrorLog(String data) {

    }

    @Override
    public void sniffer(String data, String refLettura, String pressione) {
    }
}
