/*
 * Builds Module values on demand from AppSettings, so each getModule call reflects the current
 * preferences. It also switches the forum client to a module by id. It reaches both through the
 * application, which must have created them first.
 */
package com.appyet.context;

import com.appyet.data.Module;

/** The app's modules, each a forum with a name and an address from the settings. */
public class ModuleManager {
    /** The module the app opens when nothing names another. */
    public static final long DEFAULT_MODULE_ID = 1;

    private final ApplicationContext appContext;

    public ModuleManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public Module getModule(long moduleId) {
        // Either value may be null for an id with no stored setting and no default entry.
        return new Module(appContext.appSettings.getModuleName(moduleId), appContext.appSettings.getModuleForumUrl(moduleId));
    }

    /** Makes the module's forum the forum client's current one. */
    public void openModule(long moduleId) {
        appContext.forumManager.initialize(moduleId);
    }
}
