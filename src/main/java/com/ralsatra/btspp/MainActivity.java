/*
 * Entry screen that checks Bluetooth prerequisites on creation, then opens the server or client
 * screen from two buttons. It requests coarse location permission if it is missing, and asks the
 * user to turn Bluetooth on if it is off. Refusing either request calls finishAffinity. The server
 * button passes the current state of a switch to the server screen under the extra LightSensor.
 */
package com.ralsatra.btspp;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "BTSPP";
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to this request.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 11;

    private final BluetoothManager mBtMgr = BluetoothManager.getInstance();

    /**
     * Registered as a field initializer, so it runs before onCreate; the Activity Result API needs
     * registration before the activity starts.
     */
    private ActivityResultLauncher<Intent> mEnableBtResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any result other than RESULT_OK, including the user backing out of the
                    // system dialog, ends the app's activities.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Log.d(TAG, "Bluetooth Enabled!");
                    } else {
                        Log.d(TAG, "Bluetooth Disabled!");
                        finishAffinity();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("Bluetooth SPP");
        setButtonListener();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        }

        // This only shows a toast. Without an adapter, isEnableBt is also false, so the enable
        // request below still runs.
        if(!mBtMgr.isSupportBt()){
            Toast.makeText(this,"Does not support bluetooth",Toast.LENGTH_SHORT).show();
        }

        if(!mBtMgr.isEnableBt()){
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mEnableBtResult.launch(intent);
            Toast.makeText(this,"Request BT enable",Toast.LENGTH_SHORT).show();
        }

        Log.e(TAG, "onCreate");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION) {
            // An empty grantResults array, which Android passes when the request is interrupted,
            // is treated as denied.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.e(TAG, "onRequestPermissionsResult permission granted!");
            } else {
                Log.e(TAG, "onRequestPermissionsResult permission denied!");
                finishAffinity();
            }
        }
    }

    private void setButtonListener() {
        final Button btServer = findViewById(R.id.bt_spp_server);
        btServer.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The switch is read at click time, so the server screen gets the state it has at
                // that moment.
                Switch swLightSensor = findViewById(R.id.swLightSensor);
                Intent intent = new Intent(MainActivity.this, SppServerActivity.class);
                intent.putExtra("LightSensor",swLightSensor.isChecked() );
                startActivity(intent);
                Log.d(TAG, "Start spp server");
            }
        });
        final Button btClient = findViewById(R.id.bt_spp_client);
        btClient.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SppClientActivity.class);
                startActivity(intent);
                Log.d(TAG, "Start spp client");
            }
        });
    }
}
