/*
 * Checks the search flow. A query submitted from a browse level or a topic list starts
 * ForumSearchActivity with the query and module id, and that screen lists matches from the server.
 * Search is offered only when the forum's config allows it, and search bar mode 2 adds a button
 * that expands the search. Tapping a result opens the topic's web link through the application.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.metin.mobile.official.tv.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import app.common.types.DisplayMode;

public class SearchTest extends ForumAppTest {

    private ForumTopicFragment searchScreen(Intent intent) throws InterruptedException {
        ForumSearchActivity activity = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        // ForumSearchActivity adds its fragment to android.R.id.content, so it is found there
        // rather than through front.
        ForumTopicFragment fragment = (ForumTopicFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        waitUntil(() -> fragment.listView.getVisibility() == View.VISIBLE);
        return fragment;
    }

    /** The menus are built before the first load ends: load the config they read first. */
    private void loadConfig() throws Exception {
        app.forumManager.loadConfig(1);
    }

    @Test
    public void browseLevelQueryStartsTheSearchScreenWhichListsTitleAndTextMatches() throws Exception {
        loadConfig();
        MainActivity activity = launch();
        // Passing true submits the query, as the keyboard's search key would.
        browse(activity).searchView.setQuery("spring", true);

        // The search screen is started through the application, so its intent comes from the
        // application's shadow, and the results screen is then built from that same intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("spring", intent.getStringExtra("ARG_SEARCH_QUERY"));
        ForumTopicFragment results = searchScreen(intent);
        // Meetup in spring matches in its title, while Garden photos matches only through its
        // text.
        assertEquals(Arrays.asList("Meetup in spring", "Garden photos"), rowTexts(results.listView, R.id.topictitle));
        // The search screen offers no search of its own.
        assertFalse(results.searchMenuItem.isVisible());
    }

    @Test
    public void topicListQueryStartsTheSearchScreen() throws Exception {
        loadConfig();
        ForumTopicFragment fragment = launchList(listIntent(DisplayMode.Timeline));
        fragment.searchView.setQuery("password", true);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("password", intent.getStringExtra("ARG_SEARCH_QUERY"));
        // The module id travels as a long; the default of 0 would show it was missing.
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void searchBarModeTwoExpandsTheSearchFromTheAppBarButton() throws Exception {
        // Set before launch, so the activity sees mode 2 from the start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("search_bar_mode", 2).commit();
        loadConfig();
        MainActivity activity = launch();

        View button = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The button expands the browse level's search menu item rather than starting a search.
        assertTrue(browse(activity).searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void searchIsOfferedOnlyWhereTheForumAllowsIt() throws Exception {
        loadConfig();
        assertTrue(browse(launch()).searchMenuItem.isVisible());
        assertTrue(launchList(listIntent(DisplayMode.Timeline)).searchMenuItem.isVisible());

        // The config now turns search off. loadConfig fetches it again before the next launches,
        // whose menus read it.
        server.apply("config|searchEnabled=false|loginEnabled=false|guestSearchAllowed=false");
        loadConfig();
        assertFalse(browse(launch()).searchMenuItem.isVisible());
        assertFalse(launchList(listIntent(DisplayMode.Timeline)).searchMenuItem.isVisible());
    }

    @Test
    public void tappingAResultOpensTheTopicsWebLink() throws Exception {
        // Built directly with module 1 and a query, without going through a search submit.
        ForumTopicFragment results = searchScreen(new Intent(app, ForumSearchActivity.class).putExtra("ARG_MODULE_ID", 1L).putExtra("ARG_SEARCH_QUERY", "keyboard"));
        // Position 1 is the first result below the header.
        tap(results.listView, 1);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link carries forum 12 and topic 1202 as query parameters on the server's address.
        assertEquals("http://localhost:" + server.port() + "/viewtopic?f=12&t=1202", intent.getDataString());
        // The tap also records the result as forumSession.selectedItem, which openSelectedTopic
        // reads to build the link.
        assertEquals("1202", app.forumSession.selectedItem.topicId);
    }
}
