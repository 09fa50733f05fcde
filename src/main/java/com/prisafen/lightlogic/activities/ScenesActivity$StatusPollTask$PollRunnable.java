package com.prisafen.lightlogic.activities;

/**
 * Runs on the UI thread. It polls the task's load, or refreshes everything when the load is null.
 */
class ScenesActivity$StatusPollTask$PollRunnable implements Runnable
{
	final ScenesActivity$StatusPollTask task;

    ScenesActivity$StatusPollTask$PollRunnable(ScenesActivity$StatusPollTask poll)
    {
    	super();
        this.task = poll;
    }

    public void run()
    {
        task.activity.pollScene(task.load);
    }
}
