/*
 * Shows a map centred on the device position or on a target passed in the intent, draws a driving
 * route between them, and lets the user place or drag a marker. getCallingActivity selects one of
 * two modes. Started for a result, marker editing is on from the start and the button returns the
 * marker position as "target_lat"/"target_long". Started normally, the button toggles dragging,
 * and the back button writes the marker position into the current reading's manual coordinates.
 * onCreate reads the intent, takes the shared GPS helper from AppState and adds the map fragment,
 * and the map is ready only when onMapReady runs. In both location checks, a latitude of exactly 0
 * means "no location".
 */
package it.fenletec.gea5.activities.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioGroup;

import app.ui.BaseActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.core.ActivityUtils;
import app.core.AppState;
import app.core.BluetoothSession;
import app.core.DialogUtils;
import app.core.DirectionsClient;
import app.core.GpsLocationProvider;
import app.core.NetworkHelper;

import it.fenletec.gea5.smat.R;

import org.w3c.dom.Document;

import app.reading.ReadingSessionState;

public class MapActivity extends BaseActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GpsLocationProvider.LocationUpdateListener {

    // Passed data
    private String targetName;
    /**
     * Built from the intent extras; missing coordinates default to 0, so hasTargetLocation rejects
     * them.
     */
    private LatLng targetLocation;

    // Objects
    private GoogleMap mapObject;
    /**
     * Rewritten from locationService in initMapFragment, onMapReady and moveToCurrentLocation.
     */
    private LatLng currentLocation;
    /**
     * Shared GPS helper taken from AppState.gpsHelper; this activity registers itself as its
     * listener in onCreate and onResume and clears it in onPause.
     */
    private BluetoothSession locationService;
    /**
     * Used only to check network connectivity before a route is requested.
     */
    private NetworkHelper directionsService;
    private RadioGroup mapTypeGroup;
    private Button changeMarkerButton;
    private Context context;
    /**
     * Stays null until onMapReady creates it, so every use outside that callback checks for null.
     */
    private Marker targetMarker;
    /**
     * Gates map taps: while true, a tap shows the marker and moves it to the tapped point.
     */
    private boolean markerEditEnabled = false;


    /* ********************************************************************** */

    // Callbacks
    private OnClickListener onMarkerButtonClick=new OnClickListener() {
        @Override
        public void onClick(View view) {

            if(getCallingActivity()!=null) //la mappa è invocata per restituire una posizione
            {
                // A hidden marker (no point tapped yet) or a latitude of -1 counts as "no marker
                // placed", and the result is refused.
                if(targetMarker!=null  && targetMarker.isVisible() && targetMarker.getPosition()!=null
                        && (targetMarker.getPosition().latitude!=-1)) //verificare se c'è un marker piazzato
                {

                    Intent mapResult = new Intent();
                    // These extra keys are the same ones readTargetFromIntent reads, so a caller
                    // can pass a returned position back in as a target.
                    mapResult.putExtra("target_lat", targetMarker.getPosition().latitude);
                    mapResult.putExtra("target_long", targetMarker.getPosition().longitude);
                    setResult(Activity.RESULT_OK, mapResult);
                    finish();

                } else
                {
                    // The marker is hidden or invalid, so the user gets a prompt and the activity
                    // stays open without a result.
                    BluetoothSession.showGpsPrompt(context, getString(R.string.map_marker_not_correct_title), getString(R.string.map_marker_not_correct_text));

                }

            }
            else // la mappa è chiamata in modo normale
            {
                // Normal mode: each press flips dragging and the button label between "change" and
                // "disable"; nothing happens before the marker exists.
                if (markerEditEnabled && targetMarker!=null)
                {
                    targetMarker.setDraggable(false);
                    markerEditEnabled=false;
                    changeMarkerButton.setText(getResources().getString(R.string.map_change_marker));
                }
                else if(targetMarker!=null)
                {
                    targetMarker.setDraggable(true);
                    markerEditEnabled=true;
                    changeMarkerButton.setText(getResources().getString(R.string.map_change_marker_disable));
                }
            }
        }
    };

    /* ********************************************************************** */

    // Methods: initialize

    /* ********************************************************************** */

