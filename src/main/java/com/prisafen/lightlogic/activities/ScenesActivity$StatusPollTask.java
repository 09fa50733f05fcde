package com.prisafen.lightlogic.activities;

import com.prisafen.lightlogic.model.Load;

import java.util.TimerTask;

/**
 * One-shot timer task that starts a status poll for one load, or for the whole location when the
 * load is null.
 */
class ScenesActivity$StatusPollTask extends TimerTask
{
	final ScenesActivity activity;
	final Load load;

    ScenesActivity$StatusPollTask(ScenesActivity activity, Load load)
    {
        super();
        
        this.activity = activity;
        this.load = load;
    }

    public void run()
    {
        // Timer task is executed on a background thread, so schedule execution back onto the UI thread
        activity.runOnUiThread(new ScenesActivity$StatusPollTask$PollRunnable(this));
    }
}
