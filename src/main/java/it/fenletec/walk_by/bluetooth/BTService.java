/*
 * Manages one RFCOMM link using two threads. ConnectThread opens the socket off the caller's
 * thread and hands it to connected(). connected() starts ConnectedThread, which reads incoming
 * bytes and forwards them as hex, then calls the subclass's initCommunication(). The connectThread
 * and connectedThread fields are swapped under the instance lock, and each thread checks that it
 * is still the current one before reporting, so a replaced or stopped thread stays silent.
 * registerBTCallback must precede connect(), because every outcome is reported through btCallback.
 */
package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import it.fenletec.wmbus.HexUtils;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public abstract class BTService {

    protected String TAG;
    protected BluetoothDevice device;

    protected BTCallback btCallback;
    protected ConnectThread connectThread;
    protected ConnectedThread connectedThread;
    /**
     * Not assigned in this class; it is disposed on teardown only if a subclass has set it.
     */
    protected CompositeDisposable compositeDisposable;


    public BTService(BluetoothDevice device, String TAG) {
        this.device = device;
        this.TAG = TAG;
    }

    private final void cancelConnectThread() {
        // Closing the socket makes a pending connect() in ConnectThread.run fail. Because the
        // field is nulled here, that thread then sees it is no longer current and reports nothing.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    private final void cancelConnectedThread() {
        if (compositeDisposable != null){
            compositeDisposable.dispose();
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    public final synchronized void connect() {
        // Any earlier ConnectThread is not cancelled here; if it later connects, it finds it is no
        // longer current and closes its own socket.
        connectThread = new ConnectThread(device);
        connectThread.start();
    }

    /**
     * Also reached from ConnectThread.run while it holds this lock; the lock is reentrant. The
     * reader thread is started before initCommunication() so that writes made there have an open
     * stream.
     */
    public final synchronized void connected(BluetoothSocket mmSocket) {
        cancelConnectThread();
        connectedThread = new ConnectedThread(mmSocket);
        connectedThread.start();
        btCallback.deviceConnected(device);
        initCommunication();
    }

    protected abstract void initCommunication();

    protected final void connectionFailed() {
        btCallback.connectionError(device, "Unable to connect");
        // Called only by the current ConnectThread, so the error is reported once per attempt.
        cancelConnectThread();

    }

    public final boolean isConnected() {
        return connectedThread != null && connectedThread.isConnected();
    }


    public final void registerBTCallback(BTCallback btCallback) {
        this.btCallback = btCallback;
    }

    /**
     * Reports "stop" even when no connection was ever made; btCallback must still be registered at
     * this point.
     */
    public final synchronized void stop() {
        cancelConnectThread();
        cancelConnectedThread();
        btCallback.deviceDisconnected(device, "stop");
    }


    public final void unregisterBTCallback() {
        btCallback = null;
    }


    public final void write(byte[] data) {
        try {
            // Before connected() has run, connectedThread is null; the resulting exception is
            // caught and only printed.
            connectedThread.write(data);
        } catch (Exception e){
            e.printStackTrace();
        }

    }


    private final class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            } catch (IOException e) {
                Log.e(TAG, "Create RFcomm socket failed", e);
            }
            // Stays null when socket creation failed; run() then reports a connection failure.
            mmSocket = tmp;
        }

        public void cancel() {
            if (mmSocket == null) {
                return;
            }
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Close() socket failed", e);
            }
        }

        @Override
        public void run() {
            try {
                if (mmSocket == null) {
                    throw new IOException("Socket not created");
                }
                // Blocks until the link is up or fails; cancel() from another thread unblocks it
                // with an IOException.
                mmSocket.connect();
            } catch (IOException e) {
                Log.w(TAG, "Socket closed or timeout occurred", e);
                try {
                    if (mmSocket != null) {
                        mmSocket.close();
                    }
                } catch (IOException e2) {
                    Log.e(TAG, "Unable to close() socket during connection failure", e2);
                }
                // Only the current attempt reports failure, so a stop() during connecting does not
                // also raise a connection error.
                synchronized (BTService.this) {
                    if (connectThread == this) {
                        connectionFailed();
                    }
                }
                return;
            }
            synchronized (BTService.this) {
                // A stop() or a newer connect() has dropped this thread: its socket is not used.
                if (connectThread != this) {
                    cancel();
                    return;
                }
                // Cleared before connected() because connected() calls cancelConnectThread(),
                // which would otherwise close the socket that is being handed over.
                connectThread = null;
                connected(mmSocket);
            }
        }
    }

    public class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "Temp sockets not created", e);
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        private void connectionLost() {
            // The disconnect is reported before teardown; cancelConnectedThread() then nulls the
            // field, so isConnected() turns false.
            btCallback.deviceDisconnected(device, "Connection Lost");
            cancelConnectedThread();
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                btCallback.errorLog("close() of connect socket failed");
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        public boolean isConnected() {
            return mmSocket.isConnected();
        }

        public void run() {
            Log.i(TAG, "Begin connectedThread ");
            byte[] buffer = new byte[1024];
            int bytes;
            String arrivedHex;
            // Stay listening to the InputStream while connected
            while (true) {
                try {
                    // The pause between reads lets more bytes collect, so each hexArrived chunk
                    // can carry more than a few bytes.
                    Thread.sleep(100L);
                    // read returns -1 at end of stream, which is a lost connection like an
                    // IOException.
                    bytes = mmInStream.read(buffer);
                    if (bytes < 0) throw new IOException("End of stream");
                    arrivedHex = HexUtils.bytesToHex(buffer);
                    // Keeps two hex characters per byte actually read: a 5-byte read sends the
                    // first 10 characters.
                    btCallback.hexArrived(arrivedHex.substring(0, 2 * bytes));
                    buffer = new byte[1024];
                } catch (IOException | InterruptedException ioException) {
                    Log.w(TAG, "Connection Lost", ioException);
                    synchronized (BTService.this) {
                        // After stop() closes this socket, the resulting IOException finds the
                        // field already nulled, so no second "Connection Lost" disconnect is
                        // reported.
                        if (connectedThread == this) {
                            connectionLost();
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Write failures are logged and sent to errorLog instead of being thrown to the caller.
         */
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                Log.w(TAG, "Exception during write", e);
                btCallback.errorLog("Exception during write");
            }
        }
    }

}