    private void drawRoute(LatLng origin, LatLng destination, String directionMode){

        // A new client is made for each route; the listener adds the polyline (width argument 5,
        // blue) to mapObject once the directions document is ready.
        final DirectionsClient directions=new DirectionsClient(this);
        directions.requestDirections(origin, destination, directionMode);

        directions.setListener(
                new DirectionsClient.DirectionsListener() {
                    @Override
                    public void onDirectionsReady(String status, Document document, DirectionsClient directions2) {
                        mapObject.addPolyline(directions.buildPolyline(document, 5, Color.BLUE));
                    }
                });

    }

    private void initDirections() {
        // Only this network helper is created here; the routing client is built separately in
        // drawRoute.
        directionsService = new NetworkHelper(this);
    }


    /* ********************************************************************** */

    private void initLocation() {
        try {
            // If the helper is null or fails, the exception is shown as an alert and
            // locationService stays unset for the later steps.
            locationService = AppState.gpsHelper;
            locationService.setListener(this);

            // A disabled GPS only brings up the dialog; map setup still goes on.
            if (!locationService.isGpsEnabled()) {
                BluetoothSession.showGpsDisabledDialog(this);
            }
        } catch (Exception ex) {
            showException(ex, DialogUtils.MessageType.Alert);
        }
    }

    /* ********************************************************************** */

