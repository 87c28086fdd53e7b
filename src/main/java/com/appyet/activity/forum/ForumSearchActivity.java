/*
 * Hosts a search-mode topic list as the activity's whole content, and opens whichever topic the
 * user taps. On first creation it copies the module id and query from the launching intent into a
 * new ForumTopicFragment's arguments, with display mode Search. The fragment reports a tap back
 * through onTopicSelected, which passes it to the application.
 */
package com.appyet.activity.forum;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.appyet.context.ModuleManager;

import app.common.types.DisplayMode;
import app.forum.browse.ForumTopicFragment;

/** Lists the topics that match ARG_SEARCH_QUERY in the forum of ARG_MODULE_ID. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    public ApplicationContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // Color.parseColor throws IllegalArgumentException if the stored action-bar colour string
        // is not one it can parse.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appContext.themeManager.getThemeColors().ActionBarBgColor)));
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // After a configuration change the fragment manager restores the fragment itself, so
        // adding one here again would stack a second list over the first.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // An intent without ARG_MODULE_ID falls back to module 1.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", ModuleManager.DEFAULT_MODULE_ID));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String itemId, String topicId) {
        // The link is built from forumSession.selectedItem, which must already be set when the tap
        // arrives.
        appContext.openSelectedTopic(moduleId, itemId, topicId);
    }
}
