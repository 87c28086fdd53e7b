/*
 * Reads each setting from the default SharedPreferences on every call and caches nothing, so a
 * change made elsewhere is seen at once. Where no preference is stored, a fixed default comes from
 * resources. Per-module settings use keys built from the module id, with defaults picked by
 * position from string arrays.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.metin.mobile.official.tv.R;

/** The user's settings: the default SharedPreferences, with defaults from res/values/settings.xml. */
public class AppSettings {
    private final Context context;

    public AppSettings(Context context) {
        this.context = context;
    }

    /** 1: search in the action bar's menu; 2: also the search button under the action bar. */
    public int getSearchBarMode() {
        return prefs().getInt("search_bar_mode", resources().getInteger(R.integer.default_search_bar_mode));
    }

    public boolean isDarkTheme() {
        return prefs().getBoolean("dark_theme", resources().getBoolean(R.bool.default_dark_theme));
    }

    public String getActionBarBgColor() {
        return prefs().getString("action_bar_bg_color", resources().getString(R.string.default_action_bar_bg_color));
    }

    public String getFabBgColor() {
        return prefs().getString("fab_bg_color", resources().getString(R.string.default_fab_bg_color));
    }

    /** Module ids count from 1, in the order of the default module arrays. */
    public String getModuleName(long moduleId) {
        // Example: moduleId 2 reads key "module_2_name"; with nothing stored there, the second
        // entry of default_module_names is used.
        return prefs().getString("module_" + moduleId + "_name", moduleDefault(R.array.default_module_names, moduleId));
    }

    public String getModuleForumUrl(long moduleId) {
        return prefs().getString("module_" + moduleId + "_forum_url", moduleDefault(R.array.default_module_forum_urls, moduleId));
    }

    private String moduleDefault(int arrayId, long moduleId) {
        String[] values = resources().getStringArray(arrayId);
        // Ids outside 1 to the array length, including 0 and negatives, give null rather than an
        // index error. The cast to int happens only after the range check, so large ids cannot
        // wrap. With three names, id 3 gives values[2] and id 4 gives null.
        return moduleId >= 1 && moduleId <= values.length ? values[(int) moduleId - 1] : null;
    }

    private SharedPreferences prefs() {
        // Looked up on each call rather than kept in a field.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private Resources resources() {
        return context.getResources();
    }
}
