package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.metin.mobile.official.tv.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.common.types.DisplayMode;
import app.service.ForumService;

public class SignedInTest extends ForumAppTest {

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Long-presses the row at the list position and picks the context menu's item. */
    private static AlertDialog chooseFromContextMenu(ListView list, int position, int itemId) {
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                shadowOf(dialog).clickOnItem(i);
                return dialog;
            }
        }
        throw new AssertionError("The context menu does not offer " + itemId);
    }

    private int titleColour(ListView list, String title) {
        return ((TextView) rowOf(list, title).findViewById(R.id.topictitle)).getCurrentTextColor();
    }

    @Test
    public void guestIsSentToSignInAndTheNextLoadSignsInWithTheStoredTokens() throws Exception {
        ForumTopicFragment guestList = openGeneralDiscussion(launch());
        shadowOf(guestList.getActivity()).clickMenuItem(R.id.menu_new_thread);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        guestList.fab.performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());

        ForumSignInActivity screen = Robolectric.buildActivity(ForumSignInActivity.class, signIn).setup().get();
        fill(screen, R.id.user_name, "alice");
        fill(screen, R.id.password, "wrong");
        screen.findViewById(R.id.sign_in).performClick();
        waitUntil(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        fill(screen, R.id.password, "wonderland");
        screen.findViewById(R.id.sign_in).performClick();
        waitUntil(screen::isFinishing);
        assertNotNull(app.credentialStore.getAccessToken(app.forumManager.getForum(1)));

        // A new start of the app keeps only the stored tokens.
        app.forumManager = new ForumService(app);
        ListView list = openGeneralDiscussion(launch()).listView;
        assertEquals(View.VISIBLE, rowOf(list, "Welcome, new members").findViewById(R.id.subscribe_icon).getVisibility());
        assertEquals(View.GONE, rowOf(list, "Forum rules").findViewById(R.id.subscribe_icon).getVisibility());
        assertEquals(app.getColor(R.color.theme_light_footer), titleColour(list, "Welcome, new members"));
        assertEquals(app.getColor(R.color.theme_light_title), titleColour(list, "Forum rules"));
    }

    @Test
    public void newTopicIsPostedAndTheListReloadsWithIt() throws Exception {
        signInAs(1, "alice", "wonderland");
        MainActivity activity = launch();
        ForumTopicFragment fragment = openGeneralDiscussion(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumNewTopicActivity.class.getName(), started.intent.getComponent().getClassName());

        ForumNewTopicActivity screen = Robolectric.buildActivity(ForumNewTopicActivity.class, started.intent).setup().get();
        screen.findViewById(R.id.post).performClick();
        waitUntil(() -> "Enter a subject and a text".equals(ShadowToast.getTextOfLatestToast()));
        fill(screen, R.id.subject, "Spring cleaning");
        fill(screen, R.id.text, "What do you throw out first?");
        screen.findViewById(R.id.post).performClick();
        waitUntil(screen::isFinishing);
        assertEquals(1, shadowOf(screen).getResultCode());

        shadowOf(activity).receiveResult(started.intent, 1, null);
        waitUntil(() -> fragment.listView.getVisibility() == View.VISIBLE && fragment.page == 0
                && rowTexts(fragment.listView, R.id.topictitle).contains("Spring cleaning"));
        assertEquals(3, rowTexts(fragment.listView, R.id.topictitle).indexOf("Spring cleaning"));
        assertEquals("Alice Liddell", ((TextView) rowOf(fragment.listView, "Spring cleaning").findViewById(R.id.topicauthor)).getText().toString());
    }

    @Test
    public void subscribeToggleFlipsTheIconAndTheServersSubscription() throws Exception {
        signInAs(1, "alice", "wonderland");
        ForumTopicFragment fragment = openGeneralDiscussion(launch());
        int position = positionOf(fragment.listView, "Read this first");
        View icon = fragment.listView.getChildAt(position).findViewById(R.id.subscribe_icon);

        AlertDialog menu = chooseFromContextMenu(fragment.listView, position, R.id.menu_toggle_subscribe);
        assertEquals("Read this first", shadowOf(menu).getTitle().toString());
        assertEquals(View.VISIBLE, icon.getVisibility());
        awaitSubscribed("Read this first", true);

        chooseFromContextMenu(fragment.listView, position, R.id.menu_toggle_subscribe);
        assertEquals(View.GONE, icon.getVisibility());
        awaitSubscribed("Read this first", false);
    }

    /** Opens the Subscribed list until it shows the topic as expected, for ten seconds at most. */
    private void awaitSubscribed(String title, boolean expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (rowTexts(launchList(listIntent(DisplayMode.Subscribed)).listView, R.id.topictitle).contains(title) != expected) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    @Test
    public void refusedSubscribeShowsTheServersMessage() throws Exception {
        signInAs(1, "alice", "wonderland");
        ForumTopicFragment fragment = openGeneralDiscussion(launch());
        app.forumManager.getForum(1).accessToken = "an ended session";

        chooseFromContextMenu(fragment.listView, positionOf(fragment.listView, "Read this first"), R.id.menu_toggle_subscribe);
        waitUntil(() -> "Sign in first".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareOffersTheTitleAndTheLink() throws Exception {
        ForumTopicFragment fragment = openGeneralDiscussion(launch());
        chooseFromContextMenu(fragment.listView, positionOf(fragment.listView, "Useful links"), R.id.menu_share);

        Intent chooser = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Useful links", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Useful links\n\nhttp://localhost:" + server.port() + "/viewtopic?f=12&t=1112", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
