/*
 * Robolectric tests that drive the settings screen and the self-check screen through the Flow
 * helpers, with FakeSofa devices answering the app's frames. Time moves only when Phone.run or
 * Phone.settle is called, so each assertion sits after the wait that the behaviour it checks
 * needs. The first test follows every settings button and the timed reconnect. The second runs
 * self-checks on a loveseat's right seat and then on a single sofa picked from the grid, and the
 * third runs one on a dropped link. The SofaBleManager singleton carries state across tests, so
 * tearDown calls Phone.reset after each one.
 */
package com.solvimex.seating.smartcomfort;

import static com.solvimex.seating.smartcomfort.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solvimex.seating.smartcomfort.Activity.CheckActivity;
import com.solvimex.seating.smartcomfort.Activity.FunctionActivity;
import com.solvimex.seating.smartcomfort.Activity.LayoutActivity;
import com.solvimex.seating.smartcomfort.Activity.SearchActivity;
import com.solvimex.seating.smartcomfort.Activity.SettingsActivity;
import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.Model.SofaGroupModel;
import com.solvimex.seating.smartcomfort.Views.SofaLayoutGridView;
import com.solvimex.seating.smartcomfort.host.FakeSofa;
import com.solvimex.seating.smartcomfort.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsCheckTest {
    /**
     * Both task flags together: assertions AND an intent's flags with this mask and compare, so
     * the check passes only when both flags are set, whatever other flags the intent carries.
     */
    private static final int NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    /**
     * Shared singleton, read after the screens have run to check which sofa and seat the app keeps
     * selected.
     */
    private final SofaBleManager manager = SofaBleManager.getInstance();

    @After
    public void tearDown() {
        Phone.reset();
    }

    /**
     * The press and the release go in as two separate steps. The cast throws ClassCastException if
     * the activity that follow returns is not the settings screen.
     */
    private static SettingsActivity settings(FunctionActivity function) {
        press(function.findViewById(R.id.settingbtn));
        release(function.findViewById(R.id.settingbtn));
        return (SettingsActivity) follow(function);
    }

    @Test
    public void settingsButtonsLeadWhereTheySay_reconnectDropsEveryLinkAndSearchesAgain() {
        List<FakeSofa> sofas = sofas(FakeSofa.SINGLE, FakeSofa.LOVESEAT);
        SettingsActivity settings = settings(controls(sofas, sofas.get(0), 0));

        tap(settings.findViewById(R.id.scenebtn));
        Intent scene = shadowOf(settings).getNextStartedActivity();
        assertEquals(LayoutActivity.class.getName(), scene.getComponent().getClassName());
        assertEquals(NEW_TASK, scene.getFlags() & NEW_TASK);
        assertTrue(settings.isFinishing());

        settings = open(SettingsActivity.class);
        tap(settings.findViewById(R.id.reportbtn));
        assertEquals(CheckActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The instruction button starts no app screen; it asks the system to view a fixed web
        // address.
        tap(settings.findViewById(R.id.instructionbtn));
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://furniture-maker.example/app/instructions/", web.getDataString());
        tap(settings.findViewById(R.id.settingbackbtn));
        assertTrue(settings.isFinishing());

        settings = open(SettingsActivity.class);
        // Reconnect is checked in two steps. After 500 ms every sofa's link is down and a dialog
        // is showing, but nothing has been started. After another 1100 ms (1600 ms in all), the
        // search screen starts on a cleared task and the dialog has closed.
        tap(settings.findViewById(R.id.reconnectbtn));
        Phone.run(500);
        for (FakeSofa sofa : sofas) {
            assertFalse(sofa.isLinked());
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(settings).getNextStartedActivity());
        Phone.run(1100);
        Intent search = shadowOf(settings).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(NEW_TASK, search.getFlags() & NEW_TASK);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Text the check screen shows for its latest self-check.
     */
    private static String result(CheckActivity check) {
        return ((TextView) check.findViewById(R.id.checkresultext)).getText().toString();
    }

    @Test
    public void selfCheckReportsTheSeatsMotors_aLockedSeat_aTimeout_andAnotherSeatFromTheGrid() {
        // Both sofas are built with the same rssi of -50.
        FakeSofa love = sofa(FakeSofa.LOVESEAT, -50), single = sofa(FakeSofa.SINGLE, -50);
        FunctionActivity function = controls(Arrays.asList(love, single), love, 1);
        SettingsActivity settings = settings(function);
        tap(settings.findViewById(R.id.reportbtn));
        ActivityController<CheckActivity> controller = Robolectric.buildActivity(CheckActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        CheckActivity check = controller.get();
        Phone.settle();
        SofaLayoutGridView grid = check.findViewById(R.id.checkSofaLayout);
        SofaGroupModel loveGroup = group(love);
        // The grid's views follow the order of coordinate group 0, so the loveseat's index there
        // finds its view.
        int l = manager.getSofaCoordinateGroup(0).indexOf(loveGroup);
        assertTrue(grid.getSofaView(l).findViewById(R.id.loveseatrightbtn).isSelected());
        assertFalse(grid.getSofaView(l).findViewById(R.id.loveseatleftbtn).isSelected());

        // Lumbar is motors index 2. FakeSofa answers code 0x0104 with 0x80|0x40|0x20 = 0xE0,
        // leaving bit 0x10 clear, so the report shows LumbarMotor as disconnected.
        love.seats[1].motorConnected[2] = false;
        int from = love.received.size();
        check.findViewById(R.id.checkbtn).performClick();
        Phone.run(500);
        // The frame ends with tag 02 (seats[1], the right seat), length 04, code 0104 and four
        // payload bytes, in FakeSofa's layout.
        assertTrue(framesSince(love, from).get(0).endsWith("0204010402020202"));
        assertEquals("Power isConnected\nHeadMotor isConnected\nRecliningMotor isConnected\nLumbarMotor isDisconnected", result(check));

        // A locked seat i sets bit 0x80 >> i in the answer's flag byte. For seat 1 that gives
        // 0x03|0x40 = 0x43, and the app reports the lock instead of the motors.
        love.seats[1].locked = true;
        check.findViewById(R.id.checkbtn).performClick();
        Phone.run(500);
        assertEquals("The sofa has been locked.\nPlease try again after unlocking it", result(check));

        // With answers off, the app's dialog opens at once and closes when the 4200 ms wait ends
        // with a Timeout toast.
        love.setAnswering(false);
        check.findViewById(R.id.checkbtn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Phone.run(4200);
        assertEquals("Timeout", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        int s = manager.getSofaCoordinateGroup(0).indexOf(group(single));
        // The tap goes through the window's touch dispatch, unlike the performClick calls on the
        // check button.
        tapInWindow(check, grid.getSofaView(s).findViewById(R.id.singleSofaBtn));
        // Head is motors index 0, so the answer is 0x80|0x20|0x10 = 0xB0 and only HeadMotor is
        // reported as disconnected. The frame below carries tag 01 for seats[0].
        single.seats[0].motorConnected[0] = false;
        from = single.received.size();
        check.findViewById(R.id.checkbtn).performClick();
        Phone.run(500);
        assertTrue(framesSince(single, from).get(0).endsWith("0104010402020202"));
        assertEquals("Power isConnected\nHeadMotor isDisconnected\nRecliningMotor isConnected\nLumbarMotor isConnected", result(check));

        check.findViewById(R.id.checkbackbtn).performClick();
        assertTrue(check.isFinishing());
        // After pause and stop, the selection must be the loveseat and position 1 again, so the
        // single sofa picked in the check grid does not outlast this screen.
        controller.pause().stop();
        assertEquals(loveGroup, manager.getSelectSofa());
        assertEquals(1, manager.getSelectPosition());
    }

    @Test
    public void selfCheckOnADisconnectedSofaReconnectsIt() {
        FakeSofa sofa = sofa(FakeSofa.SINGLE, -50);
        SettingsActivity settings = settings(controls(Arrays.asList(sofa), sofa, 0));
        tap(settings.findViewById(R.id.reportbtn));
        CheckActivity check = (CheckActivity) follow(settings);
        // The link is dropped after the check screen is open, and the 500 ms run lets the app
        // handle the disconnection before the check button is pressed.
        sofa.dropLink();
        Phone.run(500);
        check.findViewById(R.id.checkbtn).performClick();
        assertEquals("Device not connect", toast());
        // The tap that failed also starts a reconnection, which completes within 2000 ms and shows
        // a success toast.
        Phone.run(2000);
        assertTrue(sofa.isLinked());
        assertTrue(ShadowToast.showedToast("Device connect success"));
        int from = sofa.received.size();
        check.findViewById(R.id.checkbtn).performClick();
        Phone.run(500);
        assertTrue(result(check).startsWith("Power isConnected"));
        // Once the link is back, a single check sends exactly one frame.
        assertEquals(1, framesSince(sofa, from).size());
    }
}
