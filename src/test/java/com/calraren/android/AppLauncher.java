/*
 * Drives the whole app from its launcher entry through a local proxy and saves screenshots along
 * the way. The run sets the JVM proxy and trust-store properties, builds the launcher activity,
 * and waits for it to finish. It then follows the intent that activity started into Main and steps
 * through every tab, waiting each time for pending image loads before drawing the window into a
 * numbered PNG. It prints what it reached and fails only when Main lays out no channel rows.
 */
package com.calraren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.calraren.android.activity.Main;
import com.calraren.android.activity.Splash;
import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Runs the app from its launcher activity for ./start; does nothing unless launcher.proxyPort is set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class AppLauncher {
    private final File dir = new File("target/screens");
    /**
     * Counts screenshots. Each shot increments it before use, so file names start at 01 and sort
     * in capture order.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        String port = System.getProperty("launcher.proxyPort"), ssl = "javax.net.ssl.trustStore";
        if (port == null) return;
        for (String s : new String[] {"http", "https"}) {
            System.setProperty(s + ".proxyHost", "127.0.0.1");
            System.setProperty(s + ".proxyPort", port);
        }
        System.setProperty(ssl, System.getProperty("launcher.trustStore"));
        System.setProperty(ssl + "Password", "changeit");
        System.setProperty(ssl + "Type", "PKCS12");
        dir.mkdirs();

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        waitFor(splash::isFinishing, 20000);
        shot(splash, "splash");
        // Robolectric records the next activity instead of launching it, so Main is built by hand
        // from the recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) throw new AssertionError("Splash opened nothing");
        System.out.println("Reached: " + launch.getComponent().getShortClassName() + " -> " + next.getComponent().getShortClassName());

        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        // This wait returns silently on timeout, so rows can be 0 here. The final check then fails
        // only after every screenshot and summary line has been written.
        waitFor(() -> rows(main) > 0, 20000);
        int rows = rows(main);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(i, false);
            waitFor(() -> loaded(main.getWindow().getDecorView()), 5000);
            shot(main, "main-tab" + i);
            System.out.println("  tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        StringJoiner names = new StringJoiner(", ");
        Main.mediaList.forEach(m -> names.add(m.getName()));
        System.out.println("  channels (" + Main.mediaList.size() + "): " + names);
        System.out.println("  channel rows shown: " + rows + "; screenshots: " + shots + " in " + dir);
        if (rows == 0) throw new AssertionError("Main shows no channels");
    }

    private static int rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.mediaRecyclerView);
        // Counts laid-out child views, not adapter items, and gives 0 when the activity has no
        // such list.
        return list == null ? 0 : list.getChildCount();
    }

    /** No image load pending in a shown view. */
    private static boolean loaded(View v) {
        // A hidden ImageView and any other leaf view count as loaded. A group counts as loaded
        // only when every child does.
        if (v instanceof ImageView && v.isShown()) return ImageLoader.getInstance().getLoadingUriForView((ImageView) v) == null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (!loaded(((ViewGroup) v).getChildAt(i))) return false;
        return true;
    }

    /** Runs the main looper and its frames until the condition holds, at least once. */
    private static void waitFor(BooleanSupplier condition, int ms) throws InterruptedException {
        // Each step sleeps 50 ms of real time, which lets background threads progress, then
        // advances the main looper clock by 50 ms. A limit of 20000 gives 400 steps. Unlike
        // TestServer.waitFor, this returns without failing on timeout.
        for (int t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
        }
    }

    private void shot(Activity a, String name) throws Exception {
        View d = a.getWindow().getDecorView();
        // Drawing the decor view draws the whole window; NATIVE graphics mode makes the bitmap
        // hold rendered pixels.
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        // The counter is zero-padded, so the second tab after the splash is saved as
        // "03-main-tab1.png".
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shots, name)))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
