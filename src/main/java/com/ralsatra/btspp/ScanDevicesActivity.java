/*
 * Lets the user discover nearby Bluetooth devices that are not already paired, and start pairing
 * with one by tapping it. onCreate wires the buttons and binds mScannedList to the list view
 * through mAdapter, then starts discovery. scanDevices registers one broadcast receiver for found,
 * started and finished events, and that receiver fills mScannedList and shows or hides the
 * spinner. Tapping a row registers the same receiver for bond-state changes and calls createBond.
 * The shared BluetoothManager singleton drives discovery itself, and onDestroy cancels it and
 * unregisters the receiver.
 */
package com.ralsatra.btspp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class ScanDevicesActivity extends AppCompatActivity   {

    private final String TAG = "SCANSPPBT" ;
    /**
     * Registered in the constructor because result launchers must be registered before the
     * activity reaches the started state. The callback only logs the "Device" string extra of an
     * OK result.
     */
    private ActivityResultLauncher<Intent> mPairingBtResult;
    private final BluetoothManager mBtMgr;
    /**
     * Devices found in the current discovery round, deduplicated by address and excluding paired
     * devices. The list is cleared whenever discovery starts and is handed to mAdapter as its
     * data.
     */
    private final ArrayList<BluetoothDevice> mScannedList;
    /**
     * Created once in setScannedDevicesList. The receiver dereferences it, so it must exist before
     * scanDevices registers the receiver.
     */
    private RogPairedDevicesAdapter mAdapter = null ;

    public ScanDevicesActivity() {
        super();

        mPairingBtResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            String bt = result.getData().getExtras().getString("Device");
                            Log.d(TAG, bt ) ;
                        }
                    }
                });

        mBtMgr = BluetoothManager.getInstance();
        mScannedList = new ArrayList<BluetoothDevice>();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_devices);
        setTitle("Scan new devices");
        setButtonListener() ;
        setScannedDevicesList() ;
        // Must come after setScannedDevicesList, because the receiver registered here calls
        // mAdapter.notifyDataSetChanged on the first discovery event.
        scanDevices() ;
        Log.d(TAG, "onCreate") ;
    }



    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "ScanBT onStop") ;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBtMgr.cancelDiscover();
        // scanDevices registers the receiver only when startDiscover succeeds. If it never did,
        // unregisterReceiver throws IllegalArgumentException, which is caught and logged here so
        // destruction still completes.
        try {
            unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException e) {
            Log.d(TAG, "unregisterReceiver failed", e);
        }
        finally {
            Log.d(TAG, "ScanBT onDestroy") ;
        }
    }

    private void setProgressBar(int visible) {
        ProgressBar spinner = findViewById(R.id.pbScanningDevices);
        spinner.setVisibility(visible);
    }

    private void setButtonListener() {
        Button btnScan = findViewById(R.id.btScanRefresh) ;
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discovery is cancelled before scanDevices starts a new round, and that round's
                // DISCOVERY_STARTED broadcast clears the old results.
                mBtMgr.cancelDiscover();

                scanDevices();
                Log.d(TAG, "Refresh scanned devices") ;
            }
        });

        Button btnStop = findViewById(R.id.btScanStop) ;
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only discovery stops; the devices found so far stay in the list.
                mBtMgr.cancelDiscover();

                Log.d(TAG, "Stop scanning") ;
            }
        });
    }

    private void scanDevices() {
        // The receiver is registered only after the manager reports that discovery started. On
        // failure nothing is registered and a toast is shown, so a refresh tap retries the whole
        // step.
        if (mBtMgr.startDiscover()) {
            IntentFilter filter = new IntentFilter() ;
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED) ;
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) ;
            registerReceiver(receiver, filter) ;
            Log.d(TAG, "Start scanning devices") ;
        }
        else {
            Toast.makeText(getApplicationContext(), "Bluetooth device scan failed", Toast.LENGTH_SHORT).show() ;
        }
    }


    /**
     * Handles discovery broadcasts for the list and spinner, and bond-state broadcasts once a row
     * has been tapped. A receiver registered this way runs on the main thread, so mScannedList and
     * the adapter are only touched from there.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Discovery can report the same device more than once. A device is added only if
                // the manager does not count it as paired and no scanned entry has its address.
                if (!mBtMgr.containsInPairedDevices(device) && !containsInScannedDevices(device)) {
                    mScannedList.add(device);
                    mAdapter.notifyDataSetChanged();
                }
                Log.d(TAG, device.getAddress() + " : " + device.getName());
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Each new round starts from an empty list, so devices seen only in an earlier
                // round disappear.
                mScannedList.clear();
                mAdapter.notifyDataSetChanged();
                setProgressBar(View.VISIBLE);
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBar(View.GONE);
            }
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String devName = device.getName() ;

                // Only BOND_BONDED is acted on, by logging; the bonding and none states have no
                // effect.
                switch(device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        break ;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(TAG, devName + " paired");
                        break ;
                    case BluetoothDevice.BOND_NONE:
                        break ;
                }
            }
        }
    };

    /**
     * Linear search that compares MAC address strings rather than object identity, because each
     * broadcast carries its own BluetoothDevice object. Returns false on an empty list.
     */
    private boolean containsInScannedDevices(BluetoothDevice device) {
        Iterator<BluetoothDevice> iter = mScannedList.iterator();
        while (iter.hasNext()) {
            if (iter.next().getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    private void setScannedDevicesList() {
        ListView lv = findViewById(R.id.lv_scanned_devices) ;

        // The adapter survives repeated calls, so mScannedList stays bound to a single adapter.
        if (mAdapter == null) {
            mAdapter = new RogPairedDevicesAdapter(this, mScannedList);
        }
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Bond-state tracking starts only at the first tap, when the same receiver is
                // registered with a filter for ACTION_BOND_STATE_CHANGED. createBond then asks the
                // system to pair, which happens asynchronously and is reported through that
                // broadcast.
                BluetoothDevice device = (BluetoothDevice) mAdapter.getItem(pos) ;
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                ScanDevicesActivity.this.registerReceiver(receiver, filter);
                device.createBond();
                Log.d(TAG, " onItemClick : " + device.getName());
            }
        });
    }
}
