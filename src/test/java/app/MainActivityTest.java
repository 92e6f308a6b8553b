/*
 * Drives MainActivity through the launch helpers StandIn provides: the storage permission request,
 * fetching and caching the categories, the offline path, the drawer, sharing, the rating prompt on
 * back, and the banner. The static helpers shown and loadedMain are shared with PagerTest, which
 * starts each pager test from the grid loadedMain returns. Stored state is read through
 * Preference, and dialogs, toasts and started intents through Robolectric's shadows.
 * ShadowDialog.getLatestDialog tells whether a new loading dialog appeared, since CDialog makes a
 * new ProgressDialog on each showLoading after hideLoading.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.Fragments.FragmentList;
import app.Utils.Constants;
import app.Utils.Preference;

import iApp.Wallpaper.R;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandIn {

    static Fragment shown(MainActivity activity) {
        // The fragment now in the container, or null before any has been added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer);
    }

    /** From the app's start to the first category's grid, the storage permission allowed. */
    static MainActivity loadedMain() throws Exception {
        final MainActivity activity = StandIn.startMain();
        // A request is made only while the grant is not remembered, so it is answered only then.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            StandIn.allowPermissions(activity);
        }
        StandIn.idleUntil(() -> shown(activity) instanceof FragmentList);
        return activity;
    }

    private static void setOffline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes Constants.isOnline return false.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
    }

    @Test
    public void storagePermissionIsAskedOnceAndRemembered() throws Exception {
        final MainActivity first = StandIn.startMain();
        // The request code is 5, and until it is answered nothing is shown in the container.
        assertEquals(5, shadowOf(first).getLastRequestedPermission().requestCode);
        StandIn.idleFor(300);
        assertNull(shown(first));
        StandIn.allowPermissions(first);
        StandIn.idleUntil(() -> shown(first) instanceof FragmentList);
        assertTrue(new Preference(first).getBoolean("permission"));

        final MainActivity later = StandIn.startMain();
        assertNull(shadowOf(later).getLastRequestedPermission());
        StandIn.idleUntil(() -> shown(later) instanceof FragmentList);

        // Granted in the system's settings, but not remembered: no request, and the grid shows.
        new Preference(first).setBoolean("permission", false);
        final MainActivity granted = StandIn.startMain();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        StandIn.idleUntil(() -> shown(granted) instanceof FragmentList);
    }

    @Test
    public void categoriesAreFetchedStoredAndShownThenTakenFromTheCacheUntilTheNextCallDate() throws Exception {
        // The first fetch fails: no categories, and the next launch fetches again.
        StandIn.stopServer();
        try {
            MainActivity failed = StandIn.startMain();
            StandIn.allowPermissions(failed);
            // The loading dialog appears and is dismissed after the failed call, and no categories
            // are set.
            StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
            assertNull(((ListView) failed.findViewById(R.id.left_drawer)).getAdapter());
        } finally {
            // Restarted in finally so that the rest of this test, and later ones, have the server.
            StandIn.startServer();
        }
        MainActivity activity = loadedMain();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        // The fetch's ProgressDialog was closed once the categories arrived.
        assertFalse(loading.isShowing());
        Preference preference = new Preference(activity);
        assertEquals("http://localhost:8089/images/", preference.getString("url"));
        assertTrue(preference.getString("list").startsWith("{\"Abstract\":[\"a.jpg\""));
        // The base url and the category map are stored, and "cache" holds a nonzero value after
        // the fetch.
        assertTrue(preference.getInteger("cache") != 0);
        ListView drawerList = activity.findViewById(R.id.left_drawer);
        assertEquals(3, drawerList.getAdapter().getCount());
        assertEquals("Nature", drawerList.getAdapter().getItem(2));
        // The first category is shown first, its pos passed as the string "0".
        assertEquals("0", shown(activity).getArguments().getString("pos"));

        // Before the next-call date: no fetch, so no loading dialog.
        activity = loadedMain();
        // The same dialog object means showLoading was not called, so no fetch was made.
        assertSame(loading, ShadowDialog.getLatestDialog());

        // A next-call date a day in the past forces the next launch to fetch again, which makes a
        // new dialog.
        preference.setString("imageNextCallDt", activity.sdf.format(Constants.addDays(new Date(), -1)));
        activity = loadedMain();
        assertTrue(ShadowDialog.getLatestDialog() != loading);
        assertEquals(3, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    @Test
    public void offlineShowsTheCachedCategoriesTheDialogAndTheNetworkIcon() throws Exception {
        loadedMain();
        setOffline();
        MainActivity activity = StandIn.startMain();
        // Offline, the drawer still lists the three stored categories, an alert shows the
        // check_net message, and the network icon is visible.
        StandIn.idleFor(100);
        assertEquals(3, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.check_net), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.network_check).getVisibility());
    }

    @Test
    public void offlineWithoutAnEarlierFetchShowsNoCategories() throws Exception {
        // The permission is preset and nothing was ever fetched, so there is no stored list to
        // fall back on.
        new Preference(RuntimeEnvironment.getApplication()).setBoolean("permission", true);
        setOffline();
        MainActivity activity = StandIn.startMain();
        StandIn.idleFor(100);
        assertNull(((ListView) activity.findViewById(R.id.left_drawer)).getAdapter());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void drawerToggleOpensAndClosesAndAPickShowsThatCategory() throws Exception {
        final MainActivity activity = loadedMain();
        final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        final View panel = activity.findViewById(R.id.nevigation_rel);
        View toggle = activity.findViewById(R.id.toggle);
        // The drawer slides as it is drawn: computeScroll stands for the host's frames.
        toggle.performClick();
        StandIn.idleUntil(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(panel); });
        toggle.performClick();
        StandIn.idleUntil(() -> { drawer.computeScroll(); return !drawer.isDrawerVisible(panel); });
        StandIn.idleFor(100);

        toggle.performClick();
        StandIn.idleUntil(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(panel); });
        ListView list = activity.findViewById(R.id.left_drawer);
        // Picking row 1 does not switch at once: pos stays "0" until the drawer has been stepped
        // further and the looper idled.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("0", shown(activity).getArguments().getString("pos"));
        StandIn.idleUntil(() -> { drawer.computeScroll(); return "1".equals(shown(activity).getArguments().getString("pos")); });
        View row = list.getAdapter().getView(1, null, list);
        // The picked row is drawn on the dark_black colour.
        assertEquals(ContextCompat.getColor(activity, R.color.dark_black), ((ColorDrawable) row.findViewById(R.id.item_main).getBackground()).getColor());
    }

    @Test
    public void shareAppOpensAChooserWithTheShareText() throws Exception {
        MainActivity activity = loadedMain();
        activity.findViewById(R.id.shareBtn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is menu_share_link followed by the app's own package.
        assertEquals(activity.getString(R.string.menu_share_link) + "com.example.mehndidesign", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void everyFourthBackPressAsksForARating() throws Exception {
        MainActivity activity = loadedMain();
        // These presses bring no prompt, and the activity finishes.
        for (int i = 0; i < 3; i++) {
            activity.onBackPressed();
        }
        assertTrue(activity.isFinishing());

        activity = loadedMain();
        // On the next launch the first press brings the rating prompt instead of finishing, and
        // declining it closes the app.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        rating.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIn.idleFor(100);
        assertTrue(activity.isFinishing());

        Preference preference = new Preference(activity);
        // Setting ratingCnt to 3 makes the next press prompt again. Accepting opens the market
        // page and sets ratingGiven, after which back finishes without a prompt.
        preference.setInteger("ratingCnt", 3);
        activity = loadedMain();
        activity.onBackPressed();
        rating = (AlertDialog) ShadowDialog.getLatestDialog();
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idleFor(100);
        assertEquals("market://details?id=com.example.mehndidesign", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(preference.getBoolean("ratingGiven"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerIsHiddenWhenNoAdComes() throws Exception {
        MainActivity activity = loadedMain();
        StandIn.idleFor(100);
        // No ad loads under test, so the banner view ends up GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.adView1).getVisibility());
    }
}
