/*
 * Checks the start screen, AdActivity, against the server's list of other apps. The grid shows
 * three apps and stores the reply under "AdJson" with a "nextCallDate". A stored list whose date
 * lies ahead is shown without a fetch, and a past date brings a fresh fetch. The other tests tap
 * an app, the start button and the policy button, and check the intent each one starts, read
 * through Robolectric's shadow of the activity.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import app.Utils.Constants;

import iApp.Wallpaper.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest extends StandIn {

    @Test
    public void moreAppsGridShowsServerAppsAndCachesThem() throws Exception {
        AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
        final RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // The rows and their icons arrive asynchronously, so the test idles until both are in
        // place.
        StandIn.idleUntil(() -> grid.getChildCount() == 3
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.appIcon)).getDrawable() != null);
        assertEquals("Daily Quotes", ((TextView) grid.getChildAt(0).findViewById(R.id.appName)).getText().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(preferences.getString("AdJson", null).contains("com.example.puzzle"));
        Date nextCall = activity.sdf.parse(preferences.getString("nextCallDate", null));
        // Milliseconds become whole days by integer division: a date just under three days ahead
        // gives 2, so the check accepts 2 or 3.
        long days = (nextCall.getTime() - System.currentTimeMillis()) / 3600000 / 24;
        assertTrue(days >= 2 && days <= 3);
    }

    @Test
    public void cachedAppsShowUntilTheNextCallDateHasPassed() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault());
        // One cached app with a next-call date a day ahead; commit writes it at once, before the
        // activity reads it.
        preferences.edit().putString("AdJson", "{\"url\":\"http://localhost:8089/apps/\",\"list\":[{\"id\":\"a\",\"nm\":\"Cached\",\"ic\":\"notes.png\"}]}")
                .putString("nextCallDate", sdf.format(Constants.addDays(new Date(), 1))).commit();
        AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
        final RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // This is enough idle time for a fetch to land, so a single row shows that none was made.
        StandIn.idleFor(1500);
        assertEquals(1, grid.getChildCount());
        assertEquals("Cached", ((TextView) grid.getChildAt(0).findViewById(R.id.appName)).getText().toString());

        // A date a day in the past: the next launch fetches again and shows the server's three
        // apps.
        preferences.edit().putString("nextCallDate", sdf.format(Constants.addDays(new Date(), -1))).commit();
        activity = Robolectric.buildActivity(AdActivity.class).setup().get();
        final RecyclerView refreshed = activity.findViewById(R.id.recycler_view);
        StandIn.idleUntil(() -> refreshed.getChildCount() == 3);
    }

    @Test
    public void tappingAnAppOpensItsStoreLink() throws Exception {
        AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
        final RecyclerView grid = activity.findViewById(R.id.recycler_view);
        StandIn.idleUntil(() -> grid.getChildCount() == 3);
        grid.getChildAt(1).findViewById(R.id.card_view).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store link is the menu_share_link string followed by the app's id, here the second
        // app's.
        assertEquals(activity.getString(R.string.menu_share_link) + "com.example.puzzle", intent.getDataString());
    }

    @Test
    public void startOpensMainScreen() {
        AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void policyOpensPolicyPage() {
        AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
        activity.findViewById(R.id.policyBtn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.policy_url), intent.getDataString());
    }
}
