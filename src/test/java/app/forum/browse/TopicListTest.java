package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.metin.mobile.official.tv.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TopicListTest extends ForumAppTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /** Scrolls to the last topic, which brings the loading footer below it on screen; the footer takes no selection. */
    private static void scrollToTheEnd(ListView list) {
        list.setSelection(list.getCount() - 2);
    }

    @Test
    public void firstPageListsAnnouncementsThenStickiesThenTopics() throws Exception {
        ForumTopicFragment fragment = openGeneralDiscussion(launch());
        List<String> titles = rowTexts(fragment.listView, R.id.topictitle);

        assertEquals(Arrays.asList("Forum rules", "Read this first", "Useful links", "Welcome, new members", "Favourite keyboard shortcuts"),
                titles.subList(0, 5));
        assertEquals(23, titles.size());
        assertFalse(titles.contains("Old announcement"));
        assertFalse(titles.contains("Outdated sticky"));
        assertEquals(View.VISIBLE, fragment.fab.getVisibility());
    }

    @Test
    public void rowsShowAuthorCountsTimeAndIcons() throws Exception {
        ListView list = openGeneralDiscussion(launch()).listView;

        View rules = rowOf(list, "Forum rules");
        assertEquals("Alice Liddell", text(rules, R.id.topicauthor));
        assertEquals("2", text(rules, R.id.reply_num));
        assertEquals("310", text(rules, R.id.view_num));
        assertEquals("12", text(rules, R.id.like_num));
        assertEquals("Be kind and stay on topic.", text(rules, R.id.shortcontent));
        assertEquals(DateFormat.getDateFormat(list.getContext()).format(Date.from(Instant.parse("2026-10-03T09:00:00Z"))), text(rules, R.id.topictime));
        assertEquals(View.VISIBLE, visibility(rules, R.id.topic_ann));
        assertEquals(View.GONE, visibility(rules, R.id.topic_sticky));
        assertEquals(View.VISIBLE, visibility(rules, R.id.breaker));
        assertEquals(View.VISIBLE, visibility(rules, R.id.breaker2));
        assertEquals(View.VISIBLE, visibility(rules, R.id.breaker3));

        // No display name: the user name stands; no replies: one breaker, before the time.
        View links = rowOf(list, "Useful links");
        assertEquals("bob", text(rowOf(list, "Read this first"), R.id.topicauthor));
        assertEquals(View.VISIBLE, visibility(links, R.id.topic_sticky));
        assertEquals(View.VISIBLE, visibility(links, R.id.close));
        assertEquals(View.GONE, visibility(links, R.id.reply_num));
        assertEquals(View.GONE, visibility(links, R.id.like_num));
        assertEquals(View.GONE, visibility(links, R.id.breaker));
        assertEquals(View.VISIBLE, visibility(links, R.id.breaker2));
        assertEquals(View.GONE, visibility(links, R.id.breaker3));

        assertEquals("guest42", text(rowOf(list, "A question from a visitor"), R.id.topicauthor));
        TextView removed = rowOf(list, "Spam that was removed").findViewById(R.id.topictitle);
        assertTrue((removed.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndAShortPageEndsPaging() throws Exception {
        ForumTopicFragment fragment = openGeneralDiscussion(launch());
        assertEquals(1, fragment.listView.getFooterViewsCount());

        scrollToTheEnd(fragment.listView);
        waitUntil(() -> fragment.page == 1);

        List<String> titles = rowTexts(fragment.listView, R.id.topictitle);
        assertEquals(27, titles.size());
        assertEquals(Arrays.asList("Old computers", "Photography basics", "Winter hobbies", "The first topic"), titles.subList(23, 27));
        assertFalse(fragment.canLoadMore);
        assertEquals(0, fragment.listView.getFooterViewsCount());

        // A refresh starts paging again.
        fragment.onRefresh();
        waitUntil(() -> fragment.page == 0 && fragment.listView.getVisibility() == View.VISIBLE);
        assertEquals(1, fragment.listView.getFooterViewsCount());
        scrollToTheEnd(fragment.listView);
        waitUntil(() -> fragment.page == 1);
        assertEquals(27, rowTexts(fragment.listView, R.id.topictitle).size());
    }

    @Test
    public void aFailedLaterPageKeepsTheLoadedTopicsAndTheFooterIgnoresTaps() throws Exception {
        ForumTopicFragment fragment = openGeneralDiscussion(launch());
        server.stop();
        ListView list = fragment.listView;
        scrollToTheEnd(list);
        waitUntil(() -> list.getContext().getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, fragment.emptyView.getVisibility());

        // A tap on the loading footer, as the touch screen delivers it.
        View footer = fragment.footerView;
        float x = footer.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tappingATopicOpensItsWebLink() throws Exception {
        ForumTopicFragment fragment = openGeneralDiscussion(launch());
        tap(fragment.listView, 2);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:" + server.port() + "/viewtopic?f=12&t=1111", intent.getDataString());
        assertEquals("Read this first", app.forumSession.selectedItem.title);
    }

    @Test
    public void scrollingUpHidesTheBarsAndTheButtonAndScrollingDownShowsThem() throws Exception {
        MainActivity activity = launch();
        ForumTopicFragment fragment = openGeneralDiscussion(activity);
        View bottomBar = activity.findViewById(R.id.bottom_bar);

        fragment.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, bottomBar.getVisibility());
        assertTrue(fragment.fab.isHidden());

        fragment.onUpOrCancelMotionEvent(ScrollState.DOWN);
        // The bar slides back in.
        waitUntil(() -> activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        assertFalse(fragment.fab.isHidden());
    }
}
