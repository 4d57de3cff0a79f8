/*
 * Shows records from ReadingsDAO on a map, grouping records that lie close together into map
 * items. The items are then clustered, colored by record state, and opened into a detail page when
 * their info window is tapped. onCreateView asks for the map, and onMapReady wires a
 * ClusterManager, its renderer and info adapter before starting LoadReadingsTask to build the
 * items off the main thread. The clusters list mirrors the items held by the cluster manager, and
 * refreshCluster keeps the two in step when an item changes. Changes arrive through
 * ReadingSessionState.syncCallback on resume or through a local broadcast. Camera following uses
 * location fixes from AppState.gpsHelper together with the follow switch.
 */
package app.map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.BaseFragment;
import app.core.AppState;
import app.core.BluetoothSession;
import app.core.DialogUtils;
import app.core.GpsLocationProvider;
import app.core.StringUtils;
import app.reading.ReadingSessionState;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the map-ready, item-click, info-window-click and location callbacks itself, so the
 * map, the cluster manager and the location source all call back into this one instance.
 */
public class ReadingsMapFragment extends BaseFragment implements OnMapReadyCallback,
        ClusterManager.OnClusterItemClickListener<ReadingsMapFragment.ReadingCluster>,ClusterManager.OnClusterItemInfoWindowClickListener<ReadingsMapFragment.ReadingCluster>,
        GpsLocationProvider.LocationUpdateListener{
    /**
     * Null until onMapReady runs, so code reached before then, such as onLocation, cannot use it.
     */
    private GoogleMap mapController;
    /**
     * Created in onMapReady; onResume, refreshCluster and onPostExecute assume it already exists
     * when they run.
     */
    private ClusterManager<ReadingCluster> clusterManager;
    /**
     * Mirrors the items added to clusterManager; refreshCluster and the update receiver search it,
     * so every add or remove must be done on both.
     */
    private List<ReadingCluster> clusters = new ArrayList<>();
    private ProgressBar loadingProgress;
    private RadioGroup viewsRadioGroup;
    private SwitchCompat followSwitch;
    private TextView alarmCounter, doneCounter, todoCounter;

    private boolean followPosition;// flag per la modalità inseguimento della posizione

    /**
     * Taken from AppState.gpsHelper; its listener is set to this fragment on create and resume and
     * cleared on pause.
     */
    private BluetoothSession locator;
    /**
     * Last item tapped; MarkerInfoAdapter builds its content from it, and onResume re-points it to
     * the nearest current item.
     */
    private ReadingCluster selectedCluster;

    /**
     * Routes location fixes to onLocation; a failure is only printed, and onMapReady calls this
     * again while locator is still null.
     */
    private void startLocationUpdates(){
        locator = AppState.gpsHelper;
        try {
            locator.setListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Swaps one changed record into the item holding it when a broadcast carries that record's id.
     */
    private BroadcastReceiver readingUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED".equals(intent.getAction())) {
                // A missing extra yields 0, which is then matched like any other id.
                int letturaId = intent.getIntExtra("id", 0);
                if (clusters != null){
                    try{
                        for (ReadingCluster cluster : clusters){
                            for (int i = 0; i < cluster.readings.size(); i++){
                                if (cluster.readings.get(i).lettura_id == letturaId){
                                    cluster.readings.set(i, ReadingsDAO.getLetturaById(letturaId));
                                    refreshCluster(cluster);
                                    // Returning right after refreshCluster is required:
                                    // refreshCluster removes and adds entries in clusters, so
                                    // letting the outer for-each continue would iterate a modified
                                    // list. Only the first matching record is handled.
                                    return;
                                }
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Rebuilds one cluster after its readings change. The old item is removed from the list and
     * from the cluster manager, and a new item at the same position is added back only if it
     * should still be shown. The copy starts with the same readings list object, so the
     * mostraNonTrattati removals below show through it; showOnlyRead gives the copy its own list.
     */
    private void refreshCluster(ReadingCluster cluster){
        clusters.remove(cluster);
        clusterManager.removeItem(cluster);
        ReadingCluster clusterCopy = new ReadingCluster(cluster.position.latitude, cluster.position.longitude);
        clusterCopy.readings = cluster.readings;
        // The opened cluster follows its copy, so onResume refreshes the item that is on the map.
        if (ReadingSessionState.syncCallback == cluster) ReadingSessionState.syncCallback = clusterCopy;

        boolean allVisited = false;

        // With mostraNonTrattati set, the cluster counts as all visited unless at least one reading is
        // still "ASS". Readings in "LET" are dropped, and readings in any other state stay but do
        // not count as pending.
        if (AppState.Filters.mostraNonTrattati) {
            // Example: states ASS, LET, CAR leave allVisited false and drop the LET reading;
            // states LET, CAR set allVisited true, so with showOnlyRead off the item is not added
            // back.
            allVisited = true;
            // Matches are gathered first and removed after the loop, because removing from
            // cluster.readings while iterating it would throw.
            List<Lettura> tmp = new ArrayList<>();
            for (Lettura lettura : cluster.readings){
                if (lettura.stato.equals("ASS"))
                    allVisited = false;
                else if (lettura.stato.equals("LET"))
                    tmp.add(lettura);
            }
            for (Lettura lettura : tmp) cluster.readings.remove(lettura);
        }

        if (AppState.Filters.showOnlyRead) {
            List<Lettura> tmp = new ArrayList<>();
            for (Lettura lettura : cluster.readings){
                if (lettura.stato.equals("LET"))
                    tmp.add(lettura);
            }
            // This swaps in the filtered list on the copy that is added back to the map.
            clusterCopy.readings = tmp;
        }

        // When showOnlyRead is off, a cluster whose readings are all visited is left off the map.
        // When it is on, the cluster is always added back, even if its filtered list is empty.
        if (!AppState.Filters.showOnlyRead){
            if (!allVisited) {
                clusters.add(clusterCopy);
                clusterManager.addItem(clusterCopy);
            }
        }else {
            clusters.add(clusterCopy);
            clusterManager.addItem(clusterCopy);
        }

        // Re-clusters so the removal and re-addition show on the map; the counters come from the
        // database, not from the item lists.
        clusterManager.cluster();
        doneCounter.setText(""+ReadingsDAO.getCountMapReadingsDone());
        todoCounter.setText(""+ReadingsDAO.getCountMapReadings());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts arriving while paused are not handled, and clearing the listener stops
        // onLocation from moving the camera in the background.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(readingUpdateReceiver);
        try {
            locator.setListener(null);
        } catch (Exception e) {
            showError(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so updates are only handled
        // while the fragment is in this state.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(readingUpdateReceiver,new IntentFilter("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED"));

        // ricentra la mappa sul cluster più vicino a quello selezionato
        if (selectedCluster != null) {
            // Distances come from Location.distanceTo in meters. The first item always becomes the
            // candidate because nearestCluster starts null, so the initial minDistance of 0 never
            // wins on its own.
            Location loc1 = new Location("source");
            loc1.setLatitude(selectedCluster.getPosition().latitude);
            loc1.setLongitude(selectedCluster.getPosition().longitude);

            //ciclo i cluster per trovare quello vicino al marker clikkato
            float minDistance = 0;
            ReadingCluster nearestCluster = null;
            for (ReadingCluster current : clusters) {
                try {
                    Location loc2 = new Location("target");
                    loc2.setLatitude(current.getPosition().latitude);
                    loc2.setLongitude(current.getPosition().longitude);

                    float distance = loc1.distanceTo(loc2);

                    if (nearestCluster == null || minDistance > distance) {
                        minDistance = distance;
                        nearestCluster = current;
                    }
                } catch (NumberFormatException e) {
                }
            }
            // Cleared before the search result is applied, so with an empty clusters list no stale
            // selection remains.
            selectedCluster = null;
            if (nearestCluster != null) {
                mapController.animateCamera(CameraUpdateFactory.newLatLng(nearestCluster.getPosition()));
                selectedCluster = nearestCluster;
                // Only a marker lying exactly on the item's position gets its info window opened.
                for (Marker marker : clusterManager.getMarkerCollection().getMarkers())
                    if (marker.getPosition().equals(nearestCluster.getPosition()))
                        marker.showInfoWindow();
            }

        }
        doneCounter.setText(""+ReadingsDAO.getCountMapReadingsDone());
        todoCounter.setText(""+ReadingsDAO.getCountMapReadings());

        // Set when an item's info window was tapped. Refreshing here picks up changes made on the
        // page opened from it, and clearing it stops a second refresh on the next resume.
        if (ReadingSessionState.syncCallback != null) {
            refreshCluster(ReadingSessionState.syncCallback);
            ReadingSessionState.syncCallback = null;
        }

        try {
            // Re-attaches the listener that onPause removed.
            locator.setListener(this);
        } catch (Exception e) {
            showError(e);
        }

    }


    private RadioGroup.OnCheckedChangeListener mapTypeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // 1 = mappa normale, 2 = satellite
            if (checkedId == R.id.rb_normal) {
                // Null check because the radio group is wired in onCreateView, possibly before
                // onMapReady has run.
                if (mapController != null)
                    mapController.setMapType(1);
            } else if (checkedId == R.id.rb_satellite) {
                if (mapController != null)
                    mapController.setMapType(2);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener followToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // Only stores the flag; onLocation reads it on the next fix.
            followPosition = checked;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map, container, false);
        loadingProgress = (ProgressBar)root.findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with the app's blue button color.
        loadingProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorBlueButton), PorterDuff.Mode.SRC_IN);
        viewsRadioGroup = (RadioGroup)root.findViewById(R.id.rg_views);
        followSwitch = (SwitchCompat)root.findViewById(R.id.map_switch_follow);
        alarmCounter = (TextView)root.findViewById(R.id.map_counter_alarm);
        doneCounter = (TextView)root.findViewById(R.id.map_counter_done);
        todoCounter = (TextView)root.findViewById(R.id.map_counter_todo);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // Map setup and the first data load continue in onMapReady once the map is available.
        mapFragment.getMapAsync(this);
        viewsRadioGroup.setOnCheckedChangeListener(mapTypeListener);
        followSwitch.setOnCheckedChangeListener(followToggleListener);
        // Started here so fixes reach onLocation even before the map is ready; onLocation's try
        // block absorbs the null map in that window.
        startLocationUpdates();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The same receiver was already unregistered in onPause; this is a second unregister at
        // teardown.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(readingUpdateReceiver);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mapController = googleMap;
        clusterManager = new ClusterManager<>(requireContext(), googleMap);
        // Camera-idle, marker-click and info-window-click events all pass through the cluster
        // manager, which re-clusters on idle and dispatches clicks to the item listeners set
        // below.
        googleMap.setOnCameraIdleListener(clusterManager);
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnInfoWindowClickListener(clusterManager);
        googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());

        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        try {
            if (locator == null)
                startLocationUpdates();
            // This reads the position from AppState.gpsHelper directly. If no position is available,
            // the exception is logged and the camera keeps its default view.
            LatLng currentPosition = new LatLng(AppState.gpsHelper.getLatitude(), AppState.gpsHelper.getLongitude());
            // Centers on the helper's last position at zoom 15.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 15f));
        } catch (Exception e) {
            LogService.enqueueLog(requireContext(), "LOG_PERFORMANCE", e.getMessage());
            e.printStackTrace();
        }

        // Listeners, info adapter and renderer are all set before the load task starts, so the
        // first cluster() call in onPostExecute already uses them.
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);
        clusterManager.getMarkerCollection().setInfoWindowAdapter(new MarkerInfoAdapter());
        clusterManager.setRenderer(new ClusterRenderer(requireContext(), googleMap, clusterManager));

        // Clusters are built off the main thread and added to the shared clusters list in
        // onPostExecute, where the map is redrawn.
        new LoadReadingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }





    @Override
    public boolean onClusterItemClick(ReadingCluster readingCluster) {
        // Returning false keeps the map's default tap handling, which opens the info window;
        // MarkerInfoAdapter then reads selectedCluster to fill it.
        selectedCluster = readingCluster;
        return false;
    }


    @Override
    public void onClusterItemInfoWindowClick(ReadingCluster cluster) {

        // A null or empty list does nothing.
        if (cluster.readings != null && cluster.readings.size() > 0 ) {

            for(Lettura lettura : cluster.readings) {
                // Extra data is loaded only for readings whose Rilevazioni list is empty, so
                // readings already filled are not reloaded.
                if (lettura.Rilevazioni.isEmpty())
                    ReadingsDAO.addLetturaExtraData(lettura);
            }

            // Both session fields and the item share one list object, so edits through either show
            // up in the item; syncCallback lets onResume rebuild this item on return.
            ReadingSessionState.readings = cluster.readings;
            ReadingSessionState.pendingReadings = cluster.readings;
            ReadingSessionState.syncCallback = cluster;

            // The first reading's id is stored in the shared filters before the page is added.
            AppState.Filters.lettura_id = cluster.readings.get(0).lettura_id;

            ((ViewPagerActivity)requireActivity()).addLivePage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 60001 with RESULT_OK reloads. Both collections are emptied, the map is
        // redrawn empty, and a new LoadReadingsTask rebuilds everything; other codes go to the
        // superclass.
        switch (requestCode){
            case 60001:{
                if (resultCode == Activity.RESULT_OK) {
                    clusters.clear();
                    clusterManager.clearItems();
                    clusterManager.cluster();
                    new ReadingsMapFragment.LoadReadingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            break;
            default:{
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * A map item holding the readings grouped at one spot. Its position is fixed from the first
     * reading's coordinates, so refreshCluster builds a copy instead of moving it. The null title
     * and snippet leave the info window text entirely to MarkerInfoAdapter.
     */
    public static class ReadingCluster implements ClusterItem {
        private LatLng position;
        private List<Lettura> readings;

        public ReadingCluster(double lat, double lng) {
            position = new LatLng(lat, lng);
            readings = new ArrayList<>();
        }


        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }
    }

    @Override
    public void onLocation(Location location) {
        try {
            if (followPosition) {
                LatLng currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
                mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, mapController.getCameraPosition().zoom));
            }
        }catch (Exception e){
            showException(e, DialogUtils.MessageType.Toast);
        }

    }

    /**
     * doInBackground adds items to the cluster manager from a worker thread, while onPostExecute
     * adds them to clusters and updates views on the main thread.
     */
    private class LoadReadingsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled by the worker thread and handed to clusters only in onPostExecute, so the worker
         * never touches the shared list.
         */
        private final List<ReadingCluster> loadedClusters = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            // Grouping follows the order returned by getMapReadings. Example: A starts an item; B
            // 3 m from A joins it; C 8 m from A starts a new item anchored at C; D 2 m from A
            // still starts another item, since only the latest anchor is compared.
            List<Lettura> readings = ReadingsDAO.getMapReadings();
            ReadingCluster selectedCluster = null;
            // Holds the anchor, meaning the first reading, of the current item; its initial
            // coordinates are never compared because selectedCluster is null for the first
            // reading.
            Location loc1 = new Location("source");
            for (Lettura current : readings) {
                try {
                    // Commas become dots, so "45,07" parses as 45.07. A value that still fails
                    // throws NumberFormatException, and that reading is skipped without joining
                    // any item.
                    double latitude = Double.parseDouble(current.latitudine.replace(",", "."));
                    double longitude = Double.parseDouble(current.longitudine.replace(",", "."));
                    Location loc2 = new Location("target");
                    loc2.setLatitude(latitude);
                    loc2.setLongitude(longitude);

                    if (selectedCluster == null || loc1.distanceTo(loc2) >= 5) {
                        loc1.setLatitude(latitude);
                        loc1.setLongitude(longitude);
                        selectedCluster = new ReadingCluster(latitude, longitude);
                        loadedClusters.add(selectedCluster);
                        clusterManager.addItem(selectedCluster);
                    }

                    // Runs for both a freshly created item and the current one.
                    selectedCluster.readings.add(current);
                } catch (NumberFormatException e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread, where the shared list and the views are updated.
            clusters.addAll(loadedClusters);

            doneCounter.setText(""+ReadingsDAO.getCountMapReadingsDone());
            todoCounter.setText(""+ReadingsDAO.getCountMapReadings());

            // This null check guards only the clustering and the spinner; the counters above are
            // set without it.
            if (clusterManager != null && loadingProgress != null) {
                clusterManager.cluster();
                loadingProgress.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Visible while the load runs; onPostExecute hides it again.
            loadingProgress.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds info window contents. getInfoWindow returns null so the default frame is kept, and
     * getInfoContents supplies the body. The body comes from selectedCluster rather than the
     * marker argument, so it depends on onClusterItemClick having run for the tapped item.
     */
    private class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoContents(Marker marker) {
            try {
                if (selectedCluster != null && selectedCluster.readings != null && selectedCluster.readings.size() > 0) {
                    // The header uses the first reading's address: indirizzo "Main St", civico
                    // "12", barrato "B" gives "Main St 12/B", and a blank barrato gives "Main St
                    // 12".
                    Lettura es = selectedCluster.readings.get(0);
                    LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.map_info_window, null);

                    ((TextView) ll.findViewById(R.id.indirizzoText)).setText(
                            String.format("%s %s", es.indirizzo, es.civico
                                    + (StringUtils.isBlank(es.barrato)?"":"/"+es.barrato)));


                    for (Lettura current : selectedCluster.readings) {
                        // Inflating with ll as parent attaches the row and returns ll itself, so
                        // the new row is fetched as ll's last child.
                        getLayoutInflater().inflate(R.layout.map_info_list_item, ll);
                        TextView tv = (TextView) ll.getChildAt(ll.getChildCount() - 1);
                        tv.setText(current.utente);

                        // ASS and CAR rows use the radio color when matricola_radio is set and the
                        // normal color otherwise. LET rows use the anomaly or done color according
                        // to isReadingAlarmed; any other state keeps the layout's default
                        // background.
                        switch (current.stato) {
                            case "ASS":
                            case "CAR":
                                if (StringUtils.isBlank(current.matricola_radio))
                                    tv.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorMapReadingNormalAlpha));
                                else
                                    tv.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorMapReadingRadio));
                                break;
                            case "LET":
                                if (ReadingsDAO.isReadingAlarmed(current))
                                    tv.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorMapReadingAnomaly));
                                else
                                    tv.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorMapReadingDone));
                                break;
                        }
                    }
                    return ll;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            // Null, returned when nothing is selected or an error occurs, makes the map fall back
            // to its default contents.
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * Colors markers by the state of the readings they hold. Clusters get a tinted circle labeled
     * with a count, while single items get a default pin with the hue of the chosen color.
     */
    private class ClusterRenderer extends DefaultClusterRenderer<ReadingCluster> {

        private final IconGenerator iconGenerator;

        private ClusterRenderer(Context context, GoogleMap map, ClusterManager<ReadingCluster> clusterManager) {
            super(context, map, clusterManager);

            iconGenerator = new IconGenerator(context.getApplicationContext());
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<ReadingCluster> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);

            // assigned means some ASS or CAR reading has a blank data_primo_passaggio;
            // mixedAssignment and mixed record whether such readings lack or have matricola_radio.
            // alarmed is set by isReadingAlarmed on any other reading.
            boolean alarmed = false;
            boolean assigned = false;
            boolean mixed = false;
            boolean mixedAssignment = false;

            findReadingStates:
            for (ReadingCluster current : cluster.getItems()) {
                for (Lettura reading : current.readings) {
                    if (reading.stato.equals("ASS") || reading.stato.equals("CAR")) {
                        if (!StringUtils.isBlank(reading.data_primo_passaggio)){
                            if (ReadingsDAO.isReadingAlarmed(reading))
                                alarmed = true;
                        } else {
                            assigned = true;

                            if (StringUtils.isBlank(reading.matricola_radio))
                                mixedAssignment = true;
                            else
                                mixed = true;
                        }
                    } else {
                        if (ReadingsDAO.isReadingAlarmed(reading))
                            alarmed = true;
                    }

                    // Scanning across all items stops as soon as alarmed and assigned are both
                    // set, or as soon as both radio flags are set.
                    if ((alarmed && assigned) || (mixedAssignment && mixed)) {
                        break findReadingStates;
                    }
                }
            }


            // Any assigned reading decides first, then alarmed, otherwise done. Example: assigned
            // readings that all have matricola_radio give the radio color, a mix of both kinds
            // gives the mix color, and none having it gives the normal color.
            int clusterIconColor;
            if (assigned)
                if (mixed && !mixedAssignment)
                    clusterIconColor = ReadingsMapFragment.this.requireContext().getResources().getColor(R.color.colorMapReadingRadio);
                else
                    if (mixed && mixedAssignment)
                        clusterIconColor = ReadingsMapFragment.this.requireContext().getResources().getColor(R.color.colorMapReadingMix);
                    else
                        clusterIconColor = ReadingsMapFragment.this.requireContext().getResources().getColor(R.color.colorMapReadingNormal);
            else if (alarmed)
                clusterIconColor = ReadingsMapFragment.this.requireContext().getResources().getColor(R.color.colorMapReadingAnomaly);
            else
                clusterIconColor = ReadingsMapFragment.this.requireContext().getResources().getColor(R.color.colorMapReadingDone);

            Drawable clusterIcon = ContextCompat.getDrawable(ReadingsMapFragment.this.requireContext(), R.drawable.cluster_background_circle);
            clusterIcon.setColorFilter(clusterIconColor, PorterDuff.Mode.SRC_ATOP);
            iconGenerator.setBackground(clusterIcon);
            iconGenerator.setContentPadding(30, 30, 30, 30);
            iconGenerator.setTextAppearance(R.style.AppTheme_WhiteTextAppearance);

            // The label counts the items in the cluster, not the readings they hold.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(String.valueOf(cluster.getSize()))));
        }

        @Override
        protected void onBeforeClusterItemRendered(ReadingCluster readings, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(readings, markerOptions);

            boolean alarmed = false;
            boolean assigned = false;
            // Here the flags start true and are cleared: mixed stays true only if every assigned
            // reading has matricola_radio, and mixedAssignment stays true only if none has it.
            boolean mixed = true;
            boolean mixedAssignment = true;

            for (Lettura reading : readings.readings) {
                if (reading.stato.equals("ASS") || reading.stato.equals("CAR")) {
                    if (!StringUtils.isBlank(reading.data_primo_passaggio)){
                        if (ReadingsDAO.isReadingAlarmed(reading))
                            alarmed = true;
                        // A reading with a first-pass date counts only toward the alarm check,
                        // like a non-assigned reading.
                        continue;
                    }
                    assigned = true;

                    if (StringUtils.isBlank(reading.matricola_radio))
                        mixed = false;
                    else
                        mixedAssignment = false;
                } else {
                    if (ReadingsDAO.isReadingAlarmed(reading))
                        alarmed = true;
                }
            }

            float[] hsv = new float[3];
            try {
                int color;
                // Example: two assigned readings, one with matricola_radio and one without, clear
                // both flags and give the mix color; the priority matches the cluster case.
                if (assigned)
                    if (mixed)
                        color = ReadingsMapFragment.this.requireContext().getResources().getColor(R.color.colorMapReadingRadio);
                    else
                        if (mixedAssignment)
                            color = ReadingsMapFragment.this.requireContext().getResources().getColor(R.color.colorMapReadingNormal);
                        else
                            color = ReadingsMapFragment.this.requireContext().getResources().getColor(R.color.colorMapReadingMix);
                else if (alarmed)
                    color = ReadingsMapFragment.this.requireContext().getResources().getColor(R.color.colorMapReadingAnomaly);
                else
                    color = ReadingsMapFragment.this.requireContext().getResources().getColor(R.color.colorMapReadingDone);

                // Only the hue survives, because defaultMarker takes a hue in degrees; the
                // resource color's saturation and brightness are dropped.
                Color.colorToHSV(color, hsv);
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(hsv[0]));
            }
            catch (IllegalStateException e) {
                // requireContext throws IllegalStateException when the fragment is detached; the
                // error is logged and the marker keeps the library's default icon.
                Log.e("Error", e.getMessage());
            }
        }
    }
}
