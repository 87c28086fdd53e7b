/*
 * Builds the shared managers once when the process starts. ThemeManager gets the AppSettings made
 * just before it, and the managers that take the application reach appSettings and the others
 * through its public fields. Every activity is started with FLAG_ACTIVITY_NEW_TASK, and a selected
 * topic is turned into its web link here.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;

import app.data.forum.ForumItem;
import app.service.ForumService;

/** The application: it holds the managers that the activities and fragments share. */
public class ApplicationContext extends Application {
    public AppSettings appSettings;
    public ThemeManager themeManager;
    public ModuleManager moduleManager;
    public ForumService forumManager;
    public CredentialStore credentialStore;
    public BottomBar bottomBar;
    public ViewTracker viewTracker;
    public ForumSession forumSession;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be initialised before any of its image views are inflated.
        Fresco.initialize(this);
        appSettings = new AppSettings(this);
        themeManager = new ThemeManager(appSettings);
        moduleManager = new ModuleManager(this);
        forumManager = new ForumService(this);
        credentialStore = new CredentialStore(this);
        bottomBar = new BottomBar();
        viewTracker = new ViewTracker();
        forumSession = new ForumSession();
    }

    /** Opens a web address in whatever app handles it. */
    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the web link of the topic picked last in a topic list (forumSession.selectedItem). */
    public void openSelectedTopic(long moduleId, String forumId, String topicId) {
        ForumItem item = forumSession.selectedItem;
        // The item comes from the session rather than a parameter. If nothing was selected first,
        // item.title throws a NullPointerException.
        openUrl(ForumService.getTopicUrl(forumManager.getForum(moduleId), topicId, item.title, forumId, item.isAnnouncement));
    }

    /** The fragments start their screens through the application, which is no activity. */
    @Override
    public void startActivity(Intent intent) {
        // Starting an activity from a non-activity context requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
