/*
 * Opens a client link to the device named in the launching Intent and shows a running log of the
 * text sent and received. All events go through one main-looper Handler. The client thread posts
 * connection state and received chunks to it. The Enter key posts typed text to it as
 * BT_TX_MESSAGE, so the actual send runs on the main thread. CONNECTING starts a 5-second timer
 * that finishes the screen unless CONNECTED cancels it first. Leaving the screen stops the client
 * thread, and Back asks for confirmation while a link is held.
 */
package com.ralsatra.btspp;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ConnectDeviceActivity extends AppCompatActivity {

    private final BluetoothManager mBtMgr;
    private final String TAG = "COMMSPPBT";
    /**
     * Built in the constructor, before onCreate, so it exists by the time startClientThread posts
     * to it.
     */
    private Handler mHandler = null;

    private BluetoothDevice mDevice = null;
    /**
     * Set together while a connect timeout is pending and cleared together by removeExpireHandler.
     */
    private Handler mExpireHandler = null;
    private Runnable mExpireRunnable = null;

    private AlertDialog mConfirmDlg = null;

    public ConnectDeviceActivity() {
        mBtMgr = BluetoothManager.getInstance();
        mHandler = initBtCommHandler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device);
        initUI();

        Intent intent = getIntent();
        // The launching Intent must carry a BluetoothDevice parcelable under the key Device.
        mDevice = intent.getExtras().getParcelable("Device");
        setTitle("Connecting to "+mDevice.getName());
        // The client thread's constructor posts CONNECTING to this Handler, and that message
        // starts the timeout.
        mBtMgr.startClientThread(mDevice, mHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if((null != mConfirmDlg)&&(mConfirmDlg.isShowing())) {
            mConfirmDlg.dismiss();
        }
        // Cancels a pending timeout so its finish does not fire after the screen is gone.
        removeExpireHandler();
        mBtMgr.stopClientThread();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving only while the manager still holds a client thread; after close has
        // cleared it, Back finishes at once.
        if(mBtMgr.isAliveClient()){
            confirmFinish();
        }else {
            finish();
        }
        Log.d(TAG, "onPressed : ");
    }

    private void confirmFinish(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm");
        builder.setMessage("Are you sure you want to close the connection?");
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Kept in a field so onDestroy can dismiss it if the screen closes while it is showing.
        mConfirmDlg = builder.create();
        mConfirmDlg.show();
    }

    /**
     * Appends rather than replaces. Received chunks are added as they arrive, and sent lines
     * arrive here with CRLF already added.
     */
    private void upDateMessage(String message){
        TextView rcvText = findViewById(R.id.tv_client_message);
        rcvText.setText(rcvText.getText()+ message);
    }

    private Handler initBtCommHandler(){
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String sTmp = null;
                switch (msg.what) {
                    case BluetoothManager.BT_TX_MESSAGE:
                        sTmp = (String)msg.obj;
                        // The typed line is echoed only when the write succeeds. An empty line, or
                        // a send with no client thread, returns false and shows nothing.
                        if(mBtMgr.sendClientMessage(sTmp)){
                            upDateMessage(sTmp + "\r\n");
                        }
                        break;

                    case BluetoothManager.BT_RX_MESSAGE:
                        sTmp = (String)msg.obj;
                        upDateMessage(sTmp);
                        Log.d(TAG, "BT_RX_MESSAGE : "+sTmp);
                        break;

                    case BluetoothManager.BT_SOCKET_CONNECTING:
                        // Each CONNECTING restarts the 5-second timeout.
                        setProgressBar(View.VISIBLE);
                        setTitle("Connecting to "+mDevice.getName());
                        setExpireHandler();
                        Log.d(TAG, "BT_SOCKET_CONNECTING");
                        break;

                    case BluetoothManager.BT_SOCKET_CONNECTED:
                        // Cancelling here stops the timer from finishing a link that is already
                        // up.
                        removeExpireHandler();
                        setProgressBar(View.GONE);
                        setTitle("Connected to "+mDevice.getName());
                        Log.d(TAG, "BT_SOCKET_CONNECTED");
                        break;
                    case BluetoothManager.BT_SOCKET_DISCONNECTED:
                        setTitle("Disconnected...");
                        Log.d(TAG, "BT_SOCKET_DISCONNECTED");
                        break;
                }
            }
        };
    }

    /**
     * Any earlier timer is cancelled first, so at most one is pending.
     */
    private void setExpireHandler(){
        if(mExpireHandler != null){
            removeExpireHandler();
        }
        // The no-argument Handler binds to the current thread's looper, which here is the main
        // one, because this runs from the main-looper Handler.
        mExpireHandler = new Handler();
        mExpireRunnable = new Runnable() {
            public void run() {
                setTitle("Connection failed!");
                Toast.makeText(ConnectDeviceActivity.this, "Connection failed!",  Toast.LENGTH_LONG).show();
                Log.e(TAG, "Expired");
                finish();
            }
        };

        // After 5000 ms without CONNECTED the screen reports failure and finishes, and through
        // onDestroy that also stops the client thread.
        mExpireHandler.postDelayed(mExpireRunnable,5000);
    }

    private void removeExpireHandler(){
        if(null != mExpireHandler){
            mExpireHandler.removeCallbacks(mExpireRunnable);
            mExpireHandler = null;
            mExpireRunnable = null;
        }
    }

    private void setProgressBar(int mode){
        ProgressBar progressBar = findViewById(R.id.pbConnectingSocket);
        progressBar.setVisibility(mode);
    }

    private void initUI(){
        final EditText etSendMsg = findViewById(R.id.et_client_tx_message);
        etSendMsg.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release, so one Enter press sends once. The text is routed through
                // the Handler, which sends it and echoes it.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)&&(event.getAction() == KeyEvent.ACTION_UP)) {
                    String strTmp = etSendMsg.getText().toString();
                    mHandler.obtainMessage(BluetoothManager.BT_TX_MESSAGE, -1, -1, strTmp).sendToTarget();
                    etSendMsg.setText("");
                    etSendMsg.setFocusable(true);
                    return true;
                }else if((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_DOWN)){
                    Log.d(TAG, "onBackPressed");
                }
                Log.d(TAG, "onPressed : " + keyCode);
                // Returning false lets every other key reach the EditText as usual.
                return false;
            }
        });
    }

}
