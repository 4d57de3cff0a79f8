/*
 * Drives the EDA70 scanner through the AIDC library. AidcManager.create delivers the manager
 * asynchronously, and only then is a BarcodeReader created, claimed, given listeners and
 * configured; calls made before that callback find mBarcodeReader null and skip the reader. Scans
 * start and stop either through ImagerScanner or from key presses in onKeyDown. Decoded data
 * arrives in onBarcodeEvent, which stops the scan before passing the result on. The reader and
 * listener are static, so a newer instance replaces them for every instance.
 */
package it.fenletec.gea5.imager.device_honeywell;

import android.content.Context;
import android.view.KeyEvent;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import it.fenletec.gea5.imager.GenericDevice;

import java.util.HashMap;
import java.util.Map;

public class  HoneyImageScanner implements GenericDevice, BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {

    /**
     * Because this is static, onDestroy on any instance nulls the reader for all of them.
     */
    private static BarcodeReader mBarcodeReader;
    private AidcManager mManager;
    /**
     * Each constructor overwrites this shared listener.
     */
    private static GenericScannerListener mListener = null;
    private boolean isScanning = false;


    public HoneyImageScanner(GenericScannerListener listener, Context context) {
        HoneyImageScanner.mListener = listener;
        AidcManager.create(context, new AidcManager.CreatedCallback()  {
            @Override
            public void onCreated(AidcManager aidcManager) {
                mManager = aidcManager;
                // The reader exists only after this callback, and initBarcode must run on it
                // before it delivers events.
                mBarcodeReader = mManager.createBarcodeReader();
                initBarcode();
            }
        });
    }

    public void initBarcode() {
        if (mBarcodeReader != null) {
            // claim ownership of the barcode reader
            try {
                mBarcodeReader.claim();
            } catch (ScannerUnavailableException e ) {
                // A failed claim is only printed; listeners and properties are still applied
                // afterwards.
                e.printStackTrace();
            }
            mBarcodeReader.addBarcodeListener(this);
            // set the trigger mode to client control
            try {
                // An unsupported property is ignored silently here.
                mBarcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
            } catch (UnsupportedPropertyException e) {
            }

            // register trigger state change listener
            mBarcodeReader.addTriggerListener(this);

            setBarcodeProperties();
        }
    }

    private void setBarcodeProperties() {
        // All entries go to the reader in one setProperties call, and nothing is sent if the
        // reader is null.
        Map<String, Object> properties = new HashMap<String, Object>();
        // Set Symbologies On/Off
        properties.put("DEC_CODE128_ENABLED", true);
        properties.put("DEC_CODE39_ENABLED", true);
        properties.put("DEC_DATAMATRIX_ENABLED", true);
        properties.put("DEC_EAN13_ENABLED", false);
        // Turn on center decoding
        properties.put("DEC_WINDOW_MODE", true);
        // Enable bad read response
        properties.put("NTF_BAD_READ_ENABLED", true);
        // Apply the settings
        if (mBarcodeReader != null) {
            mBarcodeReader.setProperties(properties);
        }

    }

    public boolean startScanner() {
        try {
            if (mBarcodeReader != null) {
                // turn on the aimer
                mBarcodeReader.aim(true);

                // parameters opzionali
                try {
                    // enable vibration
                    mBarcodeReader.setProperty("NTF_VIBRATE_ENABLED", true);
                    // Both optional properties share one try block, so if the vibration property
                    // is unsupported the timeout is not set either.
                    mBarcodeReader.setProperty("TRIG_AUTO_MODE_TIMEOUT", 3000);
                } catch (UnsupportedPropertyException e) {
                    e.printStackTrace();
                }

                // submit read request for the scan
                mBarcodeReader.decode(true);

                // turn on the scanner light
                mBarcodeReader.light(true);
                // The flag is set only if aim, decode and light all completed without throwing.
                isScanning = true;
            }
        } catch (ScannerNotClaimedException e) {
            e.printStackTrace();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
        }
        // True is returned even when the reader is null or a call threw, so ImagerScanner records
        // scanning as started regardless.
        return true;
    }

    public boolean stopScanner() {
            try {
                if (mBarcodeReader != null) {
                    // stop decoding
                    mBarcodeReader.decode(false);

                    // turn off scanner light
                    mBarcodeReader.light(false);

                    // turn off the aimer
                    mBarcodeReader.aim(false);
                    // As in startScanner, an exception skips this line, yet the method still
                    // returns true.
                    isScanning = false;
                }
            } catch (ScannerNotClaimedException e) {
                e.printStackTrace();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
            }

        // Because this is always true, ImagerScanner always clears its scanning flag after a stop.
        return true;
    }

    public void setScannerMode(int scannerMode) {
        // no used.
    }

    public void setSoundMode(int soundMode) {
        // no used.
    }

    public void onDestroy() {
        if (mBarcodeReader != null) {
            // unregister barcode event listener
            mBarcodeReader.removeBarcodeListener(this);

            // unregister trigger state change listener
            mBarcodeReader.removeTriggerListener(this);

            // The reader is closed and then nulled, so every later call skips it.
            mBarcodeReader.close();
            mBarcodeReader = null;
        }
        // mManager is closed but keeps its reference.
        if (mManager != null) {
            // close the AidcManager to clean up resources.
            mManager.close();
        }
    }

    public void onResume() {
        if (mBarcodeReader != null) {
            // claim ownership of the barcode reader
            try {
                // This re-claims the reader that onPause released; onPause and onResume are
                // expected to alternate.
                mBarcodeReader.claim();
            } catch (ScannerUnavailableException e ) {
                e.printStackTrace();
            }
        }
    }

    public void onPause() {
        if (mBarcodeReader != null) {
            // release the barcode reader to allow other applications to access it.
            mBarcodeReader.release();
        }
    }

    public boolean onKeyDown(int keyCode,  KeyEvent event) {
        // Key codes 0, 87 and 88 toggle the scan; other keys are ignored.
        if (keyCode == 0 || keyCode == 87 || keyCode == 88) {
            try {
                // With a reader that is scanning, the flag is cleared, the scan stopped and
                // stoppedScanner reported; otherwise a start is attempted even with no reader, and
                // true is always reported.
                if((mBarcodeReader != null) && isScanning){
                    isScanning = false;
                    stopScanner();
                    mListener.stoppedScanner();
                } else{
                    startScanner();
                    mListener.startScannerFromTrigger(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The key is always reported as not consumed, even after toggling the scan.
        return false;
    }

    /* ===================================================================================
    * BarcodeReader.BarcodeListener Methods
    * =================================================================================== */
    @Override
    public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent) {
        if (mListener != null) {
            // The scan is stopped before the result is delivered, so the light and aimer are off
            // when the listener runs; with no listener the scan is not stopped.
            stopScanner();
            mListener.resultGenericScanner(barcodeReadEvent.getAimId(), barcodeReadEvent.getCodeId(), barcodeReadEvent.getBarcodeData());
        }
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
        // A failed read is reported as three nulls, so listeners must accept null for every
        // argument.
        if (mListener != null) mListener.resultGenericScanner(null, null, null);
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
        // nothing used here.
    }
}
