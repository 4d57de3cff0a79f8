/*
 * Checks the map side of the app. DirectionsClient fetches a route from a directions server, and
 * MapActivity shows a target passed in its intent. setUp initialises ActiveAndroid, grants both
 * location permissions and installs a BluetoothSession as AppState.gpsHelper before any screen is
 * built. The route test points DirectionsClient at a StandInServer through a system property and
 * collects the polyline points inside the listener.
 */
package it.fenletec.gea5.activities.map;

import static it.fenletec.gea5.activities.activation.ActivationActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.AppState;
import app.core.BluetoothSession;
import app.core.DirectionsClient;

import java.util.ArrayList;
import java.util.List;
import it.fenletec.gea5.smat.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        ActiveAndroid.initialize(app);
        // Grants fine and coarse location to the test application so that location permission
        // checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A BluetoothSession built with a null second argument becomes AppState.gpsHelper for both
        // tests.
        AppState.gpsHelper = new BluetoothSession(app, null);
    }

    @Test
    public void routeToTheTargetComesFromTheDirectionsServer() throws Exception {
        int port = server.StandInServer.start(0, "stubs/server/seed.json");
        // The property redirects DirectionsClient to the local server. It is set before the client
        // is constructed and cleared in finally.
        System.setProperty("gea.directions_server", "http://127.0.0.1:" + port + "/");
        try {
            DirectionsClient directions = new DirectionsClient(ApplicationProvider.getApplicationContext());
            final List<LatLng> route = new ArrayList<>();
            // Runs when the response arrives. It requires status OK and copies the points of a
            // polyline built from the document with 5 and Color.BLUE.
            directions.setListener((status, document, client) -> {
                assertEquals("OK", status);
                route.addAll(client.buildPolyline(document, 5, Color.BLUE).getPoints());
            });
            directions.requestDirections(new LatLng(41.9000, 12.5000), new LatLng(41.9050, 12.5050), "driving");
            // Polls until the listener has added points, since the request completes
            // asynchronously.
            await(() -> !route.isEmpty());
            assertTrue(route.size() > 2);
            // The route must have more than two points, start at the origin's latitude and end at
            // the destination's longitude, each within 1e-4 degrees.
            assertEquals(41.9000, route.get(0).latitude, 1e-4);
            assertEquals(12.5050, route.get(route.size() - 1).longitude, 1e-4);
        } finally {
            System.clearProperty("gea.directions_server");
            server.StandInServer.stop(port);
        }
    }

    @Test
    public void showsTheTargetOnTheMap() {
        // MapActivity reads the target's name and coordinates from these three extras.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MapActivity.class)
                .putExtra("target_name", "Via Roma 1").putExtra("target_lat", 41.9).putExtra("target_long", 12.5);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();

        assertEquals("Via Roma 1", ((TextView) activity.findViewById(R.id.mapLabelTitle)).getText().toString());
        // After setup the map container must hold a SupportMapFragment.
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.mapContainer));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mapContainer) instanceof SupportMapFragment);
    }
}
