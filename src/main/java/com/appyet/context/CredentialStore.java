/*
 * Keeps the access and refresh tokens in a private preferences file named credentials, keyed by
 * the forum's url. Two modules with the same address therefore share one pair of tokens. Both
 * getters return null when nothing was stored for that address.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.forum.Forum;

/** Keeps the tokens of each forum's session, by the forum's address. */
public class CredentialStore {
    private final SharedPreferences prefs;

    public CredentialStore(Context context) {
        prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getAccessToken(Forum forum) {
        return prefs.getString("access_token_" + forum.url, null);
    }

    public String getRefreshToken(Forum forum) {
        return prefs.getString("refresh_token_" + forum.url, null);
    }

    public void storeTokens(Forum forum) {
        // Both keys go in one edit, so they are written together, and apply writes them
        // asynchronously.
        prefs.edit().putString("access_token_" + forum.url, forum.accessToken)
                .putString("refresh_token_" + forum.url, forum.refreshToken).apply();
    }
}
