/*
 * Drives the control screen (FunctionActivity) through Flow's touch helpers against FakeSofa
 * devices, then reads back what each sofa received and its seat state. Each test connects sofas,
 * opens the controls on one seat, acts on buttons, pages or the seat picker, and checks both the
 * screen (backgrounds, enabled state, alpha, selection, toasts) and the frames sent. Frames are
 * reduced by code to a short "pair:command" string. The SofaBleManager singleton carries the
 * selection through a test, and Phone.reset runs after every test.
 */
package com.solvimex.seating.smartcomfort;

import static com.solvimex.seating.smartcomfort.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.solvimex.seating.smartcomfort.Activity.FunctionActivity;
import com.solvimex.seating.smartcomfort.Activity.LayoutActivity;
import com.solvimex.seating.smartcomfort.Activity.SettingsActivity;
import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.Model.SofaGroupModel;
import com.solvimex.seating.smartcomfort.Views.LoveSeatView;
import com.solvimex.seating.smartcomfort.Views.SingleSofaView;
import com.solvimex.seating.smartcomfort.Views.SofaLayoutGridView;
import com.solvimex.seating.smartcomfort.Views.SofaView;
import com.solvimex.seating.smartcomfort.Views.ThresofaNoMidView;
import com.solvimex.seating.smartcomfort.host.FakeSofa;
import com.solvimex.seating.smartcomfort.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The control screen, opened from a layout page with a connected sofa's seat selected. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ControlTest {
    /**
     * A process-wide singleton, so the selection it reports is whatever the screens set, read
     * without going through any view.
     */
    private final SofaBleManager manager = SofaBleManager.getInstance();

    @After
    public void tearDown() {
        // Runs after every test; Flow.sofa gives each new sofa an address not used before, so
        // group lookups never match a sofa of an earlier test.
        Phone.reset();
    }

    /**
     * Gives the drawable resource the view's background was created from, so a test can tell which
     * state picture (headstate02 or headstate00, say) an area shows.
     */
    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Whether the seat button's selector shows the picture it gives for the state alone. */
    private static boolean drawnAs(View seat, int state) {
        // The selector's current picture is compared with the one it holds for a state set
        // containing only the given state. This tells whether the seat button is drawn as selected
        // or as pressed.
        android.graphics.drawable.StateListDrawable pictures = (android.graphics.drawable.StateListDrawable) seat.getBackground();
        return pictures.getCurrent() == pictures.getStateDrawable(pictures.findStateDrawableIndex(new int[]{state}));
    }

    private static SofaView header(FunctionActivity function) {
        // Takes the first SofaView child of the header bar. It returns null when there is none, so
        // the instanceof checks then fail instead of throwing.
        ViewGroup bar = function.findViewById(R.id.functionheader);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof SofaView) {
                return (SofaView) bar.getChildAt(i);
            }
        }
        return null;
    }

    private static String code(String frame) {
        // Keeps two fields of a frame's hex: the pair at index 6 and the four digits from index
        // 10. A frame whose hex from index 6 reads 01060105323232323232 gives "01:0105". In these
        // tests the pair is 01 when seat 0 is driven and 02 when seat 1 is.
        return frame.substring(6, 8) + ":" + frame.substring(10, 14);
    }

    /**
     * Callers pass from as sofa.received.size() taken just before acting, so only that action's
     * frames are reduced, in the order received.
     */
    private static List<String> codesSince(FakeSofa sofa, int from) {
        List<String> codes = new java.util.ArrayList<>();
        for (String f : framesSince(sofa, from)) {
            codes.add(code(f));
        }
        return codes;
    }

    @Test
    public void eachMotorButtonDrivesTheSeatWhileHeldAndStopsOnRelease_homeLikewise() {
        // A loveseat with the controls opened on seat 1, its right seat, so every expected code
        // starts with 02.
        FakeSofa sofa = sofa(FakeSofa.LOVESEAT, -50);
        FunctionActivity function = controls(Arrays.asList(sofa), sofa, 1);
        // Each row holds the button, the command it must send, the area view whose picture
        // changes, the picture while held and the picture after release.
        int[][] buttons = {
                {R.id.headupbtn, 0x0201, R.id.headArea, R.drawable.headstate02, R.drawable.headstate00},
                {R.id.headdownbtn, 0x0202, R.id.headArea, R.drawable.headstate01, R.drawable.headstate00},
                {R.id.recliningupbtn, 0x0203, R.id.recliningArea, R.drawable.recliningstate02, R.drawable.recliningstate00},
                {R.id.recliningdownbtn, 0x0204, R.id.recliningArea, R.drawable.recliningstate01, R.drawable.recliningstate00},
                {R.id.lumbarupbtn, 0x0205, R.id.lumbarArea, R.drawable.lumbarstate01, R.drawable.lumbarstate00},
                {R.id.lumbardownbtn, 0x0206, R.id.lumbarArea, R.drawable.lumbarstate02, R.drawable.lumbarstate00}};
        for (int[] b : buttons) {
            // Commands come in up/down pairs from 0x0201, so the motor index is the pair number:
            // 0x0203 gives (0x0203 - 0x0201) / 2 = 1, the motor the reclining buttons drive, and
            // 0x0206 gives 2.
            int motor = (b[1] - 0x0201) / 2;
            int before = sofa.seats[1].motors[motor];
            int from = sofa.received.size();
            View button = function.findViewById(b[0]);
            // An 800 ms hold must yield at least two command frames before the stop, since at
            // least three codes are required with the stop last.
            press(button);
            Phone.run(800);
            assertEquals(b[3], background(function.findViewById(b[2])));
            release(button);
            Phone.run(500);
            assertEquals(b[4], background(function.findViewById(b[2])));
            List<String> codes = codesSince(sofa, from);
            assertTrue(codes.size() >= 3);
            // Every code but the last must be the button's own command; the last must be the stop,
            // 0200.
            for (String c : codes.subList(0, codes.size() - 1)) {
                assertEquals(String.format("02:%04X", b[1]), c);
            }
            assertEquals("02:0200", codes.get(codes.size() - 1));
            int after = sofa.seats[1].motors[motor];
            // Odd commands, the up buttons, must raise the motor value and even ones lower it:
            // 0x0201 & 1 is 1, 0x0202 & 1 is 0.
            assertTrue((b[1] & 1) == 1 ? after > before : after < before);
        }
        // Gives seat 1's first motor a non-zero value so the home button has a position to undo.
        sofa.seats[1].motors[0] = 5;
        int from = sofa.received.size();
        hold(function.findViewById(R.id.homebtn), 300);
        // Home sends its command once, then the stop; all three of seat 1's motors must end at
        // zero, and seat 0 must stay untouched.
        assertEquals(Arrays.asList("02:0210", "02:0200"), codesSince(sofa, from));
        assertArrayEquals(new int[]{0, 0, 0}, sofa.seats[1].motors);
        assertEquals(0, sofa.seats[0].motors[0]);
    }

    @Test
    public void memoryTapRecalls_aTwoSecondHoldSavesFirst_aLaterRecallBringsTheMotorsBack() {
        // A single sofa on seat 0, so every code here starts with 01.
        FakeSofa sofa = sofa(FakeSofa.SINGLE, -50);
        FunctionActivity function = controls(Arrays.asList(sofa), sofa, 0);
        int from = sofa.received.size();
        tap(function.findViewById(R.id.memory1btn));
        Phone.run(500);
        // A short tap on memory 1 is expected to send 0220 then 0221 and nothing else.
        assertEquals(Arrays.asList("01:0220", "01:0221"), codesSince(sofa, from));

        // Moves the head first so the position saved next differs from the starting one.
        hold(function.findViewById(R.id.headupbtn), 800);
        int[] saved = sofa.seats[0].motors.clone();
        from = sofa.received.size();
        hold(function.findViewById(R.id.memory2btn), 2200);
        // A hold past two seconds sends 0220, then the save 0232, then 0222, and shows the save
        // toast.
        assertEquals(Arrays.asList("01:0220", "01:0232", "01:0222"), codesSince(sofa, from));
        assertEquals("Memory position save success", toast());

        hold(function.findViewById(R.id.headdownbtn), 1000);
        // The head moved down, so the motors no longer match the saved values.
        assertFalse(Arrays.equals(saved, sofa.seats[0].motors));
        tap(function.findViewById(R.id.memory2btn));
        Phone.run(500);
        // A later tap on memory 2 must bring every motor back to exactly the saved values.
        assertArrayEquals(saved, sofa.seats[0].motors);
    }

    @Test
    public void lockDimsAndDisablesTheControls_lightPageFollows_unlockBringsThemBack() {
        FakeSofa sofa = sofa(FakeSofa.SINGLE, -50);
        FunctionActivity function = controls(Arrays.asList(sofa), sofa, 0);
        int from = sofa.received.size();
        tap(function.findViewById(R.id.lockbtn));
        Phone.run(500);
        // The whole lock frame from index 6 is compared, not just its command.
        assertEquals(framesSince(sofa, from).get(0).substring(6), "01060105323232323232");
        assertTrue(sofa.seats[0].locked);
        // Locking must disable every motor, memory and home button and dim each to half alpha. The
        // lock button itself stays usable and shows selected.
        int[] motorControls = {R.id.headupbtn, R.id.headdownbtn, R.id.recliningupbtn, R.id.recliningdownbtn,
                R.id.lumbarupbtn, R.id.lumbardownbtn, R.id.memory1btn, R.id.memory2btn, R.id.homebtn};
        for (int id : motorControls) {
            assertFalse(function.findViewById(id).isEnabled());
            assertEquals(0.5f, function.findViewById(id).getAlpha(), 0.01);
        }
        assertTrue(function.findViewById(R.id.lockbtn).isSelected());
        ViewPager pager = function.findViewById(R.id.functionviewpager);
        // The light page, position 1, must also follow the lock: its switch is disabled.
        pager.setCurrentItem(1, false);
        Phone.run(300);
        assertFalse(function.findViewById(R.id.lightswitchbtn).isEnabled());

        pager.setCurrentItem(0, false);
        Phone.run(300);
        from = sofa.received.size();
        tap(function.findViewById(R.id.lockbtn));
        Phone.run(500);
        // Unlocking is expected to send 0106 as its first frame.
        assertEquals("01:0106", code(framesSince(sofa, from).get(0)));
        assertFalse(sofa.seats[0].locked);
        for (int id : motorControls) {
            assertTrue(function.findViewById(id).isEnabled());
        }
        assertFalse(function.findViewById(R.id.lockbtn).isSelected());
        pager.setCurrentItem(1, false);
        Phone.run(300);
        // The light switch comes back enabled once the lock is off.
        assertTrue(function.findViewById(R.id.lightswitchbtn).isEnabled());
    }

    /** A drag of the bar's thumb to the given share of its width, released there. */
    private static void drag(SeekBar bar, float share) {
        // The target x is the left padding plus the share of the track width: share 0 lands at the
        // start of the track, 0.5 at its middle.
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // The down event lands at 90% of the width for a target in the left half and at 10%
        // otherwise, so the thumb always has to travel to reach x.
        for (Object[] step : new Object[][]{{MotionEvent.ACTION_DOWN, (share < 0.5f ? 0.9f : 0.1f) * bar.getWidth()}, {MotionEvent.ACTION_MOVE, x}, {MotionEvent.ACTION_UP, x}}) {
            MotionEvent e = MotionEvent.obtain(now, now, (Integer) step[0], (Float) step[1], y, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
        Phone.run(400);
    }

    /**
     * Shared check for the light and cup pages. hi is the lamp's command byte, timers are the 15,
     * 30, 45 and 60 minute buttons in that order, and groupWide selects whether settings land on
     * the sofa's light fields or on seat 1's cup fields.
     */
    private void lampPage(int page, int switchId, int[] timers, int barId, int hi, boolean groupWide) {
        FakeSofa sofa = sofa(FakeSofa.LOVESEAT, -50);
        // Both lamps start on at brightness 70, so the page has to show the sofa's state rather
        // than its defaults.
        sofa.lightOn = true;
        sofa.lightBrightness = 70;
        sofa.seats[1].cupOn = true;
        sofa.seats[1].cupBrightness = 70;
        FunctionActivity function = controls(Arrays.asList(sofa), sofa, 1);
        ViewPager pager = function.findViewById(R.id.functionviewpager);
        int from = sofa.received.size();
        pager.setCurrentItem(page, false);
        Phone.run(500);
        // Showing the page must query the lamp: with hi 0x03 the code 02:0301 must appear, with hi
        // 0x05 it is 02:0501.
        assertTrue(codesSince(sofa, from).contains(String.format("02:%02X01", hi)));
        View lamp = function.findViewById(switchId);
        SeekBar bar = function.findViewById(barId);
        assertTrue(lamp.isSelected());
        assertEquals(70, bar.getProgress());

        // timers[1] is the 30 minute button; after the tap it must be selected, and a delay of 30
        // must be stored on the sofa.
        tap(function.findViewById(timers[1]));
        Phone.run(500);
        assertTrue(function.findViewById(timers[1]).isSelected());
        assertEquals(30, groupWide ? sofa.lightDelay : sofa.seats[1].cupDelay);
        // A drag to the very start is expected to store 4, not 0.
        drag(bar, 0f);
        assertEquals(4, groupWide ? sofa.lightBrightness : sofa.seats[1].cupBrightness);
        drag(bar, 0.5f);
        // A drag to the middle must store exactly the bar's progress, and that progress must be
        // above 30.
        assertEquals(bar.getProgress(), groupWide ? sofa.lightBrightness : sofa.seats[1].cupBrightness);
        assertTrue(bar.getProgress() > 30);

        from = sofa.received.size();
        // A touch the system cancels must send nothing and leave the switch at full alpha.
        cancel(lamp);
        Phone.run(500);
        assertTrue(codesSince(sofa, from).isEmpty());
        assertEquals(1f, lamp.getAlpha(), 0f);
        tap(lamp);
        Phone.run(500);
        // A tap switches the lamp off: the first code is 02:0303 for the light or 02:0503 for the
        // cup. The switch is then deselected, and all timers and the bar are disabled.
        assertEquals(String.format("02:%02X03", hi), codesSince(sofa, from).get(0));
        assertFalse(lamp.isSelected());
        for (int id : timers) {
            assertFalse(function.findViewById(id).isEnabled());
        }
        assertFalse(bar.isEnabled());
        // A second tap turns the lamp back on and re-enables the timers.
        tap(lamp);
        Phone.run(500);
        assertTrue(lamp.isSelected());
        assertTrue(function.findViewById(timers[0]).isEnabled());
        // For the cup, seat 0's lamp must stay off with no delay, because the page acts only on
        // the selected seat.
        if (!groupWide) {
            assertFalse(sofa.seats[0].cupOn);
            assertEquals(0, sofa.seats[0].cupDelay);
        }
    }

    @Test
    public void lightPageSwitchesTimesAndDims() {
        // The light page sits at position 1 and its settings apply to the whole sofa.
        lampPage(1, R.id.lightswitchbtn, new int[]{R.id.light15minbtn, R.id.light30minbtn, R.id.light45minbtn, R.id.light60minbtn},
                R.id.lightbrightnessbar, 0x03, true);
    }

    @Test
    public void cupPageDoesTheSameForTheSelectedSeatOnly() {
        // The cup page sits at position 2 and acts on seat 1 only.
        lampPage(2, R.id.cupswitchbtn, new int[]{R.id.cup15minbtn, R.id.cup30minbtn, R.id.cup45minbtn, R.id.cup60mintbn},
                R.id.cupbrightnessbar, 0x05, false);
    }

    @Test
    public void pickingSeatsAndSofas_theHeaderAndPagesFollow_backClosesTheOverlayFirst() {
        // Three sofas, with the controls opened on the loveseat's seat 0; its header is a
        // LoveSeatView and it has three pages, cup included.
        FakeSofa love = sofa(FakeSofa.LOVESEAT, -50), single = sofa(FakeSofa.SINGLE, -50), three = sofa(FakeSofa.THREE_SEAT, -50);
        FunctionActivity function = controls(Arrays.asList(love, single, three), love, 0);
        ViewPager pager = function.findViewById(R.id.functionviewpager);
        assertTrue(header(function) instanceof LoveSeatView);
        assertEquals(3, pager.getAdapter().getCount());

        View chosen = header(function).findViewById(R.id.loveseatleftbtn), other = header(function).findViewById(R.id.loveseatrightbtn);
        // Taps go through the window, as a finger would, so the header's own touch handling
        // decides the selection.
        tapInWindow(function, chosen);
        assertTrue(drawnAs(chosen, android.R.attr.state_selected));
        Phone.run(600);
        // While the finger is down on the other seat, that seat shows its pressed picture; lifting
        // it moves the selection there.
        float[] at = centre(other);
        finger(function, MotionEvent.ACTION_DOWN, at[0], at[1]);
        assertTrue(drawnAs(other, android.R.attr.state_pressed));
        finger(function, MotionEvent.ACTION_UP, at[0], at[1]);
        Phone.settle();
        // Position 1 is now selected, so memory 1 is expected to go to seat 1 as 02:0220.
        assertEquals(1, manager.getSelectPosition());
        assertTrue(drawnAs(other, android.R.attr.state_selected));
        int from = love.received.size();
        tap(function.findViewById(R.id.memory1btn));
        Phone.run(400);
        assertEquals("02:0220", codesSince(love, from).get(0));

        View layoutBtn = function.findViewById(R.id.layoutbtn);
        // The layout button opens the overlay grid of layout 0 over the controls.
        tap(layoutBtn);
        assertEquals(View.VISIBLE, function.findViewById(R.id.functionSofagridbackground).getVisibility());
        SofaLayoutGridView grid = function.findViewById(R.id.functionSofaGrid);
        // Each pick gives the sofa, the seat, the header class expected and the page count: two
        // pages for the single sofa and for the three-seat's seat 2, three again for the loveseat.
        Object[][] picks = {{single, 0, SingleSofaView.class, 2}, {three, 2, ThresofaNoMidView.class, 2}, {love, 0, LoveSeatView.class, 3}};
        for (Object[] pick : picks) {
            FakeSofa sofa = (FakeSofa) pick[0];
            int seat = (Integer) pick[1];
            // The overlay grid's views follow the order of coordinate group 0, so the sofa's index
            // is looked up in that group.
            SofaView view = grid.getSofaView(manager.getSofaCoordinateGroup(0).indexOf(group(sofa)));
            tapInWindow(function, view.findViewById(seatButton(sofa.type, seat)));
            Phone.run(300);
            assertEquals(group(sofa), manager.getSelectSofa());
            assertEquals(seat, manager.getSelectPosition());
            assertTrue(((Class<?>) pick[2]).isInstance(header(function)));
            assertEquals(pick[3], pager.getAdapter().getCount());
        }
        // A tap on the dropped single sofa in the overlay must reconnect it within 2500 ms and
        // leave it selected with two pages.
        single.dropLink();
        Phone.run(500);
        tapInWindow(function, grid.getSofaView(manager.getSofaCoordinateGroup(0).indexOf(group(single))).findViewById(R.id.singleSofaBtn));
        Phone.run(2500);
        assertTrue(single.isLinked());
        assertEquals(2, pager.getAdapter().getCount());
        Phone.run(600);
        // The loveseat's view is looked up again after the reconnect, and its left seat must still
        // take the selection.
        chosen = grid.getSofaView(manager.getSofaCoordinateGroup(0).indexOf(group(love))).findViewById(R.id.loveseatleftbtn);
        tapInWindow(function, chosen);
        assertTrue(drawnAs(chosen, android.R.attr.state_selected));

        // Back first closes only the overlay, leaving the screen open.
        function.onBackPressed();
        assertEquals(View.INVISIBLE, function.findViewById(R.id.functionSofagridbackground).getVisibility());
        assertFalse(function.isFinishing());
        press(function.findViewById(R.id.settingbtn));
        // The settings screen starts on the press alone, before the release.
        assertEquals(SettingsActivity.class.getName(), shadowOf(function).getNextStartedActivity().getComponent().getClassName());
        release(function.findViewById(R.id.settingbtn));
        // With no overlay open, back finishes the screen.
        function.onBackPressed();
        assertTrue(function.isFinishing());
    }

    @Test
    public void aDroppedLinkShowsDisconnected_aPressReconnects_thenTheControlsWorkAgain() {
        FakeSofa sofa = sofa(FakeSofa.SINGLE, -50);
        FunctionActivity function = controls(Arrays.asList(sofa), sofa, 0);
        // Dropping the link must show the disconnect toast and mark seat 0 disconnected in both
        // the header and the overlay grid.
        sofa.dropLink();
        Phone.run(500);
        assertEquals("Device disconnect", toast());
        assertEquals(SofaView.SOFA_STATE_DISCONNECTED, header(function).getSofaState(0));
        SofaLayoutGridView grid = function.findViewById(R.id.functionSofaGrid);
        assertEquals(SofaView.SOFA_STATE_DISCONNECTED, grid.getSofaView(0).getSofaState(0));

        int from = sofa.received.size();
        // A hold while disconnected shows the not-connected toast and starts a reconnect that
        // completes within 2000 ms.
        hold(function.findViewById(R.id.headupbtn), 300);
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("Device not connect"));
        Phone.run(2000);
        assertTrue(sofa.isLinked());
        assertEquals(SofaView.SOFA_STATE_CONNECTED, header(function).getSofaState(0));
        assertEquals(SofaView.SOFA_STATE_CONNECTED, grid.getSofaView(0).getSofaState(0));
        // The press made while disconnected is not replayed: no head-up command reached the sofa.
        assertFalse(codesSince(sofa, from).contains("01:0201"));

        // A fresh hold after the reconnect drives the head motor again.
        hold(function.findViewById(R.id.headupbtn), 800);
        assertTrue(codesSince(sofa, from).contains("01:0201"));
        assertTrue(sofa.seats[0].motors[0] > 0);
    }
}
