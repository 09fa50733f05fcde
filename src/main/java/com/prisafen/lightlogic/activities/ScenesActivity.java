/*
 * Shows the scenes of one cached Site as a pull-to-refresh list and lets the user switch a single
 * scene, or the whole site when the scene is null, on or off. A refresh runs as a chain:
 * fetchScenes, then wakeGateways, then fetchStatus, with each step starting the next from its
 * callback. A failure shows an alert chosen by whether the request was unauthorized or timed out.
 * After a status change the activity polls status about once a second until the loads match the
 * requested state or a deadline passes. Between refreshes a single one-shot Timer, set from the
 * site's refresh hint, fires a poll that is moved back onto the UI thread. The timer and the local
 * broadcast receivers are active only between onResume and onPause.
 */
package com.prisafen.lightlogic.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prisafen.lightlogic.AppDelegate;
import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.adapters.SceneAdapter;
import com.prisafen.lightlogic.api.WebServiceHelper;
import com.prisafen.lightlogic.api.WebServiceHelper.CompletionCallback;
import com.prisafen.lightlogic.cache.AppPrefs;
import com.prisafen.lightlogic.cache.ContentCache;
import com.prisafen.lightlogic.json.DateUtil;
import com.prisafen.lightlogic.model.Load;
import com.prisafen.lightlogic.model.Load.LoadState;
import com.prisafen.lightlogic.model.Project;
import com.prisafen.lightlogic.model.Site;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as both the list's click listener and the swipe listener, so onRefresh runs on a pull
 * gesture and is also called directly from onCreate.
 */
public class ScenesActivity extends Activity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{
    SwipeRefreshLayout refreshLayout;
    ListView sceneList;
    SceneAdapter adapter;
    /**
     * Resolved from the intent extras through ContentCache; both stay null when onCreate redirects
     * to login.
     */
    Project account;
    Site location;
    /**
     * Shared with RefreshCallback, which may also dismiss it; every dismiss sets it back to null,
     * so a second dismiss is skipped.
     */
    ProgressDialog progressDialog;
    /**
     * Holds at most one pending poll; scheduleRefresh replaces it and onPause cancels it.
     */
    Timer refreshTimer;

    //////////////////////////////////////////////////////////////////////////

