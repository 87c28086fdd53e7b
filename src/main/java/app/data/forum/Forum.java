/*
 * Holds one module's forum state, which ForumService fills and the screens read. Feature switches
 * are read from the server's config object. A session counts as signed in exactly while an access
 * token is set.
 */
package app.data.forum;

import org.json.JSONObject;

import java.util.List;

/**
 * A module's forum: its address, the server's config, the signed-in user and the cached tree.
 */
public class Forum {
    public final String url;
    public List<ForumTopic> items;
    public JSONObject config;
    public JSONObject userInfo;
    /** The session's tokens; null while browsing as a guest. */
    public String accessToken;
    public String refreshToken;

    public Forum(String url) {
        this.url = url;
    }

    public boolean isSearchEnabled() {
        return configFlag("searchEnabled");
    }

    public boolean isLoginEnabled() {
        return configFlag("loginEnabled");
    }

    public boolean isAccessRestricted() {
        return configFlag("accessRestricted");
    }

    public boolean isGuestSearchAllowed() {
        return configFlag("guestSearchAllowed");
    }

    public boolean isUnreadSupported() {
        return configFlag("unreadSupported");
    }

    public boolean isSignedIn() {
        return accessToken != null;
    }

    private boolean configFlag(String name) {
        // A config that is not loaded yet, or that lacks the key, reads as false, so every feature
        // stays off until loadConfig succeeds.
        return config != null && config.optBoolean(name);
    }
}
