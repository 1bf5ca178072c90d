/*
 * Exercises the layout screen (LayoutActivity) and the layout editor (LayoutEditActivity) through
 * Flow's helpers against connected FakeSofa devices. Each sofa keeps one coordinate byte per
 * layout slot. The tests read those bytes on the sofa and in the manager's groups after creating,
 * editing, deleting and reconnecting, and check that the pager's pages and the edit, delete and
 * explanation views follow. By the expected values, the column sits in the low three bits and the
 * row from bit 3; 0x40 marks a sofa facing top, 0x80 one turned right, and 0xFF a cleared slot.
 * setAnswering(false) makes a sofa silent, to show that save and delete still finish after a wait.
 */
package com.solvimex.seating.smartcomfort;

import static com.solvimex.seating.smartcomfort.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.solvimex.seating.smartcomfort.Activity.FunctionActivity;
import com.solvimex.seating.smartcomfort.Activity.LayoutActivity;
import com.solvimex.seating.smartcomfort.Activity.LayoutEditActivity;
import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.Views.SofaLayoutGridView;
import com.solvimex.seating.smartcomfort.Views.SofaView;
import com.solvimex.seating.smartcomfort.host.FakeSofa;
import com.solvimex.seating.smartcomfort.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The fixed 360x640 dp screen gives the grids the same size on each run; cell sizes are still
 * derived from each grid's measured width and height.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LayoutTest {
    private final SofaBleManager manager = SofaBleManager.getInstance();

    @After
    public void tearDown() {
        Phone.reset();
    }

    /**
     * The position in the connected list; the editor's grid is indexed the same way, which
     * getSofaView(indexOf(...)) relies on.
     */
    private int indexOf(FakeSofa sofa) {
        return manager.getConnectedSofaLists().indexOf(group(sofa));
    }

    @Test
    public void createALayout_moveTurnAndFindASofa_saveAndTheLayoutScreenShowsIt() {
        // No sofa holds a coordinate yet, so only the add page exists, and edit and delete stay
        // hidden.
        FakeSofa single = sofa(FakeSofa.SINGLE, -50), love = sofa(FakeSofa.LOVESEAT, -50), three = sofa(FakeSofa.THREE_SEAT, -50);
        LayoutActivity layout = (LayoutActivity) connect(java.util.Arrays.asList(single, love, three));
        ViewPager pager = layout.findViewById(R.id.layoutviewPager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.GONE, layout.findViewById(R.id.layouteditbtn).getVisibility());
        assertEquals(View.GONE, layout.findViewById(R.id.layoutdeletebtn).getVisibility());

        // Adding picks slot 0, the first one free.
        layout.findViewById(R.id.sofagrid_addbtn).performClick();
        assertEquals(0, manager.getSelectLayoutIndex());
        LayoutEditActivity edit = (LayoutEditActivity) follow(layout);
        SofaLayoutGridView grid = edit.findViewById(R.id.editDragSofaLayoutGridView);
        // The grid is 6 columns by 8 rows, so one cell is a sixth of its width and an eighth of
        // its height.
        int cellW = grid.getWidth() / 6, cellH = grid.getHeight() / 8;
        // A new layout places sofa i in column 0, row i, facing top.
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(0, grid.getSofaView(i).getLeft());
            assertEquals(i * cellH, grid.getSofaView(i).getTop());
            assertEquals(SofaView.SOFA_TOP, grid.getSofaView(i).getSofaOrientation());
        }

        // long press the single sofa, move it to cell (3, 5), release
        int s = indexOf(single);
        float[] from = centre(grid.getSofaView(s).findViewById(R.id.singleSofaBtn));
        finger(edit, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // Holding the finger down for 1100 ms starts the long-press drag.
        Phone.run(1100);
        int[] gridAt = new int[2];
        grid.getLocationInWindow(gridAt);
        // Aims at the centre of cell (3, 5), so the drop cannot fall on a cell border.
        float toX = gridAt[0] + 3.5f * cellW, toY = gridAt[1] + 5.5f * cellH;
        finger(edit, MotionEvent.ACTION_MOVE, toX, toY);
        finger(edit, MotionEvent.ACTION_UP, toX, toY);
        Phone.settle();
        // The dropped sofa must snap to the top-left corner of cell (3, 5).
        assertEquals(3 * cellW, grid.getSofaView(s).getLeft());
        assertEquals(5 * cellH, grid.getSofaView(s).getTop());

        // a touch the system cancels neither long-presses the single nor leaves the loveseat's
        // drag behind
        from = centre(grid.getSofaView(s).findViewById(R.id.singleSofaBtn));
        // Cancelled right after the down, the touch must not turn into a long press even after
        // 1100 ms, so the single stays visible.
        finger(edit, MotionEvent.ACTION_DOWN, from[0], from[1]);
        finger(edit, MotionEvent.ACTION_CANCEL, from[0], from[1]);
        Phone.run(1100);
        assertEquals(View.VISIBLE, grid.getSofaView(s).getVisibility());
        // After a long press the loveseat is hidden while dragged, and a cancel must show it again
        // at once.
        from = centre(grid.getSofaView(indexOf(love)).findViewById(R.id.loveseatleftbtn));
        finger(edit, MotionEvent.ACTION_DOWN, from[0], from[1]);
        Phone.run(1100);
        assertEquals(View.INVISIBLE, grid.getSofaView(indexOf(love)).getVisibility());
        finger(edit, MotionEvent.ACTION_CANCEL, from[0], from[1]);
        Phone.settle();
        assertEquals(View.VISIBLE, grid.getSofaView(indexOf(love)).getVisibility());

        // double tap the loveseat: it turns to the next orientation, and its left seat is selected
        int l = indexOf(love);
        // Two taps in a row turn the loveseat from top to right and select it.
        tapInWindow(edit, grid.getSofaView(l).findViewById(R.id.loveseatleftbtn));
        tapInWindow(edit, grid.getSofaView(l).findViewById(R.id.loveseatleftbtn));
        Phone.settle();
        assertEquals(SofaView.SOFA_RIGHT, grid.getSofaView(l).getSofaOrientation());
        assertEquals(manager.getConnectedSofaLists().get(l), manager.getSelectSofa());

        // holding reclining up drives the selected seat, release stops it
        int mark = love.received.size();
        // The editor drives the selected seat too: the first frame is expected to end in 01000203,
        // the last in 01000200, and seat 0's motor 1 must have risen.
        hold(edit.findViewById(R.id.recliningupbtn), 800);
        List<String> frames = framesSince(love, mark);
        assertTrue(frames.size() >= 3);
        assertTrue(frames.get(0).endsWith("01000203"));
        assertTrue(frames.get(frames.size() - 1).endsWith("01000200"));
        assertTrue(love.seats[0].motors[1] > 0);

        tap(edit.findViewById(R.id.editsavebtn));
        Phone.run(1500);
        int[] expected = new int[3];
        // Moved to column 3, row 5 and still facing top: 0x40 | 5 << 3 | 3 = 0x40 | 0x28 | 0x03 =
        // 0x6B.
        expected[s] = 0x40 | 5 << 3 | 3;
        // The turned loveseat keeps column 0 and row l, now with 0x80.
        expected[l] = 0x80 | l << 3;
        expected[indexOf(three)] = 0x40 | indexOf(three) << 3;
        FakeSofa[] byIndex = new FakeSofa[3];
        byIndex[s] = single;
        byIndex[l] = love;
        byIndex[indexOf(three)] = three;
        for (int i = 0; i < 3; i++) {
            // Compared as two hex digits, so a failure shows the bytes; the manager's value is
            // masked with 0xFF to match.
            assertEquals(String.format("%02X", expected[i]), String.format("%02X", byIndex[i].coordinates[0]));
            assertEquals(expected[i], manager.getConnectedSofaLists().get(i).getCoordinate(0) & 0xFF);
        }
        // After saving, all three sofas belong to group 0 and the editor closes.
        assertEquals(3, manager.getSofaCoordinateGroup(0).size());
        assertTrue(edit.isFinishing());

        // back on the layout screen: a page for layout 0 with each sofa at its cell, then the add page
        Phone.run(500);
        // One page for layout 0, then the add page.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(0, false);
        Phone.settle();
        SofaLayoutGridView page = layout.findViewById(R.id.sofagriditem);
        int pageW = page.getWidth() / 6, pageH = page.getHeight() / 8;
        // The page's grid follows group 0's order, so each connected-list entry is mapped through
        // indexOf on that group.
        SofaView moved = page.getSofaView(manager.getSofaCoordinateGroup(0).indexOf(manager.getConnectedSofaLists().get(s)));
        assertEquals(3 * pageW, moved.getLeft());
        assertEquals(5 * pageH, moved.getTop());
        SofaView turned = page.getSofaView(manager.getSofaCoordinateGroup(0).indexOf(manager.getConnectedSofaLists().get(l)));
        assertEquals(SofaView.SOFA_RIGHT, turned.getSofaOrientation());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.layouteditbtn).getVisibility());
    }

    /** Three sofas: a single and a loveseat placed in layout 0, all three placed in layout 1. */
    private List<FakeSofa> twoLayouts() {
        List<FakeSofa> sofas = sofas(FakeSofa.SINGLE, FakeSofa.LOVESEAT, FakeSofa.THREE_SEAT);
        // Slot 0 puts the single at row 0 and the loveseat at row 1; the three-seat keeps its own
        // slot 0 and is left out of layout 0.
        sofas.get(0).coordinates[0] = 0x40;
        sofas.get(1).coordinates[0] = 0x48;
        for (int i = 0; i < 3; i++) {
            // In slot 1, sofa i is placed at row i, so all three are in layout 1.
            sofas.get(i).coordinates[1] = 0x40 | i << 3;
        }
        return sofas;
    }

    /** Turns the pager to the page of the given layout and gives that page's grid. */
    private SofaLayoutGridView showLayout(LayoutActivity layout, int key) {
        ViewPager pager = layout.findViewById(R.id.layoutviewPager);
        // Pages follow the order of getSofaCoordinatesCountKey, so the key's index there is the
        // page position.
        pager.setCurrentItem(manager.getSofaCoordinatesCountKey().indexOf(key), false);
        Phone.settle();
        return (SofaLayoutGridView) shownPage(pager).findViewById(R.id.sofagriditem);
    }

    /**
     * The page on screen is the child whose left edge equals the pager's scroll offset. The pager
     * can hold pages beside it, so a plain findViewById could return another page's grid. It
     * returns null if no child matches.
     */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void explanationShowsWhereALayoutLeavesOutAConnectedSofa_buttonsOnlyOnLayoutPages() {
        LayoutActivity layout = (LayoutActivity) connect(twoLayouts());
        ViewPager pager = layout.findViewById(R.id.layoutviewPager);
        // Layout 0, layout 1 and the add page.
        assertEquals(3, pager.getAdapter().getCount());
        showLayout(layout, 0);
        // Layout 0 leaves out the connected three-seat, so the explanation shows.
        assertEquals(View.VISIBLE, layout.findViewById(R.id.layoutexplaintext).getVisibility());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.layouteditbtn).getVisibility());
        showLayout(layout, 1);
        // Layout 1 places every connected sofa, so the explanation is hidden.
        assertEquals(View.GONE, layout.findViewById(R.id.layoutexplaintext).getVisibility());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.layoutdeletebtn).getVisibility());
        pager.setCurrentItem(2, false);
        Phone.settle();
        // The add page shows none of these views.
        assertEquals(View.GONE, layout.findViewById(R.id.layoutexplaintext).getVisibility());
        assertEquals(View.GONE, layout.findViewById(R.id.layouteditbtn).getVisibility());
        assertEquals(View.GONE, layout.findViewById(R.id.layoutdeletebtn).getVisibility());
    }

    @Test
    public void editALayout_sofasStartAtTheirCells_saveRewritesThatSlotOnly_aSilentSofaTimesOut() {
        List<FakeSofa> sofas = twoLayouts();
        LayoutActivity layout = (LayoutActivity) connect(sofas);
        showLayout(layout, 0);
        tap(layout.findViewById(R.id.layouteditbtn));
        // Editing from layout 0's page selects slot 0.
        assertEquals(0, manager.getSelectLayoutIndex());
        LayoutEditActivity edit = (LayoutEditActivity) follow(layout);
        SofaLayoutGridView grid = edit.findViewById(R.id.editDragSofaLayoutGridView);
        int cellH = grid.getHeight() / 8;
        // The editor starts each sofa at its saved cell: the single at row 0, the loveseat at row
        // 1.
        assertEquals(0, grid.getSofaView(indexOf(sofas.get(0))).getTop());
        assertEquals(cellH, grid.getSofaView(indexOf(sofas.get(1))).getTop());

        int s = indexOf(sofas.get(0));
        // A double tap turns the single to the right.
        tapInWindow(edit, grid.getSofaView(s).findViewById(R.id.singleSofaBtn));
        tapInWindow(edit, grid.getSofaView(s).findViewById(R.id.singleSofaBtn));
        Phone.settle();
        // The three-seat stops answering before the save.
        sofas.get(2).setAnswering(false);
        tap(edit.findViewById(R.id.editsavebtn));
        Phone.run(1500);
        // At 1500 ms the editor is still open, waiting on the silent sofa; by 4500 ms it has
        // closed anyway.
        assertFalse(edit.isFinishing());
        Phone.run(3000);
        assertTrue(edit.isFinishing());
        // Only the turned single's slot 0 changes, to 0x80 (row 0, column 0, right). The loveseat
        // keeps 0x48, and slot 1 is untouched on every sofa and in the manager.
        assertEquals(0x80, sofas.get(0).coordinates[0]);
        assertEquals(0x48, sofas.get(1).coordinates[0]);
        for (int i = 0; i < 3; i++) {
            assertEquals(0x40 | i << 3, sofas.get(i).coordinates[1]);
            assertEquals(0x40 | i << 3, manager.getConnectedSofaLists().get(indexOf(sofas.get(i))).getCoordinate(1));
        }
        assertEquals(0x80, manager.getConnectedSofaLists().get(s).getCoordinate(0) & 0xFF);
    }

    @Test
    public void deleteALayout_eachSofaClearsItsSlot_thenThePageIsGone_evenWhenOneStaysSilent() {
        List<FakeSofa> sofas = twoLayouts();
        LayoutActivity layout = (LayoutActivity) connect(sofas);
        ViewPager pager = layout.findViewById(R.id.layoutviewPager);
        showLayout(layout, 0);
        // Deleting layout 0 clears slot 0 on the two sofas placed there to 0xFF, each by a last
        // frame ending in 0102010300FF.
        tap(layout.findViewById(R.id.layoutdeletebtn));
        Phone.run(1000);
        for (FakeSofa sofa : sofas.subList(0, 2)) {
            assertEquals(0xFF, sofa.coordinates[0]);
            assertTrue(framesSince(sofa, 0).get(framesSince(sofa, 0).size() - 1).endsWith("01020103" + "00FF"));
        }
        // Only key 1 is left, so two pages remain: layout 1 and add.
        assertEquals(java.util.Arrays.asList(1), manager.getSofaCoordinatesCountKey());
        assertEquals(2, pager.getAdapter().getCount());

        // With the three-seat silent, deleting layout 1 still clears the slot on the two sofas
        // that answer, but the page stays while the third is awaited.
        sofas.get(2).setAnswering(false);
        showLayout(layout, 1);
        tap(layout.findViewById(R.id.layoutdeletebtn));
        Phone.run(1000);
        for (FakeSofa sofa : sofas.subList(0, 2)) {
            assertEquals(0xFF, sofa.coordinates[1]);
        }
        assertEquals(2, pager.getAdapter().getCount());
        // the user turns to the add page while the silent sofa is awaited
        pager.setCurrentItem(1, false);
        Phone.settle();
        // Once the wait runs out, the page goes even though another page is shown, and no layout
        // key is left.
        Phone.run(3500);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(manager.getSofaCoordinatesCountKey().isEmpty());
    }

    @Test
    public void tappingASeatOpensItsControls_aDroppedSofaReconnectsFirst() {
        List<FakeSofa> sofas = twoLayouts();
        LayoutActivity layout = (LayoutActivity) connect(sofas);
        // The loveseat drops, and layout 1's grid marks it disconnected; l is its index within
        // group 1.
        sofas.get(1).dropLink();
        Phone.run(500);
        SofaLayoutGridView grid = showLayout(layout, 1);
        int l = manager.getSofaCoordinateGroup(1).indexOf(manager.getConnectedSofaLists().get(indexOf(sofas.get(1))));
        assertEquals(SofaView.SOFA_STATE_DISCONNECTED, grid.getSofaView(l).getSofaState(0));
        // Tapping a seat of the dropped sofa shows the not-connected toast and reconnects it
        // within 2000 ms, then shows the success toast.
        tapInWindow(layout, grid.getSofaView(l).findViewById(R.id.loveseatrightbtn));
        assertEquals("Device not connect", toast());
        Phone.run(2000);
        assertTrue(sofas.get(1).isLinked());
        assertEquals("Device connect success", toast());
        // The grid is fetched again before its state is read.
        grid = showLayout(layout, 1);
        assertEquals(SofaView.SOFA_STATE_CONNECTED, grid.getSofaView(l).getSofaState(1));

        // A tap on the connected seat selects the sofa, seat 1 and layout 1, starts the control
        // screen and finishes the layout screen.
        tapInWindow(layout, grid.getSofaView(l).findViewById(R.id.loveseatrightbtn));
        Phone.settle();
        assertEquals(manager.getConnectedSofaLists().get(indexOf(sofas.get(1))), manager.getSelectSofa());
        assertEquals(1, manager.getSelectPosition());
        assertEquals(1, manager.getSelectLayoutIndex());
        assertEquals(FunctionActivity.class.getName(), shadowOf(layout).getNextStartedActivity().getComponent().getClassName());
        assertTrue(layout.isFinishing());
    }

    @Test
    public void layoutsSurviveTheSettingsReconnect() {
        List<FakeSofa> sofas = twoLayouts();
        connect(sofas);
        // The keys present before the reconnect, kept for comparing later.
        List<Integer> before = manager.getSofaCoordinatesCountKey();
        com.solvimex.seating.smartcomfort.Activity.SettingsActivity settings = open(com.solvimex.seating.smartcomfort.Activity.SettingsActivity.class);
        // The reconnect unlinks every sofa, clears the layout keys and opens the search screen.
        tap(settings.findViewById(R.id.reconnectbtn));
        Phone.run(2000);
        for (FakeSofa sofa : sofas) {
            assertFalse(sofa.isLinked());
        }
        assertTrue(manager.getSofaCoordinatesCountKey().isEmpty());
        assertEquals(com.solvimex.seating.smartcomfort.Activity.SearchActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // After connecting again the same keys come back, compared as sets since their order is
        // not checked.
        LayoutActivity layout = (LayoutActivity) connect(sofas);
        assertEquals(new java.util.HashSet<>(before), new java.util.HashSet<>(manager.getSofaCoordinatesCountKey()));
        // With the keys back, there are three pages; layout 0 shows two sofas and layout 1 shows
        // three.
        assertEquals(3, ((ViewPager) layout.findViewById(R.id.layoutviewPager)).getAdapter().getCount());
        assertEquals(2, showLayout(layout, 0).getChildCount());
        assertEquals(3, showLayout(layout, 1).getChildCount());
    }
}
