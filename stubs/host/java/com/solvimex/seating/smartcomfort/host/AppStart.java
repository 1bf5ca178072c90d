package com.solvimex.seating.smartcomfort.host;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on Robolectric, its host here: a phone with permissions granted, location on
 * and Bluetooth on, and stand-in sofas near it (-Dsofas=single,loveseat,three by default, or none).
 * It launches the manifest's MAIN/LAUNCHER activity, saves a picture of the screen under target/
 * and prints the visible views; with sofas near, it then taps search as a user would and does the
 * same for the screen the app opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = Phone.setUp(app);
        List<FakeSofa> sofas = placeSofas(adapter, System.getProperty("sofas", "single,loveseat,three"));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> main = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        Phone.settle();
        show(activity, "start");

        if (sofas.isEmpty()) {
            return;
        }
        System.out.println("Stand-in sofas near the phone: " + sofas.size() + "; tapping the search button");
        activity.findViewById(activity.getResources().getIdentifier("searchbtn", "id", app.getPackageName())).performClick();
        Phone.run(500);
        for (FakeSofa sofa : sofas) {
            sofa.advertise(Phone.scanner());
        }
        Intent next = null;
        for (int waited = 0; waited < 30000 && next == null; waited += 500) {
            Phone.run(500);
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (next == null) {
            show(activity, "search");
            return;
        }
        Class<? extends Activity> opened = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(opened, next).setup().get();
        Phone.settle();
        show(screen, "next");
    }

    private static List<FakeSofa> placeSofas(BluetoothAdapter adapter, String types) {
        List<FakeSofa> sofas = new ArrayList<>();
        int n = 0;
        for (String type : types.split(",")) {
            type = type.trim().toLowerCase();
            int kind = type.startsWith("single") ? FakeSofa.SINGLE : type.startsWith("love") ? FakeSofa.LOVESEAT
                    : type.startsWith("three") ? FakeSofa.THREE_SEAT : 0;
            if (kind != 0) {
                n++;
                sofas.add(new FakeSofa(adapter, String.format("00:11:22:33:44:%02X", n), "Sofa " + n + " (" + type + ")",
                        kind, -45 - 10 * n));
            }
        }
        return sofas;
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "app-" + name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ": " + file);
        print(root, "  ");
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("  (a dialog is open)");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? "#" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
