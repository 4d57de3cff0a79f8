/*
 * Shows a dialog that lists Bluetooth devices whose names contain a name fragment chosen by the
 * build's radio model, and returns the device the user picks. On view creation it registers itself
 * as the SDK's discovery callback, starts a scan, and fills the list with matching paired devices.
 * Matching devices found during the scan are appended through onDeviceFound. Tapping a paired
 * device selects it and closes the dialog. Tapping an unpaired one asks the SDK to pair it, and
 * onDevicePaired then selects it and closes. Every dismissal stops the scan, unregisters the
 * callback and reports selectedDevice to the listener.
 */
package app.ui.dialogs;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import it.fenletec.gea5.BuildConfig;
import app.core.AppState;
import app.core.AppUtils;

import it.fenletec.gea5.smat.R;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothDiscoveringCallBack;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDiscoveryDialog extends DialogFragment implements WalkByBluetoothDiscoveringCallBack,
        AdapterView.OnItemClickListener {
    private ListView deviceListView;
    private DeviceAdapter deviceAdapter;
    private DeviceSelectionListener listener;
    /**
     * Stays null until a paired device is tapped or a pairing completes, so closing through the
     * confirm button alone reports null to the listener.
     */
    private BluetoothDevice selectedDevice;

    /**
     * Because onCreateView makes the dialog non-cancelable, this is the only way to close it
     * without a device.
     */
    private void onConfirmClicked(View view) {
        this.dismiss();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The callback is registered before scanning starts, so discovery events from this scan
        // reach onDeviceFound and the started/finished log hooks.
        WalkBySdk.Bluetooth().registerDiscoveringCallBack(this);
        WalkBySdk.Bluetooth().startScanning();
        // The list starts with paired devices only; devices found by the scan are added to it
        // later through the adapter.
        List<BluetoothDevice> devices = new ArrayList<>();
        for (BluetoothDevice device : WalkBySdk.Bluetooth().getPairedDevices()) {
            // Device name fragment of the configured device family
            String deviceString;
            // The fragment depends on the build's radio model. For the model that reads
            // maddalenaRadio, 0 selects one fragment and any other value selects the other. Any
            // model not listed gives null, so no paired device is listed.
            switch (BuildConfig.radioModel) {
                case MBWBLUE:
                    deviceString = "MBWBLUE";
                    break;
                case MADDALENA_UNICO:
                    deviceString = "UniCo";
                    break;
                case MADDALENA_ARROW_COLLECT:
                    deviceString = "Arrow";
                    break;
                case MADDALENA:
                    deviceString = AppState.UserSettings.maddalenaRadio == 0 ? "Arrow" : "UniCo";
                    break;
                default:
                    deviceString = null;
                    break;
            }
            // getName() is null-checked here, as in onDeviceFound, so a paired device without a
            // name is skipped.
            if (deviceString != null && device.getName() != null && device.getName().contains(deviceString)) {
                devices.add(device);
            }
        }
        // deviceListView is assigned in onCreateView, which the fragment lifecycle runs before
        // this method.
        deviceListView.setOnItemClickListener(this);
        deviceAdapter = new DeviceAdapter(this.getContext(), R.layout.bluetooth_list_item, devices);
        deviceListView.setAdapter(deviceAdapter);
    }

    public void setListener(DeviceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onDeviceFound(BluetoothDevice foundedDevice) {
        // Discovered devices without a name are ignored, since the filter below matches on the
        // name.
        if (foundedDevice.getName() != null) {
            String deviceString;
            switch (BuildConfig.radioModel) {
                case MBWBLUE:
                    deviceString = "MBWBLUE";
                    break;
                case MADDALENA_UNICO:
                    deviceString = "UniCo";
                    break;
                case MADDALENA_ARROW_COLLECT:
                    deviceString = "Arrow";
                    break;
                case MADDALENA:
                    deviceString = AppState.UserSettings.maddalenaRadio == 0 ? "Arrow" : "UniCo";
                    break;
                default:
                    deviceString = null;
                    break;
            }
            // The filter is a case-sensitive substring test, the same one applied to paired
            // devices in onViewCreated.
            if (deviceString != null && foundedDevice.getName().contains(deviceString)) {
                // Removing before adding keeps a single entry for a device reported more than
                // once, and moves that entry to the end of the list.
                deviceAdapter.remove(foundedDevice);
                deviceAdapter.add(foundedDevice);
            }
        }
    }

    @Override
    public void onDevicePaired(BluetoothDevice device) {
        // Pairing requested from onItemClick completes here; the newly paired device becomes the
        // result and the dialog closes.
        selectedDevice = device;
        this.dismiss();
    }

    @Override
    public void onDeviceUnpaired(BluetoothDevice device) {
    }

    @Override
    public void onDiscoveryFinished() {
        // Only logged; the list stays open and usable after the scan ends.
        AppUtils.logStep(this.getContext(), "GEA_STEP", "STEP_DISCOVERING_FINISHED");
    }

    @Override
    public void onDiscoveryStarted() {
        AppUtils.logStep(this.getContext(), "GEA_STEP", "STEP_DISCOVERING_STARTED");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // These steps run on every dismissal path (confirm, paired tap, completed pairing) before
        // the listener is told the result.
        WalkBySdk.Bluetooth().stopScanning();
        WalkBySdk.Bluetooth().unregisterDiscoveringCallback();
        if (listener != null) {
            listener.onDeviceSelected(selectedDevice);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice selectedDevice = deviceAdapter.getItem(position);
        // Pairing is checked against the SDK's current paired set, so a device added by the scan
        // that is already paired is selected at once, without a pairing request.
        boolean isPaired = WalkBySdk.Bluetooth().getPairedDevices().contains(selectedDevice);
        if (isPaired) {
            this.selectedDevice = selectedDevice;
            this.dismiss();
        } else
            WalkBySdk.Bluetooth().pairDevice(deviceAdapter.getItem(position));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not cancelable: back or an outside touch cannot close it, only confirm or a selection
        // can.
        this.setCancelable(false);
        View view = inflater.inflate(R.layout.discovering_dialog, container);
        view.findViewById(R.id.confitmButton).setOnClickListener(v -> onConfirmClicked(v));
        deviceListView = view.findViewById(R.id.tasksListView);
        return view;
    }

    public interface DeviceSelectionListener {
        void onDeviceSelected(BluetoothDevice device);
    }

    /**
     * Shows each device as one text row in the bluetooth_list_item layout, reusing rows through a
     * ViewHolder stored in the view tag.
     */
    private static class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {
        public DeviceAdapter(Context context, int resource, List<BluetoothDevice> devices) {
            super(context, resource, devices);
        }

        @Override
        @SuppressLint("MissingPermission")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view. Otherwise the holder
            // saved in the tag gives the label without another findViewById.
            if (convertView == null) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bluetooth_list_item, parent, false);
                holder = new ViewHolder();
                holder.labelTextView = view.findViewById(R.id.labelTextView);
                view.setTag(holder);
                convertView = view;
            } else
                holder = (ViewHolder) convertView.getTag();
            BluetoothDevice bluetoothDevice = this.getItem(position);
            // The label is the name followed by the address in parentheses, for example a device
            // named X with address 00:11 shows as X(00:11).
            holder.labelTextView.setText(bluetoothDevice.getName() + "(" + bluetoothDevice.getAddress() + ")");

            return convertView;
        }

        private static class ViewHolder {
            private TextView labelTextView;
        }
    }
}
