package com.prisafen.lightlogic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import external.sdk.android.init.SdkInitializer;

import com.prisafen.lightlogic.api.WebServiceHelper;
import com.prisafen.lightlogic.cache.AppPrefs;

public class AppDelegate extends Application {
	private static Context appContext;

    public static void showAlert(int title, int message, Context context) {
        new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
    }

	/**
	 * Null until onCreate has run.
	 */
	public static Context getAppContext() {
		return appContext;
	}

    /**
     * Asks the webservice for notifications of the stored account, if there is one
     */
	public void refreshSession() {
        // A negative id is treated as no stored account, so nothing is requested.
        int accountId = AppPrefs.getAccountId();

        if(accountId >= 0) {
        	WebServiceHelper.getInstance().checkNotifications(accountId);
        }
	}

	public void onCreate() {
        super.onCreate();

        // Stored before the SDK init and tracker registration below, so code they trigger can
        // already use getAppContext().
        appContext = getApplicationContext();

        SdkInitializer.init(this);

        // This tracker send a refresh of the session when the application is launched from background
        registerActivityLifecycleCallbacks(new LifecycleTracker());
    }

    public void restartSession() {
        refreshSession();
    }

    /**
	 * Refreshes the session when a stopped activity is started and resumed again.
	 */
	private static final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
		/**
		 * Refresh happens only for the sequence stopped, started, resumed on the same activity.
		 * Any other callback but save-state resets to INIT_STATE.
		 */
		private static final int INIT_STATE = 0;
		private static final int STATE_STOPPED = 1;
		private static final int STATE_STARTED = 2;

		private Activity stoppedActivity;
		private Handler pendingHandler;
		private Runnable pendingRunnable;
		private int state = INIT_STATE;

		@Override
		public void onActivityStopped(Activity activity) {
			// The activity is remembered so the matching start can be recognised.
			state = STATE_STOPPED;
			stoppedActivity = activity;
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// A different activity starting breaks the sequence, so no refresh follows.
			if (state == STATE_STOPPED && stoppedActivity == activity) {
				state = STATE_STARTED;
			} else {
				state = INIT_STATE;
				stoppedActivity = null;
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity,
				Bundle bundle) {
			// Leaves the sequence as it is: from Android 9 on, save-state runs after stop, and
			// before that it runs after pause, which has already reset the state.
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// The stored activity is compared by identity, and its Application is cast to
			// AppDelegate to trigger the refresh.
			if (state == STATE_STARTED && this.stoppedActivity == activity && this.stoppedActivity.getApplication() != null) {
				((AppDelegate)this.stoppedActivity.getApplication()).refreshSession();
			}
			state = INIT_STATE;  
			stoppedActivity = null;
			// Removes the cancellation posted by onActivityPaused, so a quick return keeps
			// notification checks running.
			if (pendingHandler != null && pendingRunnable != null) {
				this.pendingHandler.removeCallbacks(pendingRunnable);
				this.pendingHandler = null;
				this.pendingRunnable = null;
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			state = INIT_STATE;
			stoppedActivity = null;
            // Cancelled in onActivityResumed if an activity comes back within two seconds
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
					WebServiceHelper
							.getInstance()
							.cancelNotificationCheck();
                }
            };
            // Handler() binds to the calling thread's looper, which is the main thread for
            // lifecycle callbacks.
            pendingHandler = new Handler();
            pendingHandler.postDelayed(pendingRunnable, 2000);
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			state = INIT_STATE;
			stoppedActivity = null;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
			state = INIT_STATE;
			stoppedActivity = null;
		}
	}
}
