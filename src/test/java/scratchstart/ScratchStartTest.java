package scratchstart;

import android.content.Context;
import android.os.Build;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchStartTest {
  @Test public void a() { go(); }
  @Test public void b() { go(); }
  void go() {
    Context ctx = ApplicationProvider.getApplicationContext();
    System.out.println("TAGS=" + Build.TAGS + " compromised=" + security.AppIntegrity.isCompromised() + " prop=" + System.getProperty("startx"));
    try { System.out.println("WM=" + WorkManager.getInstance(ctx)); } catch (Throwable t) { System.out.println("WM fail " + t); }
    try { System.out.println("gms=" + com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx)); } catch (Throwable t) { System.out.println("gms fail " + t); }
  }
}
