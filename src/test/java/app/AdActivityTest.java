package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import iApp.Wallpaper.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.startServer();
    }

    @After
    public void reset() {
        StandIn.reset();
    }

    @Test
    public void moreAppsGridShowsServerAppsAndCachesThem() throws Exception {
        AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
        final RecyclerView grid = activity.findViewById(R.id.recycler_view);
        StandIn.idleUntil(() -> grid.getChildCount() == 3
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.appIcon)).getDrawable() != null);
        assertEquals("Daily Quotes", ((TextView) grid.getChildAt(0).findViewById(R.id.appName)).getText().toString());
        String cached = PreferenceManager.getDefaultSharedPreferences(activity).getString("AdJson", null);
        assertTrue(cached.contains("com.example.puzzle"));
    }
}
