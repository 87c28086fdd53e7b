/*
 * Checks the ForumTopicFragment display modes that MainActivity opens from the ARG_DISPLAY_MODE
 * extra, both signed in and as a guest, by comparing listed titles with what the seeded server
 * returns. Forum rows and topic rows are told apart by their text view ids: title for forums and
 * topictitle for topics. Tests that need a user sign in through the forum client and store the
 * tokens first, as the sign-in screen does.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.metin.mobile.official.tv.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.common.types.DisplayMode;
import app.data.forum.ForumItem;

public class DisplayModeTest extends ForumAppTest {

    @Test
    public void subscribedListsForumsAheadOfTopicsAndOpensAForumRow() throws Exception {
        // Signing in before launch means the first load already has stored tokens.
        signInAs(1, "alice", "wonderland");
        ForumTopicFragment fragment = launchList(listIntent(DisplayMode.Subscribed));

        assertEquals(Arrays.asList("Questions"), rowTexts(fragment.listView, R.id.title));
        assertEquals(Arrays.asList("Welcome, new members", "How do I reset my password?"), rowTexts(fragment.listView, R.id.topictitle));
        // Adapter position 0 is the forum row, ahead of the topics.
        assertEquals(ForumItem.ItemType.Forum, fragment.adapter.getItem(0).type);

        MainActivity activity = (MainActivity) fragment.getActivity();
        // List position 1 is the first row after the header, the Questions forum.
        tap(fragment.listView, 1);
        // Tapping a forum row replaces the front fragment in the topic frame with a new topic
        // list.
        waitUntil(() -> front(activity, R.id.forum_topic_root_frame) != fragment);
        ForumTopicFragment forum = front(activity, R.id.forum_topic_root_frame);
        waitUntil(() -> forum.listView.getVisibility() == View.VISIBLE);
        // The opened forum lists in Browse mode, not Subscribed.
        assertEquals(DisplayMode.Browse, forum.displayMode);
        assertEquals(Arrays.asList("Search does not find my topic", "How do I reset my password?"), rowTexts(forum.listView, R.id.topictitle));
    }

    @Test
    public void refreshOfTheSubscribedListDropsTheCachedTopics() throws Exception {
        signInAs(1, "alice", "wonderland");
        ForumTopicFragment fragment = launchList(listIntent(DisplayMode.Subscribed));
        assertFalse(rowTexts(fragment.listView, R.id.topictitle).contains("Dark theme tips"));

        // The same user subscribes elsewhere (module 2 points at the same forum).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("module_2_forum_url", "http://localhost:" + server.port()).commit();
        signInAs(2, "alice", "wonderland");
        // The subscription is made through module 2, so module 1's list can only show it by
        // fetching again.
        app.forumManager.subscribeTopic(2, "1206");

        shadowOf(fragment.getActivity()).clickMenuItem(R.id.menu_refresh);
        // Four rows: the Questions forum, the two topics listed before, and the newly subscribed
        // one.
        waitUntil(() -> fragment.listView.getVisibility() == View.VISIBLE && fragment.adapter.getCount() == 4);
        assertTrue(rowTexts(fragment.listView, R.id.topictitle).contains("Dark theme tips"));
    }

    @Test
    public void guestModesListWhatTheServerComputes() throws Exception {
        List<String> timeline = rowTexts(launchList(listIntent(DisplayMode.Timeline)).listView, R.id.topictitle);
        // As a guest the timeline gives 20 titles without Members news, though the signed-in
        // participated list below includes it.
        assertEquals(20, timeline.size());
        assertEquals(Arrays.asList("Welcome, new members", "Favourite keyboard shortcuts", "Meetup in spring"), timeline.subList(0, 3));
        assertFalse(timeline.contains("Members news"));

        ForumTopicFragment startedBy = launchList(listIntent(DisplayMode.StartedBy).putExtra("ARG_USER_NAME", "carol"));
        assertEquals(Arrays.asList("Meetup in spring", "Book recommendations", "Travel stories", "Garden photos",
                "How do I reset my password?", "Recipes to share", "Film club", "Winter hobbies", "Useful links"),
                rowTexts(startedBy.listView, R.id.topictitle));
        assertEquals(0, startedBy.listView.getFooterViewsCount());

        // RepliedBy takes a user id, where StartedBy takes a user name.
        ForumTopicFragment repliedBy = launchList(listIntent(DisplayMode.RepliedBy).putExtra("ARG_USER_ID", "3"));
        assertEquals(Arrays.asList("Welcome, new members", "Backup strategies", "Learning a new language", "Cycling routes", "Forum rules"),
                rowTexts(repliedBy.listView, R.id.topictitle));
    }

    @Test
    public void signedInModesListWhatTheServerComputes() throws Exception {
        signInAs(1, "alice", "wonderland");

        List<String> unread = rowTexts(launchList(listIntent(DisplayMode.Unread)).listView, R.id.topictitle);
        // Only the head of each list is compared, plus one title that must be absent or present.
        assertEquals(Arrays.asList("A question from a visitor", "Dark theme tips"), unread.subList(0, 2));
        assertFalse(unread.contains("Welcome, new members"));

        List<String> participated = rowTexts(launchList(listIntent(DisplayMode.Participated)).listView, R.id.topictitle);
        assertEquals(Arrays.asList("Welcome, new members", "Favourite keyboard shortcuts", "A question from a visitor"), participated.subList(0, 3));
        assertTrue(participated.contains("Members news"));
    }

    @Test
    public void unknownUserShowsTheServerMessageAndTheEmptyView() throws Exception {
        ForumTopicFragment fragment = launchList(listIntent(DisplayMode.StartedBy).putExtra("ARG_USER_NAME", "nobody"));

        // The toast shows the server's own message, not the app's standard error.
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
        // An error leaves the empty view up and the list hidden, as BrowseTest expects for a
        // stopped server.
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        assertEquals(View.GONE, fragment.listView.getVisibility());
    }
}
