/*
 * Builds command frames whose last two bytes are placeholders. addCRC overwrites those two bytes
 * with a 16-bit table-driven CRC computed over all earlier bytes, and then the frame is written.
 * initCommunication asks for device info. MbwblueReading then calls setupGen3, sendReceiverMode
 * and beginDataRead in that order. beginDataRead sends requestData at once and then every second.
 */
package it.fenletec.walk_by.bluetooth.mbwblue;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.BTService;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Flowable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class MbwblueBTService extends BTService {
    /**
     * requestData reads this flag, so setupGen3 must run before beginDataRead for the first
     * request to use the right command byte.
     */
    private boolean gen3 = false;

    public MbwblueBTService(BluetoothDevice device, String name) {
        super(device, name);
    }

    private static final int[] crcTable = new int[]{};

    /**
     * The message must hold at least two bytes; the final two are overwritten, high byte first. &
     * binds tighter than ^, so the shifted low byte of crc is XORed with the table entry. The
     * table index is the high byte of crc XORed with the unsigned input byte, which is always in
     * the range 0–255.
     */
    private static void addCRC(byte[] message) {
        int crc = 0;
        for (int i = 0; i < message.length - 2; i++) {
            int byteCRC = message[i];
            if (byteCRC < 0) byteCRC += 0x100; //convert signed to unsigned
            //CRC-process input byte:
            crc = (crc << 8) & 0xff00 ^ crcTable[((crc >> 8) & 0xff) ^ byteCRC];
        }
        message[message.length - 2] = (byte) ((crc >> 8) & 0xff);
        message[message.length - 1] = (byte) (crc & 0xff);
    }

    private void bufferWrite(byte[] message) {
        addCRC(message);
        write(message);
    }

    public void setupGen3(boolean value) {
        gen3 = value;
    }

    /**
     * The third byte equals the frame's total length: 6 here and 7 in sendReceiverMode. The fourth
     * byte is 0x40 for gen3 devices and 0x10 otherwise.
     */
    public void requestData() {
        byte[] code = new byte[] {(byte) 0x01, (byte) 0xfe, (byte) 0x06,
                (byte) (gen3 ? 0x40 : 0x10),
                (byte) 0x00, (byte) 0x00};
        bufferWrite(code);
        Log.i(TAG, "REQUEST INFO");
    }

    public void requestDeviceInfo() {
        byte[] code = new byte[]{(byte) 0x01, (byte) 0xfe, (byte) 0x06,
                (byte) 0x09, (byte) 0x00, (byte) 0x00};
        bufferWrite(code);
        Log.i(TAG, "INIT COMMUNICATIONS");
    }

    public void sendReceiverMode() {
        byte[] code = new byte[]{(byte) 0x01, (byte) 0xfe, (byte) 0x07,
                (byte) 0x15, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        bufferWrite(code);
        Log.i(TAG, "SEND RECEIVER MODE");
    }

    /**
     * The first request is sent directly because the interval emits its first tick only after one
     * second.
     */
    public void beginDataRead() {
        requestData();
        compositeDisposable = new CompositeDisposable();
        // poll the device once per second on the main thread
        compositeDisposable.add(Flowable.interval(1, TimeUnit.SECONDS).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread()).subscribe(novoid -> requestData()));
    }

    @Override
    protected void initCommunication() {
        requestDeviceInfo();
    }
}
