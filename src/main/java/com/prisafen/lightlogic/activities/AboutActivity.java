/*
 * Shows the app's about screen: version, current API address, links opened in the browser, and a
 * logout option. A hidden gesture on the top image, counted with a handler timer, opens a dialog
 * that switches the API environment stored in AppPrefs. Leaving the screen checks through
 * ApiManager whether the server changed; if it did, the session is logged out and the login screen
 * is brought back.
 */
package com.prisafen.lightlogic.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.api.ApiManager;
import com.prisafen.lightlogic.api.WebServiceHelper;
import com.prisafen.lightlogic.cache.AppPrefs;

public class AboutActivity extends Activity {

    /**
     * Defaults to true; it is turned off only by a "ShowLogout" extra, which the login screen sets
     * to false because no one is logged in there yet.
     */
    boolean showLogout = true;
    TextView apiUrlView;
    private ImageView topImageView;
    /**
     * Counts taps on the top image inside the current three-second window; it is reset by the
     * handler message or when the dialog opens.
     */
    private int tapCount = 0;

    /**
     * Runs on the main thread, so the reset and the tap listener never change tapCount at the same
     * time; message code 100 is the only one it handles.
     */
    Handler resetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                tapCount = 0;
            }
        }
    };

    /**
     * Also reachable from the layout; the view argument is not read, which is why the tap gesture
     * can pass whatever view has focus.
     */
    public void apiChangeAction(View view) {
        // popup api change options
        final String[] items = {
                "Production",
                "Beta",
                "Dev"
        };

        final AlertDialog.Builder alert = new AlertDialog.Builder(AboutActivity.this);
        // The list position is both the checked index (taken from the stored environment's
        // ordinal) and the code given to fromCode, so the labels must keep the enum's order.
        alert.setSingleChoiceItems(items, AppPrefs.getEnvironment().ordinal(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                AppPrefs.setEnvironment(ApiManager.Environment.fromCode(i));
                apiUrlView.setText(ApiManager.getApiBaseUrl());
                // Position 0 is Production, the same case onCreate checks, so the URL row is
                // hidden there and shown for every other environment.
                if (i == 0) {
                    findViewById(R.id.about_api_view).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.about_api_view).setVisibility(View.VISIBLE);
                }
            }
        });
        alert.setNegativeButton(android.R.string.cancel, null);
        alert.show();
    }

    public void configureAction(View view) {
        openUrl(getString(R.string.about_configure_url));
    }

    public void eulaAction(View view) {
        openUrl(getString(R.string.about_eula_url));
    }

    public void logFile(View view) {
        Intent intent = new Intent(this, LogFileActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The environment is only saved when picked; switching servers takes effect here, by
        // logging out the old session and going back to login.
        if (ApiManager.updateServerIfChanged()) {
            WebServiceHelper.getInstance().logout();
            // redirect to Login
            Intent intent = new Intent(this, LoginActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses the login screen already in the stack and closes
            // everything above it, instead of opening a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        topImageView = findViewById(R.id.topImageView);

        topImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap starts the three-second reset, and each later tap adds one. Five
                // taps in all (counts 0, 1, 2, 3, then the tap that finds 4) open the dialog; if
                // the timer fires first, counting starts again from zero.
                if (tapCount == 0) {
                    // start timer
                    tapCount++;
                    resetHandler.sendEmptyMessageDelayed(100, 3000);
                } else if (tapCount == 4) {
                    // show api change
                    apiChangeAction(getCurrentFocus());
                    tapCount = 0;
                    // Cancels the pending reset, so an old timer cannot clear a new round of taps.
                    resetHandler.removeMessages(100);
                } else {
                    tapCount++;
                }
            }
        });

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // Both checks are needed because getExtras() is null when the intent carries no extras at
        // all.
        if ((getIntent().getExtras() != null) && getIntent().getExtras().containsKey("ShowLogout")) {
            showLogout = getIntent().getExtras().getBoolean("ShowLogout");
        }

        // fill in version info
        TextView version = findViewById(R.id.about_version);
        // The build text is fixed in code and added after the localized label.
        version.setText(getString(R.string.about_version) + " 1.8 (103)");

        apiUrlView = findViewById(R.id.about_api_url);
        apiUrlView.setText(ApiManager.getApiBaseUrl());

        // Matches the dialog's rule: the API URL row is visible only when the environment is not
        // Production.
        if (AppPrefs.getEnvironment() == ApiManager.Environment.Production) {
            findViewById(R.id.about_api_view).setVisibility(View.INVISIBLE);
        }

        // Hidden on every launch, so this button never opens the log screen from here.
        findViewById(R.id.logFileButton).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs after onCreate, so the ShowLogout extra has already been read when this decides
        // whether to add the logout item.
        if (showLogout) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_logout, menu);
            menu.findItem(R.id.menu_logout)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_logout:
                confirmLogout();
                return true;
            // The up arrow goes through onBackPressed, so it runs the same server-change check as
            // the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void privacyPolicyAction(View view) {
        openUrl(getString(R.string.about_privacy_url));
    }

    public void uniqueLightingWebsiteAction(View view) {
        openUrl("http://www.vendor.example");
    }

    /**
     * Hands the address to any app that handles ACTION_VIEW, normally the browser, and this screen
     * stays in the back stack.
     */
    private void openUrl(String urlString) {
        Uri url = Uri.parse(urlString);
        Intent openBrowser = new Intent(Intent.ACTION_VIEW, url);
        startActivity(openBrowser);
    }

    /**
     * The logout steps match the server-change path in onBackPressed, but only run after the user
     * confirms.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.about_logout_title)
                .setMessage(R.string.about_logout_message)
                .setPositiveButton(R.string.about_logout_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebServiceHelper.getInstance().logout();
                        // redirect to Login
                        Intent intent = new Intent(AboutActivity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Does nothing; the dialog closes itself when a button is pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
