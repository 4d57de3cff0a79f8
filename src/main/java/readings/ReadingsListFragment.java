/*
 * Shows Lettura readings in pages. They are loaded from ReadingsDAO.getLinearListReading, or taken
 * from ReadingSessionState.pendingReadings when the fragment is locked. A ReadingPager made in
 * onCreate loads more pages when scrolling reaches an edge, unless locked, and calls onPageLoaded.
 * A tap passes through optional prompts, askShowDefalchi and then AppaltoAlertChecker, before
 * openReading shares the list with ReadingSessionState and starts ReadingActivity. reload runs
 * only while ReadingSessionState.readingIndex is 0 or more; LoadReadingsTask scrolls near that
 * index and then sets it to -1. onCreate must run before bindViews and reload use the presenter.
 */
package readings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import app.core.AppaltoAlertChecker;
import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;

import it.fenletec.gea5.common.reading.ReadingFilters;
import app.reading.ReadingHelper;
import app.reading.ReadingPager;
import app.reading.ReadingSessionState;

import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;

import java.util.List;

import app.adapters.ReadingListAdapter;
import app.reading.address.BaseListFragment;
import app.reading.address.ScrollPagingListener;

public class ReadingsListFragment extends BaseListFragment implements ReadingPager.PageListener
{
    /**
     * Created in onCreate, then used by the scroll listener and by reload.
     */
    private ReadingPager presenter;
    private ListView listView;
    /**
     * Set only by newInstance(boolean) and otherwise false. It stops paging and makes loads reuse
     * pendingReadings.
     */
    private boolean locked;

