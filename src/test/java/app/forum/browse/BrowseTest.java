/*
 * Drives MainActivity's forum-tree browsing against the local server. It covers the root listing
 * and title, stepping into nested forums, a link forum that opens a URL without moving the browse
 * stack, both refresh paths, and the empty state when the server is down. Each test launches the
 * activity, then waits on the main looper for the list to show before comparing row titles.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.metin.mobile.official.tv.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.support.AsyncLoadTask;

public class BrowseTest extends ForumAppTest {

    @Test
    public void rootLevelListsRootForumsUnderTheModuleName() throws Exception {
        MainActivity activity = launch();

        // The root lists the seeded top-level forums, and the action bar carries the module name
        // set in the test setup.
        assertEquals(Arrays.asList("Community", "Help", "Feedback and Ideas"), rowTexts(browse(activity).listView, R.id.title));
        assertEquals("Test Forum", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void nestedLevelListsChildrenWithTheSelectedForumFirst() throws Exception {
        MainActivity activity = launch();

        open(activity, "Community");
        // open returns once the new level is in front, but its list becomes visible only after its
        // load finishes, hence this second wait.
        waitUntil(() -> browse(activity).listView.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("General Discussion", "Members Lounge", "Clubs"), rowTexts(browse(activity).listView, R.id.title));
        assertEquals("Community", activity.getSupportActionBar().getTitle().toString());

        open(activity, "Clubs");
        waitUntil(() -> browse(activity).listView.getVisibility() == View.VISIBLE);
        // In a nested level the opened forum heads its own children, so Clubs comes above Book
        // Club.
        assertEquals(Arrays.asList("Clubs", "Book Club"), rowTexts(browse(activity).listView, R.id.title));
        assertEquals("Clubs", activity.getSupportActionBar().getTitle().toString());

        // A refresh here gives the tree new id strings, while Community, back in front, still
        // lists its old rows. Clubs opened from there again: its own row still opens its topics.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Waits for both the new tree in the forum client and the front level's load task, so the
        // back press below meets settled state.
        waitUntil(() -> app.forumManager.getForum(1).items != null && browse(activity).loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED);
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitUntil(() -> "Community".equals(activity.getSupportActionBar().getTitle().toString()));
        open(activity, "Clubs");
        waitUntil(() -> browse(activity).listView.getVisibility() == View.VISIBLE);
        open(activity, "Clubs");
        // Tapping the forum's own row puts a topic list, not another browse level, in the browse
        // frame.
        assertTrue(front(activity, R.id.forum_browse_root_frame) instanceof ForumTopicFragment);
    }

    @Test
    public void linkForumOpensItsAddress() throws Exception {
        MainActivity activity = launch();
        open(activity, "Help");
        waitUntil(() -> browse(activity).listView.getVisibility() == View.VISIBLE);

        ForumBrowseFragment level = browse(activity);
        // rowTexts skips the header, so adding one turns the row index into a list position.
        tap(level.listView, rowTexts(level.listView, R.id.title).indexOf("Project Website") + 1);

        // The link is started through the application, so the intent is read from the
        // application's shadow, not the activity's.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/", intent.getDataString());
        // The same level object is still in front: a link forum pushes no new screen.
        assertTrue(browse(activity) == level);
    }

    @Test
    public void menuRefreshAndPullToRefreshFetchTheTreeAgain() throws Exception {
        MainActivity activity = launch();

        // Adds Marketplace to the server's tree, so the menu refresh has something new to show.
        server.apply("forum|4|-1|Marketplace|");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> rowTexts(browse(activity).listView, R.id.title).contains("Marketplace"));

        server.apply("forum|5|-1|Archive|");
        // Calls the refresh listener directly, as a completed pull gesture would.
        browse(activity).onRefresh();
        waitUntil(() -> rowTexts(browse(activity).listView, R.id.title).contains("Archive"));
        // Both additions stay, after the seeded root forums and in the order they were added.
        assertEquals(Arrays.asList("Community", "Help", "Feedback and Ideas", "Marketplace", "Archive"),
                rowTexts(browse(activity).listView, R.id.title));
    }

    @Test
    public void stoppedServerEndsInTheEmptyViewAndTheErrorToast() throws Exception {
        // The server stops before the activity exists, so the very first load fails.
        server.stop();
        // launch would wait for a visible list, which never comes here, so the activity is built
        // directly.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitUntil(() -> browse(activity).emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, browse(activity).listView.getVisibility());
        // The toast carries the app's standard message, not text from a server.
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }
}
