package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.Utils.CDialog;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;

import iApp.Wallpaper.R;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part for the tests, which extend it: the stand-in server in stubs/ (started once for the run, as the
 * README starts it), the main looper, and the user's steps from the app's start.
 */
public class StandIn {
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (isUp()) {
            return;
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/WallpaperServer.java", "stubs/sample").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 600 && !isUp(); i++) {
            Thread.sleep(100);
        }
    }

    public static void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    private static boolean isUp() {
        try (Socket socket = new Socket("localhost", 8089)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper, its clock going on with the real one, until the condition holds; fails after the time is up. */
    public static void idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        idleUntil(condition, 10000);
    }

    /** Lets the main looper run for the given time, for what should not happen. */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end, millis + 1000);
    }

    /** Starts the launcher activity, taps Start, and opens the MainActivity it asks for. */
    public static MainActivity startMain() {
        AdActivity adActivity = Robolectric.buildActivity(AdActivity.class).setup().get();
        adActivity.findViewById(R.id.btn_start).performClick();
        Intent intent = shadowOf(adActivity).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Answers the activity's storage-permission request as a user who allows it. */
    public static void allowPermissions(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Singletons that outlive a test in the same sandbox. */
    @After
    public void reset() {
        CDialog.hideLoading();
        Glide.tearDown();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }
}
