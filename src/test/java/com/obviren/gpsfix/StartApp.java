/*
 * Builds the launcher activity, or the one named by -Dactivity relative to the app package, lets
 * posted work run, and prints the text of every visible non-empty TextView, marking disabled ones,
 * followed by the menu titles. It then draws the whole window into a bitmap at the configured 400
 * x 1300 dp screen and writes it as a PNG under target.
 */
package com.obviren.gpsfix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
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

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric as Android would (README): the launcher activity, or the one named
 * by -Dactivity=Name; prints what the screen shows and saves it as target/Name.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1300dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty value selects the launcher intent.
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, app.getPackageName() + "." + name);
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The intent is passed to the activity, so it sees the same launch intent it would get on
        // a device.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs posted main-thread work, so views filled in asynchronously show before printing.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + type.getSimpleName() + " (" + app.getClass().getSimpleName() + ")");
        View root = activity.getWindow().getDecorView();
        print(root);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu can be null when the activity creates no options menu, and then nothing is
        // printed.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }

        // The bitmap size is the decor view's laid-out size; NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/" + type.getSimpleName() + ".png";
        // FileOutputStream throws if the target directory does not exist.
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    private static void print(View view) {
        // A hidden view's children are not shown either, so the whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, and disabled views are marked, so the output shows only what a
        // user would read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + (view.isEnabled() ? "" : " (disabled)") + ": "
                    + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Walks the children depth first in layout order, so the printed lines follow the
            // order on screen.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
