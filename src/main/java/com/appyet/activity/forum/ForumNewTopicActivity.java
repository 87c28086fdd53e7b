/*
 * Sets up the new-topic form and sends its subject and text through the forum manager.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.metin.mobile.official.tv.R;

/**
 * Posts a new topic with a subject and text to ARG_FORUM_ID of ARG_MODULE_ID's forum. On success
 * it finishes with result code 1, which makes the topic list reload.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_new_topic, R.string.new_topic, R.id.post);
    }

    @Override
    protected void send(String... fields) throws Exception {
        // fields[2] and fields[3] are the subject and text, by the order the base class reads the
        // fields.
        appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), fields[2], fields[3]);
    }

    @Override
    protected void onSent() {
        // Set before finish so that the calling screen receives the code.
        setResult(1);
        finish();
    }
}
