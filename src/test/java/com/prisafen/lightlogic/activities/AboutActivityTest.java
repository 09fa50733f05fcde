/*
 * Checks the About screen in both of its roles. Opened from the sign-in screen it has no logout
 * item. Opened from the accounts list it shows the version, opens the four web pages and logs out
 * after a confirmation. A second test drives the hidden server chooser, reached by five taps on
 * the top image, and checks that leaving the screen after changing the server signs the user out.
 */
package com.prisafen.lightlogic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.ServiceTestBase;
import com.prisafen.lightlogic.api.ApiManager;
import com.prisafen.lightlogic.cache.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class AboutActivityTest extends ServiceTestBase {

    private static void tap(AboutActivity about, String buttonText) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case;
        // the first match is clicked, so the wanted button must come first among the matches.
        about.getWindow().getDecorView().findViewsWithText(found, buttonText, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static String openedUrl(AboutActivity about, String buttonText) {
        tap(about, buttonText);
        // Takes the Intent the click started; each button must start a view Intent carrying its
        // page as the data.
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void showsVersionAndLinksAndLogsOutAfterConfirming() {
        LoginActivity login = signIn(DEMO_USER, "demo123");
        // Drops the accounts screen that sign-in started, so the next Intent taken is the About
        // screen's.
        shadowOf(login).getNextStartedActivity();
        login.aboutAction(null);
        AboutActivity beforeSignIn = startNext(login, AboutActivity.class).get();
        assertNull(shadowOf(beforeSignIn).getOptionsMenu().findItem(R.id.menu_logout));

        // Built with no Intent; its info menu item opens the About screen that has the logout
        // item.
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        shadowOf(accounts).clickMenuItem(R.id.menu_info);
        AboutActivity about = startNext(accounts, AboutActivity.class).get();
        assertEquals("Version 1.8 (103)", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertEquals("http://www.vendor.example/configure", openedUrl(about, "Configure"));
        assertEquals("http://www.vendor.example/eula", openedUrl(about, "License agreement"));
        assertEquals("http://www.vendor.example/privacy", openedUrl(about, "Privacy policy"));
        assertEquals("http://www.vendor.example", openedUrl(about, "Website"));

        assertNotNull(shadowOf(about).getOptionsMenu().findItem(R.id.menu_logout));
        shadowOf(about).clickMenuItem(R.id.menu_logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(about.getString(R.string.about_logout_message), shadowOf(confirm).getMessage());
        // A token exists before confirming, so the null check below shows that the confirmation
        // removed it.
        assertNotNull(AppPrefs.getToken());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main looper before the stored settings
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(AppPrefs.getToken());
        assertEquals(-1, AppPrefs.getAccountId());
        Intent back = shadowOf(about).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // Exactly these two flags, so a sign-in screen already on the back stack is reused.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());

        about.onBackPressed();
        assertTrue(about.isFinishing());
    }

    @Test
    public void fiveTapsOpenServerChooserAndAChangeSignsOut() {
        shadowOf(signIn(DEMO_USER, "demo123")).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(service.url() + "api/", ((TextView) about.findViewById(R.id.about_api_url)).getText().toString());

        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.topImageView).performClick();
        }
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser's rows follow the order of the Environment enum, so ordinals serve as row
        // positions.
        assertEquals(ApiManager.Environment.Dev.ordinal(), chooser.getListView().getCheckedItemPosition());
        shadowOf(chooser).clickOnItem(ApiManager.Environment.Production.ordinal());

        assertEquals(ApiManager.Environment.Production, AppPrefs.getEnvironment());
        assertEquals("https://lightlogicplus.com/api/", ((TextView) about.findViewById(R.id.about_api_url)).getText().toString());
        // The api view is expected to be hidden after the switch to Production.
        assertEquals(View.INVISIBLE, about.findViewById(R.id.about_api_view).getVisibility());

        about.onBackPressed();
        // Leaving after a server change clears the token and sets the stored user name to a single
        // space.
        assertNull(AppPrefs.getToken());
        assertEquals(" ", AppPrefs.getUserName());
        assertEquals(LoginActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }
}
