/*
 * Base class for the app's screen tests. Before each test it clears the app's singletons, starts a
 * LightingServiceStandIn on its default data and selects the Dev environment with that server's
 * address. After each test it closes every screen opened through open, cancels the notification
 * check and stops the server. The helpers build on each other: signIn drives the login screen,
 * startNext turns the last started Intent into a live activity, and openSites and openScenes walk
 * from sign-in down to a loaded list. Every helper waits for network results through waitFor,
 * which runs the main looper until a condition holds.
 */
package com.prisafen.lightlogic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prisafen.lightlogic.activities.AccountsActivity;
import com.prisafen.lightlogic.activities.LocationsActivity;
import com.prisafen.lightlogic.activities.LoginActivity;
import com.prisafen.lightlogic.activities.ScenesActivity;
import com.prisafen.lightlogic.api.ApiManager;
import com.prisafen.lightlogic.api.WebServiceHelper;
import com.prisafen.lightlogic.cache.AppPrefs;
import com.prisafen.lightlogic.cache.ContentCache;
import com.prisafen.lightlogic.cache.SceneImageHelper;
import com.prisafen.lightlogic.cache.SceneTimerHelper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.LightingServiceStandIn;

/**
 * Runs each test against the web service's stand-in on its default data, with the app's Dev
 * server setting pointed at it, and the app's singletons new as at a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    protected static final String DEMO_USER = "demo@lightlogic.example";
    protected static final String CAFE_USER = "cafe@lightlogic.example";

    /**
     * A new server for each test; subclasses read url() from it to build expected values.
     */
    protected LightingServiceStandIn service;

    /** The screens a test opened, closed after it so that none of their timers reaches the next. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startService() throws Exception {
        // Cleared before the server starts, so no singleton kept from an earlier test still refers
        // to an old server.
        resetSingletons();
        service = new LightingServiceStandIn(LightingServiceStandIn.DEFAULT_DATA);
        service.start(0);
        // The property carries this test's server address for the Dev setting, and the environment
        // is then switched to Dev.
        System.setProperty("lightlogic.dev.url", service.url());
        AppPrefs.setEnvironment(ApiManager.Environment.Dev);
    }

    /** Forgets the app's in-memory state, as a new start of the app does; stored settings stay. */
    protected static void resetSingletons() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[] {ApiManager.class, WebServiceHelper.class, ContentCache.class,
                SceneImageHelper.class, SceneTimerHelper.class}) {
            // Each listed class must declare a static field named instance; otherwise
            // getDeclaredField throws NoSuchFieldException and every test fails in setup.
            // setAccessible allows a private field to be written.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopService() {
        // Runs in a fixed order: screens are closed, the notification check is cancelled, and only
        // then is the server stopped.
        opened.forEach(ActivityController::close);
        WebServiceHelper.getInstance().cancelNotificationCheck();
        service.stop();
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10000 ms from now; each pass idles, checks and sleeps 10 ms, so a
        // condition that never holds fails after about ten seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs everything posted to the main looper, so results handed to the main thread are
            // applied before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked before the deadline, so a condition that holds after the last idle passes
            // even when the wait ran long.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for an alert with the given title, and checks its message. */
    protected static void assertAlert(Activity activity, int title, int message) {
        // Also matching the title skips an older alert that may still be the latest one; the
        // message is then read from the alert that matched.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals(activity.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Signs in on the launcher screen and waits until it has started the next screen. */
    protected LoginActivity signIn(String user, String password) {
        LoginActivity login = open(Robolectric.buildActivity(LoginActivity.class)).get();
        // getNextStartedActivity removes one Intent per call, so this loop empties the queue;
        // afterwards only Intents started by this sign-in are seen.
        while (shadowOf(login).getNextStartedActivity() != null) {
            // forget screens started before
        }
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.loginAction(null);
        // Peeks rather than takes, so the Intent stays queued for the caller's startNext or
        // getNextStartedActivity.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** The activity that the given one started last, created from that Intent and resumed. */
    protected <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        // Takes the most recently started Intent; a different target class fails the test and
        // names the class that was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return open(Robolectric.buildActivity(type, intent));
    }

    /** Sets the screen up, as starting it does, and closes it after the test. */
    protected <T extends Activity> ActivityController<T> open(ActivityController<T> controller) {
        // Registered before setup, so a screen whose setup throws is still closed after the test.
        opened.add(controller);
        return controller.setup();
    }

    /** Signs in as the demo user and picks the first account; its sites are loaded. */
    protected LocationsActivity openSites() {
        AccountsActivity accounts = startNext(signIn(DEMO_USER, "demo123"), AccountsActivity.class).get();
        ListView accountList = rows(accounts, R.id.accounts_listview);
        // Clicks account row 0; rows has laid the rows out, so getChildAt(0) is not null.
        accountList.performItemClick(accountList.getChildAt(0), 0, 0);
        LocationsActivity sites = startNext(accounts, LocationsActivity.class).get();
        // The sites screen shows loading through its refresh control, so a stopped refresh means
        // the sites request has finished.
        waitFor(() -> !((SwipeRefreshLayout) sites.findViewById(R.id.locations_refreshControl)).isRefreshing());
        return sites;
    }

    /** Opens the scenes of the first account's site in the given row; its scenes are loaded. */
    protected ActivityController<ScenesActivity> openScenes(int siteRow) {
        LocationsActivity sites = openSites();
        ListView siteList = rows(sites, R.id.locations_listview);
        siteList.performItemClick(siteList.getChildAt(siteRow), siteRow, siteRow);
        ActivityController<ScenesActivity> scenes = startNext(sites, ScenesActivity.class);
        waitFor(() -> !((SwipeRefreshLayout) scenes.get().findViewById(R.id.scenes_refreshControl)).isRefreshing());
        return scenes;
    }

    /** Lays out a ListView's rows so that they can be read as the screen shows them. */
    protected static ListView rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // Without populateItems the ListView has no child views and getChildAt returns null.
        shadowOf(list).populateItems();
        return list;
    }

    /** The text of a view in a laid-out row. */
    protected static String text(ListView list, int row, int id) {
        // The row must first be laid out by rows; a missing row or view ends in a
        // NullPointerException.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
