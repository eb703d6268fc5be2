/*
 * Exercises SppServerActivity as MainActivity starts it, with listening beginning on launch. A
 * peer connects through the server socket owned by the manager's server thread, and the screen
 * disconnects and listens again. Text is sent both ways, the peer hangs up, and back asks for
 * confirmation. With the "LightSensor" extra true, light readings are streamed. The private fields
 * mServerThread and mServerSocket are read by reflection, so renaming either one breaks these
 * tests.
 */
package com.ralsatra.btspp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.atomic.AtomicReference;

/** Jobs 2 to 4: the SPP server screen, as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class SppServerActivityTest {
    private SppServerActivity activity;

    @Before
    public void freshManager() throws Exception {
        TestBluetooth.resetManager();
        TestBluetooth.enableAdapter();
    }

    /**
     * Passes the switch value as the screen's extra, then drains the looper so the screen has
     * reached its listening state before the test goes on.
     */
    private void start(boolean lightSensor) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SppServerActivity.class)
                .putExtra("LightSensor", lightSensor);
        activity = Robolectric.buildActivity(SppServerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private String title() {
        return activity.getTitle().toString();
    }

    private String transcript() {
        return ((TextView) activity.findViewById(R.id.tv_server_message)).getText().toString();
    }

    /** A peer connects to the listening server thread, as the remote device would. */
    private BluetoothSocket peerConnects(String name) throws Exception {
        // The fields are read fresh on every call, so each new listen, with its new thread and
        // socket, is found; call this only after listening has started.
        Object serverThread = TestBluetooth.field(BluetoothManager.getInstance(), "mServerThread");
        BluetoothServerSocket serverSocket = (BluetoothServerSocket) TestBluetooth.field(serverThread, "mServerSocket");
        // deviceConnected gives the listening socket an incoming connection and returns the socket
        // the server accepts; its shadow's sink and feeder act as the remote end.
        BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(TestBluetooth.device("00:11:22:33:44:55", name));
        TestBluetooth.idleUntil(() -> title().equals("Connected to " + name));
        return socket;
    }

    @Test
    public void listensConnectsDisconnectsAndListensAgain() throws Exception {
        start(false);
        assertEquals("Waiting for connection..", title());
        // While listening, Listen is disabled and Disconnect enabled; after a disconnect the two
        // swap.
        assertFalse(activity.findViewById(R.id.btListen).isEnabled());
        assertTrue(activity.findViewById(R.id.btDisconnect).isEnabled());

        peerConnects("PeerPhone");
        assertEquals("Connected to PeerPhone", title());

        activity.findViewById(R.id.btDisconnect).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Disconnected...", title());
        assertTrue(activity.findViewById(R.id.btListen).isEnabled());
        assertFalse(activity.findViewById(R.id.btDisconnect).isEnabled());

        activity.findViewById(R.id.btListen).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Waiting for connection..", title());
        peerConnects("SecondPeer");
        assertEquals("Connected to SecondPeer", title());
    }

    @Test
    public void sendsTypedLinesOnlyOnceConnectedAndAppendsWhatThePeerSends() throws Exception {
        start(false);
        EditText input = activity.findViewById(R.id.et_server_tx_message);
        // A line typed before any connection leaves the transcript empty.
        TestBluetooth.typeLine(input, "too early");
        assertEquals("", transcript());

        BluetoothSocket peer = peerConnects("PeerPhone");
        TestBluetooth.typeLine(input, "hello");
        // The server screen ends a sent line with "\n\r", unlike the client screen's CRLF, shows
        // it in the transcript, and clears the input.
        assertEquals("hello\n\r", TestBluetooth.peerReceived(peer));
        assertEquals("hello\n\r", transcript());
        assertEquals("", input.getText().toString());

        TestBluetooth.peerSends(peer, "from peer");
        TestBluetooth.idleUntil(() -> transcript().endsWith("from peer"));
        // Text from the peer is appended directly after the last line, with no separator added.
        assertEquals("hello\n\rfrom peer", transcript());
    }

    @Test
    public void peerEndingTheStreamDisconnectsWithoutCrashing() throws Exception {
        start(false);
        BluetoothSocket peer = peerConnects("PeerPhone");
        // After connect, mServerThread is the thread reading the socket; its handler records any
        // exception so the test can require that there is none.
        Thread reader = (Thread) TestBluetooth.field(BluetoothManager.getInstance(), "mServerThread");
        AtomicReference<Throwable> crash = new AtomicReference<>();
        reader.setUncaughtExceptionHandler((thread, e) -> crash.set(e));

        shadowOf(peer).getInputStreamFeeder().close();
        // Waits up to 5000 ms for the reader to end after end of stream, then drains what it
        // posted to the screen.
        reader.join(5000);
        ShadowLooper.idleMainLooper();
        assertEquals(null, crash.get());
        assertEquals("Disconnected...", title());
    }

    @Test
    public void backAsksToConfirmOnlyWhileTheServerIsAlive() {
        start(false);
        // While the server is alive, back shows a dialog; the negative button dismisses it and
        // leaves the screen open.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to close the server?", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btDisconnect).performClick();
        ShadowLooper.idleMainLooper();
        // Clearing the earlier dialog means a null latest dialog proves that no new one was shown;
        // with the server stopped, back finishes directly.
        ShadowAlertDialog.reset();
        activity.onBackPressed();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void streamsLightReadingsToThePeerWhenTheSwitchIsOn() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The light sensor is registered before start so the screen can find it when it starts.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        start(true);
        BluetoothSocket peer = peerConnects("PeerPhone");

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{123.5f}).build());
        ShadowLooper.idleMainLooper();
        assertEquals("Light=123.5\r\n", TestBluetooth.peerReceived(peer));
        assertEquals("Light=123.5\r\n", transcript());
    }

    @Test
    public void usesNoSensorWhenTheSwitchIsOff() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        start(false);
        // The check is for the activity itself as a listener; with the switch off it must not
        // register.
        assertFalse(shadowOf(sensors).hasListener(activity));
    }
}
