/*
 * Builds MainActivity in Robolectric, runs the main looper until the day view is set, then walks
 * the decor view tree depth first and writes one line per visible view, indented two spaces per
 * level. The system property screen.png picks the output path. screen.size=tablet switches the
 * device qualifiers, so it must be read before the activity is built. The PNG is drawn from the
 * same decor view whose size is printed at the end.
 */
package com.jalreza.android.schedule;

import android.app.Dialog;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start, run by Launcher (not a test: surefire picks up only *Test classes). It builds
 * MainActivity through its whole start, waits for the day view, prints the visible views with
 * their texts (and those of a dialog shown over them, such as the first launches' help) and saves
 * the screen as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screen {
    @Test
    public void show() throws Exception {
        String pngPath = System.getProperty("screen.png", "target/screen.png");
        if ("tablet".equals(System.getProperty("screen.size"))) {
            RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land-mdpi");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls at most 200 times with 50 ms sleeps, about ten seconds, and stops as soon as
        // getCurrentView() returns a view; if none appears, the run goes on and prints whatever is
        // shown.
        for (int i = 0; i < 200 && activity.getCurrentView() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // One more idle runs anything still queued on the main looper before the tree is printed.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        print(decor, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("over it, the dialog:");
            print(dialog.getWindow().getDecorView(), "");
        }
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(pngPath)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + decor.getWidth() + "x" + decor.getHeight() + " saved to " + pngPath);
    }

    private static void print(View v, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        // Only positive ids are looked up; an id with no resource entry makes the lookup throw,
        // and the line then shows no id.
        if (v.getId() > 0) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                id = "";
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
