package com.prisafen.lightlogic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.prisafen.lightlogic.AppDelegate;
import com.prisafen.lightlogic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherShowsSignInFormAndBlankUserNameAlerts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof AppDelegate);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_entry_info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_loading_indicator).getVisibility());

        ((EditText) activity.findViewById(R.id.login_password)).setText("secret");
        ((LoginActivity) activity).loginAction(null);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.login_missing_info), shadowOf(alert).getTitle());
        assertEquals(activity.getString(R.string.login_no_username), shadowOf(alert).getMessage());
    }
}
