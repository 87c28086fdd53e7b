/*
 * Checks two rules the browse code depends on. MultiSwipeRefreshLayout lets a pull start only
 * while the shown child is at its top. An AsyncLoadTask cancelled in onPreExecute never runs
 * doInBackground, yet still reaches FINISHED, so code waiting on its status does not hang.
 */
package app.forum.browse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicBoolean;

import app.support.AsyncLoadTask;

public class RulesTest extends ForumAppTest {

    @Test
    public void pullToRefreshStartsOnlyWhileTheShownListIsAtItsTop() throws Exception {
        ForumTopicFragment fragment = openGeneralDiscussion(launch());
        assertFalse(fragment.swipeRefresh.canChildScrollUp());

        fragment.listView.setSelection(10);
        // setSelection takes effect on the next layout, so the test waits for the first visible
        // position to move.
        waitUntil(() -> fragment.listView.getFirstVisiblePosition() > 0);
        assertTrue(fragment.swipeRefresh.canChildScrollUp());

        // The empty view takes the pull when the list is hidden.
        fragment.listView.setVisibility(View.GONE);
        fragment.emptyView.setVisibility(View.VISIBLE);
        assertFalse(fragment.swipeRefresh.canChildScrollUp());
    }

    @Test
    public void taskCancelledBeforeItRunsSkipsItsWorkAndFinishes() throws Exception {
        AtomicBoolean worked = new AtomicBoolean();
        AsyncLoadTask<Void, Void, Boolean> task = new AsyncLoadTask<Void, Void, Boolean>() {
            @Override
            public void onPreExecute() {
                // The cancel comes before the background step is queued.
                cancel(false);
            }

            @Override
            public Boolean doInBackground(Void... params) {
                worked.set(true);
                return true;
            }
        };
        task.execute();
        waitUntil(() -> task.getStatus() == AsyncLoadTask.TaskStatus.FINISHED);
        // worked stays false, so the background step never ran.
        assertFalse(worked.get());
    }
}