    /**
     * Yes sets flag_fuori_giro to 1 and saves the reading. No resets it to 0 and saves only when
     * it is above 0, so nothing is written when it is already 0.
     */
    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
        {
            AppUtils.buildAlertDialog(requireContext(), R.string.alert_out_of_plan_title, R.string.alert_out_of_plan_text, true, false)
                    .setPositiveButton(R.string.std_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The position was captured at the long press, and the item at that
                            // position is read when the button is pressed.
                            Lettura lettura = items.get(position);
                            if (lettura != null)
                            {
                                lettura.flag_fuori_giro = 1;
                                lettura.save();

                                adapter.notifyDataSetChanged();
                            }
                        }
                    })
                    .setNegativeButton(R.string.alert_out_of_plan_no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Lettura lettura = items.get(position);
                            if (lettura != null && lettura.flag_fuori_giro > 0)
                            {
                                lettura.flag_fuori_giro = 0;
                                lettura.save();

                                adapter.notifyDataSetChanged();
                            }
                        }
                    })
                    .show();

            return true;
        }
    };

    /**
     * Takes a Void so it fits the AppaltoAlertChecker callback; it just opens the reading.
     */
    private void openAfterAck(Lettura lettura, int position, Void v) {

        this.openReading(lettura, position);
    }

    /**
     * Only an explicit false goes on to the appalto check and opens the reading; true or null does
     * nothing here.
     */
    private void confirmAppalto(Lettura lettura, int position, Boolean confirm){

        if (confirm != null && !confirm) {

            AppaltoAlertChecker.checkAlert(CommonsDAO.getAppaltoById(lettura.appalto_id), getParentFragmentManager(), v -> this.openAfterAck(lettura, position, v));


        }
    }

    private void openAfterAppalto(Lettura lettura, int position, Void v) {

            this.openReading(lettura, position);

    }

    private void onReadingClick(AdapterView<?> parent, View view, final int position, long id)
    {
        try
        {
            if (items != null && items.size() > 0)
            {

                // The item comes from the ListView, and the same position is later passed on as
                // POSITION_LIST.
                final Lettura lettura = (Lettura) listView.getItemAtPosition(position);
                // contains relies on Lettura's equals, so only items still in the current list are
                // opened.
                if (items.contains(lettura))
                {
                    if (!StringUtils.isBlank(lettura.matricola_contatore_padre))
                        ReadingHelper.askShowDefalchi(getActivity(), lettura, confirm -> this.confirmAppalto(lettura, position, confirm));
                    else
                        AppaltoAlertChecker.checkAlert(CommonsDAO.getAppaltoById(lettura.appalto_id), getParentFragmentManager(), v -> this.openAfterAppalto(lettura, position, v));


                }
            }
        }
        catch (Exception e)
        {
            // Any exception is printed and the tap is ignored.
            e.printStackTrace();
        }
    }

    public static ReadingsListFragment newInstance()
    {
        return new ReadingsListFragment();
    }

    public static ReadingsListFragment newInstance(boolean locked)
    {
        ReadingsListFragment fragment = new ReadingsListFragment();
        fragment.locked = locked;
        return fragment;
    }

    private void openReading(Lettura lettura, int position) {
        // The assignment shares the same list object with ReadingSessionState; it does not make a
        // copy.
        ReadingSessionState.readings = items;
        Log.d("LOG_PAGER_READINGS", "OPENED the reading id " + lettura.lettura_id + " position " + position);
        // lettura_id goes into the shared filters before the activity starts.
        AppState.Filters.lettura_id = lettura.lettura_id;

        Intent intent = new Intent(getContext(), ReadingActivity.class);
        intent.putExtra("POSITION_LIST", position);
        intent.putExtra("MODE_NAVIGATION", true);

        AppUtils.logStep(requireContext(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: LINEAERE " + AppState.Filters.lettura_id);

        ((ViewPagerActivity) getActivity()).startReadingActivity(intent);
    }

    @Override
    public void bindViews(View v)
    {
        listView = (ListView) v.findViewById(R.id.genericListView);
        listView.setOnScrollListener(new ScrollPagingListener(getContext()) {
            @Override
            public void onEdgeReached(ReadingPager.Direction direction) {
                if (!locked)
                    presenter.loadPage(direction, items);
            }
        });
        // Clearing items before the adapter is built means the adapter starts empty; items must
        // not be null at this point.
        items.clear();
        adapter = new ReadingListAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> onReadingClick(parent, view, position, id));
        listView.setOnItemLongClickListener(longClickListener);
    }

    @Override
    public void reload()
    {
        // Because onPostExecute sets readingIndex to -1, further reloads do nothing until
        // something sets it to 0 or more, as an OK result from request 60001 does.
        if (isAdded() && ReadingSessionState.readingIndex >= 0)
        {
            // The pager is reset before the list is rebuilt, so paging starts again from the new
            // data.
            presenter.reset();

            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment LINEAR READING " + AppState.Filters.limitOffset + " position=" + ReadingSessionState.readingIndex + "list size " + (items != null ? items.size() : " nullo"));

            // The thread pool lets this task run alongside other AsyncTasks instead of queueing
            // behind them.
            new LoadReadingsTask(locked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onPageLoaded(ReadingPager.Direction direction, int itemCount)
    {
        if (itemCount > 0)
        {
            // Backup current scroll position
            int currentPosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            // The first child's top offset keeps partly scrolled rows in place; with no children
            // it is 0.
            int top = v == null ? 0 : v.getTop();

            adapter.setItems(items);
            adapter.notifyDataSetChanged();

            // Restore current scroll position
            if (direction == ReadingPager.Direction.TOP)
                listView.setSelectionFromTop(currentPosition + itemCount, top);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 60001:

                // Other result codes for 60001 are ignored, and super does not receive them.
                if (resultCode == Activity.RESULT_OK) {
                    // An OK result from request 60001 puts the index at 0, which lets the next
                    // reload() run, and, unless the list is the one shared with the map, empties it.
                    ReadingSessionState.readingIndex = 0;
                    if (!locked) {
                        items.clear();
                        adapter.clear();
                    }

                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        presenter = new ReadingPager(getActivity(), this, 0);
    }

    public class LoadReadingsTask extends AsyncTask<Void, Integer, List<Lettura>>
    {

        /**
         * Receives the locked flag: true reuses pendingReadings and false queries the DAO.
         */
        public boolean dati;

        public LoadReadingsTask(boolean dati) {
            this.dati = dati;
        }

        @Override
        protected List<Lettura> doInBackground(Void... arg0)
        {
            ReadingFilters flt = AppState.Filters;
            // This changes the shared AppState.Filters object in place.
            flt.limitCount = 20;
            flt.limitOffset = 0;

            // Goto last scrolling page
            while (AppState.Filters.limitOffset + 20 <= ReadingSessionState.readingIndex)
                AppState.Filters.limitOffset += 20;

            if (dati)
                items = ReadingSessionState.pendingReadings;
            else
                items = ReadingsDAO.getLinearListReading();

            Log.d("LOG_RELOAD_LIST_READING", "RELOAD FRAGMENT LINEAR READING " + AppState.Filters.limitOffset + " position=" + ReadingSessionState.readingIndex + "list size " + (items != null ? items.size() + "" : " nullo"));

            // A null result keeps the earlier pendingReadings.
            if (items != null)
                ReadingSessionState.pendingReadings=  items;

            return items;
        }

        @Override
        protected void onPostExecute(List<Lettura> result)
        {
            super.onPostExecute(result);

            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment onPostExecute list size " + (result != null ? result.size() + "" : " nullo"));

            // The result may be null, and it is passed to the adapter as it is.
            adapter.setItems(result);
            adapter.notifyDataSetChanged();

            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment SET SELECTION " + AppState.Filters.limitOffset + " position=" + ReadingSessionState.readingIndex + "list size " + (result != null ? result.size() + "" : " nullo"));

            // The index becomes a row in the loaded list: 47 with offset 40 gives row 7, and 12
            // with offset 0 gives row 12. An index of 0 leaves the list at its top.
            if (ReadingSessionState.readingIndex > 0)
                listView.setSelection(AppState.Filters.limitOffset > 0 ? ReadingSessionState.readingIndex % AppState.Filters.limitOffset : ReadingSessionState.readingIndex);

            // Setting the index to -1 blocks reload until it is set to 0 or more again.
            ReadingSessionState.readingIndex = -1;

            // The search box and keyboard exist only inside ViewPagerActivity, so they are cleared
            // only there.
            if (getActivity() != null && getActivity() instanceof ViewPagerActivity) {
                getActivity().findViewById(R.id.pagerTxtSearchText).clearFocus();
                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
            }

            hideProgress();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Runs on the UI thread before the background load; onPostExecute hides the progress
            // indicator again.
            showProgress();

            Log.d("LOG_RELOAD_LIST_READING", "reloadFragment AsyncReadingTask start");

        }
    }
}
