/*
 * Lists the user's accounts and is the first screen after login when no single account can be
 * chosen on its own. Tapping an account opens its locations and starts a notification check.
 * Pulling down refetches the accounts through WebServiceHelper and then redraws the list. It
 * clears the stored account whenever it comes back to the front.
 */
package com.prisafen.lightlogic.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prisafen.lightlogic.AppDelegate;
import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.adapters.AccountAdapter;
import com.prisafen.lightlogic.api.WebServiceHelper;
import com.prisafen.lightlogic.cache.AppPrefs;
import com.prisafen.lightlogic.cache.ContentCache;
import com.prisafen.lightlogic.model.Project;

import java.util.List;

public class AccountsActivity extends Activity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout refreshLayout;
    ListView listView;
    AccountAdapter adapter;

    /**
     * Sending the user to the home screen keeps this activity alive. Finishing it would return to
     * the login screen, which would restore the session and open this list again.
     */
    @Override
    public void onBackPressed() {
        // Fake a home button press to prevent app from finishing
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);

        getActionBar().setDisplayShowHomeEnabled(false);

        // configure pull to refresh
        refreshLayout = findViewById(R.id.accounts_refreshControl);
        refreshLayout.setOnRefreshListener(this);

        // show the cached account list
        listView = findViewById(R.id.accounts_listview);
        listView.setOnItemClickListener(this);
        // The adapter reads the accounts already held in ContentCache, so nothing is fetched on
        // launch; new data only comes from a pull-to-refresh.
        adapter = new AccountAdapter(this, getLayoutInflater());
        listView.setAdapter(adapter);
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
        // The adapter's items are Project objects, so the cast holds for any position in the list.
        Project chosenAccount = (Project)adapter.getItem(position);

        // start the next activity
        Intent intent = new Intent(this, LocationsActivity.class);
        intent.putExtra("AccountID", chosenAccount.recordId);
        // True tells the locations screen to fetch that account's locations as soon as it opens.
        // The login flow passes false instead, because it already has the data.
        intent.putExtra("LoadLocations", true);
        startActivity(intent);

        // check for notifications for this account
        WebServiceHelper.getInstance().checkNotifications(chosenAccount.recordId);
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
        // Returning here means no account is chosen any more, so a later session restore won't
        // reopen an account the user has backed out of.
        AppPrefs.setAccount(null);

        WebServiceHelper.getInstance().cancelNotificationCheck();
    }

    @Override
    public void onRefresh() {
        // Passes the cached list to be updated. Each result path must stop the spinner, or the
        // refresh indicator keeps spinning.
        WebServiceHelper.getInstance().fetchAccounts(ContentCache.getInstance().accounts, false, new WebServiceHelper.AccountsCallback() {
            @Override
            public void onAccounts(List<Project> accounts) {
                // refresh adapter with new account data
                adapter.refresh();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onResult(boolean unauthorized, boolean timedOut) {
                refreshLayout.setRefreshing(false);
                int titleId;
                int messageId;
                // Unauthorized is checked before timeout, so if both flags are true the
                // unauthorized message is shown. If neither is true, the generic accounts error is
                // shown.
                if (unauthorized) {
                    titleId = R.string.global_unauthorized_title;
                    messageId = R.string.global_unauthorized_message;
                } else if (timedOut){
                    titleId = R.string.global_timeout_title;
                    messageId = R.string.global_timeout_message;
                } else {
                    titleId = R.string.accounts_error_title;
                    messageId = R.string.accounts_error_message;
                }
                AppDelegate.showAlert(titleId, messageId, AccountsActivity.this);
            }
        });
    }
}
