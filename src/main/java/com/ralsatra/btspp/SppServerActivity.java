/*
 * Runs the server side of a Bluetooth SPP link. The shared BluetoothManager listens and exchanges
 * data, while a main-thread Handler is the meeting point for its events and for outgoing text. The
 * manager's connecting, connected, disconnected and received-text messages go to that handler,
 * which updates the title, the Listen and Disconnect buttons and the message log. Typed lines, and
 * light readings when the starting intent sets "LightSensor", are posted to the same handler as
 * transmit messages, sent through the manager, and echoed to the log only if sending succeeded.
 */
package com.ralsatra.btspp;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SppServerActivity extends AppCompatActivity implements SensorEventListener {

    private BluetoothDevice mDevice = null ;
    private SensorManager mSensorManager = null ;
    private Sensor mLightsensor = null ;
    private final BluetoothManager mBtMgr = BluetoothManager.getInstance();
    /**
     * Built during field initialization, before onCreate, on the main looper. Messages posted from
     * any thread are therefore handled on the UI thread, where views may be changed.
     */
    private Handler mHandler = initBtCommHandler();

    private static final String TAG = "BTSPP" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spp_server);
        setTitle("Bluetooth SPP Server");
        setButtonListener() ;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // getExtras() must be non-null, so the launching intent has to carry extras. A missing
        // "LightSensor" key reads as false and leaves the sensor off.
        boolean senseEn = getIntent().getExtras().getBoolean("LightSensor") ;
        // onStart runs again whenever the screen becomes visible, so UI setup, sensor registration
        // and listening repeat then, not only at first launch.
        initUI() ;
        initSensor(senseEn) ;

        // Start listen
        mBtMgr.startServerThread(mHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBtMgr.stopServerThread();
        // mSensorManager is only set when the LightSensor extra was true, hence the null check.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this) ;
        }
        Log.d(TAG, "onDestroy") ;
    }

    @Override
    public void onBackPressed() {
        // While the server is alive, back opens a confirmation dialog first; otherwise it closes
        // the screen at once.
        if (mBtMgr.isAliveServer()) {
            confirmFinish() ;
        }
        else {
            finish();
        }
        Log.d(TAG, "onPressed : ") ;
    }

    private void confirmFinish() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        // Set the Alert Dialog title and message
        alt_bld.setTitle("Confirm");
        alt_bld.setMessage("Are you sure you want to close the server?");
        // Only the positive button finishes the activity, and onDestroy then stops the server.
        // Cancel leaves everything running.
        alt_bld.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    private void initUI() {
        EditText etSendMsg = findViewById(R.id.et_server_tx_message) ;
        etSendMsg.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Acting on key-up only keeps one Enter press from sending twice. Returning true
                // keeps the Enter from reaching the field as a new line.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_UP)) {
                    String msg = etSendMsg.getText().toString() +"\n\r";
                    // Sending goes through the handler instead of calling the manager directly, so
                    // typed text and sensor readings follow the same transmit path.
                    mHandler.obtainMessage(BluetoothManager.BT_TX_MESSAGE, -1, -1, msg).sendToTarget() ;
                    etSendMsg.setText("");
                    etSendMsg.setFocusable(true);
                    return true ;
                }
                return false ;
            }
        });
    }

    private void setButtonListener() {
        Button btnListen = findViewById(R.id.btListen) ;
        btnListen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtMgr.startServerThread(mHandler);
                Log.d(TAG, "Listening....") ;
            }
        });

        Button btnStop = findViewById(R.id.btDisconnect) ;
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtMgr.stopServerThread();
                Log.d(TAG, "Disconnecting....") ;
            }
        });
    }


    /**
     * Appends rather than replaces, so received text and echoed sent text build one running log in
     * arrival order.
     */
    private void upDateMessage(String str) {
        TextView tv = findViewById(R.id.tv_server_message) ;
        tv.setText ( tv.getText() + str) ;
    }

    //Handler
    private Handler initBtCommHandler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case BluetoothManager.BT_RX_MESSAGE:
                    {
                        String str = (String) msg.obj;
                        upDateMessage(str) ;
                        Log.d(TAG, "BT_RX_MESSAGE : " + str);
                        break;
                    }
                    case BluetoothManager.BT_TX_MESSAGE:
                    {
                        String str = (String) msg.obj;
                        // The sent text is echoed into the log only when the manager reports
                        // success, so a failed send leaves nothing on screen.
                        if (mBtMgr.sendServerMessage(str)) {
                            upDateMessage(str);
                        }
                        break;
                    }
                    // Listen is disabled while waiting, because the server is already listening.
                    case BluetoothManager.BT_SOCKET_CONNECTING:
                        setButton(false) ;
                        setTitle("Waiting for connection..");
                        Log.d(TAG, "BT_SOCKET_CONNECTING" ) ;
                        break ;
                    case BluetoothManager.BT_SOCKET_CONNECTED:
                    {
                        setButton(false) ;
                        // For BT_SOCKET_CONNECTED, obj must be the connected BluetoothSocket.
                        BluetoothSocket socket = (BluetoothSocket) msg.obj ;
                        setTitle("Connected to " + socket.getRemoteDevice().getName()) ;

                        Log.d(TAG, "BT_SOCKET_CONNECTED" ) ;
                        break;
                    }
                    case BluetoothManager.BT_SOCKET_DISCONNECTED:
                        setButton(true) ;
                        setTitle("Disconnected...");
                        Log.d(TAG, "BT_SOCKET_DISCONNECTED") ;
                        break;
                }
            }

            // Keeps the two buttons mutually exclusive: Listen is enabled exactly when Disconnect
            // is not, so true means idle and false means waiting or connected.
            private void setButton(boolean listenEnabled) {
                Button btnListen = SppServerActivity.this.findViewById(R.id.btListen) ;
                btnListen.setEnabled(listenEnabled);

                Button btnDisconnect = SppServerActivity.this.findViewById(R.id.btDisconnect) ;
                btnDisconnect.setEnabled(!listenEnabled);
            }
        };
    }

    private void initSensor(boolean bEnable) {
        if (bEnable) {
            // The manager and sensor are looked up only when the extra asked for light readings;
            // otherwise both fields stay null.
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mLightsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

            // register listener
            mSensorManager.registerListener(this, mLightsensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // For a TYPE_LIGHT sensor, values[0] is the illuminance in lux. For example, a reading of
        // 12.5 becomes the string "Light=12.5\r\n".
        float luxValue = sensorEvent.values[0];
        String lightStr = "Light="+luxValue+"\r\n" ;

        // Every sensor reading is queued as BT_TX_MESSAGE, so it is sent to the peer exactly like
        // typed text. At SENSOR_DELAY_NORMAL that is about one message every 200 ms.
        mHandler.obtainMessage(BluetoothManager.BT_TX_MESSAGE, -1, -1, lightStr).sendToTarget() ;
    }

    /**
     * Accuracy changes are ignored; only onSensorChanged feeds readings to the link.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
