package com.alnoto.walle.app;

import com.umeng.fb.c_2;

/**
 * Runs on the feedback thread: reads the conversation there, then hands the check to the UI thread.
 */
final class FeedbackPostTask implements Runnable {
    FeedbackPostTask(HomeActivity homeActivity, c_2 agent, FeedbackCheckTask task) {
        this.activity = homeActivity;
        this.agent = agent;
        this.checkTask = task;
    }

    final HomeActivity activity;
    final c_2 agent;
    final FeedbackCheckTask checkTask;

    @Override
    public final void run() {
        // The conversation is set here, before the task is handed to the UI thread that reads it.
        this.checkTask.conversation = this.agent.bt();
        // Views may only be touched on the UI thread; this call runs the task at once if already
        // there.
        this.activity.runOnUiThread(this.checkTask);
    }
}
