/*
 * A process-wide AnalyticsApi that forwards calls to one MeasurementApi, built on first use by
 * getInstance and kept in a volatile static field. Most methods pass their arguments through
 * static checks on b_2 and call measurementApi only when those checks pass; otherwise they do
 * nothing or return null. registerListener keeps at most one listener per origin in a concurrent
 * map. When app.t() is true at creation, a subscription on the AppSession pushes later b_2
 * payloads into measurementApi.setDataCollectionEnabled, under the same class lock that guards
 * creation.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.v2_2;
import com.google.firebase.analytics.connector.internal.f_2;
import com.google.firebase.e_2;

import checks.Checks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import events.AppSession;
import measurement.MeasurementApi;

public class AnalyticsRegistry implements AnalyticsApi {
    /**
     * Read without the lock on the fast path; volatile makes a fully constructed registry visible
     * to any thread that sees it non-null.
     */
    private static volatile AnalyticsApi instance;
    final MeasurementApi measurementApi;
    /**
     * Maps an origin string to the listener object registerListener built for it; hasListener
     * reads it to refuse a second registration for the same origin.
     */
    final Map listeners;

    AnalyticsRegistry(MeasurementApi measurementApi) {
        Checks.checkNotNull(measurementApi);
        this.measurementApi = measurementApi;
        this.listeners = new ConcurrentHashMap();
    }

    /**
     * Returns the single registry, creating it on the first call. The four non-null checks run on
     * every call, even when the instance already exists, and later calls ignore their app, context
     * and appSession.
     */
    public static AnalyticsApi getInstance(e_2 app, Context context, AppSession appSession) {
        Checks.checkNotNull(app);
        Checks.checkNotNull(context);
        Checks.checkNotNull(appSession);
        Checks.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsRegistry.class) {
                // Checked again under the lock so that two threads racing past the outer check
                // create only one registry.
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    // Only in this branch is the data-collection handler subscribed and the
                    // default put into the bundle; otherwise the bundle passed on stays empty.
                    if (app.t()) {
                        // Runnable::run runs the handler directly on whichever thread publishes
                        // the event, with no hand-off to another executor.
                        appSession.subscribe(com.google.firebase.b_2.class, Runnable::run, event -> {
                            boolean enabled = ((com.google.firebase.b_2) event.getPayload()).a;
                            // Taking the creation lock means a handler that fires while
                            // getInstance is still building the registry waits until instance has
                            // been assigned.
                            synchronized (AnalyticsRegistry.class) {
                                ((AnalyticsRegistry) Checks.checkNotNull(instance)).measurementApi.setDataCollectionEnabled(enabled);
                            }
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.s());
                    }
                    // The bundle, possibly empty, is the last argument to v2_2.s; the
                    // MeasurementApi from p() becomes the one every method forwards to.
                    instance = new AnalyticsRegistry(v2_2.s(context, null, null, null, bundle).p());
                }
            }
        }
        return instance;
    }

    /**
     * True only for a non-empty origin with a non-null entry in listeners, so an empty origin
     * always counts as having no listener.
     */
    private final boolean hasListener(String origin) {
        return !origin.isEmpty() && listeners.containsKey(origin) && listeners.get(origin) != null;
    }

    @Override
    public Map<String, Object> getUserProperties(boolean includeInternal) {
        return measurementApi.getUserProperties(null, null, includeInternal);
    }

    @Override
    public AnalyticsApi.Listener registerListener(String origin, AnalyticsApi.AnalyticsListener analyticsListener) {
        Object listener;
        Checks.checkNotNull(analyticsListener);
        // Returns null and registers nothing when b_2.i rejects the origin or a listener for it is
        // already stored, so the first registration per origin wins.
        if (!com.google.firebase.analytics.connector.internal.b_2.i(origin) || hasListener(origin)) {
            return null;
        }
        MeasurementApi api = measurementApi;
        // Only the origins "fiam" and "clx" get a listener, d_2 and f_2 respectively, both
        // wrapping the same measurementApi; any other origin ends in null.
        if ("fiam".equals(origin)) {
            listener = new com.google.firebase.analytics.connector.internal.d_2(api, analyticsListener);
        } else {
            listener = "clx".equals(origin) ? new f_2(api, analyticsListener) : null;
        }
        if (listener == null) {
            return null;
        }
        listeners.put(origin, listener);
        // The returned handle is an empty anonymous Listener; the wrapper that does the work lives
        // only in the listeners map.
        return new AnalyticsApi.Listener() {
        };
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // Replacing null with an empty Bundle means the b_2 checks and measurementApi always
        // receive a Bundle.
        if (params == null) {
            params = new Bundle();
        }
        if (com.google.firebase.analytics.connector.internal.b_2.i(origin) && com.google.firebase.analytics.connector.internal.b_2.g(name, params) && com.google.firebase.analytics.connector.internal.b_2.e(origin, name, params)) {
            // b_2.d runs on params only after all three checks pass and before
            // measurementApi.logEvent, so whatever it does to them is what gets logged.
            com.google.firebase.analytics.connector.internal.b_2.d(origin, name, params);
            measurementApi.logEvent(origin, name, params);
        }
    }

    @Override
    public void clearConditionalUserProperty(String propertyName, String eventName, Bundle params) {
        // A null eventName skips the b_2.g check and clears unconditionally; a non-null one must
        // pass it, otherwise nothing happens.
        if (eventName == null || com.google.firebase.analytics.connector.internal.b_2.g(eventName, params)) {
            measurementApi.clearConditionalUserProperty(propertyName, eventName, params);
        }
    }

    @Override
    public int getMaxUserProperties(String origin) {
        return measurementApi.getMaxUserProperties(origin);
    }

    @Override
    public List<AnalyticsApi.ConditionalUserProperty> getConditionalUserProperties(String name, String prefix) {
        ArrayList arrayList = new ArrayList();
        // Each Bundle from measurementApi is converted with b_2.b into a new list in the same
        // order; no properties gives an empty list.
        for (Bundle bundle : measurementApi.getConditionalUserProperties(name, prefix)) {
            arrayList.add(com.google.firebase.analytics.connector.internal.b_2.b(bundle));
        }
        return arrayList;
    }

    @Override
    public void setConditionalUserProperty(AnalyticsApi.ConditionalUserProperty conditionalUserProperty) {
        // The property is forwarded, converted by b_2.a, only when b_2.f accepts it; otherwise the
        // call is dropped without notice.
        if (com.google.firebase.analytics.connector.internal.b_2.f(conditionalUserProperty)) {
            measurementApi.setConditionalUserProperty(com.google.firebase.analytics.connector.internal.b_2.a(conditionalUserProperty));
        }
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {
        // Both the origin check b_2.i and the name check b_2.j must pass; the value itself goes
        // through with no check.
        if (com.google.firebase.analytics.connector.internal.b_2.i(origin) && com.google.firebase.analytics.connector.internal.b_2.j(origin, name)) {
            measurementApi.setUserProperty(origin, name, value);
        }
    }
}
