/*
 * Shows the meter readings returned by ReadingsDAO.getMapReadings as clustered markers on a Google
 * Map and lets the user open a marker's readings in the linear reading screen. onCreateView asks
 * for the map asynchronously, and onMapReady then builds the cluster manager, renderer and info
 * window adapter and starts the Loader task, which groups readings lying within 5 meters into
 * MarkerData items. The markers list and the cluster manager hold the same items and are changed
 * together in Loader.onPostExecute, updateMarker and onActivityResult. The selected marker is
 * carried from a click, through the info window, to ReadingContext and back into onResume. Update
 * broadcasts and the filters in AppContext.Filters rebuild single markers through updateMarker.
 */
package it.fenletec.gea5.activities.reading.mode_map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseFragment;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.GPSHelperOldAPI;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives map readiness, cluster item clicks, info window clicks and GPS location callbacks, so
 * the same instance acts as map callback, cluster listener and GPS helper parent.
 */
@SuppressWarnings("FieldCanBeLocal")
public class MapFragment extends BaseFragment implements OnMapReadyCallback, ClusterManager.OnClusterItemClickListener<MapFragment.MarkerData>, ClusterManager.OnClusterItemInfoWindowClickListener<MapFragment.MarkerData>, GPSHelperOldAPI.IGPSHelper {

    /**
     * Null until onMapReady runs, so code that can run earlier, such as the map type listener,
     * checks it first.
     */
    private GoogleMap googleMap;
    /**
     * Created in onMapReady; everything that adds, removes or clusters items needs it, including
     * Loader.onPostExecute and updateMarker.
     */
    private ClusterManager<MarkerData> clusterManager;
    /**
     * Kept in step with the items in clusterManager and searched by onResume and the update
     * receiver; updateMarker swaps entries in place.
     */
    private List<MarkerData> markers = new ArrayList<>();

    private ProgressBar progressBar;

    private RadioGroup mRadioMap;
    private SwitchCompat mSWitchFollowPosition;
    /**
     * Written by the follow switch listener and read by OnLocationChanged to decide whether the
     * camera tracks the device.
     */
    private boolean isMapFollowing;
    /**
     * Shared helper taken from AppContext; this fragment is set as its parent while resumed and
     * cleared in onPause.
     */
    private GPSHelper gpsHelper;
    private TextView mTextViewCounterAlarm;
    private TextView mTextViewCounterDone;
    private TextView mTextViewCounterTodo;
    /**
     * Set by onClusterItemClick and read by the info window adapter and onResume; after
     * updateMarker it may point to a marker that has already been replaced.
     */
    private MarkerData selectedMarker;

