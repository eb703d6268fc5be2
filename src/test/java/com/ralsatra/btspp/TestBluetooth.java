/*
 * Shared helpers for the screen tests. They clear the singleton BluetoothManager by reflection and
 * enable Robolectric's default adapter. They also build named devices with classes, read list rows
 * back as text, and read private fields. To drive the screens, they pump the main looper until a
 * condition holds and type lines followed by Enter. They play the remote end of a Robolectric
 * socket through its output sink and input feeder. Call resetManager at the start of each test,
 * before anything builds the manager.
 */
package com.ralsatra.btspp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Test helpers around the process-wide BluetoothManager and Robolectric's adapter. */
final class TestBluetooth {
    private TestBluetooth() {
    }

    /** BluetoothManager keeps the adapter of the first test that touched it: start afresh. */
    static void resetManager() throws ReflectiveOperationException {
        // The static field must be named "instance"; if it is renamed, every test fails here with
        // NoSuchFieldException.
        Field instance = BluetoothManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static BluetoothAdapter enableAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    static BluetoothDevice device(String address, String name) {
        // The name is set on the shadow, so the screens see it through getName.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    static BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = device(address, name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    /** The row's name, address and icon resource, as the list shows them. */
    static String row(ListView list, int position) {
        // populateItems lays out the adapter's rows as list children, so getChildAt(position)
        // finds one; the icon part is the name of the resource the drawable was made from, for
        // example ic_laptop.
        shadowOf(list).populateItems();
        View row = list.getChildAt(position);
        ImageView icon = row.findViewById(R.id.iv_device_class);
        return ((TextView) row.findViewById(R.id.tv_paried_dev_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_paried_dev_addr)).getText() + " "
                + list.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** Field NAME of OWNER, which may be private to the app's code. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's runtime class, not its superclasses, so the
        // field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Background threads post to the paused main looper: run it until CONDITION holds (5 s at most). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so a condition that already holds costs no
        // sleep; otherwise up to 500 rounds of 10 ms each, about 5 s. It returns silently on
        // timeout, so callers assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Types LINE and presses Enter, as a user at the keyboard would. */
    static void typeLine(EditText editText, String line) {
        editText.setText(line);
        // Sends a full key press, then drains the looper so any work the key handling posts has
        // run.
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    /** What the app has written to SOCKET so far, as the remote peer reads it. */
    static String peerReceived(BluetoothSocket socket) throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // available() sizes the buffer to the bytes written but not yet read; reading consumes
        // them, so a later call returns only newer writes. A read of -1 at end of stream is
        // clamped to 0, giving an empty string.
        byte[] bytes = new byte[sink.available()];
        int read = sink.read(bytes, 0, bytes.length);
        return new String(bytes, 0, Math.max(read, 0), StandardCharsets.UTF_8);
    }

    /** Sends TEXT from the remote peer to the app. */
    static void peerSends(BluetoothSocket socket, String text) throws IOException {
        // The flush pushes the bytes through to the stream the app's reader is blocked on.
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
        shadowOf(socket).getInputStreamFeeder().flush();
    }
}
