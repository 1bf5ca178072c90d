package com.solvimex.seating.smartcomfort;

import static com.solvimex.seating.smartcomfort.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvimex.seating.smartcomfort.Activity.HelpActivity;
import com.solvimex.seating.smartcomfort.Activity.InstructionActivity;
import com.solvimex.seating.smartcomfort.Activity.SearchActivity;
import com.solvimex.seating.smartcomfort.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The screens that need no sofa, and the resources every screen inflates. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void launcherOpensWithHeaderSearchButtonHelpAndHiddenList() {
        Phone.setUp(app());
        SearchActivity search = open(SearchActivity.class);
        assertEquals("Search sofas", ((TextView) ((android.view.ViewGroup) search.findViewById(R.id.searchheader)).getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.searchbtn).getVisibility());
        assertTrue(search.findViewById(R.id.search_help).isShown());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.sofaList).getVisibility());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.logoimageview).getVisibility());

        search.findViewById(R.id.search_help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        Phone.setUp(app());
        SearchActivity activity = open(SearchActivity.class);
        String[] files = new File("src/main/res/layout").list();
        assertEquals(27, files.length);
        for (String file : files) {
            String name = file.replace(".xml", "");
            int id = R.layout.class.getField(name).getInt(null);
            assertNotNull(name, LayoutInflater.from(activity).inflate(id, new FrameLayout(activity), false));
        }
    }

    @Test
    public void helpOpensItsTwoAddressesAndBackFinishes() {
        Phone.setUp(app());
        HelpActivity help = open(HelpActivity.class);
        help.findViewById(R.id.troubleshootbtn).performClick();
        Intent first = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, first.getAction());
        assertEquals("https://vendor.example/error/", first.getDataString());
        help.findViewById(R.id.specificationbtn).performClick();
        assertEquals("https://vendor.example/instructions/", shadowOf(help).getNextStartedActivity().getDataString());
        help.findViewById(R.id.helpbackbtn).performClick();
        assertTrue(help.isFinishing());
    }

    private static ImageView shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (ImageView) pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void instructionShowsItsEightPagesInOrderAndBackFinishes() {
        InstructionActivity instruction = open(InstructionActivity.class);
        ViewPager pager = instruction.findViewById(R.id.instructionviewPager);
        int[] pages = {R.drawable.instruction01, R.drawable.instruction02, R.drawable.instruction03, R.drawable.instruction04,
                R.drawable.instruction05, R.drawable.instruction06, R.drawable.instruction07, R.drawable.instruction08};
        assertEquals(8, pager.getAdapter().getCount());
        for (int i = 0; i < pages.length; i++) {
            pager.setCurrentItem(i, false);
            Phone.settle();
            assertEquals(pages[i], shadowOf(shownPage(pager).getDrawable()).getCreatedFromResId());
        }
        instruction.findViewById(R.id.instructionbackbtn).performClick();
        assertTrue(instruction.isFinishing());
    }
}