    final void scheduleRefresh()
    {
        // The adapter is set only when onCreate found the cached site, so this guard makes the
        // method do nothing on the login-redirect path, where location is null.
        if (adapter != null) {
            adapter.refresh();

            // The Site picks which load to watch next and how long to wait. That load may be null,
            // in which case pollScene runs a silent site-wide refresh instead.
            Site.RefreshHint hint = location.computeRefreshHint();

            // Cancelling the old timer first keeps a single pending poll, so calls from onResume,
            // status changes and finished polls do not stack timers.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }

            refreshTimer = new Timer();
            // The task runs once, not repeatedly; the next poll is scheduled only when this poll's
            // RefreshCallback completes and calls scheduleRefresh again.
            refreshTimer.schedule(new StatusPollTask(this, hint.load), hint.delayMillis);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Lifetime
    //////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scenes);

        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // getExtras is used without a null check, so the launching intent must carry extras; a
        // missing int key reads as 0, and the cache lookups below then decide what happens.
        int accountId = getIntent().getExtras().getInt("AccountID");
        int locationId = getIntent().getExtras().getInt("LocationID");

        account = ContentCache.getInstance().findAccount(accountId);
        location = ContentCache.getInstance().findLocation(accountId, locationId);

        // check for logout
        if (account == null || location == null) {
            // Returning here leaves the adapter null, which onResume and scheduleRefresh test
            // before doing any further work. CLEAR_TOP with SINGLE_TOP brings an existing login
            // screen in the back stack to the front instead of stacking a new one.
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(loginIntent);
            return;
        }

        getActionBar().setTitle(location.name);

        AppPrefs.setLocation(location);

        refreshLayout = findViewById(R.id.scenes_refreshControl);
        refreshLayout.setOnRefreshListener(this);

        sceneList = findViewById(R.id.scenes_listview);
        sceneList.setOnItemClickListener(this);

        adapter = new SceneAdapter(this, getLayoutInflater(), location);
        sceneList.setAdapter(adapter);

        // Sets the spinner's end position 24dp down, converted to pixels for the screen density;
        // for example, a density of 2.0 gives 48 px.
        refreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        // The spinner is turned on by hand because calling onRefresh directly does not start the
        // pull gesture. A finished status poll or any failure callback in the chain turns it off
        // again.
        refreshLayout.setRefreshing(true);

        onRefresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_info, menu);

        MenuItem info = menu.findItem(R.id.menu_info);

        info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Position 0 is not a scene row and opens nothing. Every other position is cast straight
        // to Load, so the adapter must return Load objects there.
        if (position == 0) {
            return;
        }

        Load scene = (Load) adapter.getItem(position);

        Intent intent = new Intent(this, SceneDetailActivity.class);

        intent.putExtra("AccountID", account.recordId);
        intent.putExtra("LocationID", location.recordId);
        intent.putExtra("SceneID", scene.recordId);
        // Passes the background resource that this row used, so the detail screen receives the
        // same image.
        intent.putExtra("ImageID", adapter.getBackgroundResource(position));

        startActivity(intent);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home calls finish, which returns to whatever screen is below in the back stack rather
        // than starting a parent activity.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_info:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause()
    {
        super.onPause();

        // Pairs with the registrations in onResume. Broadcasts sent while the screen is paused are
        // not received; onResume calls scheduleRefresh, which redraws the list and restarts
        // polling.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(imageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyReceiver);

        // Stops the background timer from posting polls to a paused screen.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    protected void onResume()
    {
        super.onResume();

        // Redraws the list and restarts the timer that onPause cancelled, before the receivers are
        // registered again.
        scheduleRefresh();

        // The adapter is null when onCreate sent the user to login, so that screen takes no
        // broadcasts.
        if (adapter != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(imageReceiver, new IntentFilter("ImageDownloadedNotification"));
            LocalBroadcastManager.getInstance(this).registerReceiver(notifyReceiver, new IntentFilter("RecievedNotification"));
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Broadcast receivers
    //////////////////////////////////////////////////////////////////////////

    private BroadcastReceiver notifyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A received notification starts the full chain from fetchScenes, so the scene list
            // itself is fetched again rather than only its status.
            loadScenes();
        }
    };

    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only redraws the rows from the loads already held; nothing is fetched.
            adapter.refresh();
        }

    };

    //////////////////////////////////////////////////////////////////////////
    // Refresh
    //////////////////////////////////////////////////////////////////////////

    private void loadScenes()
    {
        // First step of the chain. On success, refreshScenes(false) wakes the gateways and fetches
        // status, so errors in those later steps can still show their own alert.
        WebServiceHelper.getInstance().fetchScenes(location, new CompletionCallback() {

            @Override
            public void onComplete()
            {
                refreshScenes(false);
            }

            @Override
            public void onResult(boolean unauthorized, boolean timeout)
            {
                // On failure the chain still continues silently with refreshScenes(true), so
                // status is fetched for the loads the site already holds and only this step's
                // alert appears. Unauthorized takes precedence over timeout when both flags are
                // set.
                refreshLayout.setRefreshing(false);
                refreshScenes(true);

                int title = R.string.scenes_error_title;
                int message = R.string.scenes_error_message;

                if (unauthorized) {
                    title = R.string.global_unauthorized_title;
                    message = R.string.global_unauthorized_message;

                } else if (timeout) {
                    title = R.string.global_timeout_title;
                    message = R.string.global_timeout_message;
                }

                AppDelegate.showAlert(title, message, ScenesActivity.this);
            }

        });
    }

    @Override
    public void onRefresh()
    {
        loadScenes();
    }