    private void initMapFragment() {
        try {
            // The initial camera uses the helper's current coordinates at zoom 15, even when no
            // fix exists yet.
            currentLocation = new LatLng(locationService.getLatitude(), locationService.getLongitude());

            GoogleMapOptions mapOptions = new GoogleMapOptions();

            mapOptions
                    .mapType(GoogleMap.MAP_TYPE_NORMAL)
                    .compassEnabled(false)
                    .rotateGesturesEnabled(true)
                    .tiltGesturesEnabled(false)
                    .scrollGesturesEnabled(true)
                    .zoomControlsEnabled(true)
                    .zoomGesturesEnabled(true)
                    .camera(new CameraPosition(currentLocation, 15, 0, 0));

            // The fragment is added in code to mapContainer; getMapAsync calls onMapReady later,
            // once the map is ready.
            SupportMapFragment mapFragment = SupportMapFragment.newInstance(mapOptions);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.mapContainer, mapFragment)
                    .commit();
            mapFragment.getMapAsync(this);
        } catch (Exception ex) {
            showException(ex, DialogUtils.MessageType.Alert);
        }
    }

    /* ********************************************************************** */

    // Methods: integrity states

    private boolean hasCurrentLocation() {
        // Example: (0.0, 12.5) counts as no location, because only the latitude is tested against
        // zero.
        return (currentLocation != null && currentLocation.latitude != 0d);
    }

    // --------------------------------------------------------------------------------------------

    private boolean hasTargetLocation() {
        // A target with no "target_lat" extra gets latitude 0 and is treated as absent.
        return (targetLocation != null && targetLocation.latitude != 0d);
    }

    /* ********************************************************************** */

    private void readTargetFromIntent() {
        try {
            // With no extras, targetName and targetLocation stay null, and the map falls back to
            // the current position.
            if (getIntent().getExtras() == null)
                return;

            targetName = getIntent().getStringExtra("target_name");
            setViewText(R.id.mapLabelTitle, targetName);

            double latitude = getIntent().getDoubleExtra("target_lat", 0d);
            double longitude = getIntent().getDoubleExtra("target_long", 0d);

            targetLocation = new LatLng( latitude, longitude );
        } catch (Exception ex) {
            showException(ex, DialogUtils.MessageType.Alert);
        }
    }

    /* ********************************************************************** */

    private void moveToCurrentLocation() {
        // Returns when there is no fix yet or onMapReady has not run, so an early onConnected does
        // nothing.
        if (!locationService.hasLocation() || mapObject == null)
            return;

        currentLocation = new LatLng( locationService.getLatitude(), locationService.getLongitude() );

        if (!hasCurrentLocation())
            return;

        // Keeps the user's current zoom and falls back to 15 only when the camera reports zoom 0.
        float zoomLevel = 15f;
        if (mapObject.getCameraPosition() != null && mapObject.getCameraPosition().zoom != 0)
            zoomLevel = mapObject.getCameraPosition().zoom;

        mapObject.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, zoomLevel));
    }

    /* ********************************************************************** */

    // Click events

    public void mapBtnBackClick(View sender) {

        // Only in normal mode with a visible marker; the coordinates are stored as strings on the
        // current reading.
        if (getCallingActivity() == null && targetMarker != null && targetMarker.isVisible()) {
            ReadingSessionState.getCurrentReading().manual_latitude=String.valueOf(targetMarker.getPosition().latitude);
            ReadingSessionState.getCurrentReading().manual_longitude=String.valueOf(targetMarker.getPosition().longitude);
        }

        finish();
    }

    /* ********************************************************************** */

    /*
     *  LIFECYCLE
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Kept so the button listener can pass the activity as the context for the prompt.
        context=this;

        mapTypeGroup = (RadioGroup) findViewById(R.id.rg_views);
        changeMarkerButton = (Button) findViewById(R.id.map_button_change_marker);
        // Switches between normal and satellite map types; changes before the map is ready are
        // ignored.
        mapTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.rb_normal) {
                    if (mapObject != null) {
                        mapObject.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                } else if (checkedId == R.id.rb_satellite) {
                    if (mapObject != null) {
                        mapObject.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                }

            }
        });

        changeMarkerButton.setOnClickListener(onMarkerButtonClick);

        // In result mode editing starts enabled, so the first map tap places the marker and the
        // button reads "disable".
        if (getCallingActivity() != null) {
            if (targetMarker != null) {
                targetMarker.setDraggable(true);
            }
            markerEditEnabled = true;
            changeMarkerButton.setText(getResources().getString(R.string.map_change_marker_disable));
        }

        // Order matters: initMapFragment reads coordinates from locationService, which
        // initLocation sets; the target must be read before onMapReady decides where the marker
        // goes.
        readTargetFromIntent();
        initLocation();
        initMapFragment();
        initDirections();

        ActivityUtils.logActivityNavigation(MapActivity.class);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Clears the listener so the shared helper does not call back into a paused activity;
            // onResume registers it again.
            locationService.setListener(null);
        } catch (Exception ex) {
            logError(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            locationService.setListener(this);
        } catch (Exception ex) {
            logError(ex);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            mapObject = googleMap;

            currentLocation = new LatLng( locationService.getLatitude(), locationService.getLongitude() );

            if (mapObject != null) {
                // Turns on the map's own "my location" layer in addition to the marker.
                mapObject.setMyLocationEnabled(true);
            }

            if(locationService != null) {
                // The camera prefers the device position and uses the target only when no current
                // fix is known.
                if (hasCurrentLocation()) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15));
                } else if (hasTargetLocation()) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(targetLocation, 15));
                }
            }

            if (mapObject != null) {
                // Taps move the single marker; nothing happens unless editing is enabled.
                mapObject.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {

                        if (markerEditEnabled) {
                            targetMarker.setVisible(true);
                            targetMarker.setPosition(latLng);

                        }

                    }
                });
            }

            // With a target, the marker is visible at the target. Without one, a hidden marker is
            // placed at the current position and waits for a tap, and in result mode the button
            // refuses it while it is hidden.
            if (hasTargetLocation()) {
                if (mapObject != null) {
                    targetMarker = mapObject.addMarker(new MarkerOptions().position(targetLocation).title(targetName));
                    targetMarker.setVisible(true);

                }
            } else {

                if (mapObject != null) {
                    targetMarker = mapObject.addMarker(new MarkerOptions().position(currentLocation).title(targetName));
                    targetMarker.setVisible(false);

                }
            }

            // A route is requested only when both ends are known and the network is connected,
            // with travel mode "driving".
            if (hasCurrentLocation()
                    && hasTargetLocation()
                    && directionsService.isNetworkConnected())
            {
                drawRoute(currentLocation, targetLocation, "driving");
            }

        } catch (Exception ex) {
            showException(ex, DialogUtils.MessageType.Alert);
        }
    }

    /**
     * Location updates are received but do not move the camera or the marker.
     */
    @Override
    public void onLocation(Location location) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Recentres on the device when the API client connects; errors are only logged.
            moveToCurrentLocation();
        } catch (Exception ex) {
            logError(ex);
        }
    }

}
