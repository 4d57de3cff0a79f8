/*
 * Robolectric tests of WalkByBluetooth, the link to a walk-by radio receiver. A Receiver object
 * writes bytes into the shadow RFCOMM socket the app reads from. Dynamic proxies record every call
 * on the three callback interfaces into one blocking queue, and await takes events from it by
 * method name. setUp grants the Bluetooth permissions, builds the instance with the
 * MADDALENA_UNICO model, registers the recorders and calls start(). tearDown disconnects. The
 * tests cover discovery, pairing and connection broadcasts, decrypting an AES telegram, a wrong
 * key, the receiver hanging up, a second telegram, and Bluetooth being switched off.
 */
package it.fenletec.walk_by.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import it.fenletec.walk_by.bluetooth.entity.WalkByModel;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.config.RadioModel;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.aflak.bluetooth.constants.DiscoveryError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class WalkByBluetoothTest {
    /**
     * 32 hex characters, so a 16-byte AES-128 key.
     */
    public static final String KEY = "000102030405060708090A0B0C0D0E0F";

    /** Stand-in for the walk-by receiver: whatever it sends arrives on its RFCOMM socket. */
    public static class Receiver {
        public final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

        /**
         * Uses the well-known Serial Port Profile UUID. Bytes written to the returned feeder
         * arrive on the app's input stream for that socket.
         */
        private OutputStream link() throws Exception {
            return shadowOf(device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))).getInputStreamFeeder();
        }

        public void send(byte[] bytes) throws Exception {
            OutputStream in = link();
            in.write(bytes);
            // Flushing hands the whole telegram over at once.
            in.flush();
        }

        /** The receiver closes the link: the app's side of the socket reaches end of stream. */
        public void hangUp() throws Exception {
            link().close();
        }
    }

    private final Application app = ApplicationProvider.getApplicationContext();
    private final Receiver receiver = new Receiver();
    /**
     * A thread-safe queue, since callbacks may come from threads other than the test's.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private WalkByBluetooth walkBy;

    /** Records every callback as {name, args...}. */
    private <T> T recorder(Class<T> type) {
        // The handler always returns null, which suits void callbacks; any callback returning a
        // primitive would fail when unboxing.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // For example, onDeviceDisconnected(device, "Connection Lost") is recorded as
            // {"onDeviceDisconnected", device, "Connection Lost"}. A method with no arguments has
            // null args and gives a one-element array.
            Object[] event = new Object[1 + (args == null ? 0 : args.length)];
            event[0] = method.getName();
            if (args != null) System.arraycopy(args, 0, event, 1, args.length);
            events.add(event);
            return null;
        }));
    }

    /**
     * Returns the first event with the given name. Other events taken on the way are dropped, not
     * put back. Each poll waits up to 5 seconds, so the wait restarts after every event. If 5
     * seconds pass with nothing, an AssertionError naming the callback is thrown.
     */
    private Object[] await(String name) throws InterruptedException {
        for (Object[] event; (event = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (event[0].equals(name)) return event;
        }
        throw new AssertionError("no " + name);
    }

    /** A wM-Bus water meter telegram (DME, id 12345678, status 4): 12.345 m3 and error flags 5, AES mode 5. */
    public static byte[] telegram(String key) throws Exception {
        // The plaintext is exactly 16 bytes, one AES block, which AES/CBC/NoPadding requires.
        byte[] plain = {0x2F, 0x2F, 0x04, 0x13, 0x39, 0x30, 0x00, 0x00, 0x02, (byte) 0xFD, 0x17, 0x05, 0x00, 0x2F, 0x2F, 0x2F};
        byte[] t = {0x1E, 0x44, (byte) 0xA5, 0x11, 0x78, 0x56, 0x34, 0x12, 0x01, 0x07, 0x7A, 0x2A, 0x04, 0x10, 0x05};
        // The header has only 15 bytes, so copying indices 2 to 18 pads the end with zeros.
        // Filling 8 to 16 then overwrites that tail. The IV ends up as header bytes 2 to 9
        // followed by eight 0x2A bytes.
        byte[] iv = Arrays.copyOfRange(t, 2, 18);
        Arrays.fill(iv, 8, 16, (byte) 0x2A);
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexUtils.hexToBytes(key), "AES"), new IvParameterSpec(iv));
        // The result is 15 header bytes plus the 16-byte ciphertext, 31 bytes in all.
        byte[] out = Arrays.copyOf(t, t.length + 16);
        System.arraycopy(aes.doFinal(plain), 0, out, t.length, 16);
        return out;
    }

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        walkBy = new WalkByBluetooth(app, RadioModel.MADDALENA_UNICO, recorder(WalkByBluetoothCallBack.class));
        walkBy.registerBtConnectionCallback(recorder(WalkByBluetoothConnectionCallBack.class));
        walkBy.registerDiscoveringCallBack(recorder(WalkByBluetoothDiscoveringCallBack.class));
        walkBy.start();
    }

    @After
    public void tearDown() {
        // Disconnecting after each test ends the link opened by connect.
        walkBy.disconnect();
    }

    @Test
    public void discoversPairsAndConnectsTheReceiver() throws Exception {
        walkBy.startScanning();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, receiver.device));
        // The broadcast is handled on the main looper, so it must be idled before the callback can
        // be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is the callback's first argument.
        assertEquals(receiver.device, await("onDeviceFound")[1]);

        walkBy.pairDevice(receiver.device);
        // The bond state goes from BONDING to BONDED.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, receiver.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(receiver.device, await("onDevicePaired")[1]);

        walkBy.connect(receiver.device);
        // No looper idling is needed for the connection; the test just waits for the callback.
        assertEquals(receiver.device, await("onDeviceConnected")[1]);
        assertTrue(walkBy.bluetoothConnected());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void encryptedTelegramBecomesReadingAndInfoForItsSerial() throws Exception {
        // The key is looked up by the meter serial, which matches the id in the telegram.
        walkBy.setEncryptionKeys(Collections.singletonMap("12345678", KEY));
        walkBy.connect(receiver.device);
        await("onDeviceConnected");
        receiver.send(telegram(KEY));

        Object[] reading = await("onMessageReceived");
        WalkByModel model = ((List<WalkByModel>) reading[1]).get(0);
        assertEquals("12345678", model.getSerial());
        // The first model carries the serial and the volume as the text "12.345".
        assertEquals("12.345", model.getValue());

        Object[] info = await("onAdditionalInfoReceived");
        assertEquals("12345678", info[1]);
        assertEquals(Collections.singletonMap("ERROR_FLAGS", "5"), info[2]);
        assertEquals("DME", info[3]);
        // Arguments 1, 2, 3 and 5 are the serial, the info map, the manufacturer code and the
        // status. Argument 4 is not checked.
        assertEquals(4, info[5]);
    }

    @Test
    public void wrongKeyIsReportedAsDecryptionError() throws Exception {
        // A different key from KEY, so decrypting the same telegram fails.
        walkBy.setEncryptionKeys(Collections.singletonMap("12345678", "0FC6D1207101BA3E6C3D096E4657EA9A"));
        walkBy.connect(receiver.device);
        await("onDeviceConnected");
        receiver.send(telegram(KEY));

        String error = (String) await("onErrorLog")[1];
        assertTrue(error, error.contains("Decryption unsuccessful"));
        // After the error, events are drained until 300 ms pass with none. No reading may appear
        // among them.
        for (Object[] event; (event = events.poll(300, TimeUnit.MILLISECONDS)) != null; ) {
            assertTrue(!event[0].equals("onMessageReceived"));
        }
    }

    @Test
    public void receiverClosingTheLinkIsReportedAsConnectionLost() throws Exception {
        walkBy.connect(receiver.device);
        await("onDeviceConnected");
        // Closing the feeder makes the app's side of the socket reach end of stream.
        receiver.hangUp();

        Object[] lost = await("onDeviceDisconnected");
        assertEquals(receiver.device, lost[1]);
        // The second argument is the reason text.
        assertEquals("Connection Lost", lost[2]);
    }

    @Test
    public void secondTelegramBecomesExactlyOneMoreReading() throws Exception {
        walkBy.setEncryptionKeys(Collections.singletonMap("12345678", KEY));
        walkBy.connect(receiver.device);
        await("onDeviceConnected");
        receiver.send(telegram(KEY));
        await("onMessageReceived");

        // The same telegram sent again must produce one more reading, not a replay of the first
        // one as well.
        receiver.send(telegram(KEY));
        await("onMessageReceived");
        // Any extra onMessageReceived within 300 ms of quiet fails the test.
        for (Object[] event; (event = events.poll(300, TimeUnit.MILLISECONDS)) != null; ) {
            assertTrue(!event[0].equals("onMessageReceived"));
        }
    }

    @Test
    public void bluetoothTurnedOffWhileScanningIsReportedAsErrorLog() throws Exception {
        walkBy.startScanning();
        // The adapter switching to STATE_OFF during a scan is delivered as a broadcast on the main
        // looper.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        // The discovery error reaches the app as an error log with the "Error: " prefix.
        assertEquals("Error: " + DiscoveryError.BLUETOOTH_DISABLED, await("onErrorLog")[1]);
    }
}
