package com.solvimex.seating.smartcomfort;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solvimex.seating.smartcomfort.Activity.FunctionActivity;
import com.solvimex.seating.smartcomfort.Activity.LayoutActivity;
import com.solvimex.seating.smartcomfort.Activity.SearchActivity;
import com.solvimex.seating.smartcomfort.Manager.SofaBleManager;
import com.solvimex.seating.smartcomfort.Model.SofaGroupModel;
import com.solvimex.seating.smartcomfort.Utils.Utils;
import com.solvimex.seating.smartcomfort.Views.SofaLayoutGridView;
import com.solvimex.seating.smartcomfort.Views.SofaView;
import com.solvimex.seating.smartcomfort.host.FakeSofa;
import com.solvimex.seating.smartcomfort.host.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** What a user does in the tests: taps, holds, and the search that connects stand-in sofas. */
public final class Flow {
    private static int nextAddress = 1;

    private Flow() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A stand-in sofa of the given type with an address no earlier test used. */
    public static FakeSofa sofa(int type, int rssi) {
        BluetoothAdapter adapter = Phone.setUp(app());
        int n = nextAddress++;
        return new FakeSofa(adapter, String.format("AA:BB:CC:00:%02X:%02X", n / 256, n % 256), "Sofa" + n, type, rssi);
    }

    public static List<FakeSofa> sofas(int... types) {
        List<FakeSofa> list = new ArrayList<>();
        for (int type : types) {
            list.add(sofa(type, -50));
        }
        return list;
    }

    public static <T extends Activity> T open(Class<T> cls) {
        T activity = Robolectric.buildActivity(cls).setup().get();
        Phone.settle();
        return activity;
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Phone.settle();
        return activity;
    }

    /** The search button tapped, the sofas advertising to the scan, and the scan run to its end. */
    public static SearchActivity search(List<FakeSofa> sofas) {
        Phone.setUp(app());
        SearchActivity search = open(SearchActivity.class);
        search.findViewById(R.id.searchbtn).performClick();
        Phone.run(300);
        for (FakeSofa sofa : sofas) {
            sofa.advertise(Phone.scanner());
        }
        Phone.run(8000);
        return search;
    }

    /** Searches, lets the app connect the sofas and opens the screen it starts (LayoutActivity). */
    public static Activity connect(List<FakeSofa> sofas) {
        SearchActivity search = search(sofas);
        Phone.run(10500);
        return follow(search);
    }

    /** Opens the activity that the given one started last. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", next);
        try {
            return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final int[] SEAT_BUTTONS_SINGLE = {R.id.singleSofaBtn};
    private static final int[] SEAT_BUTTONS_LOVE = {R.id.loveseatleftbtn, R.id.loveseatrightbtn};
    private static final int[] SEAT_BUTTONS_THREE = {R.id.threesofaleftbtn, 0, R.id.threesofaright};

    public static SofaGroupModel group(FakeSofa sofa) {
        for (SofaGroupModel g : SofaBleManager.getInstance().getConnectedSofaLists()) {
            if (g.getKey().equals(sofa.device.getAddress())) {
                return g;
            }
        }
        return null;
    }

    public static int seatButton(int type, int seat) {
        return (type == FakeSofa.SINGLE ? SEAT_BUTTONS_SINGLE : type == FakeSofa.LOVESEAT ? SEAT_BUTTONS_LOVE : SEAT_BUTTONS_THREE)[seat];
    }

    /** The sofas placed in layout 0, one a row; a tap on the chosen seat opens the controls. */
    public static FunctionActivity controls(List<FakeSofa> sofas, FakeSofa chosen, int seat) {
        for (int i = 0; i < sofas.size(); i++) {
            sofas.get(i).coordinates[0] = 0x40 | i << 3;
        }
        LayoutActivity layout = (LayoutActivity) connect(sofas);
        SofaLayoutGridView grid = layout.findViewById(R.id.sofagriditem);
        SofaView view = grid.getSofaView(SofaBleManager.getInstance().getSofaCoordinateGroup(0).indexOf(group(chosen)));
        tapInWindow(layout, view.findViewById(seatButton(chosen.type, seat)));
        return (FunctionActivity) follow(layout);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void press(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
    }

    public static void release(View v) {
        touch(v, MotionEvent.ACTION_UP);
    }

    /** A touch on the view that the system takes away before the finger lifts. */
    public static void cancel(View v) {
        press(v);
        touch(v, MotionEvent.ACTION_CANCEL);
        Phone.settle();
    }

    public static void tap(View v) {
        press(v);
        release(v);
        Phone.settle();
    }

    /** Holds the view for ms of the phone's clock, then releases it. */
    public static void hold(View v, long ms) {
        press(v);
        Phone.run(ms);
        release(v);
        Phone.run(400);
    }

    /** A finger on the window at (x, y): down, move or up. */
    public static void finger(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
    }

    public static float[] centre(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /** A tap on the view through the screen's window, as a finger gives it. */
    public static void tapInWindow(Activity activity, View v) {
        float[] c = centre(v);
        finger(activity, MotionEvent.ACTION_DOWN, c[0], c[1]);
        finger(activity, MotionEvent.ACTION_UP, c[0], c[1]);
        Phone.settle();
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Frames the sofa received since index from, as hex. */
    public static List<String> framesSince(FakeSofa sofa, int from) {
        List<String> hex = new ArrayList<>();
        synchronized (sofa.received) {
            for (byte[] f : sofa.received.subList(from, sofa.received.size())) {
                hex.add(Utils.byte2hex(f));
            }
        }
        return hex;
    }
}
