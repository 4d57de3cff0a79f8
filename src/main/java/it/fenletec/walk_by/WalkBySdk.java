/*
 * Keeps one process-wide SDK instance that is created by the first call to with() and holds the
 * Bluetooth reader chosen from the services passed in. with() builds the instance through Builder,
 * stores it, then runs init() to pick the reader. Bluetooth() and isWalkByBluetoothInitialized()
 * throw IllegalStateException until with() has run. The log helpers write to the Android log only
 * when the instance was built with debuggable set to true.
 */
package it.fenletec.walk_by;

import android.content.Context;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.WalkByBluetooth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class WalkBySdk {

    private static final String TAG = "WalkBySdk";

    private final Context context;

    /**
     * Backed directly by the varargs array through Arrays.asList, or an empty list when the array
     * was null.
     */
    private final List<WalkByBluetooth> services;

    /**
     * The last non-null entry of services, set by init(); it stays null when no non-null service
     * was supplied.
     */
    private WalkByBluetooth sWalkByBluetooth;

    private final boolean debuggable;

    /**
     * Volatile so that the unlocked first check in with() sees a fully published instance.
     */
    private static volatile WalkBySdk singleton;

    private WalkBySdk(Context context, List<WalkByBluetooth> services, boolean debuggable) {
        // Keeps the application context, which lives as long as the process, instead of whatever
        // context the caller passed.
        this.context = context.getApplicationContext();
        this.services = services;
        this.debuggable = debuggable;
    }

    /**
     * Throws IllegalStateException before with(), and NullPointerException when with() was given
     * no non-null service.
     */
    public static WalkByBluetooth Bluetooth() {
        if (singleton().sWalkByBluetooth == null) {
            throw new NullPointerException("WalkByBluetooth must be initialized.");
        }
        return singleton().sWalkByBluetooth;
    }
    /**
     * Reads the field without the singleton() check, so it relies on with() having run.
     */
    public static Context getContext() {
        return singleton.context;
    }

    private Collection<WalkByBluetooth> getServices() {
        return services;
    }

    private void init() {
        Collection<WalkByBluetooth> services = getServices();
        // Each non-null entry overwrites the previous one, so the last one wins: with(ctx, false,
        // a, null, b) selects b, while with(ctx, false, null) leaves the reader null.
        for (WalkByBluetooth service : new ArrayList<>(services)) {
            if (service != null) {
                sWalkByBluetooth = service;
            }
        }
    }

    /**
     * Returns false before initialisation, so log calls made before with() are dropped.
     */
    private static boolean isDebuggable() {
        return singleton != null && singleton.debuggable;
    }

    public static boolean isWalkByBluetoothInitialized() {
        return singleton().sWalkByBluetooth != null;
    }

    public static void logE(String out) {
        if (isDebuggable()) {
            Log.e(TAG, out);
        }
    }

    public static void logI(String out) {
        if (isDebuggable()) {
            Log.i(TAG, out);
        }
    }

    public static void logW(String out) {
        if (isDebuggable()) {
            Log.w(TAG, out);
        }
    }

    private static void setWalkBySdk(WalkBySdk walkBySdk) {
        singleton = walkBySdk;
        walkBySdk.init();
    }

    private static WalkBySdk singleton() {
        if (singleton == null) {
            throw new IllegalStateException("Must Initialize WalkBySdk before using singleton()");
        }

        return singleton;
    }

    /**
     * Uses double-checked locking, so only the first call builds the instance; later calls return
     * it and ignore their own arguments. A null context makes Builder throw
     * IllegalArgumentException.
     */
    public static WalkBySdk with(
            Context context, boolean debuggable, WalkByBluetooth... services) {
        if (singleton == null) {
            synchronized (WalkBySdk.class) {
                if (singleton == null) {
                    setWalkBySdk(new Builder(context)
                            .config(services)
                            .debuggable(debuggable)
                            .build());
                }
            }
        }

        return singleton;
    }

    private static class Builder {
        private final Context context;
        private WalkByBluetooth[] services;
        private boolean debuggable;

        Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context;
        }

        /**
         * A null array gives an empty list; otherwise the list is a fixed-size view over the
         * caller's array.
         */
        WalkBySdk build() {
            List<WalkByBluetooth> list;
            if (services == null) {
                list = new ArrayList<>();
            } else {
                list = Arrays.asList(services);
            }

            return new WalkBySdk(context, list, debuggable);
        }

        /**
         * A second call throws IllegalStateException, unless the first call passed a null array,
         * which leaves the field unset.
         */
        Builder config(WalkByBluetooth... services) {
            if (this.services != null) {
                throw new IllegalStateException("WalkBySdkService already set.");
            }

            this.services = services;

            return this;
        }

        Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }
    }
}
