/*
 * Shows readings (Lettura) in a ListView, pages more in through a ReadingLoader while scrolling,
 * and opens a tapped reading in ReadingActivity in navigation mode. The list lives in the
 * inherited letture field and the inherited userAdapter. ReadingContext.currentPosition drives
 * reloads: reloadFragment runs only while it is zero or more, and AsyncReadingTask sets it back to
 * -1 when done. AppContext.Filters receives paging values and the opened reading id for code
 * elsewhere. With fromMap set, scroll paging is off and a reload reuses
 * ReadingContext.listReadings instead of querying ReadingsDAO.
 */
package it.fenletec.gea5.activities.reading.mode_linear;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.BaseLettureFragment;
import it.fenletec.gea5.activities.reading.navigation.geo.DirectionScrollListener;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.adapter.LettureListAdapter;
import it.fenletec.gea5.common.AlertHelper;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.common.reading.ReadingLoader;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.List;

public class LinearReadingFragment extends BaseLettureFragment implements ReadingLoader.OnLoadingCompletedListener {

    private ListView listView;
    private ReadingLoader readingLoader;

    /**
     * Set only through newInstance(boolean); false otherwise. It turns off scroll paging and makes
     * reloads reuse the list shared with the map.
     */
    private boolean fromMap;

    public static LinearReadingFragment newInstance() {
        return new LinearReadingFragment();
    }

    public static LinearReadingFragment newInstance(boolean fromMap) {
        LinearReadingFragment fragment = new LinearReadingFragment();
        fragment.fromMap = fromMap;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment registers itself as the listener, so the loader reports finished pages
        // through loadingCompleted.
        readingLoader = new ReadingLoader(getActivity(), this, 0);
    }

    @Override
    public void initListView(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.genericListView);
        // Scrolling near an edge asks the loader for more rows in that direction, appending into
        // letture; the list shared with the map is never paged.
        listView.setOnScrollListener(new DirectionScrollListener(getContext()) {
            @Override
            public void onLoadMore(ReadingLoader.Direction direction) {
                if (!fromMap) {
                    readingLoader.load(direction, letture);
                }
            }
        });

