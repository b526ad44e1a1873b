/*
 * Walks the app from launch to each main tab and saves a picture of every screen it reaches. The
 * files are numbered in the order the screens are visited. The local server is started first, then
 * the splash, any Welcome pages, MainActivity, its tabs and the settings item are visited in turn.
 * show idles the main looper, lays the window's decor view out at 480 by 800 pixels, draws it into
 * a bitmap and writes a PNG. NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.edu.emgs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here, as a first-time user would: the launcher
 * intent to SplashActivity, the Welcome pages to Start, then MainActivity on Home. Prints each
 * screen it reaches (and each tab and the settings menu item of MainActivity) and saves a PNG
 * of it under target/screens. Run it with
 * `mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Counts shots for the file name prefix, and only increases, so the files sort in visit order.
     */
    private int shot;

    private void show(Activity activity, String screen) throws Exception {
        shadowOf(getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Exact measure specs fix the size, so the shots do not depend on the host display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The prefix is the incremented counter padded to two digits, so the first call writes
        // 01-splash.png.
        File file = new File("target/screens", String.format("%02d-%s.png", ++shot, screen));
        // Creates target/screens when it is missing; when it already exists, the false result is
        // simply ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen + " (" + activity.getClass().getSimpleName() + ") -> " + file);
    }

    @Test
    public void start() throws Exception {
        com.edu.emgs.server.EmgsServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        show(splash, "splash");
        // Ten simulated seconds let the splash finish and start its next activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent next = shadowOf(splash).getNextStartedActivity();

        // On a first run the splash starts WelcomeActivity. Next is clicked until Welcome
        // finishes, with each page shot before its click, and Welcome's started intent then
        // replaces next.
        if (next.getComponent().getClassName().equals(WelcomeActivity.class.getName())) {
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
            Button nextButton = welcome.findViewById(R.id.btn_next);
            for (int page = 1; !welcome.isFinishing(); page++) {
                show(welcome, "welcome-" + page);
                nextButton.performClick();
            }
            next = shadowOf(welcome).getNextStartedActivity();
        }
        // MainActivity is built from whichever intent came last.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        show(main, "main-" + current(main));
        // The tabs are clicked in this order, ending back on Home, with a shot of each fragment
        // shown.
        for (int tab : new int[] {R.id.btn_media, R.id.btn_event, R.id.btn_profile,
                R.id.btn_notification, R.id.btn_home}) {
            main.findViewById(tab).performClick();
            show(main, "tab-" + current(main));
        }
        shadowOf(main).clickMenuItem(R.id.settings);
        show(main, "menu-" + current(main));
    }

    /**
     * Names the fragment in the container; it throws a NullPointerException if no fragment is
     * attached there.
     */
    private static String current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getClass().getSimpleName();
    }
}
