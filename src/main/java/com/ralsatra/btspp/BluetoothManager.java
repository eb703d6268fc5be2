/*
 * Wraps the default Bluetooth adapter in one shared instance that lists bonded devices, drives
 * discovery and runs an RFCOMM serial link as server, as client, or both at once. Each role runs
 * on its own thread. The server thread listens under a fixed UUID and accepts one connection. The
 * client thread connects a socket made for a chosen device. Both threads report state changes and
 * received text to the Handler passed at start, using the BT_ codes. Sending writes UTF-8 bytes
 * straight to the socket from the caller's thread. A thread's close clears its field in the
 * manager, so a later start call can create a new one.
 */
package com.ralsatra.btspp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothManager {
    /**
     * These are the message codes posted to the Handler passed to the start methods.
     * ConnectDeviceActivity and SppServerActivity switch on them, so the values must stay distinct.
     */
    public final static int BT_RX_MESSAGE = 0;
    public final static int BT_TX_MESSAGE = 1;
    public final static int BT_SOCKET_CONNECTING = 11;
    public final static int BT_SOCKET_CONNECTED = 12;
    public final static int BT_SOCKET_DISCONNECTED = 13;

    /**
     * Created on the first getInstance call, so every caller shares one adapter, one server-thread
     * slot and one client-thread slot.
     */
    private static BluetoothManager instance = null;

    /**
     * Null when the device has no Bluetooth adapter. isSupportBt and isEnableBt check for this,
     * but the discovery and bonded-device methods use it directly, so they need isSupportBt to be
     * true first.
     */
    private final BluetoothAdapter mAdapter;
    private final String TAG = "BTSPPMGR";
    /**
     * The server registers its service record under this UUID and the client looks the service up
     * by it, so both ends must use the same value.
     */
    private static final UUID MY_UUID_SECURE = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String NAME_SERVICE = "SdpServer";

    /**
     * Non-null from startServerThread until that thread's close runs; isAliveServer reports
     * exactly this.
     */
    private ServerThread mServerThread = null;
    private ClientThread mClientThread = null;

    private BluetoothManager(){
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.d(TAG, "BluetoothManager Start : " + mAdapter);
    }

    public static BluetoothManager getInstance(){
        if(null == instance) {
            instance = new BluetoothManager();
        }

        return instance;
    }

    public boolean isSupportBt(){
        return (null != mAdapter);
    }

    public boolean isEnableBt(){
        return (null != mAdapter) && mAdapter.isEnabled();
    }

    /**
     * Copies the bonded set into a new indexable list, in the set's iteration order; an adapter
     * with no bonds gives an empty list.
     */
    public ArrayList<BluetoothDevice> getPairedDevices(){
        Set<BluetoothDevice> btDevices = mAdapter.getBondedDevices();
        ArrayList<BluetoothDevice> oPairedDevices = new ArrayList<BluetoothDevice>();

        for (BluetoothDevice device:btDevices){
            oPairedDevices.add(device);
        }
        return oPairedDevices;
    }

    public boolean startDiscover(){
        boolean bRes = false;

        // Any running scan is cancelled first, so startDiscovery always begins a fresh one.
        if(mAdapter.isDiscovering()){
            mAdapter.cancelDiscovery();
        }

        // When the adapter is off no scan starts and false is returned.
        if(mAdapter.isEnabled()) {
            Log.d(TAG, "startDiscovery");
            bRes = mAdapter.startDiscovery();
        }

        return bRes;
    }

    public boolean cancelDiscover(){
        // Starts as true, so having no scan to cancel counts as success.
        boolean bRes = true;

        if(mAdapter.isDiscovering()) {
            bRes = mAdapter.cancelDiscovery();
        }

        return bRes;
    }

    public boolean containsInPairedDevices(BluetoothDevice device){
        return mAdapter.getBondedDevices().contains(device);
    }

    /**
     * Does nothing while a server thread exists, so a second call keeps the first thread and the
     * first Handler.
     */
    public void startServerThread(Handler mHandler){
        if(null == mServerThread) {
            mServerThread = new ServerThread(mHandler);
            mServerThread.start();
        }
    }

    /**
     * Closing the sockets makes the thread's blocking accept or read throw, which ends its run;
     * the field is cleared inside close.
     */
    public void stopServerThread(){
        if(null != mServerThread) {
            mServerThread.close();
        }
    }

    public boolean isAliveServer(){
        return null != mServerThread;
    }

    /**
     * The message must not be null. An empty string is refused here and never reaches the socket.
     */
    public boolean sendServerMessage(String message){
        if((null != mServerThread) && (message.length() > 0)) {
            return mServerThread.send(message);
        }else{
            return false;
        }
    }

    /**
     * The constructor opens the listening socket on the caller's thread, and run does the blocking
     * accept and read on this thread.
     */
    private class ServerThread extends Thread {
        private BluetoothServerSocket mServerSocket;
        private final Handler mHandler;
        private BluetoothSocket mSocket;

        public ServerThread(Handler mHandler) {
            this.mHandler = mHandler;
            this.mServerSocket = null;
            try {
                // On failure the field stays null, so waitingConnection returns null and run
                // closes at once, posting DISCONNECTED.
                mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME_SERVICE, MY_UUID_SECURE);
            } catch (IOException e) {
                Log.e(TAG, "Socket's listen() method failed", e);
            }
            // Posted even when listening failed, so the Handler then sees CONNECTING followed by
            // DISCONNECTED.
            mHandler.obtainMessage(BT_SOCKET_CONNECTING, -1, -1).sendToTarget();
        }

        /**
         * accept blocks until a client connects or the server socket is closed. The listening
         * socket is closed after the first accept, so each thread serves a single client.
         */
        private BluetoothSocket waitingConnection() {
            mSocket = null;
            try {
                if (null != mServerSocket) {
                    mSocket = mServerSocket.accept();
                    mServerSocket.close();
                    // The connected socket travels in obj.
                    mHandler.obtainMessage(BT_SOCKET_CONNECTED,-1,-1, mSocket).sendToTarget();
                }
            } catch (IOException e) {
                Log.d(TAG, "Socket's accept() method failed", e);
            }
            return mSocket;
        }

        public void run() {
            BluetoothSocket socket = waitingConnection();
            if (null == socket) {
                close();
                return;
            }

            try {
                final int BUF_SIZE = 1024*4;
                int numRead;
                char[] readBuf = new char[BUF_SIZE];
                InputStreamReader instream = new InputStreamReader(mSocket.getInputStream(), "UTF-8");
                String recvMessage = null;
                while (mSocket != null && mSocket.isConnected()) {
                    try {
                        // Blocks until data arrives. Each chunk of up to 4096 chars is posted as
                        // its own message, with arg1 holding the char count. The reader keeps a
                        // character split across two reads until its last byte arrives.
                        numRead = instream.read(readBuf);
                        // A negative count means the remote side closed the stream, which ends the
                        // loop normally.
                        if (numRead < 0) {
                            break;
                        }
                        recvMessage = new String(readBuf, 0, numRead);
                        mHandler.obtainMessage(BT_RX_MESSAGE, numRead, -1, recvMessage).sendToTarget();
                        Log.d(TAG, "RCV : " + recvMessage);
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } catch (IOException e) {
                // Reached when getting the input stream or building the reader fails; the finally
                // close below still runs.
                try {
                    if (mSocket != null) {
                        mSocket.close();
                    }
                } catch (IOException e1) {
                    Log.d(TAG, "Could not close the client socket", e1);
                }
            } finally {
                // Every exit from run passes through here, so the Handler gets DISCONNECTED and
                // the manager slot is released.
                close();
            }
        }

        /**
         * Called on the caller's thread, not this one. It returns false until a client has been
         * accepted, because mSocket is still null before then.
         */
        public boolean send(String message) {
            if(null == mSocket){
                return false;
            }

            try{
                OutputStream outStream = mSocket.getOutputStream();
                if(null != outStream) {
                    // Sends only the UTF-8 bytes of the text, with no terminator; for example,
                    // "hi" goes out as two bytes.
                    outStream.write(message.getBytes("UTF-8"));
                }else{
                    return false;
                }
            }catch(IOException e){
                Log.d(TAG, "Send fail : ", e);
                return false;
            }

            return true;
        }

        /**
         * Closes both sockets. In finally it posts DISCONNECTED and clears the manager slot only
         * if the slot still points at this thread, so a newer thread keeps its slot.
         */
        public void close() {
            try {
                if(null != mServerSocket) {
                    mServerSocket.close();
                }
                if (null != mSocket) {
                    mSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Could not close the connect socket", e);
            } finally {
                // Posted even if closing threw, and on every call. A stop followed by run's own
                // close therefore posts it twice.
                mHandler.obtainMessage(BT_SOCKET_DISCONNECTED,-1,-1).sendToTarget();
                if (mServerThread == this) {
                    mServerThread = null;
                }
            }
        }
    }

    /**
     * Returns null if the socket cannot be created; startClientThread then starts nothing and
     * posts nothing.
     */
    private BluetoothSocket getClientSocket(BluetoothDevice device){
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
        } catch (IOException e) {
            Log.e(TAG, "Socket's create() method failed", e);
        }

        return socket;
    }

    private class ClientThread extends Thread {
        private final BluetoothSocket mSocket;
        private final Handler mHandler;

        public ClientThread(BluetoothSocket socket, Handler mHandler) {
            this.mHandler = mHandler;
            this.mSocket = socket;
            // Unlike the server thread, CONNECTING carries the socket in obj.
            mHandler.obtainMessage(BT_SOCKET_CONNECTING, -1, -1, mSocket).sendToTarget();
        }

        /**
         * connect blocks until the link is up or it throws. Only on success is CONNECTED posted
         * and reading started.
         */
        private boolean waitingConnection(){
            boolean bRes = false;
            try {
                mSocket.connect();
                bRes = true;
                mHandler.obtainMessage(BT_SOCKET_CONNECTED,-1,-1, mSocket).sendToTarget();
            } catch (IOException e) {
                Log.d(TAG, "Socket's accept() method failed", e);
            }

            return bRes;
        }

        public void run() {
            if(!waitingConnection()){
                return;
            }

            try {
                final int BUF_SIZE = 1024*4;
                int numRead;
                char[] readBuf = new char[BUF_SIZE];
                InputStreamReader inStream = new InputStreamReader(mSocket.getInputStream(), "UTF-8");
                String recvMessage = null;
                while (mSocket != null && mSocket.isConnected()) {
                    try {
                        numRead = inStream.read(readBuf);
                        if (numRead < 0) {
                            break;
                        }
                        recvMessage = new String(readBuf, 0, numRead);
                        mHandler.obtainMessage(BT_RX_MESSAGE, numRead, -1, recvMessage).sendToTarget();
                        Log.d(TAG, "RCV : " + recvMessage);
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } catch (IOException e) {
                try {
                    if (mSocket != null) {
                        mSocket.close();
                    }
                } catch (IOException e1) {
                    Log.d(TAG, "Could not close the client socket", e1);
                }
            }
            // Runs after the read loop ends or stream setup fails, posting DISCONNECTED and
            // releasing the slot.
            close();
        }

        public boolean send(String message) {
            if (null == mSocket) {
                return false;
            }
            try {
                OutputStream outStream = mSocket.getOutputStream();
                if (null != outStream) {
                    outStream.write(message.getBytes("UTF-8"));
                } else {
                    return false;
                }
            } catch (IOException e) {
                Log.d(TAG, "send fail :", e);
                return false;
            }
            return true;
        }

        /**
         * Clears the slot before posting DISCONNECTED, so a Handler that checks isAliveClient
         * while handling that message already sees false.
         */
        public void close(){
            try {
                if (null != mSocket) {
                    mSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Could not close the client socket", e);
            }
            finally {
                if (mClientThread == this) {
                    mClientThread = null;
                }
                mHandler.obtainMessage(BT_SOCKET_DISCONNECTED,-1, -1).sendToTarget();
            }
        }
    }

    /**
     * Does nothing while a client thread exists. Otherwise the socket is created on the caller's
     * thread, and connecting happens on the new thread.
     */
    public void startClientThread(BluetoothDevice device, Handler mHandler){
        if(null == mClientThread) {
            BluetoothSocket socket = getClientSocket(device);
            if (null != socket) {
                mClientThread = new ClientThread(socket, mHandler);
                mClientThread.start();
            }
        }
    }

    /**
     * Closing the socket makes a blocked connect or read in the thread throw, and the thread then
     * exits.
     */
    public void stopClientThread(){
        if(null != mClientThread) {
            mClientThread.close();
        }
    }

    public boolean isAliveClient(){
        return null != mClientThread;
    }

    /**
     * As with the server, a null message is not allowed and an empty one returns false without
     * writing.
     */
    public boolean sendClientMessage(String message){
        if((null != mClientThread) && (message.length() > 0)) {
            return mClientThread.send(message);
        }else{
            return false;
        }
    }
}
