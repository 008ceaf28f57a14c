/*
 * Shows a single list of Bluetooth devices, each row as "name\naddress", and hands the picked
 * address back to the caller. onCreate fills the list with bonded devices, wires the scan button
 * to start discovery and registers a receiver that appends unbonded devices as they are found. A
 * row click stops discovery, takes the address from the row, saves it in shared preferences,
 * returns it with RESULT_OK and finishes. onDestroy stops discovery and unregisters the receiver
 * that onCreate registered.
 */
package com.brivavex.iQuad.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.brivavex.iQuad.MainActivity;
import com.brivavex.iQuad.QuadActivity;
import com.brivavex.iQuad.R;

import java.util.Set;

/*
 * Lists the paired devices and those a scan finds. Picking one returns its address
 * (and keeps it for MainActivity's auto-reconnect).
 */
public class DeviceListActivity extends QuadActivity {
	// Return Intent extra
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	// The last device picked, in MainActivity.APP_PREFS_ALT
	public static final String LAST_DEVICE_ADDRESS = "iQuadLastDeviceAddress";

	/**
	 * Default adapter, shared by onCreate, the click listener and onDestroy for listing, starting
	 * and cancelling discovery.
	 */
	private BluetoothAdapter mBtAdapter;
	/**
	 * Bonded and scanned rows share the "name\naddress" format, which the address extraction in
	 * the click listener depends on.
	 */
	private ArrayAdapter<String> mDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		mDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView devicesListView = (ListView) findViewById(R.id.devices);
		devicesListView.setAdapter(mDevicesArrayAdapter);
		devicesListView.setOnItemClickListener(mDeviceClickListener);

		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hiding the button lets discovery be started only once from it.
				v.setVisibility(View.GONE);
				mBtAdapter.startDiscovery();
			}
		});

		// Register for broadcasts when a device is discovered
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		// Paired devices go in first, so scanned ones appear below them.
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices != null) {
			for (BluetoothDevice device : pairedDevices) {
				mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any scan still running once the screen is gone.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			mBtAdapter.cancelDiscovery();

			// The MAC address is the last 17 chars of the row
			String info = mDevicesArrayAdapter.getItem(position);
			// An address is 17 chars (six hex pairs, five colons); for "Quad\n00:11:22:33:44:55"
			// (22 chars) this is substring(5).
			String address = info.substring(info.length() - 17);

			// Mode 0 is MODE_PRIVATE; apply() writes in the background.
			SharedPreferences.Editor editor = getSharedPreferences(MainActivity.APP_PREFS_ALT, 0).edit();
			editor.putString(LAST_DEVICE_ADDRESS, address);
			editor.apply();

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	// Adds the devices a scan finds
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Bonded devices are already listed from getBondedDevices, so they are skipped here.
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		}
	};
}
