/*
 * Drives the scanner on the second supported model through android.device.ScanManager.
 * startScanner opens the scanner and starts a decode; the decoded data then arrives as a broadcast
 * intent, which scanReciever turns into text for the listener. The receiver is registered in
 * onResume and unregistered in onPause, so every onPause needs a preceding onResume. Both start
 * and stop always return true.
 */
package it.fenletec.gea5.imager.device_ea50_unitech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;

import it.fenletec.gea5.imager.GenericDevice;

public class UnitechEA50Scanner implements GenericDevice {
    private final Vibrator mVibrator;
    private final ScanManager scanManager;
    private boolean isScaning = false;
    private GenericScannerListener listener = null;
    private Context context;

    public  GenericScannerListener getListener() {
        return listener;
    }

    public void setListener(GenericScannerListener listener) {
        this.listener = listener;
    }

    public UnitechEA50Scanner(GenericScannerListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        this.mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        scanManager = new ScanManager();
    }

    public boolean startScanner() {
        // Any running decode is stopped first; then the scanner is opened, output mode 0 is set
        // and a new decode begins.
        scanManager.stopDecode();
        scanManager.openScanner();
        scanManager.switchOutputMode( 0);
        scanManager.startDecode();
        isScaning = true;
        return true;
    }

    public boolean stopScanner() {
        scanManager.stopDecode();
        scanManager.closeScanner();
        isScaning = false;
        return true;
    }
    public void setScannerMode(int scannerMode){
        // no used.
    }

    public void setSoundMode(int soundMode) {
        // no used.
    }

    public void onDestroy() {
        // no used.
    }

    public void onResume() {
        IntentFilter filter = new IntentFilter();
        int[] idbuf = new int[]{200000, 200002};
        // Both parameter ids are queried, but only the first returned string is used as the
        // broadcast action.
        String[] value_buf = scanManager.getParameterString(idbuf);
        // Falls back to the fixed action when the lookup returns null, a null first entry or an
        // empty string.
        if(value_buf != null && value_buf[0] != null && !value_buf[0].equals("")){
            filter.addAction(value_buf[0]);
        }else{
            filter.addAction("android.intent.ACTION_DECODE_DATA");
        }
        context.registerReceiver(scanReciever, filter);
    }

    public void onPause() {
        // Unregistering a receiver that was never registered throws, so this depends on onResume
        // having run first.
        context.unregisterReceiver(scanReciever);
        stopScanner();
    }

    public boolean onKeyDown(int keyCode,  KeyEvent event) {
        Log.i("UNITECH", "onKeyDown: keycode:" + keyCode  + " keyEvent: " + event.toString());
        // Only key codes 520 and 521 start a scan; any other key returns false, leaving it to the
        // caller.
        if (keyCode == 520 || keyCode == 521) {
            return startScanner();
        }
        return false;
    }

    private BroadcastReceiver scanReciever = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context arg0, Intent data)
        {
            // The flag is cleared and a 100 ms vibration fires before the payload check, so an
            // intent without barcode bytes still vibrates.
            isScaning = false;
            mVibrator.vibrate(100);
            byte[] barocode = data.getByteArrayExtra("barcode");
            if (barocode == null) {
                return;
            }
            int barocodelen = data.getIntExtra("length", 0);
            // The length extra is clamped: a missing extra gives 0 and an empty string, while a
            // negative value or one longer than the array uses the whole array, so length 20 with
            // 12 bytes decodes all 12.
            if (barocodelen < 0 || barocodelen > barocode.length) {
                barocodelen = barocode.length;
            }
            String barcodeStr = new String(barocode, 0, barocodelen);
            // This driver passes empty strings for the aim and code ids.
            if (listener != null) listener.resultGenericScanner("", "" , barcodeStr);
        }
    };
}
