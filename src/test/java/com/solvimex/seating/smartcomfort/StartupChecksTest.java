/*
 * Robolectric tests that each set one phone condition (location off, a permission denied,
 * Bluetooth off) after Phone.setUp and then open SearchActivity to check how the screen reacts.
 * Location and permissions are checked on resume. Bluetooth is checked both on resume and on a
 * touch press, and the search button must start no scan while it is off.
 */
package com.solvimex.seating.smartcomfort;

import static com.solvimex.seating.smartcomfort.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solvimex.seating.smartcomfort.Activity.PermissionsActivity;
import com.solvimex.seating.smartcomfort.Activity.SearchActivity;
import com.solvimex.seating.smartcomfort.Utils.BleManager.LHBleManager;
import com.solvimex.seating.smartcomfort.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The checks every screen (BaseActivity) runs on resume and on a touch press. */
@RunWith(RobolectricTestRunner.class)
public class StartupChecksTest {

    /**
     * The location switch is set after create but before start and resume, so the check on resume
     * already sees it off. Phone.settle runs the pending work that the tip's negative button
     * leaves.
     */
    @Test
    public void withLocationOffResumingShowsTheTip_andExitClosesTheScreen() {
        Phone.setUp(app());
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).create();
        SearchActivity search = controller.get();
        Phone.setLocation(search, false);
        controller.start().postCreate(null).resume().visible();
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals("We need open location to work.", ((TextView) tip.findViewById(android.R.id.message)).getText().toString());
        tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.settle();
        assertTrue(search.isFinishing());
    }

    /**
     * The denial of BLUETOOTH_CONNECT stays in place for the whole test, so the second
     * SearchActivity asks for the permission screen again, and only the result code it gets back
     * decides whether it finishes.
     */
    @Test
    public void withAPermissionMissingThePermissionScreenIsAsked_aDenialClosesTheScreen_aGrantDoesNot() {
        Phone.setUp(app());
        shadowOf(app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        SearchActivity denied = open(SearchActivity.class);
        ShadowActivity.IntentForResult asked = shadowOf(denied).getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), asked.intent.getComponent().getClassName());
        shadowOf(denied).receiveResult(asked.intent, PermissionsActivity.PERMISSIONS_DENIED, null);
        assertTrue(denied.isFinishing());

        SearchActivity granted = open(SearchActivity.class);
        asked = shadowOf(granted).getNextStartedActivityForResult();
        shadowOf(granted).receiveResult(asked.intent, PermissionsActivity.PERMISSIONS_GRANTED, null);
        assertFalse(granted.isFinishing());

        // the permission screen answers 0 only when every permission was granted
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, asked.intent).setup().get();
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        screen.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(PermissionsActivity.PERMISSIONS_DENIED, shadowOf(screen).getResultCode());
        screen = Robolectric.buildActivity(PermissionsActivity.class, asked.intent).setup().get();
        screen.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionsActivity.PERMISSIONS_GRANTED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withBluetoothOffResumeAndPressAskToEnableIt_andTheSearchButtonStartsNoScan() {
        Phone.setUp(app());
        Phone.setBluetooth(app(), false);
        SearchActivity search = open(SearchActivity.class);
        // Resuming with Bluetooth off already sends the system's enable request, before any touch.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(search).getNextStartedActivity().getAction());

        View button = search.findViewById(R.id.searchbtn);
        // The touch lands on the button's centre in window coordinates: at (20, 100) with a 200 by
        // 48 size, it lands at (120, 124).
        int[] at = new int[2];
        button.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f, 0);
            // The down event must return false from dispatchTouchEvent and start a second enable
            // request, so the press check runs on ACTION_DOWN. The up event's result is not
            // checked.
            boolean handled = search.dispatchTouchEvent(e);
            if (action == MotionEvent.ACTION_DOWN) {
                assertFalse(handled);
                Intent ask = shadowOf(search).getNextStartedActivity();
                assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
            }
        }
        Phone.settle();
        // After the touch no scan is running and the button stays enabled, so the press check does
        // not disable it.
        assertFalse(LHBleManager.getInstance().isScanning());
        assertTrue(button.isEnabled());

        // A direct click goes past touch dispatch to the button's own handler, which shows the
        // poweroff toast and still starts no scan.
        button.performClick();
        assertEquals("Bluetooth poweroff", toast());
        assertFalse(LHBleManager.getInstance().isScanning());
    }
}
