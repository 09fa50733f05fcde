/*
 * Shows the app's log text, read through LogFileHelper, in a scrolling view that jumps to the end.
 * The log is read again on every resume and right after the clear menu action empties it, so the
 * screen always shows the current file.
 */
package com.prisafen.lightlogic.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.cache.LogFileHelper;

public class LogFileActivity extends Activity {

    TextView logView;
    ScrollView scrollView;

    /**
     * Scrolls right away and then once more, 500 ms after a post to the view, because the first
     * scroll can run before the new text has been laid out and would miss the real end.
     */
    private void showLog() {
        String logText = LogFileHelper.readLog();
        logView.setText(logText);
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // scroll down again after a short delay
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }, 500);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_file);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        logView = findViewById(R.id.log_textView);
        scrollView = findViewById(R.id.log_scrollView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_clear, menu);
        menu.findItem(R.id.menu_clear)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Clearing empties the log first, so showLog then shows what remains afterwards.
            case R.id.menu_clear:
                LogFileHelper.clearLog();
                showLog();
                return true;
            case android.R.id.home:
                // Up behaves like the back key and closes this screen.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate means lines written while the screen was in the
        // background appear when the user comes back.
        showLog();
    }


}
