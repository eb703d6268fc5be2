/*
 * Checks ScanDevicesActivity as the client screen's scan menu item opens it. Discovery starts on
 * launch, and the progress bar follows the discovery-started and discovery-finished broadcasts.
 * Found devices are listed once each, with devices already bonded left out. Stop and refresh
 * switch discovery off and on, and a new discovery empties the list. Tapping a row bonds its
 * device, and the bond-state broadcast is logged. The second test expects a toast when a scan
 * cannot start.
 */
package com.ralsatra.btspp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Job 6: scan and pair, from the client screen's options menu. */
@RunWith(RobolectricTestRunner.class)
public class ScanDevicesActivityTest {

    @Before
    public void freshManager() throws Exception {
        TestBluetooth.resetManager();
    }

    /**
     * Broadcasts through the application and drains the main looper so the screen's receiver has
     * run before the next assertion; a null device sends the intent without EXTRA_DEVICE.
     */
    private static void broadcast(String action, BluetoothDevice device) {
        Intent intent = new Intent(action);
        if (device != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scanListsNewDevicesOnceAndPairsTheTappedOne() {
        BluetoothAdapter adapter = TestBluetooth.enableAdapter();
        BluetoothDevice bonded = TestBluetooth.device("00:00:00:00:00:01", "Paired", BluetoothClass.Device.PHONE_SMART);
        // Registering the device as bonded is what lets its later ACTION_FOUND be recognised as
        // already paired.
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        SppClientActivity client = Robolectric.buildActivity(SppClientActivity.class).setup().get();
        shadowOf(client).clickMenuItem(R.id.menu_scan);
        Intent scan = shadowOf(client).getNextStartedActivity();
        assertEquals(ScanDevicesActivity.class.getName(), scan.getComponent().getClassName());

        ScanDevicesActivity activity = Robolectric.buildActivity(ScanDevicesActivity.class, scan).setup().get();
        assertTrue(adapter.isDiscovering());
        View progress = activity.findViewById(R.id.pbScanningDevices);
        ListView list = activity.findViewById(R.id.lv_scanned_devices);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        assertEquals(View.VISIBLE, progress.getVisibility());

        BluetoothDevice found = TestBluetooth.device("00:00:00:00:00:02", "Headset", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
        // Three found broadcasts give one row: the repeat of the headset is dropped and the bonded
        // phone is excluded.
        broadcast(BluetoothDevice.ACTION_FOUND, found);
        broadcast(BluetoothDevice.ACTION_FOUND, found);
        broadcast(BluetoothDevice.ACTION_FOUND, bonded);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(1, list.getCount());
        assertEquals("Headset 00:00:00:00:00:02 ic_headset", TestBluetooth.row(list, 0));

        // Stop cancels discovery; refresh restarts it, and the following started broadcast must
        // empty the list.
        activity.findViewById(R.id.btScanStop).performClick();
        assertFalse(adapter.isDiscovering());
        activity.findViewById(R.id.btScanRefresh).performClick();
        assertTrue(adapter.isDiscovering());
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        assertEquals(0, list.getCount());
        broadcast(BluetoothDevice.ACTION_FOUND, found);

        // With setCreatedBond(true) the row tap leaves the device BOND_BONDED, and the bond-state
        // broadcast then makes the screen log "Headset paired" under its tag.
        shadowOf(found).setCreatedBond(true);
        shadowOf(list).performItemClick(0);
        assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found);
        assertTrue(ShadowLog.getLogsForTag("SCANSPPBT").stream().anyMatch(log -> log.msg.equals("Headset paired")));
    }

    @Test
    public void aScanThatCannotStartSaysSo() {
        // The adapter is not enabled in this test, so discovery cannot start; the toast is checked
        // once the screen is destroyed.
        Robolectric.buildActivity(ScanDevicesActivity.class).setup().destroy();
        assertEquals("Bluetooth device scan failed", ShadowToast.getTextOfLatestToast());
    }
}
