/*
 * Sends commands to a radio over Bluetooth. When communication is initialised it first sends a
 * cache-reset message. After that, beginDataRead sends a request at once and then again every
 * second. Both kinds of message go through sendMessage to BTService.write. The polling
 * subscription lives in the inherited compositeDisposable, so disposing that container stops the
 * requests.
 */
package it.fenletec.walk_by.bluetooth.maddalena_arrow;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.BTService;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Flowable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class MaddalenaArrowCollectBTService extends BTService {

    public MaddalenaArrowCollectBTService(BluetoothDevice device, String name) {
        super(device, name);
    }

    private void askWMBusMessages() {
        byte[] info = new byte[] {};


        sendMessage(info);
        Log.i(TAG, "REQUEST INFO");
    }

    private static int calculateCRC(byte[] to_crc, byte[] code) {
        int crc = 0;
        for (byte b : to_crc) {
            crc += b & 0xff;
        }
        for (byte b : code) {
            crc += b & 0xff;
        }
        crc = 0x100 - crc;
        return crc;
    }


    private void resetRadioCache() {
        byte[] code_r = new byte[] {};

        sendMessage(code_r);
        Log.i(TAG , "RESET CACHE");
    }

    /**
     * The first request goes out at once, because Flowable.interval emits its first tick only
     * after one second. onBackpressureDrop skips ticks that arrive while the main thread is still
     * busy, so requests never queue up.
     */
    public void beginDataRead() {
        askWMBusMessages();
        // A fresh container is assigned on each call, replacing whatever the inherited field held
        // before.
        compositeDisposable = new CompositeDisposable();
        // poll the radio once per second on the main thread
        compositeDisposable.add(Flowable.interval(1, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(novoid -> {
                    askWMBusMessages();
                }));
    }

    /**
     * The cache reset is the first message sent, before the reading side asks for polling to
     * start.
     */
    @Override
    protected void initCommunication() {
        resetRadioCache();
    }

    /**
     * The bytes reach write unchanged; nothing is added to or removed from the array.
     */
    public void sendMessage(byte[] msg) {


        for (byte b : msg)
        {
            String st = Integer.toHexString(b & 0xFF);

            if ((st.length() ==1) ) {
                st = "0" + st;
            }
        }

        write(msg);

    }

}
