/*
 * Covers the sign-in screen: the launcher and its checks on blank fields, sign-in with several
 * accounts and with a single site, a rejected password, and reopening a stored session. Where
 * sign-in leads depends on what the user has: several accounts open the accounts list, and a
 * single site opens its scenes with the sites screen beneath. A stored account and site skip the
 * form.
 */
package com.prisafen.lightlogic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.prisafen.lightlogic.AppDelegate;
import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.ServiceTestBase;
import com.prisafen.lightlogic.api.WebServiceHelper;
import com.prisafen.lightlogic.cache.AppPrefs;
import com.prisafen.lightlogic.cache.ContentCache;
import com.prisafen.lightlogic.model.Project;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends ServiceTestBase {

    @Test
    public void launcherShowsSignInFormAndBlankFieldsAlert() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's application class must be AppDelegate.
        assertTrue(context instanceof AppDelegate);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        LoginActivity activity = (LoginActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_entry_info).getVisibility());
        // Before any sign-in the form is shown and the loading indicator is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.login_loading_indicator).getVisibility());

        ((EditText) activity.findViewById(R.id.login_password)).setText("secret");
        activity.loginAction(null);
        // The username is checked first, so a filled password alone still gives the no-username
        // alert.
        assertAlert(activity, R.string.login_missing_info, R.string.login_no_username);

        ((EditText) activity.findViewById(R.id.login_username)).setText(DEMO_USER);
        ((EditText) activity.findViewById(R.id.login_password)).setText("  ");
        // A password of only spaces counts as missing, as this call's alert shows.
        activity.loginAction(null);
        assertAlert(activity, R.string.login_missing_info, R.string.login_no_password);
        // Neither blank case starts another screen.
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);
    }

    @Test
    public void signInWithSeveralAccountsOpensAccountList() {
        LoginActivity login = signIn(DEMO_USER, "demo123");

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
        // The stored token is the string the service issued, beginning with this prefix.
        assertTrue(AppPrefs.getToken().startsWith("id=7&token="));
        assertEquals(DEMO_USER, AppPrefs.getUserName());
        assertEquals(2, ContentCache.getInstance().accounts.size());
        // A successful sign-in empties the password field.
        assertEquals("", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
    }

    @Test
    public void signInWithSingleSiteOpensSitesThenScenes() {
        LoginActivity login = signIn(CAFE_USER, "cafe123");

        // getNextStartedActivity returns the most recently started Intent first, so the scenes
        // screen was started after the sites screen and lies above it.
        Intent scenes = shadowOf(login).getNextStartedActivity();
        Intent sites = shadowOf(login).getNextStartedActivity();
        assertEquals(ScenesActivity.class.getName(), scenes.getComponent().getClassName());
        assertEquals(3, scenes.getIntExtra("AccountID", 0));
        assertEquals(30, scenes.getIntExtra("LocationID", 0));
        assertEquals(LocationsActivity.class.getName(), sites.getComponent().getClassName());
        assertEquals(3, sites.getIntExtra("AccountID", 0));
    }

    @Test
    public void wrongPasswordShowsUnauthorizedAlert() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(DEMO_USER);
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.loginAction(null);

        assertAlert(login, R.string.login_unauthorized_title, R.string.login_unauthorized_message);
        // A rejected sign-in stores no token and opens nothing.
        assertEquals(null, AppPrefs.getToken());
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void storedSessionReopensSavedAccountAndSite() throws Exception {
        shadowOf(signIn(DEMO_USER, "demo123")).getNextStartedActivity();
        Project account = ContentCache.getInstance().findAccount(1);
        // Loads account 1's sites with no callback; the wait below polls until sites is filled.
        WebServiceHelper.getInstance().fetchLocations(account, null);
        waitFor(() -> account.sites != null);
        AppPrefs.setAccount(account);
        AppPrefs.setLocation(ContentCache.getInstance().findLocation(1, 11));
        // Forgets the cached accounts and sites while AppPrefs keeps the saved token, account and
        // location, as a new start of the app would.
        resetSingletons();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a stored session the form is INVISIBLE while the screen reopens the saved account
        // and site by itself.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_entry_info).getVisibility());
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent scenes = shadowOf(login).getNextStartedActivity();
        // Again taken newest first: the scenes of site 11, then the sites of account 1.
        Intent sites = shadowOf(login).getNextStartedActivity();
        assertEquals(ScenesActivity.class.getName(), scenes.getComponent().getClassName());
        assertEquals(11, scenes.getIntExtra("LocationID", 0));
        assertEquals(LocationsActivity.class.getName(), sites.getComponent().getClassName());
        assertEquals(1, sites.getIntExtra("AccountID", 0));
    }
}
