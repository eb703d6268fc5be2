package com.ralsatra.btspp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.lang.reflect.Field;

/** Test helpers around the process-wide BluetoothManager and Robolectric's adapter. */
final class TestBluetooth {
    private TestBluetooth() {
    }

    /** BluetoothManager keeps the adapter of the first test that touched it: start afresh. */
    static void resetManager() throws ReflectiveOperationException {
        Field instance = BluetoothManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static BluetoothAdapter enableAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }
}
