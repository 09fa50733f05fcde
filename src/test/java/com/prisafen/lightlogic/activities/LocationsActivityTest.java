/*
 * Checks the sites screen for the demo user's first account: row texts, the map button,
 * pull-to-refresh and opening a site's scenes. It also checks that a screen opened with an account
 * absent from the cache returns to sign-in.
 */
package com.prisafen.lightlogic.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.ServiceTestBase;
import com.prisafen.lightlogic.cache.ContentCache;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationsActivityTest extends ServiceTestBase {

    @Test
    public void listsSitesOpensMapAndScenesAndRefreshesFromService() {
        LocationsActivity sites = openSites();
        SwipeRefreshLayout refresh = sites.findViewById(R.id.locations_refreshControl);

        ListView list = rows(sites, R.id.locations_listview);
        assertEquals(2, list.getCount());
        // The title joins the site name with its region and country in parentheses.
        assertEquals("Main Office (Minnesota, United States)", text(list, 0, R.id.location_cell_title));
        assertEquals("Head office building", text(list, 0, R.id.location_cell_subtitle));
        // The second row's map button is GONE, so only the first row offers a map.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.location_button).getVisibility());

        list.getChildAt(0).findViewById(R.id.location_button).performClick();
        Intent map = shadowOf(sites).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI carries latitude and longitude with six decimals, then a query repeating
        // them, with the comma encoded as %2C and the site name in parentheses with its space
        // encoded as %20.
        assertEquals("geo:44.977800,-93.265000?q=44.977800%2C-93.265000(Main%20Office)", map.getData().toString());

        // Site 11 of account 1 is row 1; its changed name must come back from the service after
        // the refresh.
        ContentCache.getInstance().findLocation(1, 11).name = "Stale";
        // Refreshing is set by hand so the wait below does not end before onRefresh's request
        // does.
        refresh.setRefreshing(true);
        sites.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        assertEquals("Warehouse (Minnesota, United States)", text(rows(sites, R.id.locations_listview), 1, R.id.location_cell_title));

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent scenes = shadowOf(sites).getNextStartedActivity();
        assertEquals(ScenesActivity.class.getName(), scenes.getComponent().getClassName());
        assertEquals(1, scenes.getIntExtra("AccountID", 0));
        assertEquals(11, scenes.getIntExtra("LocationID", 0));
    }

    @Test
    public void accountNoLongerCachedGoesBackToSignIn() {
        Intent intent = new Intent().putExtra("AccountID", 1).putExtra("LoadLocations", true);
        // No sign-in ran and the singletons were cleared before the test, so account 1 is not
        // cached.
        LocationsActivity sites = Robolectric.buildActivity(LocationsActivity.class, intent).setup().get();

        Intent login = shadowOf(sites).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, login.getFlags());
    }
}
