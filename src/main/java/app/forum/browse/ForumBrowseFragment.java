/*
 * Shows one level of a forum hierarchy as a list and lets the user drill into it. On first
 * creation it starts a LoadForumsTask, which fills the forum's item cache through the forum
 * manager. Its result handler picks the items whose parentId matches forumId and binds them to a
 * BrowseAdapter. A tapped row opens its URL, another ForumBrowseFragment one level deeper, or a
 * ForumTopicFragment, inside the parent fragment's frame with a back-stack entry. Pull-to-refresh
 * and the refresh menu item clear the manager's caches and reload; a search query opens
 * ForumSearchActivity; scroll direction hides or shows the toolbar and bottom bar.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.metin.mobile.official.tv.R;

import app.data.forum.Forum;
import app.data.forum.ForumTopic;
import app.common.types.DisplayMode;
import app.support.AsyncLoadTask;
import app.support.MenuUtils;
import app.core.support.StringUtils;
import app.util.ColorUtils;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment registers itself as the SearchView query and close listener, the swipe-refresh
 * listener and the list's scroll callback, so all those events arrive in the methods below.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Set in onCreate from the host activity; every later lifecycle method depends on them.
     */
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    /**
     * Filled in onActivityCreated from the "ModuleId" argument.
     */
    public com.appyet.data.Module module;
    public long moduleId;
    public ObservableListView listView;
    public TextView emptyView;
    /**
     * Blank spacer added as the list's first row, so adapter indexes are list positions minus one.
     */
    public View headerView;


    /**
     * Cached forum for the module; refresh sets its items to null so the next load fetches them
     * again.
     */
    public Forum forum;
    /**
     * Stays null until the first load and is then kept; onActivityCreated uses it to tell a first
     * creation from a rebuilt view.
     */
    public LoadForumsTask loadTask;
    public MultiSwipeRefreshLayout swipeRefresh;
    public BrowseAdapter adapter;
    /**
     * Used only to stop the swipe spinner after a fixed delay in onRefresh.
     */
    public final Handler handler = new Handler();
    /**
     * Backing list of the current adapter; later loads clear and refill it rather than replacing
     * it.
     */
    public List<ForumTopic> topics;
    /**
     * Parent id whose children are listed; "-1" marks the top level and may be replaced by the
     * fallback in onPostExecute.
     */
    public String forumId = "-1";
    public int selectedPosition;
    /**
     * Forum being browsed, or null at the top level; it names the title and, if not a category, is
     * pinned as the first row.
     */
    public ForumTopic selectedForum = null;
    /**
     * Stays null until onCreateOptionsMenu has run.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    /**
     * Carries no methods; onAttach rejects any host activity that does not implement it.
     */
    public interface BrowseCallbacks
    {
    }

    /**
     * Reads the theme's actionBarSize attribute in pixels, returning -1 if the theme does not
     * define it.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attrs = new int[]{
                R.attr.actionBarSize
        };
        final TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        final int actionBarHeight = ta.getDimensionPixelSize(0, -1);
        // A TypedArray must be recycled once read, so the dimension is copied out first.
        ta.recycle();
        return actionBarHeight;
    }

    /**
     * Decides where a tapped forum leads: a non-category forum with no children, or the forum
     * already being browsed, opens its topic list; anything else opens another browse level. For
     * example, tapping forum "12" while currentForumId is "12" shows its topics even when it has
     * sub-forums.
     */
    public void openForum(Long moduleId, String forumId, String currentForumId) {
        Forum forum = appContext.forumManager.getForum(moduleId);
        boolean hasSubForums = false;
        ForumTopic forumTopic = appContext.forumManager.getForumTopic(moduleId, forumId);
        // An id unknown to the manager makes the tap do nothing.
        if (forumTopic == null) {
            return;
        }
        // Categories skip the child scan because they never take the topic-list branch unless they
        // are the current forum.
        if (forumTopic.isCategory == false) {
            for (ForumTopic ft : forum.items) {
                if (ft.parentId.equals(forumId)) {
                    hasSubForums = true;
                    break;
                }
            }
        }

        // A forum without sub-forums, or the current forum itself, shows its topics
        if ((!forumTopic.isCategory && !hasSubForums) || forumId.equals(currentForumId)) {
            // The topic fragment reads "ARG_"-prefixed keys, while the browse fragment below reads
            // "ForumId" and "ModuleId"; the two sets must not be swapped.
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putString("ARG_FORUM_ID", forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            fragment.setArguments(args);

            // The parent fragment's child manager owns the frame, so getParentFragment must be
            // non-null here; the back-stack entry lets Back return to this level.
            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
            ft.replace(com.metin.mobile.official.tv.R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
            ft.addToBackStack("ForumTopicFragment");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        } else {
            Fragment fragment = new ForumBrowseFragment();
            Bundle args = new Bundle();
            args.putString("ForumId", forumId);
            args.putLong("ModuleId", moduleId);
            fragment.setArguments(args);

            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
            ft.replace(com.metin.mobile.official.tv.R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
            ft.addToBackStack("ForumBrowseFragment");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }

    // ViewHolder
    public class ViewHolder {
        /**
         * Cached row views, stored as the row's tag so recycled rows skip findViewById.
         */
        public TextView title;
        public ImageView icon;
    }

    /**
     * Sets up the pull-to-refresh container once the layout exists; appContext must already be set
     * by onCreate.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = view.findViewById(com.metin.mobile.official.tv.R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // Both the list and the empty text can start a pull, so refresh stays possible when
        // nothing loaded.
        swipeRefresh.setSwipeableChildren(com.metin.mobile.official.tv.R.id.list, com.metin.mobile.official.tv.R.id.empty);

        int progressViewEndOffset = getResources().getDimensionPixelSize(com.metin.mobile.official.tv.R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressViewStartOffset = getResources().getDimensionPixelSize(com.metin.mobile.official.tv.R.dimen.swipe_refresh_progress_bar_end_margin);
        // Each offset adds the action bar height plus 50dp so the spinner appears below the
        // toolbar; with a 10px margin, a 168px bar and 50dp at density 3 (150px), the offset is
        // 328px.
        progressViewEndOffset += getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);
        progressViewStartOffset += getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, progressViewEndOffset, progressViewStartOffset);
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(com.metin.mobile.official.tv.R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(com.metin.mobile.official.tv.R.color.main_background_light));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's own layout parameters are not applied
        // by the inflater.
        return inflater.inflate(com.metin.mobile.official.tv.R.layout.forum_browse, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the options-menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
        // The host must be MainActivity, or this cast throws.
        mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }


    /**
     * Builds the refresh and search items; any exception is logged and leaves the menu partly
     * configured.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(com.metin.mobile.official.tv.R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(com.metin.mobile.official.tv.R.id.menu_refresh);
            searchMenuItem = menu.findItem(com.metin.mobile.official.tv.R.id.menu_search);
            // Search-bar mode 1 shows the item, but the forum check right after decides the final
            // visibility either way.
            if (appContext.appSettings.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // The search field is shown and wired when the forum allows search or login.
            if (!forum.isSearchEnabled() && !forum.isLoginEnabled()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                // Get the SearchView and set the searchable configuration
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            }

            // White icons when white contrasts with the action bar colour, grey otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(com.metin.mobile.official.tv.R.drawable.refresh);
                MenuUtils.tintMenuIcon(appContext, refreshItem, R.color.white);

                searchMenuItem.setIcon(com.metin.mobile.official.tv.R.drawable.magnify);
                MenuUtils.tintMenuIcon(appContext, searchMenuItem, R.color.white);

            } else {
                refreshItem.setIcon(com.metin.mobile.official.tv.R.drawable.refresh);
                MenuUtils.tintMenuIcon(appContext, refreshItem, com.metin.mobile.official.tv.R.color.grey600);

                searchMenuItem.setIcon(com.metin.mobile.official.tv.R.drawable.magnify);
                MenuUtils.tintMenuIcon(appContext, searchMenuItem, com.metin.mobile.official.tv.R.color.grey600);

            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh clears both manager caches and the forum's items, then starts a load only if none is
     * running, so two loads never overlap from this path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case com.metin.mobile.official.tv.R.id.menu_refresh:
                appContext.forumManager.clearForums(moduleId);
                appContext.forumManager.clearTopics(moduleId);
                forum.items = null;
                if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                    loadTask = new LoadForumsTask();
                    loadTask.execute();
                }
                break;
            default:
                break;
        }
        // The refresh branch also falls through to the default handling, so the item is not
        // reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reapplies the title and the activity's search bar each time this level becomes active again,
     * since other levels share the same action bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            updateTitle();

            // The search bar belongs to the activity; a click expands this fragment's search item.
            TextView appBarSearch = getActivity().findViewById(com.metin.mobile.official.tv.R.id.app_bar_search);
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            // Only search-bar mode 2 shows this bar; mode 1 uses the menu item instead.
            if (appContext.appSettings.getSearchBarMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Titles the action bar with the module name at the top level or the selected forum's name,
     * coloured to contrast with the action bar background.
     */
    public void updateTitle() {
        try {
            SpannableString spanString;
            if (selectedForum == null) {
                spanString = new SpannableString(StringUtils.format(appContext, module.getName()));
            } else {
                spanString = new SpannableString(StringUtils.format(appContext, selectedForum.name));
            }
            spanString.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getThemeColors().ActionBarBgColor))), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(spanString);
        } catch (Exception ex) {
            // Exceptions without a message are dropped without logging.
            if (ex.getMessage() != null)
                ErrorLogger.logException(ex);
        }
    }

    /**
     * Gives the SearchView the activity's searchable configuration and routes its events to this
     * fragment.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(com.metin.mobile.official.tv.R.string.search));
            SearchManager searchManager =
                    (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            SearchableInfo info = null;
            // Without a SearchManager the view keeps no searchable info, but the listeners below
            // are still attached.
            if (searchManager != null) {
                info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Reads the arguments, builds the list, and either starts the first load or rebinds the
     * adapter kept from an earlier load when the view is rebuilt, such as on returning from the
     * back stack.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Get arguments
            Bundle args = getArguments();
            // A missing key yields 0 as the module id.
            moduleId = args.getLong("ModuleId");
            module = appContext.moduleManager.getModule(moduleId);
            forum = appContext.forumManager.getForum(moduleId);

            // Without a "ForumId" the top level is shown; with one, its topic becomes the title
            // and the pinned first row.
            if (args.containsKey("ForumId")) {
                forumId = args.getString("ForumId");
                selectedForum = appContext.forumManager.getForumTopic(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedForum = null;
            }

            // View binding
            View view = getView();
            listView = view.findViewById(com.metin.mobile.official.tv.R.id.list);
            // The header's height, action bar plus 54dp, keeps the first real row below the
            // overlaid toolbar.
            headerView = new View(getActivity());
            headerView.setLayoutParams(
                    new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 54)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            // Stays hidden until a load result decides between the list and the empty text.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = view.findViewById(com.metin.mobile.official.tv.R.id.empty);

            emptyView.setVisibility(View.GONE);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(com.metin.mobile.official.tv.R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(com.metin.mobile.official.tv.R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    // Position 0 is the header view
                    selectedPosition = position - 1;
                    // The shifted index is an adapter index, not a list position.
                    openTopicAt(position - 1);
                }
            });

            // A finished earlier task means topics are cached, so the kept adapter is rebound with
            // no new load; a task still running will bind its own result when it finishes.
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A finished task that left no adapter shows the empty text.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }

            // Marks the fragment as visible to the user once setup is done.
            setUserVisibleHint(true);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        // The cast below only checks that the host implements BrowseCallbacks; a failure becomes a
        // ClassCastException naming the activity.
        super.onAttach(activity);

        try {
            BrowseCallbacks mCallbacks = (BrowseCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement BrowseCallbacks");
        }
    }

    /**
     * Shows the layout's progress bar; LoadForumsTask calls it before loading.
     */
    public final void showProgress() {
        try {
            ProgressBar progress = getView().findViewById(com.metin.mobile.official.tv.R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The null check covers a load that finishes after the view is destroyed; the fade animation
     * then hides the bar through HideProgressListener.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                final ProgressBar progress = getView().findViewById(com.metin.mobile.official.tv.R.id.progress);
                Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(),
                        com.metin.mobile.official.tv.R.anim.fade_out_fast);
                animFadeOut.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(animFadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Opens a row by adapter index: a valid URL opens externally, any other row is treated as a
     * forum.
     */
    public final void openTopicAt(int position) {
        ForumTopic topic = adapter.getItem(position);
        try {
            if (topic.url != null && topic.url.length() > 0 && URLUtil.isValidUrl(topic.url)) {
                appContext.openUrl(topic.url);
            } else {
                // Passing the current forumId makes the pinned row for the forum being browsed
                // open its topic list.
                openForum(moduleId, topic.id, forumId);
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Hands the query and module id to ForumSearchActivity and collapses the search field, so
     * returning shows the list again.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }

        // Returning true marks the submit as handled, so the SearchView does not launch its own
        // search intent.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false keeps the SearchView's default clearing and iconifying on close.
        return false;
    }

    /**
     * Stops the spinner after one second whatever the load is doing; the layout's progress bar
     * reports the load itself.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        try {
            appContext.forumManager.clearForums(moduleId);
            appContext.forumManager.clearTopics(moduleId);
            forum.items = null;
            // Unlike the menu item, this starts a load only when an earlier task exists and has
            // finished; a running task is left to complete.
            if (loadTask != null && loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Scrolling up hides the toolbar and bottom bar and scrolling down shows them; the visibility
     * checks make repeated gestures in one direction do nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.bottomBar.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.bottomBar.show();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * A view animation does not change the bar's visibility, so the bar is set to GONE when the
     * fade ends.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Fills the forum's item cache if needed and then rebuilds the list for the current forumId;
     * its Boolean result tells success from failure.
     */
    public class LoadForumsTask extends AsyncLoadTask<Void, Void, Boolean> {
        @Override
        public void onProgressUpdate(Void... values) {
        }

        /**
         * Hides the empty text and shows the progress bar before loading starts.
         */
        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        /**
         * A non-empty cached list is reused without any manager call; any exception is logged and
         * turned into false.
         */
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                if ((forum.items == null) || (forum.items.size() == 0)) {
                    appContext.forumManager.initialize(moduleId);

                    // With no config yet, the stored access and refresh tokens are used to sign in
                    // if needed before the config is loaded.
                    if (forum.config == null) {
                        if (!appContext.forumManager.isSignedIn()) {
                            String accessToken = appContext.credentialStore.getAccessToken(forum);
                            String refreshToken = appContext.credentialStore.getRefreshToken(forum);
                            appContext.forumManager.signIn(accessToken, refreshToken);
                        }
                        appContext.forumManager.loadConfig(moduleId);
                    }

                    appContext.forumManager.loadForums(moduleId);
                }
                return true;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return false;
            }
        }

        /**
         * Rebuilds topics from forum.items, binds a new adapter, and shows either the list or the
         * empty text; failures show the empty text and an error toast, and the progress bar is
         * faded out in every case.
         */
        @Override
        public void onPostExecute(Boolean result) {
            if (result != null && result) {
                try {
                    // The same list object is reused across loads, so the adapter built from it
                    // always sees the current contents.
                    if (topics == null) {
                        topics = new ArrayList<ForumTopic>();
                    } else {
                        topics.clear();
                    }
                    // A non-category selected forum is pinned first so it can be tapped to open
                    // its own topics.
                    if (selectedForum != null && !selectedForum.isCategory) {
                        topics.add(selectedForum);
                    }
                    for (ForumTopic item : forum.items) {
                        if (item.parentId.equals(forumId)) {
                            topics.add(item);
                        }
                    }
                    // Nothing under the root id: fall back to the first parent that is not itself listed
                    if (forumId.equals("-1") && forum.items.size() > 0 && topics.size() == 0) {
                        // Finds the first item whose parent is not itself an item and uses that
                        // parent as the root; with items A (parent "5") and B (parent "A"),
                        // forumId becomes "5" and A is listed.
                        for (ForumTopic item : forum.items) {
                            boolean parentListed = false;
                            for (ForumTopic item2 : forum.items) {
                                if (item.parentId.equals(item2.id)) {
                                    parentListed = true;
                                    break;
                                }
                            }
                            if (!parentListed) {
                                forumId = item.parentId;
                                break;
                            }
                        }
                        // Lists the children of the root found above; if every parent is also an
                        // item, forumId stays "-1" and nothing is added.
                        for (ForumTopic item : forum.items) {
                            if (item.parentId.equals(forumId)) {
                                topics.add(item);
                            }
                        }
                    }

                    // The layout passed to the superclass is not used for rows, because getView
                    // inflates itemLayout itself.
                    adapter = new BrowseAdapter(appContext, com.metin.mobile.official.tv.R.layout.forum_browse, topics,
                            com.metin.mobile.official.tv.R.layout.forum_browse_item);
                    listView.setAdapter(adapter);
                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }

                } catch (Exception ex) {
                    // An exception while building the list is shown like a failed load.
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getActivity(),
                            getString(com.metin.mobile.official.tv.R.string.standard_error_message),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast toast = Toast.makeText(getActivity(),
                        getString(com.metin.mobile.official.tv.R.string.standard_error_message),
                        Toast.LENGTH_LONG);
                toast.show();
            }
            // Runs after both outcomes so the progress bar never stays visible.
            fadeOutProgress();
        }
    }

    /**
     * Renders each forum row as a title and icon, dimming rows the user cannot open.
     */
    public class BrowseAdapter extends ArrayAdapter<ForumTopic> {
        public LayoutInflater inflater;
        public int itemLayout;
        public ApplicationContext appContext;
        public List<ForumTopic> topics = null;

        public BrowseAdapter(Context context, int layoutResourceId, List<ForumTopic> objects,
                             int itemLayout) {
            // The given list is also kept in topics, so it is the same list the fragment refills.
            super(context, layoutResourceId, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.topics = objects;
            this.itemLayout = itemLayout;
            inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses convertView through the ViewHolder tag and colours the row for the current theme;
         * an exception is logged and the view is returned as it stands.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ForumTopic forumTopic;

            ViewHolder holder = null;
            try {
                // A new row inflates itemLayout with no parent and stores its holder; a recycled
                // row reads the holder back from the tag.
                if (convertView == null) {
                    view = inflater.inflate(itemLayout, null, false);
                    holder = new ViewHolder();

                    holder.icon = view.findViewById(R.id.icon);
                    holder.title = view.findViewById(R.id.title);

                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }

                // The position indexes topics directly, since the list view already subtracts the
                // header.
                forumTopic = topics.get(position);

                holder.title.setText(forumTopic.name);

                if (appContext.themeManager.isDarkTheme()) {
                    // A row keeps the normal title colour unless the forum restricts access, login
                    // is enabled and the topic is not accessible; only then are text and icon
                    // dimmed to the footer colour.
                    if (!forum.isAccessRestricted() || !forum.isLoginEnabled() || forumTopic.accessible) {
                        holder.title.setTextColor(appContext.getResources().getColor(com.metin.mobile.official.tv.R.color.theme_dark_title));
                        holder.icon.setColorFilter(appContext.getResources().getColor(com.metin.mobile.official.tv.R.color.theme_dark_title));
                    } else {
                        holder.title.setTextColor(appContext.getResources().getColor(com.metin.mobile.official.tv.R.color.theme_dark_footer));
                        holder.icon.setColorFilter(appContext.getResources().getColor(com.metin.mobile.official.tv.R.color.theme_dark_footer));
                    }
                } else {
                    if (!forum.isAccessRestricted() || !forum.isLoginEnabled() || forumTopic.accessible) {
                        holder.title.setTextColor(appContext.getResources().getColor(com.metin.mobile.official.tv.R.color.theme_light_title));
                        holder.icon.setColorFilter(appContext.getResources().getColor(com.metin.mobile.official.tv.R.color.theme_light_title));
                    } else {
                        holder.title.setTextColor(appContext.getResources().getColor(com.metin.mobile.official.tv.R.color.theme_light_footer));
                        holder.icon.setColorFilter(appContext.getResources().getColor(com.metin.mobile.official.tv.R.color.theme_light_footer));
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return view;
        }
    }
}
