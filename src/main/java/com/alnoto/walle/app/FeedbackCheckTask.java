package com.alnoto.walle.app;

import android.view.View;

import com.umeng.fb.c_2;

import java.util.List;

/**
 * Shows the unread-feedback indicator when the conversation holds a developer reply newer than the
 * recorded time; otherwise stores that time, so that later replies count as unread.
 */
final class FeedbackCheckTask implements Runnable {
    FeedbackCheckTask(HomeActivity homeActivity, c_2 agent, long recordedTimestamp) {
        this.activity = homeActivity;
        this.agent = agent;
        this.recordedTimestamp = recordedTimestamp;
    }

    final HomeActivity activity;
    final c_2 agent;
    final long recordedTimestamp;
    /**
     * Must be set (FeedbackPostTask does it) before run(); run() reads it unchecked.
     */
    com.umeng.fb.c.a conversation;

    @Override
    public final void run() {
        List<com.umeng.fb.c.g> replies = this.conversation.by();
        // Walks from the newest end; only the first com.umeng.fb.c.f item found decides the
        // result.
        for (int i = replies.size() - 1; i >= 0; --i) {
            com.umeng.fb.c.g item = replies.get(i);
            if (item instanceof com.umeng.fb.c.f) {
                // Strictly newer: a reply at exactly the recorded time does not count as unread.
                if (item.bC().getTime() > this.recordedTimestamp) {
                    this.activity.findViewById(R.id.unread_feedback_indicator).setVisibility(View.VISIBLE);
                    // Returns before storing, so the recorded time stays unchanged and a later
                    // check finds the same reply again.
                    return;
                }
                break;
            }
        }
        // Stores the time this task was given, not any reply's time.
        this.activity.prefs.putLong("known_unread_feedback_timestamp", this.recordedTimestamp).commit();
    }
}
