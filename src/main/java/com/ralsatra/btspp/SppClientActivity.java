/*
 * Shows the devices the shared BluetoothManager reports as paired, and opens ConnectDeviceActivity
 * for the tapped one, passing it as the "Device" extra. The list is rebuilt in onResume, so coming
 * back from the scan screen, where new devices may have been paired, refreshes it. The options
 * menu opens the scan screen through a result launcher whose callback only logs a returned
 * "Device" string.
 */
package com.ralsatra.btspp;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class SppClientActivity extends AppCompatActivity  {

    private ActivityResultLauncher<Intent> mScannedBtResult;

    public SppClientActivity() {
        super();
        // Registration happens in the constructor, before the activity is started, as result
        // launchers require.
        mScannedBtResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    Log.d(TAG,  result.getData().getExtras().getString("Device"));
                }
            }
        });
    }
    private final BluetoothManager mBtMgr = BluetoothManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spp_client);
        setTitle("Bluetooth SPP Client");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume rather than once in onCreate, so pairings made on the scan screen
        // appear when this screen returns to the front.
        setPairedDevicesList() ;

        Log.e(TAG, "onResume") ;
    }

    private static final String TAG = "BTSPP" ;

    private void setPairedDevicesList() {
        ListView listView = findViewById(R.id.lv_paired_devices) ;
        ArrayList<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>() ;
        RogPairedDevicesAdapter adapter = new RogPairedDevicesAdapter(this, pairedDevices);
        listView.setAdapter(adapter);
        // A fresh list and adapter are built on each call, so repeated resumes never pile up
        // duplicate rows.
        pairedDevices.addAll(mBtMgr.getPairedDevices());

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                BluetoothDevice device = (BluetoothDevice) adapter.getItem(pos);
                Intent intent = new Intent(SppClientActivity.this, ConnectDeviceActivity.class);
                // BluetoothDevice is Parcelable, so the device object itself travels in the intent
                // under the "Device" key.
                intent.putExtra("Device", device);
                startActivity(intent);
                Log.d(TAG, "onItemClick : " + device.getName());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_scan) {
            final Intent intent = new Intent(this, ScanDevicesActivity.class);
            mScannedBtResult.launch(intent) ;
        }
        return super.onOptionsItemSelected(item);
    }
}
