/*
 * Checks the readings map page. It opens the browse screen, switches to the map and hands the
 * fragment a GoogleMap backed by a reflection proxy, then inspects the fragment's private
 * ClusterManager. One test counts the marker items. The other opens a marker's readings, sends a
 * reading-updated broadcast, then pauses and resumes the fragment and checks that no item is added
 * twice.
 */
package browse;

import android.content.Intent;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import app.core.AttributeNames;
import app.map.ReadingsMapFragment;
import app.reading.ReadingSessionState;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.smat.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Dynamic proxy for any interface: calls returning a camera position or a LatLng get a fixed
     * point, interface-typed calls get another proxy, and boolean, int and float calls get their
     * zero; every other call returns null.
     */
    static <T> T delegate(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(MapTest.class.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            Class<?> r = m.getReturnType();
            if (r == CameraPosition.class) return new CameraPosition(new LatLng(45.07, 7.68), 15, 0, 0);
            if (r == LatLng.class) return new LatLng(45.07, 7.68);
            if (r.isInterface()) return delegate(r);
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            return null;
        }));
    }

    /** The map page with its markers loaded, the map handed over as the SDK would. */
    private static ReadingsMapFragment openMap() throws Exception {
        ViewPagerActivity a = BrowseTest.open();
        ((Spinner) a.findViewById(R.id.drawer_spinner_navigation)).setSelection(2); // "Mappa"
        BrowseSeed.settle();
        // The spinner choice makes the current page the map fragment.
        ReadingsMapFragment map = (ReadingsMapFragment) BrowseTest.page(a);
        // no Play services here: the map the SDK would hand over answers through a plain delegate
        com.google.android.gms.maps.model.BitmapDescriptorFactory.zza(delegate(com.google.android.gms.internal.maps.zzi.class));
        // The bitmap descriptor and camera update factories each receive a proxy delegate before
        // onMapReady is called.
        com.google.android.gms.maps.CameraUpdateFactory.zza(delegate(com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate.class));
        // onMapReady is called directly, as the SDK would call it, and the settle that follows
        // lets marker loading finish.
        map.onMapReady(new GoogleMap(delegate(IGoogleMapDelegate.class)));
        BrowseSeed.settle();
        return map;
    }

    @SuppressWarnings("unchecked")
    private static ClusterManager<ReadingsMapFragment.ReadingCluster> clusterManager(ReadingsMapFragment map) throws Exception {
        // Reads the private clusterManager field by reflection; the second test keeps this
        // instance, so its final count is taken from the same algorithm.
        Field f = ReadingsMapFragment.class.getDeclaredField("clusterManager");
        f.setAccessible(true);
        return (ClusterManager<ReadingsMapFragment.ReadingCluster>) f.get(map);
    }

    @Test
    public void mapHasAMarkerPerLocatedReading() throws Exception {
        ReadingsMapFragment map = openMap();
        // the seven readings lie more than 5 m apart: one marker item each
        assertEquals(7, clusterManager(map).getAlgorithm().getItems().size());
    }

    @Test
    public void openedMarkerUpdatedWhileOpenIsNotDuplicatedOnReturn() throws Exception {
        ReadingsMapFragment map = openMap();
        ClusterManager<ReadingsMapFragment.ReadingCluster> clusters = clusterManager(map);
        map.onClusterItemInfoWindowClick(clusters.getAlgorithm().getItems().iterator().next()); // opens its readings
        BrowseSeed.settle();
        // The broadcast names the first reading of the session the marker opened, as if that
        // reading had been saved while open.
        Intent updated = new Intent(AttributeNames.BROADCAST_LETTURA_UPDATED)
                .putExtra("id", ReadingSessionState.readings.get(0).lettura_id);
        LocalBroadcastManager.getInstance(map.requireContext()).sendBroadcast(updated);
        BrowseSeed.settle();
        // Pausing and resuming replays the return to the map; the count must stay at seven, with
        // no duplicate for the updated reading.
        map.onPause();
        map.onResume();                              // back on the map
        assertEquals(7, clusters.getAlgorithm().getItems().size());
    }
}
