/*
 * Base for the browse tests. Before each test it starts a local forum server seeded from a file
 * and points module 1's settings at it, and it stops the server afterwards. Robolectric runs the
 * main looper only when idled, so every helper that expects an asynchronous load waits through
 * waitUntil. Helpers find the front fragment in MainActivity's frames, read row texts from an
 * adapter and tap positions, with positions counted from the list header.
 */
package app.forum.browse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.metin.mobile.official.tv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.common.types.DisplayMode;
import app.support.AsyncLoadTask;
import stubs.ForumServer;

/** Runs each test against a fresh forum server stand-in that module 1's address points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumAppTest {
    protected ForumServer server;
    protected ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        // The seed path is resolved against the working directory the tests run in.
        server = new ForumServer(Paths.get("stubs/forum-seed.txt"));
        // Port 0 asks for any free port, and the URL below uses the port the server then reports.
        server.start(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the settings are in place before any activity reads the
        // module address.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("module_1_name", "Test Forum")
                .putString("module_1_forum_url", "http://localhost:" + server.port()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline of 10000 ms, so a condition that never holds fails the test with
        // "Timed out" instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs any posted results, such as finished loads, before the condition
            // is checked, so a condition already met returns at once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out");
            }
            // The short sleep gives background threads time to post their results to the looper.
            Thread.sleep(10);
        }
    }

    /** Launches the app at the root of the forum tree and waits for it to be listed. */
    protected static MainActivity launch() throws InterruptedException {
        // setup() takes the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Uses browse, so this only works when MainActivity starts on the forum tree.
        waitUntil(() -> browse(activity).listView.getVisibility() == View.VISIBLE);
        return activity;
    }

    protected static ForumBrowseFragment browse(MainActivity activity) {
        return front(activity, R.id.forum_browse_root_frame);
    }

    /** Taps the row with the given title in the front browse level and waits for the next screen. */
    protected static void open(MainActivity activity, String title) throws InterruptedException {
        ForumBrowseFragment level = browse(activity);
        // rowTexts drops the header, so adding one turns the index into a list position. A missing
        // title gives indexOf -1 and taps position 0, the header.
        tap(level.listView, rowTexts(level.listView, R.id.title).indexOf(title) + 1);
        // Compares identity, so it returns as soon as any other fragment is in front, before that
        // fragment has loaded.
        waitUntil(() -> front(activity, R.id.forum_browse_root_frame) != level);
    }

    /** Launches MainActivity with a topic list in the given mode and waits for its first load. */
    protected static ForumTopicFragment launchList(Intent intent) throws InterruptedException {
        // The intent's extras reach MainActivity as if the app had been launched with them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ForumTopicFragment fragment = front(activity, R.id.forum_topic_root_frame);
        // loadTask is null until the fragment starts a load, so both checks are needed. FINISHED
        // covers failure as well as success, which the error tests rely on.
        waitUntil(() -> fragment.loadTask != null && fragment.loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED);
        return fragment;
    }

    protected Intent listIntent(DisplayMode mode) {
        // Only the display mode is set; tests add other extras to the returned intent.
        return new Intent(app, MainActivity.class).putExtra("ARG_DISPLAY_MODE", mode);
    }

    /** Signs module moduleId's forum in as the user and keeps the tokens, as the sign-in screen does. */
    protected void signInAs(long moduleId, String userName, String password) throws Exception {
        // Whatever signIn throws fails the test before any activity starts.
        app.forumManager.signIn(moduleId, userName, password);
        app.credentialStore.storeTokens(app.forumManager.getForum(moduleId));
    }

    /** Opens General Discussion, a forum without sub-forums, from the root of the tree. */
    protected static ForumTopicFragment openGeneralDiscussion(MainActivity activity) throws InterruptedException {
        open(activity, "Community");
        waitUntil(() -> browse(activity).listView.getVisibility() == View.VISIBLE);
        open(activity, "General Discussion");
        // With no sub-forums, opening it puts a topic list, not another browse level, in the
        // browse frame.
        ForumTopicFragment topics = front(activity, R.id.forum_browse_root_frame);
        waitUntil(() -> topics.listView.getVisibility() == View.VISIBLE);
        return topics;
    }

    /** The list position of the topic row with the given title. */
    protected static int positionOf(ListView list, String title) {
        // Adds the header count to turn an index into rowTexts into a list position. A missing
        // title gives -1 plus the header count.
        return rowTexts(list, R.id.topictitle).indexOf(title) + list.getHeaderViewsCount();
    }

    protected static View rowOf(ListView list, String title) {
        return row(list, positionOf(list, title));
    }

    /** The fragment in front in one of MainActivity's frames. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T front(MainActivity activity, int frameId) {
        // The primary navigation fragment hosts the frames. front throws a NullPointerException if
        // none is set.
        Fragment root = activity.getSupportFragmentManager().getPrimaryNavigationFragment();
        // The unchecked cast fails only where the caller assigns the result, as a
        // ClassCastException.
        return (T) root.getChildFragmentManager().findFragmentById(frameId);
    }

    /** The text of the view with the given id in each adapter row that has one, headers and footers left out. */
    protected static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Example: one header, one footer and an adapter count of 5 read positions 1 to 3. Rows
        // without the text view, such as forum rows when reading topictitle, are skipped.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            TextView text = row(list, i).findViewById(textId);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    protected static View row(ListView list, int position) {
        // Builds a fresh row view with no convert view, so it works for rows that are not on
        // screen and leaves the list's own children alone.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the row at a list position (the header row is position 0). */
    protected static void tap(ListView list, int position) {
        // performItemClick calls the list's item click listener directly, with no touch event and
        // no need for the row to be visible.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }
}