    private void refreshScenes(final boolean silent)
    {
        // The gateways must be woken before fetchStatus is requested. The poll started here passes
        // no deadline, so RefreshCallback treats one successful fetch as done.
        WebServiceHelper.getInstance().wakeGateways(location, new CompletionCallback() {

            @Override
            public void onComplete()
            {
                pollSceneStatus(silent, null, LoadState.Unknown, true, null);
            }

            @Override
            public void onResult(boolean unauthorized, boolean timeout)
            {
                // On failure status is still fetched, but always silently, so this step shows at
                // most one alert, and none when the caller asked for silence.
                refreshLayout.setRefreshing(false);
                pollSceneStatus(true, null, LoadState.Unknown, true, null);

                if (silent) {
                    return;
                }

                int title = R.string.gateway_error_title;
                int message = R.string.gateway_error_message;

                if (unauthorized) {
                    title = R.string.global_unauthorized_title;
                    message = R.string.global_unauthorized_message;

                } else if (timeout) {
                    title = R.string.global_timeout_title;
                    message = R.string.global_timeout_message;
                }

                AppDelegate.showAlert(title, message, ScenesActivity.this);
            }

        });
    }

    //////////////////////////////////////////////////////////////////////////
    // Status polling
    //////////////////////////////////////////////////////////////////////////

    void pollSceneStatus(boolean silent, Date until, LoadState targetState, Boolean forceDontChange, Load load)
    {
        // Each poll creates a new RefreshCallback with the same arguments, so retries keep the
        // original deadline and target state instead of extending them.
        WebServiceHelper.getInstance().fetchStatus(location, new RefreshCallback(this, until, load, targetState, forceDontChange, silent));
    }

    //////////////////////////////////////////////////////////////////////////
    // Modify
    //////////////////////////////////////////////////////////////////////////

    public void changeSceneStatus(final Load scene, final LoadState newState, final int minutes)
    {
        // Both branches of the callback below dismiss this dialog, and so does the RefreshCallback
        // of the follow-up poll if it is still showing.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.status_updating));

        refreshLayout.setRefreshing(true);

        final Load load = scene;
        final LoadState state = newState;

        CompletionCallback callback = new CompletionCallback() {

            @Override
            public void onComplete()
            {
                // The local model is updated before the server confirms, so the list shows the
                // requested state at once. A null load updates every load in the site, matching
                // the site-wide request. With minutes set to 30, forceReleasedAt becomes 30
                // minutes from now; 0 leaves it unchanged.
                if (load != null) {
                    load.state = state;

                    if (minutes > 0) {
                        load.forceReleasedAt = DateUtil.addMinutes(new Date(), minutes);
                    }

                } else {

                    for (Load scene : location.loads) {
                        scene.state = state;

                        if (minutes > 0) {
                            scene.forceReleasedAt = DateUtil.addMinutes(new Date(), minutes);
                        }
                    }
                }

                // Redraws the rows with the new state and recomputes the timer from the updated
                // loads.
                scheduleRefresh();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // after a delay, recheck status
                final boolean forceDontChange = true;

                // Waits one second, then polls with a 15-second deadline until the load, or every
                // load when it is null, reports the requested state; forceDontChange true is
                // passed to the match check.
                new Handler().postDelayed(new Runnable() {

                    public void run()
                    {
                        pollSceneStatus(false, DateUtil.addSeconds(new Date(), 15), state, forceDontChange, load);
                    }

                }, 1000);
            }

            @Override
            public void onResult(boolean unauthorized, boolean timeout)
            {
                refreshLayout.setRefreshing(false);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                int title = R.string.status_change_error_title;
                int message = R.string.status_change_error_message;

                if (unauthorized) {
                    title = R.string.global_unauthorized_title;
                    message = R.string.global_unauthorized_message;

                } else if (timeout) {
                    title = R.string.global_timeout_title;
                    message = R.string.global_timeout_message;
                }

                AppDelegate.showAlert(title, message, ScenesActivity.this);
            }

        };

        // On and Timer are both sent as on; any other state is sent as off. The minutes value is
        // passed through unchanged.
        boolean on = (state == LoadState.On || state == LoadState.Timer);

        // A null scene addresses the whole site through setLocationOn; otherwise only that scene
        // is switched.
        if (scene == null) {
            WebServiceHelper.getInstance().setLocationOn(location, minutes, on, callback);

        } else {
            WebServiceHelper.getInstance().setSceneOn(scene, minutes, on, callback);
        }
    }

