/*
 * Fills ForumFormActivity's hooks with the sign-in layout, title and button ids, and a send that
 * receives the entered fields with the user name first and the password second. The tokens are
 * stored only after signIn returns without throwing.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.metin.mobile.official.tv.R;

/**
 * Signs in to the forum of ARG_MODULE_ID with a user name and password, and keeps the session's
 * tokens in the credential store, so that later loads sign in with them.
 */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_sign_in, R.string.sign_in, R.id.sign_in);
    }

    @Override
    protected void send(String... fields) throws Exception {
        appContext.forumManager.signIn(moduleId, fields[0], fields[1]);
        appContext.credentialStore.storeTokens(appContext.forumManager.getForum(moduleId));
    }
}
