/*
 * Sends lines of text to a paired Bluetooth label printer, and the wire format is chosen from the
 * system_id of the GeaSystem loaded in the constructor. print() reuses an open, connected socket
 * when there is one. Otherwise findBT() picks the bonded device named in the user settings, and
 * openBT() opens an RFCOMM socket, starts a reader thread and passes the lines to sendData(),
 * which hands them to the Sewoo, Argox or Zebra writer. For system_id 3 no socket is opened here:
 * an AsyncTask drives the Honeywell LabelPrinter library, which makes its own connection to the
 * same device. Status text, printer replies and progress messages all come back through the single
 * PrinterListener callback.
 */
package it.fenletec.gea5.common;

import app.core.AppState;
import app.core.AppUtils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.honeywell.mobility.print.LabelPrinter;
import com.honeywell.mobility.print.LabelPrinterException;
import com.honeywell.mobility.print.PrintProgressEvent;
import com.honeywell.mobility.print.PrintProgressListener;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.GeaSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PrinterHelper
{
    private Context mCtx;
    private PrinterListener mListener;
    /**
     * Read once in the constructor. Its system_id selects the protocol in print() and sendData(),
     * and when it is null neither method does anything.
     */
    private GeaSystem mSystem;
    private InputStream mmInputStream;
    private Thread workerThread;
    /**
     * Holds the bytes of the reply line in progress. Only the worker thread writes it, and
     * beginListenForData() replaces it with a fresh 1024-byte array on each call.
     */
    private byte[] readBuffer;
    /**
     * Count of bytes held in readBuffer for the current line; it goes back to 0 after each
     * newline.
     */
    private int readBufferPosition;
    /**
     * Volatile because closeBT() sets it on the caller's thread while the worker thread polls it
     * to leave its loop.
     */
    private volatile boolean stopWorker;
    private BluetoothSocket mSocket;
    private BluetoothDevice mmDevice;
    private OutputStream mmOutputStream;

    public PrinterHelper(Context context, PrinterListener listener) {
        this.mCtx = context;
        this.mListener = listener;
        this.mSystem = CommonsDAO.getGeaSystem();
    }

    public interface PrinterListener {
        void receivedText(String message);
    }

    /**
     * With a connected socket, device lookup is skipped and the lines are sent at once. After
     * closeBT() the stream field stays set, but the socket reports not connected, so the next call
     * goes through findBT() and reconnects. Failures reach the caller only as listener messages,
     * never as exceptions.
     */
    public void print(List<String> statements) {

        if (mmOutputStream != null && mSocket.isConnected()) {
            sendData(statements);
            return;
        }
        try {
            findBT();
            if (mSystem != null) {
                // An id outside 0 to 4 matches no case, so nothing is sent.
                switch (mSystem.system_id) {
                    // Sewoo (0, 1) and Argox (2)
                    case 0:
                    case 1:
                    case 2:
                        openBT(statements);
                        break;
                    // Intermec
                    case 3:
                        // No socket is opened for Intermec: PrintTask connects through
                        // LabelPrinter using the address of the device that findBT() found.
                        sendData(statements);
                        break;
                    // Zebra
                    case 4:
                        openBT(statements);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * For ids 0, 1, 2 and 4, openBT() must have set mmOutputStream first. Id 3 only needs
     * mmDevice.
     */
    private void sendData(List<String> statements) {
        if (mSystem != null) {
            switch (mSystem.system_id) {
                case 0:
                case 1:
                    try {
                        sendDataSewoo(statements);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        sendDataArgox(statements);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        // The cast requires the caller's list to be an ArrayList. This path passes
                        // the list straight on to PrintTask.
                        sendDataIntermec((ArrayList<String>) statements);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        sendDataZebra(statements);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Releases the socket, both streams and the reader thread. IOExceptions are printed, not
     * thrown.
     */
    public void closePrinter() {
        try {
            closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets mmDevice to the first bonded device whose name equals
     * AppState.UserSettings.deviceName. If none matches, mmDevice keeps its earlier value, which
     * may be null, and "Bluetooth Device Found" is still reported.
     */
    private void findBT() {
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                if (mListener != null)
                    mListener.receivedText("No bluetooth adapter available");
            }
            // The enable request is only started, not awaited, so the bonded-device lookup below
            // runs at once. The cast needs mCtx to be an Activity; any other Context ends in the
            // generic catch.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity) mCtx).startActivityForResult(enableBluetooth, 0);
            }
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // A bonded device whose getName() returns null is skipped.
                    if (device.getName() != null && device.getName().equals(AppState.UserSettings.deviceName)) {
                        mmDevice = device;

                        break;
                    }
                }
            }

            if (mListener != null)
                mListener.receivedText("Bluetooth Device Found");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects to mmDevice, so findBT() must have run first. connect() blocks until the link is up
     * or fails, and on failure the error is only logged and nothing is sent. The reader thread
     * starts before the data is written so that replies to this job are caught.
     */
    private void openBT(List<String> statements) throws IOException {
        try {
            // Fixed service UUID for the RFCOMM socket. The insecure variant connects without
            // requiring an authenticated link.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(uuid);
            mSocket.connect();
            mmOutputStream = mSocket.getOutputStream();
            mmInputStream = mSocket.getInputStream();
            beginListenForData();
            if (mListener != null)
                mListener.receivedText("Bluetooth Opened");
            sendData(statements);
        } catch (NullPointerException e) {
            Log.d("INTERMEC", "NullPointerException: " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("INTERMEC", "Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Starts one thread that polls mmInputStream and cuts the bytes into lines at each newline;
     * the newline itself is not kept. Each line is decoded as UTF-8 and posted through a Handler
     * made on the calling thread, so the listener runs on that thread's Looper. Example: the bytes
     * O, K, \r, \n deliver "OK\r" and reset the position to 0.
     */
    private void beginListenForData() {
        try {
            final Handler handler = new Handler();
            final byte delimiter = 10; // This is the ASCII code for a newline character

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            // Reading only what available() reports keeps read() from blocking, so
                            // stopWorker and the interrupt flag are checked on every pass.
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                                encodedBytes.length);
                                        final String data = new String(encodedBytes, "UTF-8");
                                        readBufferPosition = 0;
                                        Log.d("INTERMEC", "received: " + data);

                                        handler.post(new Runnable() {
                                            public void run() {
                                                if (mListener != null)
                                                    mListener.receivedText(data);
                                            }
                                        });
                                    } else {
                                        // The buffer holds 1024 bytes. Bytes of a line longer
                                        // than that without a '\n' are dropped.
                                        if (readBufferPosition < readBuffer.length)
                                            readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // A read failure, such as one caused by closeBT() closing the stream,
                            // ends the loop.
                            stopWorker = true;
                        }
                    }
                }
            });
            workerThread.start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    This will send data to be printed by the bluetooth printer
     */
    private void sendDataZebra(List<String> statements) throws IOException {
        try {
            for (String s : statements) {
                // Statements are written back to back in the default charset with no separator, so
                // each one must already carry its own commands or line endings.
                mmOutputStream.write(s.getBytes());
            }

            mmOutputStream.flush();
            if (mListener != null)
                mListener.receivedText("Data Sent");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure the connection is torn down so that the next print() reconnects.
            // The Sewoo and Argox writers do the same.
            closeBT();
            if (mListener != null)
                mListener.receivedText("Data Not Sent");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendDataSewoo(List<String> statements) throws IOException {
        try {
            for (String s : statements) {
                // Each Sewoo line gets CR LF appended, and the whole batch is flushed once at the
                // end.
                mmOutputStream.write((s + "\r\n").getBytes());
            }

            mmOutputStream.flush();
            if (mListener != null)
                mListener.receivedText("Data Sent");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            closeBT();
            if (mListener != null)
                mListener.receivedText("Data Not Sent");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendDataArgox(List<String> statements) throws IOException {
        try {
            int colPos = 0;
            String xPos = "";
            // ^XA opens the label. Each statement then becomes one rotated text field, and ^FS
            // closes that field.
            mmOutputStream.write("^XA".getBytes());
            for (String s : statements) {
                colPos += 1;
                // x starts at 260 and drops by 30 for each statement: statement 1 goes to 260,20,
                // statement 2 to 230,20 and statement 3 to 200,20. ^A0R sets font 0 rotated at 30
                // by 30, and ^FD opens the field data.
                xPos = "^FO" + (290 - (colPos * 30)) + ",20^A0R,30,30^FD";
                mmOutputStream.write(xPos.getBytes());
                mmOutputStream.write(s.getBytes());
                mmOutputStream.write("^FS".getBytes());
            }

            // This sets the print quantity and ends the current format with ^XZ; each label
            // opens its own format with ^XA.
            String label = "^PQ1,0,1,Y\n^XZ\n";
            mmOutputStream.write(label.getBytes());
            mmOutputStream.flush();
            if (mListener != null)
                mListener.receivedText("Data Sent");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            closeBT();
            if (mListener != null)
                mListener.receivedText("Data Not Sent");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads mmDevice's name and address at call time, so findBT() must already have found a
     * device. The work runs off the caller's thread, and its results come back through the task's
     * UI-thread callbacks.
     */
    private void sendDataIntermec(ArrayList<String> statements) throws IOException {
        new PrintTask(statements).execute(mmDevice.getName(), mmDevice.getAddress());
    }

    /**
     * stopWorker is set first so the reader loop exits instead of polling closed streams, and the
     * later interrupt acts on the same loop. The fields are not cleared, so print() relies on
     * isConnected() to notice the closed socket. When the streams are still null, because openBT()
     * never ran, the NullPointerException is caught and printed.
     */
    private void closeBT() throws IOException {
        try {
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();
            mSocket.close();
            if (mListener != null)
                mListener.receivedText("Bluetooth Closed");
            workerThread.interrupt();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints one label on a background thread. onPreExecute gathers the profile and the printer
     * URI, and doInBackground connects, fills the template variables from the statements, writes
     * and disconnects. Progress and the final message go to mListener on the UI thread.
     */
    public class PrintTask extends AsyncTask<String, Integer, String> {

        /**
         * Variable names handed to writeLabel, each filled from a fixed position in the statement
         * list.
         */
        private static final String ITEM_AGENCY = "ItemAgency";
        private static final String ITEM_CODE = "ItemCode";
        private static final String ITEM_CITY = "ItemCity";
        private static final String ITEM_PDR = "ItemNp";
        private static final String ITEM_ADDRESS = "ItemNa";
        private static final String ITEM_USER = "ItemNu";
        private static final String ITEM_TERMINAL = "ItemNt";
        private static final String ITEM_BARCODE = "ItemNo";

        /**
         * Texts sent to the listener for the progress codes handled in onProgressUpdate.
         */
        private static final String PROGRESS_STARTDOC_MSG = "Start printing label\n";
        private static final String PROGRESS_ENDDOC_MSG = "End of label printing\n";
        private static final String PROGRESS_COMPLETE_MSG = "Printing completed\n";
        private static final String PROGRESS_CANCEL_MSG = "Printing cancelled\n";
        private static final String PROGRESS_FINISHED_MSG = "Printer connection closed\n";
        private static final String PROGRESS_NONE_MSG = "Unknown progress message\n";


        String sPrinterProfile;
        String sPrinterID;
        String sPrinterURI;
        LabelPrinter.ExtraSettings exSettings;

        String sResult;
        LabelPrinter lp;
        ArrayList<String> mStatements;

        public PrintTask(ArrayList<String> statements) {
            this.mStatements = statements;
        }

        @Override
        protected void onPreExecute() {
            lp = null;
            sResult = null;
            // The printer ID and the profile text read from assets are passed to the LabelPrinter
            // constructor. The URI addresses mmDevice over Bluetooth by its hardware address.
            sPrinterID = "PB32_Fingerprint";
            sPrinterURI = "bt://" + mmDevice.getAddress();
            sPrinterProfile = AppUtils.readAssetText("printer_intermec.JSON", mCtx);
            exSettings = new LabelPrinter.ExtraSettings();
            exSettings.setContext(mCtx);
        }

        protected String doInBackground(String... params) {

            try {
                // connect to printer
                lp = new LabelPrinter(sPrinterProfile, sPrinterID, sPrinterURI, exSettings);
                lp.addPrintProgressListener(new PrintProgressListener() {
                    public void receivedStatus(PrintProgressEvent evt) {
                        publishProgress(evt.getMessageType());
                    }
                });

                // try to connect up to 2 times
                int i = 0;
                // Two attempts, with a one-second pause after each failure. A success breaks out
                // and leaves i below 2.
                for (; i < 2; ++i) {
                    try {
                        lp.connect();
                        break;
                    } catch (LabelPrinterException ex) {
                        // retry after 1 second
                        Thread.sleep(1000);
                    }
                }

                // one last attempt if all the previous ones failed
                if (i == 2) {
                    // If this third attempt also fails, its LabelPrinterException reaches the
                    // outer catch and becomes sResult.
                    lp.connect();
                }

                // print network label with variable data
                LabelPrinter.VarDictionary dictionary = new LabelPrinter.VarDictionary();
                // Statements map by position: 0 agency, 1 city, 2 ITEM_PDR, 3 address, 4 user, 5
                // terminal, 6 barcode. A missing index gives an empty string, so a list of 3 fills
                // only agency, city and ITEM_PDR.
                dictionary.put(ITEM_AGENCY, mStatements.size() > 0 ? mStatements.get(0) : "");
                dictionary.put(ITEM_CITY, mStatements.size() > 1 ? mStatements.get(1) : "");
                dictionary.put(ITEM_BARCODE, mStatements.size() > 6 ? mStatements.get(6) : "");
                dictionary.put(ITEM_PDR, mStatements.size() > 2 ? mStatements.get(2) : "");
                dictionary.put(ITEM_ADDRESS, mStatements.size() > 3 ? mStatements.get(3) : "");
                dictionary.put(ITEM_USER, mStatements.size() > 4 ? mStatements.get(4) : "");
                dictionary.put(ITEM_TERMINAL, mStatements.size() > 5 ? mStatements.get(5) : "");
                lp.writeLabel("ItemLabel", dictionary);
                lp.flush();
                sResult = "Number of bytes sent to printer: " + lp.getBytesWritten();
            } catch (LabelPrinterException ex) {
                sResult = "LabelPrinterException: " + ex.getMessage();
            } catch (Exception ex) {
                if (ex.getMessage() != null) sResult = "Unexpected exception: " + ex.getMessage();
                else sResult = "Unexpected exception.";
            } finally {
                // disconnect from printer and close connection
                if (lp != null) {
                    // Runs on success and on failure whenever lp was created, so the library
                    // connection is released. Errors here are dropped so that they cannot replace
                    // sResult.
                    try {
                        lp.disconnect();
                        lp.close();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }

            return (sResult);
        }

        /**
         * Runs on the UI thread with the message type published from receivedStatus. Codes 1, 4,
         * 6, 7 and 8 have their own texts, and any other code gives PROGRESS_NONE_MSG.
         */
        protected void onProgressUpdate(Integer... progress) {
            // print progress messages
            switch (progress[0]) {
                case 1:
                    mListener.receivedText(PROGRESS_STARTDOC_MSG);
                    break;
                case 4:
                    mListener.receivedText(PROGRESS_ENDDOC_MSG);
                    break;
                case 8:
                    mListener.receivedText(PROGRESS_COMPLETE_MSG);
                    break;
                case 6:
                    mListener.receivedText(PROGRESS_CANCEL_MSG);
                    break;
                case 7:
                    mListener.receivedText(PROGRESS_FINISHED_MSG);
                    break;
                default:
                    mListener.receivedText(PROGRESS_NONE_MSG);
                    break;
            }
        }

        /**
         * Receives doInBackground's return value, which is either the byte count or the error
         * text.
         */
        protected void onPostExecute(String result) {
            // update UI
            if (result != null)
                mListener.receivedText(result);
        }

    }
}
