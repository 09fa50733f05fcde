package com.prisafen.lightlogic.activities;

import android.app.ProgressDialog;
import android.os.Handler;

import com.prisafen.lightlogic.AppDelegate;
import com.prisafen.lightlogic.R;
import com.prisafen.lightlogic.api.WebServiceHelper;
import com.prisafen.lightlogic.model.Load;
import com.prisafen.lightlogic.model.Load.LoadState;

import java.util.Date;

/**
 * Handles one status reply and retries until the loads match the target state or the deadline
 * passes.
 */
class ScenesActivity$RefreshCallback implements WebServiceHelper.CompletionCallback
{
	final ScenesActivity activity;
	final boolean silent;

	final Date date;
	final Load load;
	final LoadState state;
	final Boolean expected;
	
    ScenesActivity$RefreshCallback(ScenesActivity activity, Date date, Load load, LoadState state, Boolean expected, boolean silent)
    {
        super();
    	this.activity = activity;
        
        this.date = date;
        this.load = load;
        this.state = state;
        this.expected = expected;
        this.silent = silent;
    }

    @Override
    public void onComplete()
    {
    	boolean done = true;
    	
    	// With no deadline, or once it has passed, done stays true and polling stops even if the
    	// states never matched. For example, a 15 s deadline with 1 s retries gives roughly 15
    	// polls.
    	if (date != null && new Date().before(date)) {
	    	if (load != null) {
	    		done = load.matchesState(state, expected);
	    		
	    	} else {
	    		// With no single load, every load of the location must match.
	    		done = activity.location.allLoadsMatch(state, expected);
	    	}
    	}
    	
    	if (done) {
    		if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }

            activity.refreshLayout.setRefreshing(false);
            // Finishing hands control back to the periodic timer.
            activity.scheduleRefresh();
            
    	} else {
    		// Retries in 1 s with identical arguments.
    		new Handler().postDelayed(new ScenesActivity$RefreshCallback$RetryRefresh(this), 1000);
    	}
    }

    @Override
    public void onResult(boolean unauthorized, boolean timeout)
    {
    	if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    	
        activity.refreshLayout.setRefreshing(false);
        
        // Silent polls clear the spinner but show no alert.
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
}
