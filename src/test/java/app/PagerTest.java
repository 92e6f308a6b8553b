/*
 * Tests the full-screen pager opened from the first category's grid. openPager taps a thumbnail
 * with Universal Image Loader paused and sees the save button at half opacity while the page has
 * no image. It then resumes the loader and waits for full opacity and a drawn page. Each test then
 * works one control: swipes and saves counted in "adCnt" for the interstitial, taps and a pinch on
 * TouchImageView, saving a JPEG, sharing a PNG through the FileProvider, and setting the
 * wallpaper, which advances "ratingCnt". Pages are found by the tag "current" plus their position.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import app.Fragments.FragmentList;
import app.Fragments.FullScreenImgesFragment;
import app.Utils.Constants;
import app.Utils.Preference;
import app.Utils.TouchImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import iApp.Wallpaper.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagerTest extends StandIn {

    /** The first category's grid, its thumbnails loaded. */
    private static GridView loadedGrid(MainActivity activity) throws Exception {
        // The grid lives in the view of the fragment shown, which loadedMain leaves as
        // FragmentList.
        final GridView grid = MainActivityTest.shown(activity).getView().findViewById(R.id.gridview);
        // The first category has three thumbnails, and the wait lasts until the last of them is
        // drawn.
        StandIn.idleUntil(() -> grid.getChildCount() == 3 && ((ImageView) grid.getChildAt(2)).getDrawable() != null);
        return grid;
    }

    /** Taps a thumbnail and waits for the pager's page to show its image. */
    private static FullScreenImgesFragment openPager(final MainActivity activity, int position) throws Exception {
        GridView grid = loadedGrid(activity);
        // Held until the dimmed buttons are seen, so that no load can finish first.
        ImageLoader.getInstance().pause();
        grid.performItemClick(grid.getChildAt(position), position, position);
        StandIn.idleUntil(() -> MainActivityTest.shown(activity) instanceof FullScreenImgesFragment);
        final FullScreenImgesFragment pager = (FullScreenImgesFragment) MainActivityTest.shown(activity);
        // The page exists before its image does, because the paused loader keeps it empty.
        StandIn.idleUntil(() -> page(pager, position) != null);
        assertEquals(0.5f, pager.getView().findViewById(R.id.img1).getAlpha(), 0f);
        ImageLoader.getInstance().resume();
        StandIn.idleUntil(() -> pager.getView().findViewById(R.id.img1).getAlpha() == 1f && page(pager, position).getDrawable() != null);
        return pager;
    }

    private static TouchImageView page(FullScreenImgesFragment pager, int position) {
        // Each page's TouchImageView is tagged "current" plus its index, so the second image is
        // current1.
        return (TouchImageView) pager.getView().findViewWithTag("current" + position);
    }

    private static byte[] head(File file, int length) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            byte[] head = new byte[length];
            // Only the first length bytes are compared, which is enough for a file signature.
            in.read(head);
            return head;
        }
    }

    @Test
    public void thumbnailOpensThePagerAtItAndBackReturnsToTheGrid() throws Exception {
        MainActivity activity = MainActivityTest.loadedMain();
        FullScreenImgesFragment pager = openPager(activity, 1);
        // The pager opens at the tapped index, 1 here.
        assertEquals(1, ((ViewPager) pager.getView().findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.shareBtn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toggle).getVisibility());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // While the pager shows, the drawer can't be opened and the share and toggle buttons are
        // hidden.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(activity.findViewById(R.id.nevigation_rel)));

        // Back pops the entry FragmentList put on the back stack, restoring the grid and the main
        // controls.
        activity.onBackPressed();
        StandIn.idleFor(100);
        assertTrue(MainActivityTest.shown(activity) instanceof FragmentList);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shareBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toggle).getVisibility());
        loadedGrid(activity);
    }

    @Test
    public void swipesCountTowardsTheInterstitial() throws Exception {
        MainActivity activity = MainActivityTest.loadedMain();
        FullScreenImgesFragment pager = openPager(activity, 0);
        ViewPager viewPager = pager.getView().findViewById(R.id.viewpager);
        Preference preference = new Preference(activity);
        // Each page change adds one to adCnt, so 0 becomes 1.
        viewPager.setCurrentItem(1);
        assertEquals(1, preference.getInteger("adCnt"));
        // At AdClickCnt, 3, the next change is the interstitial's turn and resets the count to 0;
        // the page still loads.
        preference.setInteger("adCnt", Constants.AdClickCnt);
        viewPager.setCurrentItem(2);
        assertEquals(0, preference.getInteger("adCnt"));
        StandIn.idleUntil(() -> page(pager, 2).getDrawable() != null);
    }

    @Test
    public void tapShowsOrHidesTheButtonBarAndPinchZooms() throws Exception {
        MainActivity activity = MainActivityTest.loadedMain();
        FullScreenImgesFragment pager = openPager(activity, 0);
        TouchImageView image = page(pager, 0);
        View bar = pager.getView().findViewById(R.id.menulayout);
        long t = SystemClock.uptimeMillis();
        // Down and up at one point 50 ms apart make a single tap, which TouchImageView answers by
        // hiding the bar with the down animation. The second tap, 500 ms later, shows the bar
        // again with up.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.GONE, bar.getVisibility());
        assertSame(FullScreenImgesFragment.down, bar.getAnimation());
        image.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 500, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 550, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertSame(FullScreenImgesFragment.up, bar.getAnimation());

        float[] before = new float[9];
        image.getImageMatrix().getValues(before);
        // The fingers spread from 180 to 420 px, a total scale of about 2.33 and under the 4x cap,
        // so the matrix's x scale must grow by more than 1.3 times.
        pinch(image, t + 1000, 180, 420);
        float[] after = new float[9];
        image.getImageMatrix().getValues(after);
        assertTrue(after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X] * 1.3f);
    }

    /** Two fingers moving apart from the given span to the other, about the image's middle. */
    private static void pinch(View view, long t, float fromSpan, float toSpan) {
        // Two finger pointers with ids 0 and 1; the one-pointer events use only the first.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Seven events: the first finger down, the second down (pointer index 1), three moves, the
        // second up, then the first up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP};
        for (int step = 0; step < actions.length; step++) {
            // Span per step: steps 0 and 1 keep 180, steps 2 to 5 give 240, 300, 360 and 420, and
            // step 6 keeps 420, so the spread happens over the moves and the second finger's lift.
            float span = fromSpan + (toSpan - fromSpan) * Math.max(0, Math.min(4, step - 1)) / 4f;
            // The first and last events carry one pointer; the rest carry both.
            int pointers = step == 0 || step == actions.length - 1 ? 1 : 2;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
            for (int i = 0; i < pointers; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                // The fingers sit span/2 left and right of the centre, 90 px either side at a span
                // of 180.
                coords[i].x = x + (i == 0 ? -span : span) / 2;
                coords[i].y = y;
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            // All events share down time t and are spaced 20 ms apart.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, actions[step], pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void saveWritesAJpegInTheAppFolderAndTellsTheMediaScanner() throws Exception {
        MainActivity activity = MainActivityTest.loadedMain();
        FullScreenImgesFragment pager = openPager(activity, 0);
        // A file in the folder's place: the JPEG can't be written, so nothing is scanned or told saved.
        File folder = new File(Environment.getExternalStorageDirectory(), "Wallpapers");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        pager.getView().findViewById(R.id.img1).performClick();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Removing the file lets the next save create the folder.
        folder.delete();

        pager.getView().findViewById(R.id.img1).performClick();
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        // FF D8 is the JPEG start-of-image marker.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head(saved[0], 2));
        // The saved path was handed to the media scanner, and the photo_save toast was shown.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
        assertEquals(activity.getString(R.string.photo_save), ShadowToast.getTextOfLatestToast());

        // On the interstitial's turn, with no ad loaded, the save happens at once.
        Preference preference = new Preference(activity);
        preference.setInteger("adCnt", Constants.AdClickCnt);
        Thread.sleep(5);
        pager.getView().findViewById(R.id.img1).performClick();
        assertEquals(2, new File(Environment.getExternalStorageDirectory(), "Wallpapers").listFiles().length);
        // The save at AdClickCnt also resets adCnt to 0.
        assertEquals(0, preference.getInteger("adCnt"));
    }

    @Test
    public void shareWritesAPngAndOffersItThroughTheFileProvider() throws Exception {
        final MainActivity activity = MainActivityTest.loadedMain();
        FullScreenImgesFragment pager = openPager(activity, 0);
        pager.getView().findViewById(R.id.img3).performClick();
        final Intent[] chooser = new Intent[1];
        // The share finishes after the click returns, so the test idles until the chooser intent
        // is started.
        StandIn.idleUntil(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The stream is a content URI under the FileProvider authority, not a file path.
        assertEquals("com.example.wallpapers.provider", uri.getAuthority());
        File png = new File(Environment.getExternalStorageDirectory(), "Wallpapers/Wallpapers.png");
        // The shared file starts with the PNG signature bytes 0x89 P N G.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head(png, 4));
    }

    @Test
    public void setWallpaperSetsTheImageToastsAndThenTheRatingPromptTakesItsTurn() throws Exception {
        MainActivity activity = MainActivityTest.loadedMain();
        FullScreenImgesFragment pager = openPager(activity, 0);
        pager.getView().findViewById(R.id.setwallpaper).performClick();
        StandIn.idleUntil(() -> activity.getString(R.string.set_wallpaper).equals(ShadowToast.getTextOfLatestToast()));
        Bitmap shown = ((BitmapDrawable) page(pager, 0).getDrawable()).getBitmap();
        // Robolectric's WallpaperManager shadow keeps the bitmap that was set, and matching widths
        // tie it to the shown page's image.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(wallpaper);
        assertEquals(shown.getWidth(), wallpaper.getWidth());
        Preference preference = new Preference(activity);
        // One wallpaper set raises ratingCnt to 1.
        StandIn.idleUntil(() -> preference.getInteger("ratingCnt") == 1);

        // From 5, the next set resets ratingCnt to 0 and shows the rating prompt.
        preference.setInteger("ratingCnt", 5);
        pager.getView().findViewById(R.id.setwallpaper).performClick();
        StandIn.idleUntil(() -> preference.getInteger("ratingCnt") == 0);
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }
}
