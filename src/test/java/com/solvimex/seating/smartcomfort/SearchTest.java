package com.solvimex.seating.smartcomfort;

import static com.solvimex.seating.smartcomfort.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvimex.seating.smartcomfort.Activity.LayoutActivity;
import com.solvimex.seating.smartcomfort.Activity.SearchActivity;
import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.host.FakeSofa;
import com.solvimex.seating.smartcomfort.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SearchTest {
    private final SofaBleManager manager = SofaBleManager.getInstance();

    @After
    public void tearDown() {
        Phone.reset();
    }

    private static RecyclerView list(SearchActivity search) {
        return (RecyclerView) search.findViewById(R.id.sofaList).findViewById(R.id.list);
    }

    private static View row(SearchActivity search, String name) {
        RecyclerView list = list(search);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) item.findViewById(R.id.sofaType)).getText().toString().equals(name)) {
                return item;
            }
        }
        return null;
    }

    private static int drawableOf(ImageView v, boolean background) {
        return shadowOf(background ? v.getBackground() : v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sixOrMoreFoundAreListedWithPictureNameAndSignal_aForeignDeviceIsNot() {
        List<FakeSofa> sofas = Arrays.asList(sofa(FakeSofa.SINGLE, -45), sofa(FakeSofa.LOVESEAT, -85),
                sofa(FakeSofa.THREE_SEAT, -65), sofa(FakeSofa.SINGLE, -55), sofa(FakeSofa.SINGLE, -75), sofa(FakeSofa.SINGLE, -95));
        FakeSofa foreign = sofa(FakeSofa.SINGLE, -40);
        SearchActivity search = open(SearchActivity.class);
        search.findViewById(R.id.searchbtn).performClick();
        Phone.run(300);
        byte[] record = FakeSofa.scanRecord(1);
        record[10] = 0x00;
        foreign.advertise(Phone.scanner(), record);
        for (FakeSofa sofa : sofas) {
            sofa.advertise(Phone.scanner());
        }
        Phone.run(8000);

        assertEquals(View.VISIBLE, search.findViewById(R.id.sofaList).getVisibility());
        assertEquals(6, list(search).getAdapter().getItemCount());
        assertNull(row(search, foreign.device.getName()));
        int[] pictures = {R.drawable.singleseat, R.drawable.loveseat, R.drawable.threeseat, R.drawable.singleseat, R.drawable.singleseat, R.drawable.singleseat};
        int[] bars = {R.drawable.single5, R.drawable.single1, R.drawable.single3, R.drawable.single4, R.drawable.single2, R.drawable.single0};
        for (int i = 0; i < sofas.size(); i++) {
            View row = row(search, sofas.get(i).device.getName());
            assertNotNull(row);
            assertEquals(pictures[i], drawableOf((ImageView) row.findViewById(R.id.sofaImage), false));
            assertEquals(bars[i], drawableOf((ImageView) row.findViewById(R.id.rssi), true));
        }
        assertEquals(0, manager.getConnectedSofaLists().size());
    }

    @Test
    public void fromTheListOnlyTickedSofasConnect_refreshScansAgain_noneTickedIsRefused() {
        List<FakeSofa> sofas = sofas(1, 2, 3, 1, 1, 1);
        SearchActivity search = search(sofas);
        View connect = search.findViewById(R.id.bottomButton);

        connect.performClick();
        assertEquals("Please choose sofa to connect", toast());

        row(search, sofas.get(1).device.getName()).performClick();
        row(search, sofas.get(2).device.getName()).performClick();
        Phone.run(500);
        assertEquals(View.VISIBLE, row(search, sofas.get(1).device.getName()).findViewById(R.id.checkimage).getVisibility());
        connect.performClick();
        Phone.run(10500);
        assertEquals(2, manager.getConnectedSofaLists().size());
        for (int i = 0; i < sofas.size(); i++) {
            assertEquals(i == 1 || i == 2, sofas.get(i).isLinked());
        }
        assertEquals(LayoutActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        search.findViewById(R.id.refreshButton).performClick();
        Phone.run(300);
        assertTrue(shadowOf(Phone.scanner()).getScanCallbacks().size() > 0);
        // the list empties for the new scan and fills as sofas are found again; a tap on one
        // stops that scan, and the next one runs its own 8 s, past the stopped one's end
        assertEquals(0, list(search).getAdapter().getItemCount());
        sofas.get(0).advertise(Phone.scanner());
        Phone.settle();
        row(search, sofas.get(0).device.getName()).performClick();
        assertEquals(0, shadowOf(Phone.scanner()).getScanCallbacks().size());
        Phone.run(1000);
        search.findViewById(R.id.refreshButton).performClick();
        Phone.run(7000);
        assertTrue(shadowOf(Phone.scanner()).getScanCallbacks().size() > 0);
    }

    @Test
    public void fewerThanSixFoundConnectAllAndAfterTheCheckTheLayoutScreenOpens() {
        List<FakeSofa> sofas = sofas(1, 2, 3);
        SearchActivity search = search(sofas);
        assertEquals(View.INVISIBLE, search.findViewById(R.id.sofaList).getVisibility());
        Phone.run(3000);
        for (FakeSofa sofa : sofas) {
            assertTrue(sofa.isLinked());
            // each answered the coordinate query: A5 5A CS 01 00 01 02
            assertTrue(framesSince(sofa, 0).contains("A55AFB01000102"));
        }
        assertNull(shadowOf(search).getNextStartedActivity());
        Phone.run(7500);
        assertEquals(LayoutActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertTrue(search.isFinishing());
    }

    @Test
    public void aSofaThatNeverAnswersLeadsToOneWarning_evenForTwoConnectTaps_OKOpensTheLayoutScreen() {
        List<FakeSofa> sofas = sofas(1, 2, 1, 1, 1, 1);
        sofas.get(1).setAnswering(false);
        SearchActivity search = search(sofas);
        row(search, sofas.get(0).device.getName()).performClick();
        row(search, sofas.get(1).device.getName()).performClick();
        search.findViewById(R.id.bottomButton).performClick();
        search.findViewById(R.id.bottomButton).performClick();
        Phone.run(10500);
        int warnings = 0;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            warnings += shown instanceof AlertDialog ? 1 : 0;
        }
        assertEquals(1, warnings);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Warning", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals(LayoutActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nothingFoundEndsTheScanWithAMessage_nothingConnectedEndsInFailure() {
        search(sofas());
        assertEquals("Did not found Devices", toast());

        FakeSofa away = sofa(FakeSofa.SINGLE, -60);
        away.setReachable(false);
        search(Arrays.asList(away));
        Phone.run(10500);
        assertEquals("Connect Failed,Please try again", toast());
        assertFalse(away.isLinked());
    }
}
