/*
 * Lists nearby Bluetooth devices found by discovery and starts pairing with the one the user taps.
 * onCreateView creates two parallel lists and the listeners, then loadBluetoothList clears the
 * lists, starts discovery and registers a receiver for found-device broadcasts. The receiver
 * appends each new device to both lists and gives the ListView a fresh adapter over the text list.
 * Because the two lists grow together, a tapped row's position is also that device's index.
 * Discovery is cancelled in onPause, and the receiver is unregistered in onDestroy.
 */
package it.fenletec.gea5.activities.reading.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import it.fenletec.gea5.R;
import app.ui.BaseFragment;
import app.core.AppUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A Fragment listing the discovered bluetooth devices
 */
public class BluetoothDeviceListFragment extends BaseFragment {

	private static final String TAG = (BluetoothDeviceListFragment.class).getCanonicalName();

	private ListView  mListView;
	private ImageButton mButtonBack;
	private ImageButton mButtonRefresh;

	/**
	 * Kept in the same order as mListDeviceString, so index i here is the device shown on row i.
	 */
	private List<BluetoothDevice> mListDevice;
	private List<String> mListDeviceString;
	private BluetoothAdapter mBluetoothAdapter;

	public BluetoothDeviceListFragment() {
	}

	/**
	 * Returns a new instance of this fragment.
	 */
	public static BluetoothDeviceListFragment newInstance() {
		BluetoothDeviceListFragment fragment = new BluetoothDeviceListFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_bluetooth_list, container, false);
		// The lists must exist before loadBluetoothList runs, since it clears them and the
		// receiver appends to them.
		mListDevice = new ArrayList<>();
		mListDeviceString = new ArrayList<>();
		mListView = (ListView) rootView.findViewById(R.id.bluet_device_list);
		mButtonBack = (ImageButton) rootView.findViewById(R.id.bluet_device_button_back);
		mButtonRefresh = (ImageButton) rootView.findViewById(R.id.bluet_device_button_refresh);

		mListView.setOnItemClickListener(mItemListener);
		mButtonBack.setOnClickListener(mClickListener);
		mButtonRefresh.setOnClickListener(mClickListener);
		loadBluetoothList();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
	}

	private void loadBluetoothList() {
		mListDevice.clear();
		mListDeviceString.clear();
		// Setting an adapter over the emptied list removes rows from an earlier scan before new
		// results arrive.
		mListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mListDeviceString));
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Start device discovery and register the BroadcastReceiver
		// getDefaultAdapter returns null on a device without Bluetooth; discovery is then skipped.
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.startDiscovery();
		}
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		getActivity().registerReceiver(mReceiver, filter); // Don't forget to unregister during onDestroy
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
		}
	}

	// Create a BroadcastReceiver for ACTION_FOUND
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// contains relies on BluetoothDevice equality, which compares hardware addresses,
				// so a device reported twice in one scan is listed only once.
				if (!mListDevice.contains(device)) {
					mListDevice.add(device);
					// The row shows the name above the address; a device with no known name shows
					// "null" on the first line, because string concatenation renders a null
					// reference that way.
					String deviceString = device.getName() + "\n" + device.getAddress();
					mListDeviceString.add(deviceString);
					mListView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mListDeviceString));
				}
			}
		}
	};

	private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// The ListView position indexes mListDevice directly, which holds because rows and
			// devices are added in step.
			BluetoothDevice device = mListDevice.get(position);
			// Bonding is started by the platform and runs on its own; the dialog's OK button only
			// dismisses the dialog and does not wait for the bond result.
			device.createBond();
			AppUtils.buildAlertDialog(getActivity()
					, R.string.bluetooth_bond_title, R.string.bluetooth_bond_text, false, false)
					.setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
	};

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both buttons share this listener, so the view id picks the action; refresh reruns
			// loadBluetoothList, which clears the current rows before scanning again.
			if (v.getId() == R.id.bluet_device_button_back) {
				getActivity().onBackPressed();
			} else if (v.getId() == R.id.bluet_device_button_refresh) {
				loadBluetoothList();
			}
		}
	};

	public boolean createBond(BluetoothDevice btDevice)
			throws Exception
	{
		// Looks up the public createBond method by name and invokes it on btDevice, then unboxes
		// the Boolean it returns; any reflection failure propagates to the caller as an exception.
		Class class1 = Class.forName("android.bluetooth.BluetoothDevice");
		Method createBondMethod = class1.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}
}
