package com.honeywell.aidc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for BarcodeReader of the Honeywell AIDC SDK (see AidcManager). The imager is the one
 * thing missing: {@link #presentBarcode} holds a barcode in front of it. A reader that is claimed
 * and decoding (decode(true)) reads it at once, or on its next decode(true), and delivers a
 * BarcodeReadEvent to its registered BarcodeListeners later, on the main thread; a read ends the
 * decode, as a one-shot read does on the device. aim, decode and light need a claimed reader; the
 * imager has no settings, so properties are accepted and change nothing. Only the members the app
 * calls, plus {@link #presentBarcode}.
 */
public class BarcodeReader {
    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);
        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private static final List<BarcodeReader> openReaders = new ArrayList<>();
    private static String[] inView;

    private final List<BarcodeListener> barcodeListeners = new ArrayList<>();
    private final List<TriggerListener> triggerListeners = new ArrayList<>();
    private boolean claimed, decoding;

    BarcodeReader() {
        synchronized (BarcodeReader.class) {
            openReaders.add(this);
        }
    }

    /**
     * Holds a barcode (its data, Honeywell code id and AIM id) in front of the imager; it is read
     * once, by a claimed reader that is decoding now or starts decoding next.
     */
    public static void presentBarcode(String data, String codeId, String aimId) {
        BarcodeReader reader;
        synchronized (BarcodeReader.class) {
            inView = new String[]{data, codeId, aimId};
            reader = null;
            for (BarcodeReader r : openReaders) {
                if (r.claimed && r.decoding) reader = r;
            }
        }
        if (reader != null) reader.read();
    }

    private void read() {
        String[] barcode;
        synchronized (BarcodeReader.class) {
            barcode = inView;
            inView = null;
        }
        if (barcode == null) return;
        decoding = false;
        BarcodeReadEvent event = new BarcodeReadEvent(this, barcode[0], barcode[1], barcode[2]);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (BarcodeListener l : new ArrayList<>(barcodeListeners)) l.onBarcodeEvent(event);
        });
    }

    public void claim() throws ScannerUnavailableException {
        claimed = true;
    }

    public void release() {
        claimed = decoding = false;
    }

    public void close() {
        release();
        synchronized (BarcodeReader.class) {
            openReaders.remove(this);
        }
    }

    /**
     * Only onBarcodeEvent is ever called in this stub. On the device, the SDK calls onFailureEvent
     * when a decode ends without a read.
     */
    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        barcodeListeners.remove(listener);
    }

    /**
     * Trigger listeners are kept but never called in this stub. On the device, the SDK calls them
     * when the scan trigger is pressed or released.
     */
    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        triggerListeners.remove(listener);
    }

    public void setProperty(String name, String value) throws UnsupportedPropertyException {
    }

    public void setProperty(String name, boolean value) throws UnsupportedPropertyException {
    }

    public void setProperty(String name, int value) throws UnsupportedPropertyException {
    }

    public void setProperties(Map<String, Object> values) {
    }

    public void aim(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    public void light(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    public void decode(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
        decoding = on;
        if (on) read();
    }

    private void checkClaimed() throws ScannerNotClaimedException {
        if (!claimed) throw new ScannerNotClaimedException("Scanner not claimed");
    }
}
