/*
 * Checks that checkAlert calls the continuation at once and opens no alert dialog, whether the
 * contract has no alert id or one with nothing stored for it.
 */
package app.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.db.entities.Appalto;

@RunWith(RobolectricTestRunner.class)
public class AppaltoAlertCheckerTest {

    private FragmentActivity host;
    /**
     * A one-element array, because the lambdas cannot assign a local variable but can set an
     * element of a final array.
     */
    private final boolean[] continued = new boolean[1];

    @Before
    public void setUp() {
        // ActiveAndroid must be initialised so that database access works under Robolectric.
        ActiveAndroid.initialize(ApplicationProvider.getApplicationContext());
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private static Appalto appalto(Integer alertId) {
        Appalto appalto = new Appalto();
        appalto.ente_id = 1;
        appalto.alert_id = alertId;
        return appalto;
    }

    @Test
    public void withoutAnAlertTheReadingGoesOnAtOnce() {
        AppaltoAlertChecker.checkAlert(appalto(null), host.getSupportFragmentManager(), v -> continued[0] = true);
        assertTrue(continued[0]);
        // Reset so the second call has to set the flag again on its own.
        continued[0] = false;
        // an alert id the device has not downloaded
        AppaltoAlertChecker.checkAlert(appalto(77), host.getSupportFragmentManager(), v -> continued[0] = true);
        assertTrue(continued[0]);
        assertNull(host.getSupportFragmentManager().findFragmentByTag("alert_dialog"));
    }
}
