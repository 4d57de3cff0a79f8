/*
 * Defines the contract each hardware scanner driver fulfils so ImagerScanner can drive it, plus
 * the callback a driver uses to report decoded barcodes and trigger-driven starts and stops.
 */
package it.fenletec.gea5.imager;

import android.view.KeyEvent;

public interface GenericDevice {
    interface GenericScannerListener {
        void resultGenericScanner(String aimid, String codeID, String result);
        void startScannerFromTrigger(boolean result);
        void stoppedScanner();
    }

    boolean startScanner();
    boolean stopScanner();
    void setScannerMode(int scannerMode);
    void setSoundMode(int soundMode);
    void onDestroy();
    void onPause();
    void onResume();
    boolean onKeyDown(int keyCode,  KeyEvent event);
}
