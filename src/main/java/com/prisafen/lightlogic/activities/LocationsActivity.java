/*
 * Shows the sites of one account, which is found in ContentCache by the ID passed in the intent,
 * and saves it as the current account. Choosing a site opens its scenes. Pulling down refetches
 * the account's locations. The number of cached accounts decides whether back and up return to the
 * account list or leave the app. If the account can't be found, the user is sent back to login.
 */
package com.prisafen.lightlogic.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prisafen.lightlogic.AppDelegate;
import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.adapters.LocationAdapter;
import com.prisafen.lightlogic.api.WebServiceHelper;
import com.prisafen.lightlogic.cache.AppPrefs;
import com.prisafen.lightlogic.cache.ContentCache;
import com.prisafen.lightlogic.model.Project;
import com.prisafen.lightlogic.model.Site;

import java.util.Locale;

public class LocationsActivity extends Activity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout refreshLayout;
    ListView listView;
    Project account;
    LocationAdapter adapter;

    @Override
    public void onBackPressed() {
        // With one account or none, there is no account list behind this screen; login skips it
        // when only one exists. Back then goes to the home screen instead of to login.
        if (ContentCache.getInstance().accounts.size() <= 1) {
            // Fake a home button press to prevent app from finishing
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locations);

        getActionBar().setDisplayShowHomeEnabled(false);

        // The up arrow only appears when there is an account list to return to, matching
        // onBackPressed.
        if (ContentCache.getInstance().accounts.size() > 1) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Both callers always set these extras, so getExtras() is read without a null check. An
        // intent without extras would throw here.
        boolean loadLocations = getIntent().getExtras().getBoolean("LoadLocations");

        int accountId = getIntent().getExtras().getInt("AccountID");
        account = ContentCache.getInstance().findAccount(accountId);
        // When the account is missing, the refresh control, list and adapter stay null, and
        // onRefresh and onItemClick must not run.
        if (account != null) {
            AppPrefs.setAccount(account);

            // configure pull to refresh
            refreshLayout = findViewById(R.id.locations_refreshControl);
            refreshLayout.setOnRefreshListener(this);

            // show the location list of the chosen account
            listView = findViewById(R.id.locations_listview);
            listView.setOnItemClickListener(this);
            adapter = new LocationAdapter(this, getLayoutInflater(), account);
            listView.setAdapter(adapter);

            // Only the account list asks for a load here. The login flow passes false because it
            // already has the account's sites.
            if (loadLocations) {
                // show the refresh indicator
                refreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
                // setRefreshing(true) only shows the spinner and does not call the listener, so
                // the fetch is started by the explicit call below. The offset converts 24 dp to
                // pixels, for example 48 px at density 2.0, so the spinner is drawn where it can
                // be seen.
                refreshLayout.setRefreshing(true);
                onRefresh();
            }

        } else {
            // reselect account
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_info, menu);
        menu.findItem(R.id.menu_info)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Site site = (Site)adapter.getItem(position);

        // start the next activity
        Intent intent = new Intent(this, ScenesActivity.class);
        // The scenes screen gets both IDs so it can find the site inside this account.
        intent.putExtra("AccountID", account.recordId);
        intent.putExtra("LocationID", site.recordId);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_info:
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the stored location when this list comes back to the front means a restored
        // session won't jump straight into a site the user has left.
        AppPrefs.setLocation(null);
    }

    @Override
    public void onRefresh() {
        // Both callbacks stop the spinner. On an error the old list stays as it is and an alert is
        // shown.
        WebServiceHelper.getInstance().fetchLocations(account, new WebServiceHelper.CompletionCallback() {
            @Override
            public void onComplete() {
                // refresh adapter with new location data
                adapter.refresh();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onResult(boolean unauthorized, boolean timedOut) {
                refreshLayout.setRefreshing(false);
                int titleId;
                int messageId;
                // Unauthorized takes priority over timeout. If neither flag is set, the generic
                // locations error is shown.
                if (unauthorized) {
                    titleId = R.string.global_unauthorized_title;
                    messageId = R.string.global_unauthorized_message;
                } else if (timedOut) {
                    titleId = R.string.global_timeout_title;
                    messageId = R.string.global_timeout_message;
                } else {
                    titleId = R.string.locations_error_title;
                    messageId = R.string.locations_error_message;
                }
                AppDelegate.showAlert(titleId, messageId, LocationsActivity.this);
            }
        });
    }

    public void openMap(Site location) {
        String name = location.name;
        // Locale.ENGLISH keeps the decimal point a dot, whatever the device language is. For
        // example, latitude 40.5, longitude -73.25 and name "Depot" give
        // "geo:40.500000,-73.250000" followed by "?q=" and the encoded
        // "40.500000,-73.250000(Depot)", which puts a labeled pin on the map.
        String string = String.format(Locale.ENGLISH, "geo:%f,%f",
                location.latitude, location.longitude);
        string += "?q=" + Uri.encode(String.format(Locale.ENGLISH,
                "%f,%f(%s)",
                location.latitude, location.longitude, name));
        Uri uri = Uri.parse(string);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