    /**
     * Called when the timer fires. A known load is watched for up to 8 seconds toward the state it
     * derives for itself, with forceDontChange false. With no load, the site is refreshed silently
     * from wakeGateways onward, without fetching scenes.
     */
    public void pollScene(Load scene)
    {
        if (scene != null) {
            pollSceneStatus(false, DateUtil.addSeconds(new Date(), 8), scene.deriveState(), false, scene);

        } else {
            refreshScenes(true);
        }
    }

    /**
     * Decides after each status fetch whether polling stops or retries, and clears the shared
     * dialog and spinner when it stops.
     */
    static class RefreshCallback implements WebServiceHelper.CompletionCallback
    {
        final ScenesActivity activity;
        final boolean silent;

        final Date until;
        final Load load;
        final LoadState targetState;
        final Boolean forceDontChange;

        RefreshCallback(ScenesActivity activity, Date until, Load load, LoadState targetState, Boolean forceDontChange, boolean silent)
        {
            super();
            this.activity = activity;

            this.until = until;
            this.load = load;
            this.targetState = targetState;
            this.forceDontChange = forceDontChange;
            this.silent = silent;
        }

        @Override
        public void onComplete()
        {
            boolean done = true;

            // With no deadline, or after the deadline has passed, done stays true, so polling ends
            // even if the state never matched. With a 15-second deadline, each retry waits at
            // least one second, which allows at most about 15 retries and fewer when fetches are
            // slow.
            if (until != null && new Date().before(until)) {
                if (load != null) {
                    done = load.matchesState(targetState, forceDontChange);

                } else {
                    done = activity.location.allLoadsMatch(targetState, forceDontChange);
                }
            }

            if (done) {
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }

                activity.refreshLayout.setRefreshing(false);
                // A finished poll re-arms the timer, which keeps the cycle of timer, poll and
                // timer running.
                activity.scheduleRefresh();

            } else {
                // Retries one second later with the same arguments through RetryRefresh.
                new Handler().postDelayed(new RetryRefresh(this), 1000);
            }
        }

        @Override
        public void onResult(boolean unauthorized, boolean timeout)
        {
            // A failed status fetch ends polling without a retry and without re-arming the timer;
            // silent polls show no alert.
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }

            activity.refreshLayout.setRefreshing(false);

            if (silent) {
                return;
            }

            int title = R.string.status_error_title;
            int message = R.string.status_error_message;

            if (unauthorized) {
                title = R.string.global_unauthorized_title;
                message = R.string.global_unauthorized_message;

            } else if (timeout) {
                title = R.string.global_timeout_title;
                message = R.string.global_timeout_message;
            }

            AppDelegate.showAlert(title, message, activity);
        }

        /**
         * Holds only the callback, whose fields carry everything needed to rebuild the same poll.
         */
        static class RetryRefresh implements Runnable
        {
            final RefreshCallback callback;

            RetryRefresh(RefreshCallback cb)
            {
                super();
                this.callback = cb;
            }

            public void run()
            {
                callback.activity.pollSceneStatus(callback.silent, callback.until, callback.targetState, callback.forceDontChange, callback.load);
            }
        }
    }

    /**
     * One-shot task that carries the load chosen by the site's refresh hint, which may be null.
     */
    static class StatusPollTask extends TimerTask
    {
        final ScenesActivity activity;
        final Load load;

        StatusPollTask(ScenesActivity activity, Load load)
        {
            super();

            this.activity = activity;
            this.load = load;
        }

        public void run()
        {
            // Timer task is executed on a background thread, so schedule execution back onto the UI thread
            activity.runOnUiThread(new PollRunnable(this));
        }

        /**
         * Runs on the UI thread, where pollScene can update views and create its Handlers.
         */
        static class PollRunnable implements Runnable
        {
            final StatusPollTask task;

            PollRunnable(StatusPollTask poll)
            {
                super();
                this.task = poll;
            }

            public void run()
            {
                // A null load here makes pollScene fall back to a silent site refresh.
                task.activity.pollScene(task.load);
            }
        }
    }
}
