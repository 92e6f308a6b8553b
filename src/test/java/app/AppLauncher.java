/*
 * Runs the app from its launcher entry, drives it to the first category grid, and saves a picture
 * of each screen. launch starts the server and builds whatever activity the package's launch
 * intent names, then waits for the last app icon. It taps start, builds MainActivity from the
 * intent that tap started, allows the permission and waits for the last thumbnail. The server is
 * stopped in finally even when a wait fails. screenshot draws the window's decor view into a
 * bitmap of its size and writes it as a PNG.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import iApp.Wallpaper.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command runs the app in its host, Robolectric, against the
 * stand-in server in stubs/, and writes what each screen shows to target/start-screen.png and
 * target/main-screen.png. It does only the host's part: launching, tapping, answering the
 * permission request, and drawing the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StandIn.startServer();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The class comes from the launch intent, so the manifest decides which activity is
            // shown first.
            final Activity start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            final RecyclerView apps = start.findViewById(R.id.recycler_view);
            StandIn.idleUntil(() -> apps.getChildCount() > 0
                    && ((ImageView) apps.getChildAt(apps.getChildCount() - 1).findViewById(R.id.appIcon)).getDrawable() != null);
            screenshot(start, "target/start-screen.png");

            start.findViewById(R.id.btn_start).performClick();
            // Robolectric does not start activities by itself, so the next started intent is built
            // into MainActivity here.
            final MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
            StandIn.allowPermissions(main);
            StandIn.idleUntil(() -> {
                GridView grid = main.findViewById(R.id.gridview);
                return grid != null && grid.getChildCount() > 0
                        && ((ImageView) grid.getChildAt(grid.getChildCount() - 1)).getDrawable() != null;
            });
            StandIn.idleFor(200);
            screenshot(main, "target/main-screen.png");
        } finally {
            StandIn.stopServer();
        }
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View window = activity.getWindow().getDecorView();
        // The qualifiers give 360x640 dp at xhdpi, twice the base density, so the bitmap is
        // 720x1280 pixels; NATIVE graphics mode lets draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
