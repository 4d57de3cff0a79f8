/*
 * Lets the user pick the Bluetooth radio for the build's radio model and hands the choice to a
 * DeviceListener. Paired devices whose names contain the model's name are listed first. Matching
 * devices found by the WalkBySdk scan are then added as they arrive. Tapping a paired device picks
 * it; tapping an unpaired one asks the SDK to pair it, and onDevicePaired later picks it. Scanning
 * and the discovery callback are both opened in onViewCreated and closed in onDismiss, which then
 * reports pairedDevice, null when the user closed the dialog without a choice.
 */
package it.fenletec.gea5.custom_view;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothDiscoveringCallBack;

import java.util.ArrayList;
import java.util.List;

public class DiscoveringDialog extends DialogFragment implements WalkByBluetoothDiscoveringCallBack, AdapterView.OnItemClickListener {

    /**
     * Must be called before the dialog closes, since onDismiss reads the listener only at that
     * moment.
     */
    public void setOnResultListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    private DeviceListener deviceListener;
    private ListView tasksListView;
    private BluetoothDeviceAdapter adapter;
    /**
     * Set by onItemClick for an already paired device or by onDevicePaired, and delivered by
     * onDismiss; stays null if the dialog is closed with the button first.
     */
    private BluetoothDevice pairedDevice;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back press and outside taps cannot close the dialog, so it ends only through the button,
        // an item tap or a finished pairing.
        setCancelable(false);
        View view = inflater.inflate(R.layout.discovering_dialog, container);


        // Closing here skips any selection, so the listener receives whatever pairedDevice holds,
        // normally null.
        view.findViewById(R.id.confitmButton).setOnClickListener(_v -> dismiss());

        tasksListView = view.findViewById(R.id.tasksListView);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The callback is registered before the scan starts so that the scan's start and
        // found-device events reach this dialog.
        WalkBySdk.Bluetooth().registerDiscoveringCallBack(this);
        WalkBySdk.Bluetooth().startScanning();
        List<BluetoothDevice> deviceList = new ArrayList<>();

        // Each radio model maps to a name substring; a model with no case leaves deviceName null,
        // so no paired device is listed for it.
        for (BluetoothDevice bluetoothDevice : WalkBySdk.Bluetooth().getPairedDevices()) {
            String deviceName = null;
            switch (BuildConfig.radioModel) {
                case MBWBLUE:
                    deviceName = "MBWBLUE";
                    break;
                case MADDALENA:
                    // 0 selects the Arrow radio, anything else the UniCo one
                    deviceName = AppContext.UserSettings.maddalenaRadio == 0 ? "Arrow" : "UniCo";
                    break;
                case MADDALENA_ARROW_COLLECT:
                    deviceName = "Arrow";
                    break;
                case MADDALENA_UNICO:
                    deviceName = "UniCo";
            }

            // Substring match: a paired device named "UniCo-7" is listed for the UniCo models,
            // while devices with no name are skipped.
            if (deviceName != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().contains(deviceName)) {
                deviceList.add(bluetoothDevice);
            }
        }

        tasksListView.setOnItemClickListener(this);

        // The adapter wraps deviceList, so later add and remove calls from onDeviceFound change
        // this same list.
        adapter = new BluetoothDeviceAdapter(getContext(), R.layout.bluetooth_list_item, deviceList);
        tasksListView.setAdapter(adapter);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        WalkBySdk.Bluetooth().stopScanning();
        WalkBySdk.Bluetooth().unregisterDiscoveringCallback();
        if (deviceListener != null) deviceListener.onPositiveResult(pairedDevice);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Membership is checked against the SDK's current paired set, so a device paired after the
        // list was built is still picked directly.
        BluetoothDevice bluetoothDevice = adapter.getItem(position);
        if (WalkBySdk.Bluetooth().getPairedDevices().contains(bluetoothDevice)) {
            pairedDevice = bluetoothDevice;
            dismiss();
        } else {
            // The dialog stays open while pairing; the result comes back through onDevicePaired.
            WalkBySdk.Bluetooth().pairDevice(adapter.getItem(position));
        }
    }

    @Override
    public void onDiscoveryStarted() {
        UtilityHelper.LogStep(getContext(), "GEA_STEP", "STEP_DISCOVERING_STARTED");
    }

    @Override
    public void onDiscoveryFinished() {
        UtilityHelper.LogStep(getContext(), "GEA_STEP", "STEP_DISCOVERING_FINISHED");
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // Unnamed devices are ignored. The filter per model matches the one for paired devices,
        // including the maddalenaRadio switch between "Arrow" and "UniCo".
        if (device.getName() != null) {
            switch (BuildConfig.radioModel) {
                case MADDALENA:
                    if (AppContext.UserSettings.maddalenaRadio == 0) {
                        if (device.getName().contains("Arrow")) {
                            // Removing before adding keeps each device once, even when the scan
                            // reports it repeatedly or it was already listed as paired.
                            // BluetoothDevice equality compares addresses, and the re-added entry
                            // moves to the end.
                            adapter.remove(device);
                            adapter.add(device);
                        }
                    } else {
                        if (device.getName().contains("UniCo")) {
                            adapter.remove(device);
                            adapter.add(device);
                        }
                    }
                    break;
                case MBWBLUE:
                    if (device.getName().contains("MBWBLUE")) {
                        adapter.remove(device);
                        adapter.add(device);
                    }
                    break;
                case MADDALENA_UNICO:
                    if (device.getName().contains("UniCo")) {
                        adapter.remove(device);
                        adapter.add(device);
                    }
                    break;
                case MADDALENA_ARROW_COLLECT:
                    if (device.getName().contains("Arrow")) {
                        adapter.remove(device);
                        adapter.add(device);
                    }
                    break;
            }
        }
    }

    @Override
    public void onDevicePaired(BluetoothDevice device) {
        // Pairing finished, so the new device becomes the result and dismissing hands it to the
        // listener.
        pairedDevice = device;
        dismiss();
    }

    @Override
    public void onDeviceUnpaired(BluetoothDevice device) {
    }


    private static class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDevice> {

        public BluetoothDeviceAdapter(Context context, int resource, List<BluetoothDevice> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            DiscoveringDialog.BluetoothDeviceAdapter.ViewHolder viewHolder;

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bluetooth_list_item, parent, false);
                viewHolder = new DiscoveringDialog.BluetoothDeviceAdapter.ViewHolder();
                viewHolder.labelTextView = convertView.findViewById(R.id.labelTextView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DiscoveringDialog.BluetoothDeviceAdapter.ViewHolder) convertView.getTag();
            }

            BluetoothDevice bluetoothDevice = getItem(position);

            // The label is the device name followed directly by its address in parentheses, with
            // no space between them.
            viewHolder.labelTextView.setText(bluetoothDevice.getName() + "(" + bluetoothDevice.getAddress() + ")");

            return convertView;
        }

        private static class ViewHolder {
            private TextView labelTextView;
        }
    }

    /**
     * Receives the chosen device, or null when the dialog was closed without one.
     */
    public interface DeviceListener {
        void onPositiveResult(BluetoothDevice device);
    }
}
