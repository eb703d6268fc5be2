/*
 * Drives ConnectDeviceActivity against a Robolectric device whose client socket the test also
 * holds, using that socket's shadow streams as the remote peer. It checks the title as the screen
 * goes from connecting to connected to disconnected, lines exchanged in both directions, the
 * back-press dialog, teardown closing the socket, and the five-second connect timeout. Background
 * work reaches the screen only through the paused main looper, so results are awaited with
 * TestBluetooth.idleUntil or by advancing the looper's clock.
 */
package com.ralsatra.btspp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Job 7: connect to a device, as the client screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectDeviceActivityTest {
    private BluetoothDevice device;
    private BluetoothSocket peer;

    @Before
    public void freshManager() throws Exception {
        // The manager is cleared before the adapter is enabled, so the manager this test creates
        // sees this test's adapter.
        TestBluetooth.resetManager();
        TestBluetooth.enableAdapter();
        device = TestBluetooth.device("00:11:22:33:44:66", "PeerLaptop");
        // Robolectric gives every device the same client socket: this is the peer's end of it.
        peer = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private ActivityController<ConnectDeviceActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectDeviceActivity.class)
                .putExtra("Device", device);
        return Robolectric.buildActivity(ConnectDeviceActivity.class, intent).setup();
    }

    @Test
    public void connectsTalksAndClosesTheSocketOnLeaving() throws Exception {
        // A blocked connect keeps the screen in its "Connecting to" state long enough to assert
        // it; unblocking lets the background connect finish.
        shadowOf(peer).blockConnect();
        ActivityController<ConnectDeviceActivity> controller = open();
        ConnectDeviceActivity activity = controller.get();
        assertEquals("Connecting to PeerLaptop", activity.getTitle().toString());
        shadowOf(peer).unblockConnect();
        TestBluetooth.idleUntil(() -> activity.getTitle().toString().equals("Connected to PeerLaptop"));
        assertEquals("Connected to PeerLaptop", activity.getTitle().toString());

        EditText input = activity.findViewById(R.id.et_client_tx_message);
        TextView transcript = activity.findViewById(R.id.tv_client_message);
        // After both lines the peer holds exactly "hello" and the transcript reads "hello\r\n", so
        // the empty second line adds nothing to either.
        TestBluetooth.typeLine(input, "hello");
        TestBluetooth.typeLine(input, "");
        assertEquals("hello", TestBluetooth.peerReceived(peer));
        assertEquals("hello\r\n", transcript.getText().toString());

        // The app's background reader picks up the fed bytes and posts them to the main looper,
        // hence the polling until "pong" shows.
        TestBluetooth.peerSends(peer, "pong");
        TestBluetooth.idleUntil(() -> transcript.getText().toString().endsWith("pong"));
        assertEquals("hello\r\npong", transcript.getText().toString());

        // Back only raises a confirmation dialog, which is left unanswered; the screen must not be
        // finishing yet.
        activity.onBackPressed();
        assertEquals("Are you sure you want to close the connection?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());

        // Tearing the screen down without answering the dialog must still close the socket and
        // leave the manager with no live client.
        controller.pause().stop().destroy();
        assertFalse(peer.isConnected());
        assertFalse(BluetoothManager.getInstance().isAliveClient());
    }

    @Test
    public void peerEndingTheStreamDisconnects() throws Exception {
        ConnectDeviceActivity activity = open().get();
        TestBluetooth.idleUntil(() -> activity.getTitle().toString().equals("Connected to PeerLaptop"));
        // Closing the feeder ends the app's input stream, as a peer hanging up would; the screen
        // should show "Disconnected..." and drop the client.
        shadowOf(peer).getInputStreamFeeder().close();
        TestBluetooth.idleUntil(() -> activity.getTitle().toString().equals("Disconnected..."));
        assertEquals("Disconnected...", activity.getTitle().toString());
        assertFalse(BluetoothManager.getInstance().isAliveClient());
    }

    @Test
    public void noConnectionWithinFiveSecondsClosesTheScreen() {
        // The connect never completes, so only the timeout can end the screen.
        shadowOf(peer).blockConnect();
        ConnectDeviceActivity activity = open().get();
        // The looper's clock moves by virtual time: at 4 s the screen is still open, and one more
        // second reaching 5 s brings the toast and finish.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Connection failed!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Releases the blocked connect so the background connect call can return after the test.
        shadowOf(peer).unblockConnect();
    }
}