    /**
     * Handles reading-update broadcasts: the id extra, 0 when absent, finds the first marker
     * holding that reading, which is replaced by a fresh copy from the database before the marker
     * is rebuilt.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED".equals(intent.getAction())) {
                int extra = intent.getIntExtra("id", 0);

                if (markers != null) {
                    try {
                        for (MarkerData m : markers) {
                            for (int i = 0; i < m.letture.size(); i++) {
                                if (m.letture.get(i).lettura_id == extra) {
                                    m.letture.set(i, ReadingsDAO.getLetturaById(extra));
                                    // updateMarker removes from and adds to markers while this
                                    // loop iterates it, so the return right after it stops the
                                    // iteration before the changed list is touched again.
                                    updateMarker(m);
                                    return;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Builds a one-reading marker at the reading's stored coordinates and pushes it through
        // updateMarker so the same filters apply.
        void createMarker(int letturaId) {
            Lettura lettura = ReadingsDAO.getLetturaById(letturaId);

            // Coordinates are stored as text that may use a comma decimal separator, so "45,5"
            // becomes "45.5" before parsing; a non-numeric value throws NumberFormatException
            // here.
            MarkerData markerData = new MarkerData(
                    Double.parseDouble(lettura.latitudine.replace(",", ".")),
                    Double.parseDouble(lettura.longitudine.replace(",", "."))
            );

            markerData.letture.add(lettura);

            updateMarker(markerData);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_map, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        // Tints the indeterminate spinner that Loader shows while readings load.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorBlueButton), PorterDuff.Mode.SRC_IN);

        mRadioMap = view.findViewById(R.id.rg_views);
        mSWitchFollowPosition = view.findViewById(R.id.map_switch_follow);

        mTextViewCounterAlarm = view.findViewById(R.id.map_counter_alarm);
        mTextViewCounterDone = view.findViewById(R.id.map_counter_done);
        mTextViewCounterTodo = view.findViewById(R.id.map_counter_todo);

        final SupportMapFragment mapFragment = (SupportMapFragment) this.getChildFragmentManager()
                .findFragmentById(R.id.map);
        // The map is delivered later to onMapReady, so no map or cluster work can happen in this
        // method.
        mapFragment.getMapAsync(this);

        mRadioMap.setOnCheckedChangeListener(mRadioMapListener);
        mSWitchFollowPosition.setOnCheckedChangeListener(mSWitchFollowListener);

        // Registers this fragment with the GPS helper so OnLocationChanged starts receiving fixes.
        loadGpsHelper();

        return view;
    }

    /**
     * Copies the shared helper and sets this fragment as its parent; if AppContext.gpsHelper is
     * null, setParent throws a NullPointerException that is printed, and the field stays null.
     */
    private void loadGpsHelper() {
        gpsHelper = AppContext.gpsHelper;
        try {
            gpsHelper.setParent(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap mMap) {
        googleMap = mMap;

        clusterManager = new ClusterManager<>(requireContext(), googleMap);

        // Routing camera, marker and info window events to the cluster manager lets it recluster
        // on camera idle and dispatch clicks to the item listeners below.
        googleMap.setOnCameraIdleListener(clusterManager);
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnInfoWindowClickListener(clusterManager);
        googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());


        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);


        try {

            if (gpsHelper == null) {
                loadGpsHelper();
            }

            // Starts the camera at zoom 15 on the helper's last position; any failure, such as a
            // missing helper, is logged and the camera keeps its default view.
            LatLng latLng = new LatLng(AppContext.gpsHelper.getLatitude(),
                    AppContext.gpsHelper.getLongitude());

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

        } catch (Exception ex) {
            GeaApplication.log.error("LOG_PERFORMANCE {}", ex.getMessage());
            ex.printStackTrace();
        }

        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);
        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new InfoWindowAdapter());
        // The renderer must be set before Loader adds items so the first clustering already uses
        // the custom colors.
        clusterManager.setRenderer(new CustomRenderer(requireContext(), googleMap, clusterManager));

        // Runs on the thread pool executor so the load does not wait behind other AsyncTasks on
        // the serial executor.
        new Loader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the clicked item before the map asks for its info window, because InfoWindowAdapter
     * builds its contents from selectedMarker rather than from the Marker it is given.
     */
    @Override
    public boolean onClusterItemClick(MarkerData markerData) {
        selectedMarker = markerData;
        return false; //do not intercept other event - continue InfoWindow logic...
    }

    /**
     * Opens the marker's readings in linear mode; a marker with no readings does nothing.
     */
    @Override
    public void onClusterItemInfoWindowClick(MarkerData markerData) {
        if (markerData.letture != null && markerData.letture.size() > 0) {

            //Load Rilevazioni for each Lettura
            for (Lettura letture : markerData.letture) {
                // Extra data is loaded only for readings whose Rilevazioni list is still empty, so
                // readings that already have it are not queried again.
                if (letture.Rilevazioni.isEmpty()) {
                    ReadingsDAO.addLetturaExtraData(letture);
                }
            }

            // Publishes the marker and its readings through ReadingContext; onResume later uses
            // ReadingContext.selectedMarker to refresh this marker when the user returns.
            ReadingContext.letture = markerData.letture;
            ReadingContext.listReadings = markerData.letture;
            ReadingContext.selectedMarker = markerData;
            AppContext.Filters.lettura_id = markerData.letture.get(0).lettura_id;

            ((ViewPagerActivity) requireActivity()).changeToLinearModeFromMap();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, new IntentFilter("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED"));

        // Recenters on the marker nearest to the last selected position, because updateMarker
        // replaces markers with new objects and the stored reference may no longer be in the list;
        // a replacement sits at the same position, so its distance is 0 and it wins.
        if (selectedMarker != null) {
            Location s = new Location("source");
            s.setLatitude(selectedMarker.getPosition().latitude);
            s.setLongitude(selectedMarker.getPosition().longitude);

            MarkerData lastMarker = null;
            float lastDistance = 0;
            for (MarkerData m : markers) {
                try {
                    Location d = new Location("target");
                    d.setLatitude(m.getPosition().latitude);
                    d.setLongitude(m.getPosition().longitude);

                    float distance = s.distanceTo(d);

                    // lastDistance starts at 0, so the lastMarker == null test makes the first
                    // marker the initial candidate; later markers replace it only when strictly
                    // closer.
                    if (lastMarker == null || lastDistance > distance) {
                        lastMarker = m;
                        lastDistance = distance;
                    }
                } catch (NumberFormatException ex) {
                    //
                }
            }

            selectedMarker = null;
            if (lastMarker != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(lastMarker.getPosition()));

                selectedMarker = lastMarker;

                // Opens the info window on every rendered marker whose position equals the chosen
                // one.
                for (Marker marker : clusterManager.getMarkerCollection().getMarkers()) {
                    if (marker.getPosition().equals(lastMarker.getPosition())) {
                        marker.showInfoWindow();
                    }
                }
            }
        }

        mTextViewCounterDone.setText(String.valueOf(ReadingsDAO.getCountMapReadingsDone()));
        mTextViewCounterTodo.setText(String.valueOf(ReadingsDAO.getCountMapReadings()));

        // ReadingContext.selectedMarker is set when the user left for linear mode, so its readings
        // may have changed there.
        if (ReadingContext.selectedMarker != null) {
            // A marker already replaced by an update broadcast is found by its shared readings list.
            MarkerData toUpdate = null;
            for (MarkerData m : markers)
                if (m == ReadingContext.selectedMarker || m.letture == ReadingContext.selectedMarker.letture) { toUpdate = m; break; }
            if (toUpdate != null)
                updateMarker(toUpdate); //Update marker with last data
            ReadingContext.selectedMarker = null; //Reset for next update
        }

        // The parent was cleared in onPause, so it is set again to resume location callbacks.
        try {
            gpsHelper.setParent(this);
        } catch (Exception e) {
            logException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onResume; the receiver stays registered while the
        // fragment is paused.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // For request code 60001 with RESULT_OK the whole map is reloaded: the list and
            // cluster items are cleared and cluster() removes the old markers from the map before
            // Loader refills both.
            case 60001:
                if (resultCode == Activity.RESULT_OK) {
                    markers.clear();
                    clusterManager.clearItems();
                    clusterManager.cluster();
                    new Loader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Rebuilds one marker: the old object leaves the list and the cluster manager, and a new
     * MarkerData at the same position sharing the same readings list is added back if the filters
     * allow it.
     */
    private void updateMarker(MarkerData markerData) {

        markers.remove(markerData);
        clusterManager.removeItem(markerData);

        // The clone shares the letture list, so readings removed from markerData.letture below
        // also disappear from the clone unless showOnlyRead gives it its own list.
        MarkerData clone = new MarkerData(markerData.position.latitude, markerData.position.longitude);
        clone.letture = markerData.letture;

        //FILTRO NON TRATTATI
        boolean isEmpty = false;
        // With mostraNonTrattati, "LET" readings are dropped from the shared list and the marker
        // is kept only if some reading is "ASS"; for example [ASS, LET] becomes [ASS] and is kept,
        // while [LET, CAR] becomes [CAR] and is dropped.
        if (AppContext.Filters.mostraNonTrattati) {
            // Removals are collected first and applied after the loop, since removing inside a
            // for-each over the same list would throw ConcurrentModificationException.
            List<Lettura> toRemove = new ArrayList<>();
            isEmpty = true;
            for (Lettura lettura : markerData.letture) {
                if (lettura.stato.equals("ASS")) {
                    isEmpty = false;
                } else if (lettura.stato.equals("LET")) {
                    toRemove.add(lettura);
                }
            }
            for (Lettura lettura : toRemove) {
                markerData.letture.remove(lettura);
            }
        }

        //FILTRO MOSTRA SOLO LETTI
        if (AppContext.Filters.showOnlyRead) {
            // Builds a separate list holding only "LET" readings, so the shared list is left as it
            // was.
            List<Lettura> p = new ArrayList<>();
            for (Lettura e : markerData.letture) {
                if (e.stato.equals("LET")) {
                    p.add(e);
                }
            }
            clone.letture = p;
        }

        //FILTRO SOLO LETTI
        if (!AppContext.Filters.showOnlyRead) {
            // Without showOnlyRead the marker is added unless the previous filter emptied it; with
            // showOnlyRead it is always added, even with an empty list.
            if (!isEmpty) {
                markers.add(clone);
                clusterManager.addItem(clone);
            }
        } else {
            markers.add(clone);
            clusterManager.addItem(clone);
        }

        // Reclusters so the removed and added items show on the map with fresh colors.
        clusterManager.cluster();

        mTextViewCounterDone.setText(String.valueOf(ReadingsDAO.getCountMapReadingsDone()));
        mTextViewCounterTodo.setText(String.valueOf(ReadingsDAO.getCountMapReadings()));
    }

    /**
     * Keeps the current zoom and only moves the center while following is on; errors, such as a
     * location arriving before the map is ready, are shown as a toast.
     */
    @Override
    public void OnLocationChanged(Location location) {
        try {
            if (isMapFollowing) {
                LatLng latLng = new LatLng(location.getLatitude(),
                        location.getLongitude());

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, googleMap.getCameraPosition().zoom));
            }
        } catch (Exception e) {
            logException(e, UIHelper.MessageTypes.Toast);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Clears the parent so the helper stops calling back into a paused fragment.
            gpsHelper.setParent(null);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * One map point with the readings grouped at it; the position is fixed at construction, and
     * equality is by identity, which is why updateMarker can remove the exact object it was given.
     */
    public static class MarkerData implements ClusterItem {

        private LatLng position;
        private List<Lettura> letture;

        public MarkerData(double lat, double lng) {
            position = new LatLng(lat, lng);
            letture = new ArrayList<>();
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        /**
         * Title and snippet are null; the text of the info window comes from InfoWindowAdapter.
         */
        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }
    }

    /**
     * Colors clusters and single markers by the state of their readings; the colors are read from
     * resources once, in the constructor.
     */
    private class CustomRenderer extends DefaultClusterRenderer<MarkerData> {
        private final IconGenerator mClusterIconGenerator;
        private final Context appContext;
        private final int colorRadio;
        private final int colorMix;
        private final int colorNormal;
        private final int colorAnomaly;
        private final int colorDone;

        private CustomRenderer(Context context, GoogleMap map, ClusterManager<MarkerData> clusterManager) {
            super(context, map, clusterManager);

            appContext = context.getApplicationContext();
            mClusterIconGenerator = new IconGenerator(appContext);
            colorRadio = ContextCompat.getColor(appContext, R.color.colorMapReadingRadio);
            colorMix = ContextCompat.getColor(appContext, R.color.colorMapReadingMix);
            colorNormal = ContextCompat.getColor(appContext, R.color.colorMapReadingNormal);
            colorAnomaly = ContextCompat.getColor(appContext, R.color.colorMapReadingAnomaly);
            colorDone = ContextCompat.getColor(appContext, R.color.colorMapReadingDone);
        }

        /**
         * A reading counts as to-do when its state is "ASS" or "CAR" and it has no
         * data_primo_passaggio, and as radio or normal by whether matricola_radio is set; any
         * other reading that ReadingsDAO flags as alarmed marks the cluster as having an anomaly.
         */
        @Override
        protected void onBeforeClusterRendered(Cluster<MarkerData> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);

            boolean toDo = false;
            boolean toDoRadio = false;
            boolean toDoNormal = false;
            boolean done = false;

            for (MarkerData markerData : cluster.getItems()) {

                boolean minorBreak = false;

                for (Lettura lettura : markerData.letture) {

                    if ((lettura.stato.equals("ASS") || lettura.stato.equals("CAR"))
                            && JavaHelper.isNullOrEmpty(lettura.data_primo_passaggio)) {
                        toDo = true;
                        if (JavaHelper.isNullOrEmpty(lettura.matricola_radio)) {
                            toDoNormal = true;
                        } else {
                            toDoRadio = true;
                        }
                    } else {
                        if (ReadingsDAO.isReadingAlarmed(lettura)) {
                            done = true;
                        }
                    }

                    // Stops scanning once both to-do and alarmed readings are seen, or once both
                    // radio and normal to-do readings are seen.
                    if (toDo && done) {
                        minorBreak = true;
                        break;
                    }

                    if (toDoNormal && toDoRadio) {
                        minorBreak = true;
                        break;
                    }
                }

                if (minorBreak) {
                    break;
                }
            }

            int color;
            // To-do outranks anomaly, which outranks done; for example a cluster with one radio
            // to-do and one normal to-do gets the mix color even if other items are alarmed.
            if (toDo) {
                if (toDoRadio && !toDoNormal) {
                    color = colorRadio;
                } else if (toDoRadio && toDoNormal) {
                    color = colorMix;
                } else {
                    color = colorNormal;
                }
            } else if (done) {
                color = colorAnomaly;
            } else {
                color = colorDone;
            }

            Drawable circleDrawable = ContextCompat.getDrawable(appContext, R.drawable.cluster_background_circle);
            circleDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            mClusterIconGenerator.setBackground(circleDrawable);
            // The label is the item count; a cluster of 3 items shows "3" in white on the tinted
            // circle with 30 pixels of padding on each side.
            mClusterIconGenerator.setContentPadding(30, 30, 30, 30);
            mClusterIconGenerator.setTextAppearance(R.style.AppTheme_WhiteTextAppearance);
            Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));

            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        @Override
        protected void onBeforeClusterItemRendered(MarkerData item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);

            boolean toDo = false;
            boolean toDoRadio = true;
            boolean toDoNormal = true;
            boolean done = false;

            for (Lettura lettura : item.letture) {
                if ((lettura.stato.equals("ASS") || lettura.stato.equals("CAR"))
                        && JavaHelper.isNullOrEmpty(lettura.data_primo_passaggio)) {
                    toDo = true;
                    if (JavaHelper.isNullOrEmpty(lettura.matricola_radio)) {
                        toDoRadio = false;
                    } else {
                        toDoNormal = false;
                    }
                } else {
                    if (ReadingsDAO.isReadingAlarmed(lettura)) {
                        done = true;
                    }
                }
            }

            int color;
            if (toDo) {
                // All-radio to-do gives the radio color, all-normal to-do gives normal, and a mix
                // of both clears both flags and falls through to the mix color.
                if (toDoRadio) {
                    color = colorRadio;
                } else if (toDoNormal) {
                    color = colorNormal;
                } else {
                    color = colorMix;
                }
            } else if (done) {
                color = colorAnomaly;
            } else {
                color = colorDone;
            }

            // The default marker takes only a hue, so the color is converted to HSV and its
            // saturation and brightness are dropped; only hsv[0], in the range 0 to 360, is used.
            float[] hsv = new float[3];

            try {
                Color.colorToHSV(color, hsv);
                float hue = hsv[0];
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(hue));
            } catch (IllegalStateException e) {
                Log.e("Error", e.getMessage());
            }
        }

    }

    /**
     * Supplies the contents of the info window for cluster items, using the map's default frame.
     */
    private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        /**
         * Builds the window from selectedMarker: the first reading's address as "indirizzo civico"
         * with "/barrato" appended when present, for example "Main St 12/A", followed by one
         * colored row for each reading.
         */
        @Override
        public View getInfoContents(Marker marker) {
            try {
                if (selectedMarker != null && selectedMarker.letture != null && selectedMarker.letture.size() > 0) {

                    Lettura first = selectedMarker.letture.get(0);

                    LinearLayout infoWindow = (LinearLayout) getLayoutInflater()
                            .inflate(R.layout.map_info_window, null);

                    TextView indirizzo = infoWindow.findViewById(R.id.indirizzoText);
                    indirizzo.setText(String.format("%s %s", first.indirizzo, first.civico + (JavaHelper.isNullOrEmpty(first.barrato) ? "" : "/" + first.barrato)));

                    for (Lettura lettura : selectedMarker.letture) {
                        final LayoutInflater inflater = getLayoutInflater();
                        // Inflating with infoWindow as root attaches the new row and returns the
                        // parent, so the row is taken as its last child.
                        inflater.inflate(R.layout.map_info_list_item, infoWindow);

                        TextView textView = ((TextView) infoWindow.getChildAt(infoWindow.getChildCount() - 1));
                        textView.setText(lettura.utente);
                        // States other than "ASS", "CAR" and "LET" keep the row's default
                        // background.
                        switch (lettura.stato) {
                            case "ASS":
                            case "CAR":
                                if (JavaHelper.isNullOrEmpty(lettura.matricola_radio)) {
                                    textView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorMapReadingNormalAlpha));
                                } else {
                                    textView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorMapReadingRadio));
                                }
                                break;
                            case "LET":
                                if (ReadingsDAO.isReadingAlarmed(lettura)) {
                                    textView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorMapReadingAnomaly));
                                } else {
                                    textView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorMapReadingDone));
                                }
                                break;
                        }
                    }
                    return infoWindow;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Loads all map readings off the UI thread and groups them into markers; the progress bar
     * shows for as long as it runs.
     */
    private class Loader extends AsyncTask<Void, Void, Void> {

        private final List<MarkerData> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            MarkerData markerData = null;
            Location source = new Location("source");

            List<Lettura> letture = ReadingsDAO.getMapReadings();

            // Grouping only compares with the first reading of the current marker, so it depends
            // on the order of the readings; points at A, 3 m from A and 8 m from A give two
            // markers, the third starting a new one because it is 8 m from A.
            for (Lettura lettura : letture) {

                try {

                    double lat = Double.parseDouble(lettura.latitudine.replace(",", "."));
                    double lng = Double.parseDouble(lettura.longitudine.replace(",", "."));
                    Location target = new Location("target");
                    target.setLatitude(lat);
                    target.setLongitude(lng);

                    // Readings closer than 5 meters to the current marker are grouped into it
                    boolean distanceMinor = markerData != null
                            && (source.distanceTo(target) < 5f);

                    if (!distanceMinor) {
                        source.setLatitude(lat);
                        source.setLongitude(lng);

                        markerData = new MarkerData(
                                lat,
                                lng
                        );

                        // Markers are collected locally on the background thread. They are added
                        // to the list and to the cluster manager, and clustered, later in
                        // onPostExecute on the UI thread.
                        loaded.add(markerData);
                    }

                    markerData.letture.add(lettura);

                } catch (NumberFormatException ex) {
                    //
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread, so the counters, the shared list and the cluster manager can
            // be updated here.
            super.onPostExecute(aVoid);

            mTextViewCounterDone.setText(String.valueOf(ReadingsDAO.getCountMapReadingsDone()));
            mTextViewCounterTodo.setText(String.valueOf(ReadingsDAO.getCountMapReadings()));

            markers.addAll(loaded);
            clusterManager.addItems(loaded);

            if (clusterManager != null && progressBar != null) {
                clusterManager.cluster();

                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches between normal and satellite map types; a change before the map is ready is
     * ignored.
     */
    private final RadioGroup.OnCheckedChangeListener mRadioMapListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.rb_normal) {
                if (googleMap != null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            } else if (checkedId == R.id.rb_satellite) {
                if (googleMap != null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
            }
        }
    };

    /**
     * Sets the flag read by OnLocationChanged; the camera does not move until the next location
     * fix.
     */
    final private CompoundButton.OnCheckedChangeListener mSWitchFollowListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            isMapFollowing = isChecked;
        }
    };

}
