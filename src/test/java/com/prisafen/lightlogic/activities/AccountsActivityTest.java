/*
 * Signs in as the demo user and checks the accounts list: its rows as the service sends them, a
 * pull-to-refresh that replaces cached data, a row click that opens that account's sites, and the
 * info menu.
 */
package com.prisafen.lightlogic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.ServiceTestBase;
import com.prisafen.lightlogic.cache.ContentCache;

import org.junit.Test;

public class AccountsActivityTest extends ServiceTestBase {

    @Test
    public void listsAccountsPicksOneAndRefreshesFromService() {
        AccountsActivity accounts = startNext(signIn(DEMO_USER, "demo123"), AccountsActivity.class).get();

        ListView list = rows(accounts, R.id.accounts_listview);
        assertEquals(2, list.getCount());
        assertEquals("Downtown Properties", text(list, 0, R.id.account_cell_title));
        assertEquals("Offices and storage", text(list, 0, R.id.account_cell_subtitle));
        assertEquals("Lakeside Mall", text(list, 1, R.id.account_cell_title));

        // Changes the cached name so the check after refreshing shows that the list was reloaded
        // from the service, not just redrawn.
        ContentCache.getInstance().accounts.get(1).name = "Stale";
        SwipeRefreshLayout refresh = accounts.findViewById(R.id.accounts_refreshControl);
        // Set by hand because the wait below ends when refreshing stops; without it the wait would
        // pass at once.
        refresh.setRefreshing(true);
        accounts.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        assertEquals("Lakeside Mall", text(rows(accounts, R.id.accounts_listview), 1, R.id.account_cell_title));

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent sites = shadowOf(accounts).getNextStartedActivity();
        assertEquals(LocationsActivity.class.getName(), sites.getComponent().getClassName());
        // Row 1 is the account with id 2; the Intent carries that id and LoadLocations set to
        // true.
        assertEquals(2, sites.getIntExtra("AccountID", 0));
        assertTrue(sites.getBooleanExtra("LoadLocations", false));

        shadowOf(accounts).clickMenuItem(R.id.menu_info);
        assertEquals(AboutActivity.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
    }
}
