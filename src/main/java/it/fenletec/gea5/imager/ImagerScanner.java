/*
 * Chooses a hardware-specific GenericDevice from the manufacturer and model at construction,
 * forwards lifecycle, key and start/stop calls to it, and relays the driver's callbacks to an
 * ImagerScannerListener. mIsScanning is updated both by this class's own start/stop calls and by
 * driver callbacks such as trigger presses. On any other device mDevice is null, so each
 * forwarding method does nothing and onKeyDown returns false.
 */
package it.fenletec.gea5.imager;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;

import it.fenletec.gea5.imager.device_ea50_unitech.UnitechEA50Scanner;
import it.fenletec.gea5.imager.device_honeywell.HoneyImageScanner;

public class ImagerScanner implements GenericDevice.GenericScannerListener {
    public interface ImagerScannerListener {
        void scannerResult(String aimid, String codeID, String result);
        void scannerStarted(boolean result);
        void scannerStopped(boolean result);
    }

    public ImagerScannerListener mListener;
    public boolean mIsScanning = false;
    private final GenericDevice mDevice;
    private Context mContext;

    public ImagerScanner(Context context, ImagerScannerListener listener) {
        mContext = context;
        mListener = listener;
        // The key is MANUFACTURER.MODEL, so Honeywell plus EDA70 gives "Honeywell.EDA70"; only the
        // two exact strings below select a driver.
        String device = Build.MANUFACTURER + "." + Build.MODEL;
        switch (device) {
            case "Honeywell.EDA70":
                // Passing this makes ImagerScanner the driver's listener, so driver events come
                // back through the overrides below.
                mDevice = new HoneyImageScanner(this, mContext);
                break;
            case "QUALCOMM.EA500":
                mDevice = new UnitechEA50Scanner(this , mContext);
                break;
            default:
                mDevice = null;
        }
    }

    public void startScanner() {
        if (mDevice != null) {
            // mIsScanning mirrors the driver's return value, and the listener is told that same
            // value.
            mIsScanning = mDevice.startScanner();
            if (mListener != null) mListener.scannerStarted(mIsScanning);
        } else {
            if (mDevice != null) {
                mIsScanning = mDevice.startScanner();
                if (mListener != null) mListener.scannerStarted(mIsScanning);
            }
        }
    }

    public void stopScanner() {
        if (mDevice != null) {
            boolean res = mDevice.stopScanner();
            // A true stop result means scanning ended, so the flag is its negation.
            mIsScanning = !res;
            if (mListener != null) mListener.scannerStopped(res);
        }
    }

    public void setScannerMode(int scannerMode){
        if (mDevice != null) {
            mDevice.setScannerMode(scannerMode);
        }
    }

    @Override
    public void resultGenericScanner(String aimid, String codeID, String result) {
        if (mListener != null) mListener.scannerResult(aimid, codeID, result);
    }

    @Override
    public void startScannerFromTrigger(boolean result) {
        // The flag is set to true whatever result is passed, because the call itself signals that
        // the driver started a scan.
        mIsScanning = true;
        if (mListener != null) mListener.scannerStarted(result);
    }

    @Override
    public void stoppedScanner() {
        mIsScanning = false;
        if (mListener != null) mListener.scannerStopped(true);
    }

    public void onDestroy() {
        if (mDevice != null) {
            mDevice.onDestroy();
        }
    }
    public void onPause() {
        if (mDevice != null) {
            mDevice.onPause();
        }
    }
    public void onResume() {
        if (mDevice != null) {
            mDevice.onResume();
        }
    }

    public boolean onKeyDown(int keyCode,  KeyEvent event){
        if (mDevice != null) {
            return mDevice.onKeyDown(keyCode, event);
        }
        // Without a driver, the key is never reported as handled.
        return false;
    }
}
