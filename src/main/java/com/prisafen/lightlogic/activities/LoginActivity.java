package com.prisafen.lightlogic.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.prisafen.lightlogic.AppDelegate;
import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.api.WebServiceHelper;
import com.prisafen.lightlogic.cache.AppPrefs;
import com.prisafen.lightlogic.cache.SceneImageHelper;
import com.prisafen.lightlogic.cache.SceneTimerHelper;
import com.prisafen.lightlogic.model.Project;
import com.prisafen.lightlogic.model.Site;

import java.util.List;

/**
 * Entry screen. It reuses a restorable session when there is one, otherwise it takes credentials,
 * then sends the user to the right account, location or scene.
 */
public class LoginActivity extends Activity {

    EditText usernameField;
    EditText passwordField;
    LinearLayout entryInfo;
    ProgressBar loadingIndicator;

    public void aboutAction(View view) {
        Intent intent = new Intent(this, AboutActivity.class);
        // No session exists here, so the About screen must not offer logout.
        intent.putExtra("ShowLogout", false);
        startActivity(intent);
    }

    public void loginAction(View view) {

        // make sure user and password are filled out
        if (isBlank(usernameField)) {
            AppDelegate.showAlert(R.string.login_missing_info, R.string.login_no_username, this);
            return;
        } else if (isBlank(passwordField)) {
            AppDelegate.showAlert(R.string.login_missing_info, R.string.login_no_password, this);
            return;
        }

        // show a progress dialog and post a login request
        final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.login_logging_in));
        final String username = usernameField.getText().toString().trim();
        // The password is trimmed as well, so leading and trailing spaces never reach the server.
        String password = passwordField.getText().toString().trim();
        WebServiceHelper.getInstance().login(username, password, new WebServiceHelper.AccountsCallback() {
            @Override
            public void onAccounts(List<Project> accounts) {
                // hide the progress dialog, remember the user and continue with the accounts
                dialog.dismiss();
                // The user name is saved only after a successful login. handleAccounts reads it
                // back to set the scene image and timer filters.
                AppPrefs.setUserName(username);
                // A fresh login passes false, so a saved account or location is not restored.
                handleAccounts(accounts, false);
            }

            @Override
            public void onResult(boolean unauthorized, boolean timedOut) {
                // hide the progress dialog and show the error
                dialog.dismiss();
                int titleId;
                int messageId;
                if (unauthorized) {
                    titleId = R.string.login_unauthorized_title;
                    messageId = R.string.login_unauthorized_message;
                } else if (timedOut){
                    titleId = R.string.global_timeout_title;
                    messageId = R.string.global_timeout_message;
                } else {
                    titleId = R.string.login_error_title;
                    messageId = R.string.login_error_message;
                }
                AppDelegate.showAlert(titleId, messageId, LoginActivity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppDelegate) getApplication()).restartSession();
        setContentView(R.layout.activity_login);

        usernameField = findViewById(R.id.login_username);
        passwordField = findViewById(R.id.login_password);
        entryInfo = findViewById(R.id.login_entry_info);
        loadingIndicator = findViewById(R.id.login_loading_indicator);

        // restore previous username
        String userName = AppPrefs.getUserName();
        if (userName != null) {
            usernameField.setText(userName);
            SceneImageHelper.getInstance().markAllUsed(userName);
            SceneTimerHelper.getInstance().markAllUsed(userName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including when a logout redirect with CLEAR_TOP brings this
        // activity back to the top. A restorable session goes straight to fetching accounts,
        // otherwise the entry fields are shown.
        checkSession();
        WebServiceHelper.getInstance().cancelNotificationCheck();
    }

    private void checkSession() {
        if (WebServiceHelper.getInstance().restoreSession()) {
            // INVISIBLE keeps the fields' space in the layout while the accounts load.
            entryInfo.setVisibility(View.INVISIBLE);
            fetchAccounts();
        } else {
            entryInfo.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    private void fetchAccounts() {
        WebServiceHelper.getInstance().loadAccounts(new WebServiceHelper.AccountsCallback() {
            @Override
            public void onAccounts(List<Project> accounts) {
                // if there's only one account, continue on. Otherwise show the list of accounts
                handleAccounts(accounts, true);
            }

            @Override
            public void onResult(boolean unauthorized, boolean timedOut) {
                // show the login entry fields
                entryInfo.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Chooses where to go after accounts arrive. A saved selection wins only for a restored
     * session, then a single account or site is picked automatically. An empty account list leaves
     * account null and opens the account list.
     */
    private void handleAccounts(List<Project> accounts, boolean newSession) {
        // reset image filter to current user
        SceneImageHelper.getInstance().setFilter(AppPrefs.getUserName());
        SceneTimerHelper.getInstance().setFilter(AppPrefs.getUserName());

        // check for a restored selection (use restore only if this was started with a restored session)
        Project account = null;
        if (newSession) {
            account = AppPrefs.getAccount(accounts);
        }
        // if there's only one account, use that one
        if ((account == null) && (accounts.size() == 1)) {
            account = accounts.get(0);
        }

        if (account != null) {

            // check for notifications for this account
            WebServiceHelper.getInstance().checkNotifications(account.recordId);

            // check for a restored location (use only if new session)
            Intent intent = new Intent(this, LocationsActivity.class);

            intent.putExtra("AccountID", account.recordId);
            intent.putExtra("LoadLocations", false);

            Site location = null;
            final List<Site> sites = account.sites;
            if (sites != null) {
                // check for a restored selection (use restore only if this was started with a restored session)
                if (newSession) {
                    location = AppPrefs.getLocation(sites);
                }
                // if there's only one location, use that one
                if ((location == null) && (sites.size() == 1)) {
                    location = sites.get(0);
                }
            }

            if (location != null) {
                // add overriding scene intent
                Intent scenesIntent = new Intent(this, ScenesActivity.class);
                scenesIntent.putExtra("AccountID", account.recordId);
                scenesIntent.putExtra("LocationID", location.recordId);

                // start both activities
                // (since we aren't calling finish, they can dismiss themselves which will get us back here)
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                startActivity(scenesIntent);

            } else {
                startActivity(intent);
            }

        } else {
            // start the next activity (without restoring the last account)
            // (since we aren't calling finish, it can dismiss itself which will get us back here)
            Intent intent = new Intent(this, AccountsActivity.class);
            startActivity(intent);
        }

        // clear out the password field
        passwordField.setText("");
    }

    /**
     * A field holding only whitespace counts as blank.
     */
    private boolean isBlank(EditText field) {
        return field.getText().toString().trim().length() <= 0;
    }
}