        // Empties the inherited list before the adapter is built on it, so a new view starts with
        // no rows until a load or reload fills it.
        letture.clear();
        userAdapter = new LettureListAdapter(getActivity(), letture);
        listView.setAdapter(userAdapter);
        listView.setOnItemClickListener((adapterView, view, position, l) -> {
            try {
                if (letture != null && letture.size() > 0) {
                    final Lettura itemAtPosition = (Lettura) listView.getItemAtPosition(position);
                    // Opens the row only if the clicked item is still in letture, which guards
                    // against a click arriving after the list was replaced.
                    if (letture.contains(itemAtPosition)) {
                        // A reading with a parent meter first goes through the askForDefalchi
                        // prompt; it is opened only when the answer is an explicit false, and a
                        // null or true answer leaves it closed.
                        if (!JavaHelper.isNullOrEmpty(itemAtPosition.matricola_contatore_padre)) {
                            ReadingHelper.askForDefalchi(getActivity(), itemAtPosition, isDefalc -> {
                                if (isDefalc != null && !isDefalc) {
                                    checkAppaltoAlertAndOpenReading(itemAtPosition, position);
                                }
                            });
                        } else {
                            checkAppaltoAlertAndOpenReading(itemAtPosition, position);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while handling the click is only printed, so the tap is dropped
                // rather than crashing the fragment.
                e.printStackTrace();
            }
        });
        listView.setOnItemLongClickListener(mLongClickListener);
    }

    private void checkAppaltoAlertAndOpenReading(Lettura lettura, int position) {
        // The contract (appalto) is looked up by the reading's appalto_id, and the reading is
        // opened only from the alert's callback, after the check has run.
        AlertHelper.checkAppaltoAlert(CommonsDAO.getAppaltoById(lettura.appalto_id), getFragmentManager(), onResponseListener -> openLetture(lettura, position));
    }

    @Override
    public void loadingCompleted(ReadingLoader.Direction direction, int newItems) {
        // A page with no new rows leaves the adapter and scroll position untouched.
        if (newItems > 0) {
            final int currentPosition = listView.getFirstVisiblePosition();
            // Captures the pixel offset of the first visible row before the adapter changes, so
            // the view can be restored to the same spot; with no child laid out the offset is 0.
            View v = listView.getChildAt(0);
            int y = v == null ? 0 : v.getTop();
            userAdapter.setLetture(letture);
            userAdapter.notifyDataSetChanged();

            // Rows loaded at the top shift every index down by newItems, so the saved position is
            // moved by the same amount; e.g. first visible 3 at offset -12 with 20 new rows
            // becomes setSelectionFromTop(23, -12), keeping the same row on screen. Rows added at
            // the bottom need no shift.
            if (direction == ReadingLoader.Direction.TOP) {
                listView.setSelectionFromTop(currentPosition + newItems, y);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 60001:
                if (resultCode == Activity.RESULT_OK) {
                    // A successful result from request 60001 resets the reload position to the
                    // top and, unless the list is the one shared with the map, empties it, so the
                    // next reload starts from the first page.
                    ReadingContext.currentPosition = 0;
                    if (!fromMap) {
                        letture.clear();
                        userAdapter.clear();
                    }
                }
                break;
            default:
                // Other request codes go to the base fragment.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void reloadFragment() {
        // A negative currentPosition means no reload is pending (AsyncReadingTask leaves it at
        // -1), so repeated calls do nothing until something sets it again, as onActivityResult
        // does with 0.
        if (isAdded() && ReadingContext.currentPosition >= 0) {
            // The loader's paging state is cleared before the whole list is rebuilt.
            readingLoader.reset();

            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment LINEAR READING " + AppContext.Filters.limitOffset + " position=" + ReadingContext.currentPosition + "list size " + (letture != null ? letture.size() + "" : " nullo"));
            // Runs on the thread pool, so this reload does not queue behind other AsyncTasks on
            // the default serial executor.
            new AsyncReadingTask(fromMap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Long press asks whether the reading is out of plan; position is used directly as an index
     * into letture, so the adapter rows must line up with that list.
     */
    private AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
            UtilityHelper.createAlertDialogOk(
                    getActivityFrag()
                    , R.string.alert_out_of_plan_title
                    , R.string.alert_out_of_plan_text
                    , true
                    , false)
                    .setPositiveButton(R.string.std_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Lettura lettura = letture.get(position);
                            if (lettura != null) {
                                // Yes marks the reading as out of plan, saves it and redraws the
                                // row.
                                lettura.flag_fuori_giro = 1;
                                lettura.save();
                                userAdapter.notifyDataSetChanged();
                            }
                        }
                    })
                    .setNegativeButton(R.string.alert_out_of_plan_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Lettura lettura = letture.get(position);
                            // No clears the flag only if it was set, which avoids a needless save.
                            if (lettura != null && lettura.flag_fuori_giro > 0) {
                                lettura.flag_fuori_giro = 0;
                                lettura.save();
                                userAdapter.notifyDataSetChanged();
                            }
                        }
                    }).show();
            // Returning true consumes the long press, so the normal item click does not also fire.
            return true;
        }
    };

    /**
     * Apertura delle letture in modalità navigazione (LINEARE)
     *
     * @param lettura  the reading to open
     * @param position the index of the item in the listview
     */
    private void openLetture(Lettura lettura, int position) {
        // passaggio letture aperte al context di navigazione
        ReadingContext.letture = letture;

        // ReadingContext.letture now refers to this same list object, so the reading pages see the
        // rows as loaded here.
        Log.d("LOG_PAGER_READINGS", "OPENED the reading id " + lettura.lettura_id + " position " + position);

        // Apertura PAGINA LETTURA
        AppContext.Filters.lettura_id = lettura.lettura_id;
        Intent intent = new Intent(getContext(), ReadingActivity.class);

        // The list index lets the reading screen start on the tapped item within the list shared
        // through ReadingContext.
        intent.putExtra("POSITION_LIST", position);
        intent.putExtra("MODE_NAVIGATION", true);

        UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: LINEAERE " + AppContext.Filters.lettura_id);
        ((ViewPagerActivity) getActivity()).launchPopUpAndRefreshViewPager(intent);
    }

    /**
     * Rebuilds the whole list off the main thread, blocking the UI from onPreExecute until
     * onPostExecute ends.
     */
    public class AsyncReadingTask extends AsyncTask<Void, Integer, List<Lettura>> {

        /**
         * Its own copy of the flag, passed in at creation, which shadows the fragment's field.
         */
        public boolean fromMap = false;

        public AsyncReadingTask(boolean fromMap) {
            this.fromMap = fromMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blockUI();
            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment " + "AsyncReadingTask start");
        }

        @Override
        protected List<Lettura> doInBackground(Void... params) {

            AppContext.Filters.limitCount = 20;
            AppContext.Filters.limitOffset = 0;
            // Finds the largest multiple of 20 whose page still holds currentPosition; e.g.
            // position 45 steps the offset 0, 20, 40 and stops because 40 + 20 exceeds 45, and
            // position 0 keeps offset 0. The filter values are set before the list is fetched.
            while (AppContext.Filters.limitOffset + AppContext.Filters.limitCount <= ReadingContext.currentPosition)
                AppContext.Filters.limitOffset += AppContext.Filters.limitCount;
            if (fromMap) {
                letture = ReadingContext.listReadings;
            } else {
                letture = ReadingsDAO.getLinearListReading();
            }
            Log.d("LOG_RELOAD_LIST_READING", "RELOAD FRAGMENT LINEAR READING " + AppContext.Filters.limitOffset + " position=" + ReadingContext.currentPosition + "list size " + (letture != null ? letture.size() + "" : " nullo"));
            // A null result leaves the previously shared list in ReadingContext unchanged.
            if (letture != null)
                ReadingContext.listReadings = letture;
            return letture;
        }

        @Override
        protected void onPostExecute(List<Lettura> result) {
            super.onPostExecute(result);

            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment " + "onPostExecute list size " + (result != null ? result.size() + "" : " nullo"));

            userAdapter.setLetture(result);
            userAdapter.notifyDataSetChanged();

            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment SET SELECTION " + AppContext.Filters.limitOffset + " position=" + ReadingContext.currentPosition + "list size " + (result != null ? result.size() + "" : " nullo"));
            if (ReadingContext.currentPosition > 0) {
                // Turns the saved position into a row index using the offset: 45 with offset 40
                // gives 45 % 40 = 5, and with offset 0 the position is used as is.
                int currentPosition = AppContext.Filters.limitOffset > 0 ? ReadingContext.currentPosition % AppContext.Filters.limitOffset : ReadingContext.currentPosition;
                listView.setSelection(currentPosition);
            }
            // resetta la currentPosition di ricarica
            ReadingContext.currentPosition = -1;

            // The search field and keyboard belong to ViewPagerActivity, so they are cleared only
            // when that is the host.
            if (getActivity() != null && getActivity() instanceof ViewPagerActivity) {
                getActivity().findViewById(R.id.pagerTxtSearchText).clearFocus();
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
            }

            // Pairs with blockUI in onPreExecute, so the UI stays blocked for the whole reload.
            unblockUI();
        }
    }
}
