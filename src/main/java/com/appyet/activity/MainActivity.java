/*
 * Starts the app: attaches the bottom bar, colours the action bar from the theme, opens the
 * requested module and places the first forum screen inside a RootFragment. The root is committed
 * at once, so its view exists before the content fragment is added to one of its frames. Showing
 * and hiding the toolbar run here, and topic selection is forwarded to the application context.
 */
package com.appyet.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.context.ModuleManager;
import com.metin.mobile.official.tv.R;

import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;

/**
 * The launcher. It shows a module's forum tree from its root, or, when the intent names a
 * ARG_DISPLAY_MODE, a topic list in that mode with the intent's extras.
 */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.BrowseCallbacks, ForumTopicFragment.OnTopicSelectedListener {
    /**
     * Set in onCreate; it is null before then.
     */
    public ApplicationContext appContext;

    /** Holds the frames the fragments open their children in, on its own back stack. */
    public static class RootFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.forum_root, container, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = (ApplicationContext) getApplicationContext();
        appContext.bottomBar.attach(findViewById(R.id.bottom_bar));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appContext.themeManager.getThemeColors().ActionBarBgColor)));
        // On recreation the fragment manager restores the fragments, so building new ones would
        // replace the restored screens.
        if (savedInstanceState != null) {
            return;
        }
        // Copied so that adding ARG_MODULE_ID leaves the intent's own extras untouched; an intent
        // without extras gets an empty bundle.
        Bundle extras = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        // Without a module id in the intent, the default module is used.
        long moduleId = extras.getLong("ARG_MODULE_ID", ModuleManager.DEFAULT_MODULE_ID);
        appContext.moduleManager.openModule(moduleId);
        Fragment content;
        int frame;
        if (extras.containsKey("ARG_DISPLAY_MODE")) {
            // Written back so that the fragment gets the module id even when the default was used.
            extras.putLong("ARG_MODULE_ID", moduleId);
            content = new ForumTopicFragment();
            content.setArguments(extras);
            frame = R.id.forum_topic_root_frame;
        } else {
            Bundle args = new Bundle();
            // The browse fragment is given the module id under the key ModuleId, not
            // ARG_MODULE_ID.
            args.putLong("ModuleId", moduleId);
            content = new ForumBrowseFragment();
            content.setArguments(args);
            frame = R.id.forum_browse_root_frame;
        }
        RootFragment root = new RootFragment();
        // commitNow attaches the root synchronously, so its frames exist for the next line. Making
        // it the primary navigation fragment lets Back pop the root's child back stack first.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, root).setPrimaryNavigationFragment(root).commitNow();
        // Added without a back-stack entry, so it is the bottom screen of the root.
        root.getChildFragmentManager().beginTransaction().add(frame, content).commit();
    }

    public boolean isToolbarVisible() {
        return getSupportActionBar().isShowing();
    }

    /** then, if given, runs once the toolbar is hidden. */
    public void hideToolbar(Runnable then) {
        // then runs straight after hide returns, on the same thread.
        getSupportActionBar().hide();
        if (then != null) {
            then.run();
        }
    }

    /** then, if given, runs once the toolbar is shown. */
    public void showToolbar(Runnable then) {
        getSupportActionBar().show();
        if (then != null) {
            then.run();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String itemId, String topicId) {
        appContext.openSelectedTopic(moduleId, itemId, topicId);
    }
}
