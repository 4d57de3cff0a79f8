package it.fenletec.gea5.activities.reading.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;

import app.core.ActivityUtils;
import app.core.AppState;
import app.core.DialogUtils.MessageType;
import app.core.StringUtils;
import app.reading.ReadingSessionState;

import it.fenletec.gea5.common.BarcodeHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;

import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.BaseActivity;

public class PrinterActivity extends BaseActivity {

	private TextView logView;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothSocket socket;
	private BluetoothDevice device;
	private OutputStream outputStream;
	private InputStream inputStream;
	
	private volatile boolean stopReading;
	private Thread readerThread;
	private int lineLength;
	private byte[] lineBuffer;
	
	private String title;
	
	private ReadingConfigViewPrinter printConfig;
	
	protected Lettura reading;
	
	private String printText;
	private String previewText;

	private HashMap<String, String> placeholders;
	private String barcodeValue;
	private final List<byte[]> imageParts = new ArrayList<>();
	
	private String[] datamatrixFields;
	
	/**
	 * Print output gets a Code 39 image rendered as PNG bytes, put in as a marker. The
	 * preview gets the "<BARCODE>" marker instead.
	 */
	private String buildBarcodeText(Entry<String, String> placeholder, String code, boolean isPreview) {
		if (!isPreview) {
			
			byte[] fieldValue = createBarcodeImage(resolveValue(code));
			// The PNG bytes are kept apart and written unchanged in place of the marker.
			return printText.replace(placeholder.getKey(), imageMarker(fieldValue));
		} else {
			return previewText.replace(placeholder.getKey(), "<BARCODE>");
			
		}
	}
	
	private String imageMarker(byte[] image) {
		imageParts.add(image);
		return "\u0001" + (imageParts.size() - 1) + "\u0001";
	}

	private String buildDatamatrixText(Entry<String, String> placeholder, String[] fields, boolean isPreview) {
		if (!isPreview) {
			String datamatrixProcessedValue = joinValues(fields);
			byte[] fieldValue = createDatamatrixImage(datamatrixProcessedValue);
			return printText.replace(placeholder.getKey(), imageMarker(fieldValue));
		} else {
			return previewText.replace(placeholder.getKey(), "<DATAMATRIX>");
		}
	}
	
	/**
	 * Returns null for any value other than "currentdatetime". prepareContent calls it only for
	 * that value.
	 */
	private String buildDateText(Entry<String, String> placeholder, boolean isPreview) {
		if (!isPreview) {
			if (placeholder.getValue().equals("currentdatetime")) {
				return printText.replace(placeholder.getKey(), StringUtils.getDateTimeString());
			}
		} else {
			if (placeholder.getValue().equals("currentdatetime")) {
				return previewText.replace(placeholder.getKey(), StringUtils.getDateTimeString());
			}
		}
		return null;
	}
	
	private String buildFieldText(Entry<String, String> placeholder, boolean isPreview) {
		if (!isPreview) {
			String fieldValue = resolveValue(placeholder.getValue());
			return printText.replace(placeholder.getKey(), fieldValue); 
		} else {
			return previewText.replace(placeholder.getKey(), resolveValue(placeholder.getValue()));
		}
	}
	
