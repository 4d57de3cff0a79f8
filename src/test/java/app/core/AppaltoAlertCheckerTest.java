package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.db.entities.Alert;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.smat.R;

@RunWith(RobolectricTestRunner.class)
public class AppaltoAlertCheckerTest {

    private FragmentActivity host;
    private final boolean[] continued = new boolean[1];

    @Before
    public void setUp() {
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
    public void appaltoAlertIsShownAndTheReadingGoesOnOnceConfirmed() {
        Alert alert = new Alert();
        alert.alert_id = 5;
        alert.periodicita = Alert.PERIODICITA_GIORNALIERA;
        alert.titolo = "Cantiere";
        alert.messaggio = "Strada chiusa: lasciare l'avviso";
        alert.save();

        AppaltoAlertChecker.checkAlert(appalto(5), host.getSupportFragmentManager(), v -> continued[0] = true);
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        View view = dialog.getView();
        assertEquals("Cantiere", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Strada chiusa: lasciare l'avviso", ((TextView) view.findViewById(R.id.message)).getText().toString());
        assertFalse(continued[0]);

        view.findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(continued[0]);
        assertNull(host.getSupportFragmentManager().findFragmentByTag("alert_dialog"));
    }

    @Test
    public void withoutAnAlertTheReadingGoesOnAtOnce() {
        AppaltoAlertChecker.checkAlert(appalto(null), host.getSupportFragmentManager(), v -> continued[0] = true);
        assertTrue(continued[0]);
        continued[0] = false;
        // an alert id the device has not downloaded
        AppaltoAlertChecker.checkAlert(appalto(77), host.getSupportFragmentManager(), v -> continued[0] = true);
        assertTrue(continued[0]);
        assertNull(host.getSupportFragmentManager().findFragmentByTag("alert_dialog"));
    }
}
