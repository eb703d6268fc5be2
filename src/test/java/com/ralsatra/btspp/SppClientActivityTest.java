/*
 * Checks SppClientActivity's list of paired devices: one row per bonded device, in the set's
 * iteration order, each showing its name, its address and an icon chosen from its device class. A
 * class without an icon of its own falls back to the generic Bluetooth icon. Tapping a row starts
 * ConnectDeviceActivity with that device in the "Device" extra, and a pause and resume re-reads
 * the bonded set.
 */
package com.ralsatra.btspp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** Job 5: the paired devices on the client screen. */
@RunWith(RobolectricTestRunner.class)
public class SppClientActivityTest {
    private BluetoothAdapter adapter;

    @Before
    public void freshManager() throws Exception {
        TestBluetooth.resetManager();
        adapter = TestBluetooth.enableAdapter();
    }

    @Test
    public void listsBondedDevicesWithClassIconsAndOpensTheTappedOne() {
        // A LinkedHashSet keeps insertion order, so each row can be checked by position.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(Arrays.asList(
                TestBluetooth.device("00:00:00:00:00:01", "Laptop", BluetoothClass.Device.COMPUTER_LAPTOP),
                TestBluetooth.device("00:00:00:00:00:02", "Phone", BluetoothClass.Device.PHONE_SMART),
                TestBluetooth.device("00:00:00:00:00:03", "Robot", BluetoothClass.Device.TOY_ROBOT)));
        shadowOf(adapter).setBondedDevices(bonded);
        ActivityController<SppClientActivity> controller = Robolectric.buildActivity(SppClientActivity.class).setup();
        SppClientActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.lv_paired_devices);

        assertEquals("Bluetooth SPP Client", activity.getTitle().toString());
        assertEquals(3, list.getCount());
        // The icon follows the device class: a laptop gets ic_laptop, a smartphone ic_phone, and a
        // toy robot ic_toy.
        assertEquals("Laptop 00:00:00:00:00:01 ic_laptop", TestBluetooth.row(list, 0));
        assertEquals("Phone 00:00:00:00:00:02 ic_phone", TestBluetooth.row(list, 1));
        assertEquals("Robot 00:00:00:00:00:03 ic_toy", TestBluetooth.row(list, 2));

        // Position 1 is the phone, so the started intent must carry address 00:00:00:00:00:02.
        shadowOf(list).performItemClick(1);
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectDeviceActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("00:00:00:00:00:02",
                ((BluetoothDevice) connect.getParcelableExtra("Device")).getAddress());

        // The fourth device is added after the screen is built, so it shows only if resuming
        // rebuilds the list; the list view is looked up again in case it was replaced.
        bonded.add(TestBluetooth.device("00:00:00:00:00:04", "Scale", BluetoothClass.Device.HEALTH_WEIGHING));
        shadowOf(adapter).setBondedDevices(bonded);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        list = activity.findViewById(R.id.lv_paired_devices);
        assertEquals(4, list.getCount());
        assertEquals("Scale 00:00:00:00:00:04 ic_health", TestBluetooth.row(list, 3));
    }

    @Test
    public void aClassWithNoIconOfItsOwnGetsTheGenericOne() {
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                TestBluetooth.device("00:00:00:00:00:05", "Odd", BluetoothClass.Device.Major.UNCATEGORIZED))));
        SppClientActivity activity = Robolectric.buildActivity(SppClientActivity.class).setup().get();
        assertEquals("Odd 00:00:00:00:00:05 ic_bluetooth", TestBluetooth.row(activity.findViewById(R.id.lv_paired_devices), 0));
    }
}
