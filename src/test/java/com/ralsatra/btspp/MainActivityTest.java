/*
 * Checks MainActivity's start-up under Robolectric: the title and three controls, the
 * coarse-location permission request, the Bluetooth-enable request, and how refusing either one
 * finishes the screen. The last test enables the adapter and grants the permission before launch,
 * then checks the intents that the server and client buttons start. The earlier tests leave the
 * adapter in its default state, so launch always asks to enable it.
 */
package com.ralsatra.btspp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Job 1: start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshManager() throws Exception {
        // Clears a manager left by another test so its adapter does not carry over.
        TestBluetooth.resetManager();
    }

    @Test
    public void startsWithTitleAndButtonsAndAsksToEnableBluetooth() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Bluetooth SPP", activity.getTitle().toString());
        assertEquals("SPP server", ((Button) activity.findViewById(R.id.bt_spp_server)).getText().toString());
        assertEquals("SPP client", ((Button) activity.findViewById(R.id.bt_spp_client)).getText().toString());
        assertEquals("Light sensor", ((Switch) activity.findViewById(R.id.swLightSensor)).getText().toString());
        // The first permission of the most recent request must be coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Request BT enable", ShadowToast.getTextOfLatestToast());

        // The enable request is started for a result; cancelling it must finish the screen.
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAnAdapterSaysBluetoothIsNotSupported() {
        // With no adapter the screen shows the toast and still issues a request for a result,
        // which the test cancels to check that the screen finishes.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast("Does not support bluetooth"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptedEnableKeepsTheTaskAndOnlyADeniedPermissionClosesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Enable is accepted first, so any finishing seen below comes only from the permission
        // results.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};

        activity.onRequestPermissionsResult(11, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(11, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        // Clears the finishing flag that the denial set, so the next check shows on its own that
        // an empty grant array also closes the screen.
        shadow.resetIsFinishing();
        activity.onRequestPermissionsResult(11, permissions, new int[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverButtonCarriesTheLightSensorSwitchAndClientButtonOpensTheClient() {
        TestBluetooth.enableAdapter();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the adapter already on and the permission granted, launch starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        ((Switch) activity.findViewById(R.id.swLightSensor)).setChecked(true);
        // The switch state travels as the boolean extra "LightSensor"; the lookup defaults to
        // false, so true can only come from the extra.
        activity.findViewById(R.id.bt_spp_server).performClick();
        Intent server = shadowOf(activity).getNextStartedActivity();
        assertEquals(SppServerActivity.class.getName(), server.getComponent().getClassName());
        assertTrue(server.getBooleanExtra("LightSensor", false));

        activity.findViewById(R.id.bt_spp_client).performClick();
        assertEquals(SppClientActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
