package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AidcManager of the Honeywell AIDC SDK (the EDA70's built-in imager), a device SDK
 * no reachable repository serves. As on the device, create() answers on the main thread once the
 * manager is ready; the manager hands out BarcodeReaders, whose reads come from
 * {@link BarcodeReader#presentBarcode}. Only the members the app calls.
 */
public class AidcManager {
    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    private boolean closed;

    public static void create(Context context, CreatedCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCreated(new AidcManager()));
    }

    public BarcodeReader createBarcodeReader() {
        if (closed) throw new IllegalStateException("AidcManager is closed");
        return new BarcodeReader();
    }

    public void close() {
        closed = true;
    }
}