	/**
	 * Connects and prints on every press. If no connection opens, outputStream stays null and only
	 * the toast appears.
	 */
	public void printerBtnPrintClick(View view) {
		disconnectPrinter();
		if (readerThread != null) {
			readerThread.interrupt();
			try {
				readerThread.join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		connectPrinter();
		printData();
	}
	
	private void printData() {
		try {
			if (bluetoothAdapter.isEnabled()) {
				sendToPrinter();
			}
		} catch (Exception ex) {
			showException(ex, MessageType.Alert);
		}
	}
	
	private void sendToPrinter() throws IOException {
		
		if (outputStream != null) {
			String[] parts = printText.split("\u0001", -1);
			for (int i = 0; i < parts.length; i++)
				outputStream.write(i % 2 == 0 ? parts[i].getBytes() : imageParts.get(Integer.parseInt(parts[i])));
		}
		Toast.makeText(this, R.string.bt_printer_data_sent, Toast.LENGTH_SHORT).show();
	}
	
	// Reads the printer's answers line by line and shows the last one in the log view
	private void startReader() {
		// Created on the UI thread, so the lines it posts update logView there.
		final Handler handler = new Handler();
		stopReading = false;
		lineLength = 0;
		// Bytes beyond 1024 in a line without a newline are dropped.
		lineBuffer = new byte[1024];
		
		readerThread = new Thread(new Runnable() {

			public void run() {
				while(!Thread.currentThread().isInterrupted() && !stopReading) {
					try {
						int bytesAvailable = inputStream.available();
						if (bytesAvailable > 0) {
							
							byte[] rawBytes = new byte[bytesAvailable];
							inputStream.read(rawBytes);
							for (int i = 0; i < bytesAvailable; i++) {
								final byte b = rawBytes[i];
								if (b == '\n') {
									byte[] encodedBytes = new byte[lineLength];
									System.arraycopy(lineBuffer, 0, encodedBytes, 0, encodedBytes.length);
									// Only the last complete line stays visible, because each new
									// line replaces the text.
									final String line = new String(encodedBytes, "US-ASCII");
									lineLength = 0;
									handler.post (new Runnable() {
										public void run() {
											logView.setText(line);
										}
									});
								} else if (lineLength < lineBuffer.length) {
									lineBuffer[lineLength++] = b;
								}
							}
						}
					} catch (IOException ex) {
						// A read error ends the loop for good. A new startReader call is needed to
						// read again.
						stopReading = true;
					}
				}
				
			}
			
		});
		readerThread.start();
	}
	
	private void closeConnections() {
		try {
			// Set before the streams close so the reader loop exits instead of failing on the
			// closed stream.
			stopReading = true; 
			if (outputStream != null) {
				outputStream.close();
			}
			
			if (inputStream != null) {
				inputStream.close();
			}
			
			if (socket != null) {
				socket.close();
			}
		} catch (Exception ex) {
			showException(ex, MessageType.Alert);
		}
	}
	
	private void connectPrinter() {
		try {
			
			// Connects only to a bonded device whose name equals AppState.UserSettings.deviceName.
			if (findPairedPrinter())
				if (bluetoothAdapter.isEnabled()) {
					openSocket();
				}
		} catch (Exception ex) {
			showAlert(getString(R.string.printer_connection), 
					getString(R.string.no_connect_message_paired_devices));
		}
	}

	private void disconnectPrinter() {
		try {
			closeConnections();
		} catch (Exception ex) {
			logError(ex);
		}
	}	
	
	private Boolean findPairedPrinter() {
	    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (bluetoothAdapter == null) {
	    	Toast.makeText(this, R.string.no_bt_adapter_available, Toast.LENGTH_SHORT).show();
	    } else {
	    	if (!bluetoothAdapter.isEnabled()) {
	    		// The enable request is asynchronous, so this search goes on with the adapter
	    		// still off. The connection happens on a later attempt.
	    		startActivityForResult(
	    				new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 10005);	
	    	}
	    	
	    	Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
	    	if (pairedDevices.size() > 0) {
    		    for(BluetoothDevice currentDevice : pairedDevices) {
    		        // The first name match wins. A device whose getName() returns null is skipped.
    		        if(currentDevice.getName() != null && currentDevice.getName().equals(AppState.UserSettings.deviceName)) {
    		        	device = currentDevice;
    		        	return true;
    		        }
    		    }
	    	}
	    }
	    return false;
	}	
	
	private byte[] createBarcodeImage(String value) {
		
		BarcodeHelper builder = new BarcodeHelper(value, BarcodeFormat.CODE_39, 2);
		try {
			Bitmap bm = builder.encodeAsBitmap();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
			return bos.toByteArray();
		} catch (Exception ex) {
			showException(ex, MessageType.Alert);
		}
		
		// An empty array means rendering failed, and the placeholder is replaced with an empty
		// string.
		return new byte[0];
	}
	
	private byte[] createDatamatrixImage(String value) {
		
		// Three quarters of the shorter screen side. For example, 1080x1920 gives 810.
		int matrixSize = computeDatamatrixSize();
		
		BarcodeHelper builder = new BarcodeHelper(value, BarcodeFormat.DATA_MATRIX, matrixSize);
		try {
			Bitmap bm = builder.encodeDataMatrixAsBitmap();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
			return bos.toByteArray();
		} catch (Exception ex) {
			showException(ex, MessageType.Alert);
		}
		
		return new byte[0];
	}
	
	private void openSocket() throws IOException {
		// The printer must offer an RFCOMM service with this UUID.
		String uuidStr = "8ce255c0-200a-11e0-ac64-0800200c9a66";
		UUID uuid = UUID.fromString(uuidStr);
		socket = device.createRfcommSocketToServiceRecord(uuid);
		socket.connect();
		outputStream = socket.getOutputStream();
		inputStream = socket.getInputStream();
		startReader();
	}
	
	private void readExtras() {
		try {
			title = null;
			if (getIntent().getExtras() != null) {
				title =	getIntent().getExtras().getString("title");
				printConfig = (ReadingConfigViewPrinter)getIntent().getSerializableExtra("print_config");
			}
		} catch (Exception ex){
			showException(ex, MessageType.Alert);
		}
	}
	
	private void updateViews() {
		if (title != null && title.length() > 0) {
			((TextView)findViewById(R.id.printerLabelTile)).setText(title);
		}
		logView = (TextView) findViewById(R.id.printerTxtLog);
		logView.setText(previewText);
	}
	
	private String resolveValue(String fieldName) {
		try {
			if (fieldName.equals("pdr")) {
				// The "#" pattern prints pdr with no decimals or grouping. For example,
				// 12345678901.0 becomes "12345678901".
				DecimalFormat df = new DecimalFormat("#");
				return df.format(StringUtils.getFieldValue(reading, fieldName));
			}
			return String.valueOf((Object) StringUtils.getFieldValue(reading, fieldName));
		} catch (Exception ex) {
			logError(ex);
			// An unresolvable field prints as "???" instead of stopping the whole template.
			return "???";
		}		
	}
	
	// Maps every "{...}" placeholder of the template to its field name or to its type (barcode, datamatrix)
	private HashMap<String, String> parsePlaceholders(String printText) {
		HashMap<String, String> result = new HashMap<String, String>();
		
		final String regex = "\\{([^}]+)\\}";
		final Pattern pattern = Pattern.compile(regex);
		final Matcher matcher = pattern.matcher(printText);
		while (matcher.find()) {
			// Skips a placeholder whose inner text is already stored as a value. Duplicate full
			// placeholders collapse anyway because they share a map key.
			if (!result.containsValue(matcher.group(1))) {
				if (matcher.group(1).contains(":")) {
					if (matcher.group(1).split(":")[0].equals("barcode")) {
						// Only the last barcode and datamatrix spec in the template are kept, and
						// every such placeholder uses them.
						barcodeValue = matcher.group(1).split(":")[1];
					}
					if (matcher.group(1).split(":")[0].equals("datamatrix")) {
						datamatrixFields = matcher.group(1).split(":")[1].split(",");
					}
					// "{barcode:pdr}" maps to "barcode". "{pdr}" maps to "pdr".
					result.put(matcher.group(), matcher.group(1).split(":")[0]);
				} else {
					result.put(matcher.group(), matcher.group(1));
				}
			}
		}
		
		return result;
	}
	
	private int computeDatamatrixSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels; 
		int size = (width < height ? width: height); 
		size = (int) ((size * 3)/4); 
		return size;
	}
	
	private String joinValues(String[] fields) {
		StringBuilder sb = new StringBuilder();
		
		for (String field : fields) {
			if (field.length() > 0) {
				// Each value is followed by a space. For example, fields "a,,b" give "A B " and
				// the empty field is skipped.
				sb.append(this.resolveValue(field) + " ");
			}
		}
		return sb.toString();
	}
	
	private void prepareContent() {
		// The reading comes from the session list at readingCount, not from an extra.
		reading = ReadingSessionState.readings.get(ReadingSessionState.readingCount);
		printText = printConfig.PrintContent;
		previewText = printConfig.PrintContent;
		placeholders = parsePlaceholders(printText);
		if (placeholders != null && placeholders.size() > 0) {
			for (Entry<String, String> placeholder : placeholders.entrySet()) {
				
				// Each case rewrites both printText and previewText, one placeholder at a time in
				// HashMap order.
				switch (placeholder.getValue()) {
					case "currentdatetime":
						printText = buildDateText(placeholder, false);
						previewText = buildDateText(placeholder, true);
						break;
					case "barcode":
						printText = buildBarcodeText(placeholder, barcodeValue, false);
						previewText = buildBarcodeText(placeholder, barcodeValue, true);
						break;
					case "datamatrix":
						printText = buildDatamatrixText(placeholder, datamatrixFields, false);
						previewText = buildDatamatrixText(placeholder, datamatrixFields, true);
						break;
					default:
						printText = buildFieldText(placeholder, false);
						previewText = buildFieldText(placeholder, true);
						break;
				}
			}
			}
		// Removes every pair of spaces, which also shortens longer runs. Four spaces vanish, three
		// leave one.
		printText = printText.replace("  ", "");
		previewText = previewText.replace("  ", "");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reading_printer);
		
		// Order matters. prepareContent needs printConfig from the extras, and updateViews shows
		// the previewText it builds.
		readExtras();
		
		prepareContent();
		
		updateViews();
		

		ActivityUtils.logActivityNavigation(PrinterActivity.class);
	}

	public void printerBtnCancelClick(View view) {
		disconnectPrinter();
		finish();
	}
}
