package com.prisafen.lightlogic.activities;

/**
 * Re-issues the same poll with the same deadline, so the limit still counts from the first
 * attempt.
 */
class ScenesActivity$RefreshCallback$RetryRefresh implements Runnable
{
	final ScenesActivity$RefreshCallback callback;

    ScenesActivity$RefreshCallback$RetryRefresh(ScenesActivity$RefreshCallback cb)
    {
        super();
    	this.callback = cb;
    }

    public void run()
    {
    	callback.activity.pollSceneStatus(callback.silent, callback.date, callback.state, callback.expected, callback.load);
    }
}
