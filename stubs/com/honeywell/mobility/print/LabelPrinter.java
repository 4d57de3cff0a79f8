package com.honeywell.mobility.print;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for LabelPrinter of the Honeywell Mobility Print SDK, a device SDK no reachable
 * repository serves. There is no printer behind it: connect() opens nothing, writeLabel() renders
 * the label as text ("label@printer uri" then one "variable=value" line each), flush() sends the
 * pending labels to {@link #printed}, the record of what the app asked to print. Progress events
 * use the type numbers the app reads (1 start, 4 end of document, 8 complete, 7 finished).
 * Only the members the app calls, plus {@link #printed}.
 */
public class LabelPrinter {
    /** Every label flushed to a printer since the process started, oldest first. */
    public static final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    private final String printerName;
    private final String printerUri;
    private final List<PrintProgressListener> listeners = new ArrayList<>();
    private final List<String> pending = new ArrayList<>();
    private boolean connected;
    private int bytesWritten;

    public LabelPrinter(String printerSettings, String printerName, String printerUri, ExtraSettings extraSettings) {
        this.printerName = printerName;
        this.printerUri = printerUri;
    }

    public void addPrintProgressListener(PrintProgressListener listener) {
        listeners.add(listener);
    }

    public void connect() throws LabelPrinterException {
        if (printerUri == null || printerUri.isEmpty()) throw new LabelPrinterException("No printer URI");
        connected = true;
    }

    public void writeLabel(String labelName, VarDictionary variables) throws LabelPrinterException {
        if (!connected) throw new LabelPrinterException("Printer not connected");
        progress(1);
        StringBuilder label = new StringBuilder(labelName + "@" + printerName + " " + printerUri);
        for (Map.Entry<String, String> v : variables.entrySet()) {
            label.append('\n').append(v.getKey()).append('=').append(v.getValue());
        }
        pending.add(label.toString());
        bytesWritten += label.toString().getBytes(StandardCharsets.UTF_8).length;
        progress(4);
    }

    public void flush() throws LabelPrinterException {
        if (!connected) throw new LabelPrinterException("Printer not connected");
        printed.addAll(pending);
        pending.clear();
        progress(8);
    }

    public int getBytesWritten() {
        return bytesWritten;
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            progress(7);
        }
    }

    public void close() {
        pending.clear();
        listeners.clear();
    }

    private void progress(int messageType) {
        for (PrintProgressListener l : new ArrayList<>(listeners)) {
            l.receivedStatus(new PrintProgressEvent(this, messageType));
        }
    }

    /** Extra connection settings; the app passes its Context. */
    public static class ExtraSettings {
        private Object context;

        public void setContext(Object context) {
            this.context = context;
        }
    }

    /** Label variable values by variable name. */
    public static class VarDictionary extends LinkedHashMap<String, String> {
    }
}
