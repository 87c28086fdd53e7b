package app.forum.browse;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.metin.mobile.official.tv.R;

import org.junit.Test;

import app.common.types.DisplayMode;

public class ThemeTest extends ForumAppTest {

    private int color(int id) {
        return app.getResources().getColor(id, null);
    }

    @Test
    public void darkThemeColoursTheRowsTheEmptyViewAndTheBackground() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dark_theme", true).commit();
        MainActivity activity = launch();
        ForumBrowseFragment level = browse(activity);

        assertEquals(color(R.color.main_background_dark), ((ColorDrawable) level.swipeRefresh.getBackground()).getColor());
        assertEquals(color(R.color.main_text_dark), level.emptyView.getCurrentTextColor());
        assertEquals(color(R.color.theme_dark_title), ((TextView) row(level.listView, 1).findViewById(R.id.title)).getCurrentTextColor());

        ForumTopicFragment list = launchList(listIntent(DisplayMode.Timeline));
        View topic = row(list.listView, 1);
        assertEquals(color(R.color.theme_dark_title), ((TextView) topic.findViewById(R.id.topictitle)).getCurrentTextColor());
        assertEquals(color(R.color.theme_dark_footer), ((TextView) topic.findViewById(R.id.topicauthor)).getCurrentTextColor());
    }

    @Test
    public void actionBarTitleTakesTheContrastColourOfTheBar() throws Exception {
        assertEquals(Color.WHITE, titleColour(launch()));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("action_bar_bg_color", "#FFEB3B").commit();
        assertEquals(Color.BLACK, titleColour(launch()));
    }

    private static int titleColour(MainActivity activity) {
        Spanned title = (Spanned) activity.getSupportActionBar().getTitle();
        return title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }
}
