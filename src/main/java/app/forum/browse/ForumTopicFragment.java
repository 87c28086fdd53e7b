/*
 * Shows one module's forum topics as a paged list. In Subscribed mode it also lists subscribed
 * forums. The display mode in the arguments picks which forum-manager query runs.
 * onActivityCreated reads the arguments, adds the header spacer and loading footer, and starts a
 * TopicLoadTask. Each task fetches page page+1 in the background, turns Topic and ForumTopic
 * results into ForumItem rows and appends them to the shared TopicAdapter. Reaching the list end
 * starts the next page while canLoadMore holds and no load runs; the refresh item, pull-to-refresh
 * and a new-topic result reset page to -1 and reload. Row taps open a sub-forum screen or report
 * the topic to the host activity, long presses offer subscribe and share, and scroll direction
 * hides or shows the floating button and toolbar.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.metin.mobile.official.tv.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.common.types.DisplayMode;
import app.common.types.FeedViewType;
import app.data.forum.Forum;
import app.data.forum.ForumItem;
import app.data.forum.ForumTopic;
import app.data.forum.Topic;
import app.service.ForumService;
import app.support.AsyncLoadTask;
import app.support.ColorTint;
import app.support.MenuUtils;
import app.util.ColorUtils;
import app.util.DateUtils;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

/**
 * The search view, swipe layout and observable list all call back into this fragment, so the
 * fields below are the state those callbacks share with the load and subscribe tasks.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    public ObservableListView listView;
    public TopicAdapter adapter;
    /**
     * Is 0 or 1 and is the gap between list positions and adapter indexes. With the spacer header
     * present, list position 3 is adapter item 2, so every handler that gets a list position
     * subtracts it before calling adapter.getItem.
     */
    public int headerCount;
    public TextView emptyView;
    public long moduleId;
    public String userName;
    public String userId;
    public String searchQuery;
    public DisplayMode displayMode;
    public String forumId;
    public ApplicationContext appContext;
    /**
     * Cleared when a page returns fewer than pageSize topics or the mode is StartedBy or
     * RepliedBy. Only onRefresh sets it back to true. While false, the scroll listener starts no
     * further pages.
     */
    public boolean canLoadMore = true;
    /**
     * True from a load task's onPreExecute until its onPostExecute; the scroll listener checks it
     * so two page loads never overlap.
     */
    public boolean isLoading = false;
    /**
     * Index of the last page appended, with -1 meaning nothing loaded yet. Tasks request page + 1,
     * so the first request is page 0. It only advances in onPostExecute after a successful result
     * with data.
     */
    public int page = -1;
    public int pageSize = 20;
    /**
     * Stays null until the first load in onActivityCreated. The scroll listener needs it non-null
     * and FINISHED, so scrolling alone never starts the first page.
     */
    public TopicLoadTask loadTask;
    public ForumTopicFragment.OnTopicSelectedListener topicListener;
    public View footerView;
    public Forum forum;
    public MenuItem searchMenuItem = null;
    public MultiSwipeRefreshLayout swipeRefresh;
    public FloatingActionButton fab;
    /**
     * Stays false until onCreateOptionsMenu sets it, and becomes true only in Browse mode; the fab
     * and its scroll-based hiding follow it.
     */
    public boolean fabVisible = false;
    public View headerView;
    public SearchView searchView;

    /**
     * The host activity must implement this; openTopic calls it with the module id, the row's
     * forumId as itemId and the row's topicId.
     */
    public interface OnTopicSelectedListener {
        void onTopicSelected(Long moduleId, String itemId, String topicId);
    }

    // 当Activity调用下面的方法时，我们要确保合适的接口已经被实现
    // 如果没有，一个ClassCastException将被抛出
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // topicListener is only used later by openTopic.
            topicListener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTopicSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected would never be called
        // for this fragment.
        setHasOptionsMenu(true);

        // mainActivity stays null under any other host, and onUpOrCancelMotionEvent then leaves
        // the toolbar alone.
        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();

        // appContext is set here, before onActivityCreated and the tasks, which all reach the
        // managers through it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();

    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The pull indicator is placed below the action bar plus 50 dp. It uses four colors and
        // the background follows the theme.
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // Example: if the action bar is 168 px and the 50 dp conversion gives 150 px, the offset
        // is 318 px. The indicator then starts at start + 318 and rests at 318 + end.
        int progressViewStartOffset = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, start + progressViewStartOffset, progressViewStartOffset + end);
        // Both the list and the empty text view are registered, so a pull works whether rows or
        // the empty message are showing.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 is the one used when ForumNewTopicActivity is started from the menu or
        // the fab. Result code 1 makes the list reload from page 0. Clearing the adapter first
        // leaves its count at zero, so the new task's onPreExecute shows the spinner.
        if (requestCode == 4) {
            if (resultCode == 1) {
                //reload the topic list
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // info.position counts the header row, so headerCount is subtracted. A long press on
            // the spacer header yields index -1; getItem then throws, and the exception is logged
            // with no menu built.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ForumItem forumItem = adapter.getItem(info.position - headerCount);

            if (forumItem.title != null)
                menu.setHeaderTitle(forumItem.title);
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem menuToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            // Subscribing needs a signed-in user, so the item is hidden otherwise.
            if (!forum.isSignedIn()) {
                menuToggleSubscribe.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are offered to every fragment until one returns true. Only the
        // fragment the user sees acts; the others return false and pass the selection on.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    toggleSubscribe(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {

                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {

                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {

                    return true;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return super.onContextItemSelected(item);
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.appSettings.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            // The search item needs a signed-in user or guest search. It is wired up only inside
            // MainActivity, where the action view is taken and configured by setupSearchView;
            // under other hosts it stays hidden.
            if (forum.isSignedIn() || forum.isGuestSearchAllowed()) {
                searchMenuItem.setVisible(true);

                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }

            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem menuNewThread = menu.findItem(R.id.menu_new_thread);

            // New-thread and the fab both only make sense when browsing one forum, so both follow
            // Browse mode.
            if (displayMode == DisplayMode.Browse) {
                menuNewThread.setVisible(true);
            } else {
                menuNewThread.setVisible(false);
            }
            if (displayMode == DisplayMode.Browse) {
                fabVisible = true;
            } else {
                fabVisible = false;
            }
            // fab is found in onActivityCreated. If this menu pass runs first, the null access is
            // caught by the surrounding catch and logged.
            if (fabVisible) {
                fab.show(false);
            } else {
                fab.hide(false);
            }
            // Icons are tinted white when white is the contrast color for the action bar
            // background, and grey600 otherwise. Each icon is reset before tinting.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE) {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuUtils.tintMenuIcon(appContext, menuRefresh, R.color.white);
                menuNewThread.setIcon(R.drawable.pencil_outline);
                MenuUtils.tintMenuIcon(appContext, menuNewThread, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuUtils.tintMenuIcon(appContext, searchMenuItem, R.color.white);
            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuUtils.tintMenuIcon(appContext, menuRefresh, R.color.grey600);
                menuNewThread.setIcon(R.drawable.pencil_outline);
                MenuUtils.tintMenuIcon(appContext, menuNewThread, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuUtils.tintMenuIcon(appContext, searchMenuItem, R.color.grey600);
            }
            // The subscribe entry is per topic, so it is always hidden in the options menu and
            // offered only from the row's context menu.
            MenuItem menuToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            menuToggleSubscribe.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_thread:
                // Users who are not signed in get the sign-in screen, started from the application
                // context without a result. Signed-in users open the new-topic screen with request
                // code 4, which onActivityResult answers with a reload.
                if (!forum.isSignedIn()) {
                    Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                    signInIntent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(signInIntent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
                break;
            case R.id.menu_refresh:
                // A refresh while a load is running is ignored. In Subscribed mode the manager's
                // subscribed topics for this module are cleared first, then the list is emptied
                // and page reset so the next task asks for page 0.
                if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {

                    if (displayMode == DisplayMode.Subscribed) {
                        appContext.forumManager.clearSubscribedTopics(moduleId);
                    }
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    loadTask = new TopicLoadTask();
                    loadTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh is re-enabled every time the menu is prepared.
        MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
        menuRefresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout parameters are not applied from
        // a container.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // If the arguments bundle is missing, the first read throws; the outer catch logs it
            // and the fragment stays without a list.
            Bundle bundle = getArguments();
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            searchQuery = bundle.getString("ARG_SEARCH_QUERY");

            // forum comes from the manager after the module is opened. Later code calls forum
            // methods and fields directly, so a null forum ends in the logging catches.
            appContext.moduleManager.openModule(moduleId);
            forum = appContext.forumManager.getForum(moduleId);
            displayMode = (DisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");
            // Only Browse instances get a forum id, as set by showForumContent; other modes leave
            // forumId null.
            if (bundle.containsKey("ARG_FORUM_ID")) {
                forumId = bundle.getString("ARG_FORUM_ID");
            }

            View layout = getView();
            emptyView = layout.findViewById(R.id.empty);
            listView = layout.findViewById(R.id.list);
            headerCount = 0;
            // Hosts that overlay the list with an action bar get a transparent spacer header. It
            // is the action bar height plus 54 dp inside MainActivity, or plus 4 dp inside
            // ForumSearchActivity. Any other host gets no header and headerCount stays 0.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int flexibleSpaceDp;
                if (getActivity() instanceof MainActivity) {
                    flexibleSpaceDp = 50;
                } else {
                    flexibleSpaceDp = 0;
                }
                flexibleSpaceDp += 4;
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, flexibleSpaceDp)));
                headerView.setMinimumHeight(getActionBarHeight());
                // A clickable spacer consumes its own touches, so the item click listener never
                // receives the header row, which has no ForumItem behind it.
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }
            // Scroll gestures from here reach onUpOrCancelMotionEvent, which hides or shows the
            // fab and toolbar.
            listView.setScrollViewCallbacks(this);

            fab = layout.findViewById(R.id.float_action_button);
            try {
                // Colors come from theme strings. An unparsable string is logged and leaves the
                // button's default colors; the pressed color is the normal one darkened by 0.2.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeColors().FloatActionButtonBgColor));
                fab.setColorPressed(ColorTint.darken(Color.parseColor(appContext.themeManager.getThemeColors().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            if (fabVisible) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }
            // Same sign-in or new-topic routing as the menu_new_thread item, with request code 4
            // for the reload on return.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!forum.isSignedIn()) {
                        Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                        signInIntent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(signInIntent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }

                }
            });

            // Both views stay hidden until a load result or a finished earlier task decides which
            // one to show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Long presses on rows now reach onCreateContextMenu and onContextItemSelected.
            registerForContextMenu(listView);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItemAtPosition already accounts for the header, so the item is read
                    // directly. The index handed to openForum or openTopic has headerCount removed
                    // to address the adapter.
                    ForumItem item = (ForumItem) parent.getItemAtPosition(position);
                    if (item.type == ForumItem.ItemType.Forum) {
                        openForum(position - headerCount);
                    } else {
                        openTopic(position - headerCount);
                    }
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // A page loads when the last visible row is the last row, footer included, and
                    // no task is running. Example: 1 header, 20 items and 1 footer give a total of
                    // 22. With firstVisibleItem 12 and 10 rows visible, 12 + 10 = 22, so page 1 is
                    // requested.
                    if (canLoadMore && (visibleItemCount > 0) && totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount && !isLoading && loadTask != null && loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                        loadTask = new TopicLoadTask();
                        loadTask.execute();
                    }
                }
            });

            // The footer is added unselectable, so its loading row cannot be clicked.
            // TopicLoadTask removes it once canLoadMore turns false, and onRefresh adds it back.
            if (canLoadMore) {
                //Footer View
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }


            // A fresh fragment starts its first load. When the view is rebuilt, for example on
            // return from the back stack, the fields survive, and a finished task means the
            // existing adapter is reattached without refetching. A task still running will attach
            // the adapter itself in onPostExecute.
            if (loadTask == null) {
                loadTask = new TopicLoadTask();
                loadTask.execute();
            } else if (loadTask != null && loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {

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
                    // Without an adapter the list gets none and the empty message shows.
                    listView.setAdapter(adapter);
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view tracker is updated on each resume.
        appContext.viewTracker.setCurrentView(FeedViewType.FeedArticleView);

        // The activity's search button may be absent. When present, its click expands the search
        // action view, and it shows only when the search bar mode setting is 2.
        TextView searchButton = getActivity().findViewById(R.id.app_bar_search);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.appSettings.getSearchBarMode() == 2) {
                searchButton.setVisibility(View.VISIBLE);
            } else {
                searchButton.setVisibility(View.GONE);
            }
        }
        setMenuVisibility(true);
    }

    /**
     * Serves two kinds of rows, forum links and topics. The ItemType ordinal is the view type, and
     * with getViewTypeCount fixed at 2 the ordinals used must be 0 and 1. The list then only
     * recycles a row into one of the same kind, so the ViewHolder on a recycled view always holds
     * that kind's widgets.
     */
    public class TopicAdapter extends ArrayAdapter<ForumItem> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int layoutResId;


        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Reads through the fragment's adapter field, which holds this same instance once
            // TopicLoadTask has assigned it.
            ForumItem item = adapter.getItem(position);
            return item.type.ordinal();
        }


        /**
         * Topic rows inflate layoutResId, the dark or light topic card chosen in onPostExecute;
         * forum rows choose their own dark or light layout.
         */
        public TopicAdapter(Context context, int resource, List<ForumItem> forumItemList, int layoutResId) {
            super(context, resource, forumItemList);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {
                try {
                    ForumTopicFragment.ViewHolder holder;
                    if (convertView == null) {
                        // The theme is only checked at inflation, so a recycled view keeps the
                        // layout it was first inflated with.
                        if (appContext.themeManager.isDarkTheme())
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        else
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        holder = new ForumTopicFragment.ViewHolder();
                        holder.browseIcon = convertView.findViewById(R.id.icon);
                        holder.browseTitle = convertView.findViewById(R.id.title);

                        convertView.setTag(holder);
                    } else {
                        holder = (ForumTopicFragment.ViewHolder) convertView.getTag();
                    }

                    ForumItem item = adapter.getItem(position);
                    holder.browseTitle.setText(item.forumName);
                    if (appContext.themeManager.isDarkTheme()) {

                        // If the forum tracks unread posts and the user is signed in, forums with
                        // no new posts use the footer color instead of the title color. The title
                        // and icon tint change together.
                        if (forum.isUnreadSupported() && forum.isSignedIn() && !item.hasNewPost) {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isUnreadSupported() && forum.isSignedIn() && !item.hasNewPost) {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            } else {
                try {
                    ForumTopicFragment.ViewHolder holder;
                    if (convertView == null) {
                        // The ViewHolder caches every topic widget once, so recycled rows skip the
                        // findViewById lookups.
                        convertView = inflater.inflate(layoutResId, null, false);
                        holder = new ForumTopicFragment.ViewHolder();
                        holder.topicTitle = convertView.findViewById(R.id.topictitle);
                        holder.replyNum = convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = convertView.findViewById(R.id.reply_icon);
                        holder.breaker = convertView.findViewById(R.id.breaker);
                        holder.likeNum = convertView.findViewById(R.id.like_num);
                        holder.likeIcon = convertView.findViewById(R.id.like_icon);
                        holder.breaker3 = convertView.findViewById(R.id.breaker3);
                        holder.viewNum = convertView.findViewById(R.id.view_num);
                        holder.viewIcon = convertView.findViewById(R.id.view_icon);
                        holder.breaker2 = convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = convertView.findViewById(R.id.topicauthor);
                        holder.shortContent = convertView.findViewById(R.id.shortcontent);
                        holder.topicTime = convertView.findViewById(R.id.topictime);
                        holder.userIcon = convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = convertView.findViewById(R.id.topic_ann);

                        holder.closedIcon = convertView.findViewById(R.id.close);

                        holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = convertView.findViewById(R.id.forumtitle);
                        convertView.setTag(holder);
                    } else {
                        holder = (ForumTopicFragment.ViewHolder) convertView.getTag();
                    }

                    ForumItem item = adapter.getItem(position);

                    // The read and unread title color follows the same rule as forum rows.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forum.isUnreadSupported() && forum.isSignedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isUnreadSupported() && forum.isSignedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                    // The strike-through flag is set or cleared on every bind, because a recycled
                    // TextView keeps the paint flags of the row it showed before.
                    if (item.isDeleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    holder.topicTitle.setText(item.title);

                    // Secondary texts always use the theme's footer color.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }
                    // Author falls back from display name to user name to id. For example, a null
                    // display name with user name "bob" shows "bob", and all three null shows
                    // empty text.
                    String author = item.authorDisplayName;
                    if (author == null)
                        author = item.authorUserName;
                    if (author == null)
                        author = item.authorId;
                    if (author == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(author);
                    }


                    // Each counter and its icon are hidden when the count is zero or less. The
                    // like counter also hides its separator breaker3.
                    if (item.viewCount > 0) {
                        holder.viewNum.setText(String.valueOf(item.viewCount));
                        holder.viewNum.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewNum.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }
                    if (item.replyCount > 0) {
                        holder.replyNum.setText(String.valueOf(item.replyCount));
                        holder.replyNum.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyNum.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }
                    if (item.likeCount > 0) {
                        holder.likeNum.setText(String.valueOf(item.likeCount));
                        holder.likeNum.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeNum.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }
                    // The last reply date is preferred over the post date. A date on the same day
                    // as now shows as a time, otherwise as a date, both in the device time zone.
                    // The time view stays visible even when empty, which the separator count below
                    // relies on.
                    Date date = item.lastReplyDate;
                    if (date == null)
                        date = item.postDate;
                    if (date != null) {

                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(date, new Date())) {
                            holder.topicTime.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
                        }
                    } else {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }
                    // Avatars load from the URL into the image view. With no URL, the theme's
                    // default avatar is used.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                    if (item.isClosed) {
                        holder.closedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closedIcon.setVisibility(View.GONE);
                    }
                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Separators are reset, then set from how many of replies, views and time are
                    // visible. A count of 3 shows both. A count of 2 shows breaker only when
                    // replies and views are visible and time is gone, otherwise breaker2. Example:
                    // 5 replies, 0 views and a time give 2, so breaker2 shows. A count of 1 leaves
                    // both hidden.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    int sum = 0;
                    if (holder.replyNum.getVisibility() == View.VISIBLE) {
                        sum++;
                    }
                    if (holder.viewNum.getVisibility() == View.VISIBLE) {
                        sum++;
                    }
                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        sum++;
                    }
                    if (sum == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (sum == 2) {
                        if (holder.replyNum.getVisibility() == View.VISIBLE && holder.viewNum.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }
                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            }
            return convertView;
        }

    }

    /**
     * One holder class serves both row kinds. Forum rows fill only browseTitle and browseIcon;
     * topic rows fill the rest.
     */
    public class ViewHolder {
        public TextView topicTitle;
        public TextView topicAuthor;
        public TextView replyNum;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeNum;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewNum;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContent;
        public TextView topicTime;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closedIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
        public TextView browseTitle;
        public ImageView browseIcon;
    }

    /**
     * A new task is created for each page. doInBackground fills the result fields and
     * onPostExecute reads them on the UI thread to update the adapter and page counter. Sticky
     * topics ("TOP") and announcements ("ANN") are fetched only for page 0 in Browse mode, and
     * subscribed forums only for page 0 in Subscribed mode.
     */
    public class TopicLoadTask extends AsyncLoadTask<Void, Void, Boolean> {
        public List<Topic> topics;
        public List<Topic> announcements;
        public List<Topic> topicList;
        public List<ForumTopic> forumList;
        /**
         * Only the StartedBy and RepliedBy branches change isSuccess and errorMessage; every other
         * mode reports failure through the returned Boolean.
         */
        public boolean isSuccess = true;
        public String errorMessage;

        @Override
        public void onPreExecute() {
            // Blocks scroll-triggered loads while this task runs. It is set back to false when the
            // task finishes, so a failed page is asked for again on the next scroll.
            isLoading = true;
            // The full-screen spinner appears only when nothing is listed yet; later pages rely on
            // the list footer.
            if (adapter == null || adapter.getCount() == 0) {
                showLoading();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // page is not changed here, so a failed load asks for the same page on its next
                // run.
                int rPage = page + 1;
                // Forum config and user info are loaded lazily on the first task that finds them
                // missing. When user info is absent and the manager is not signed in, it signs in
                // with the stored access and refresh tokens before loading user info.
                if (forum.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (forum.userInfo == null) {
                    if (!appContext.forumManager.isSignedIn()) {
                        String accessToken = appContext.credentialStore.getAccessToken(forum);
                        String refreshToken = appContext.credentialStore.getRefreshToken(forum);
                        appContext.forumManager.signIn(accessToken, refreshToken);
                    }

                    appContext.forumManager.loadUserInfo(moduleId);
                }
                if (displayMode == DisplayMode.Browse) {
                    if (rPage == 0) {
                        topics = appContext.forumManager.getTopics(moduleId, forumId, rPage, pageSize, "TOP");
                        announcements = appContext.forumManager.getTopics(moduleId, forumId, rPage, pageSize, "ANN");
                    }
                    topicList = appContext.forumManager.getTopics(moduleId, forumId, rPage, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topicList = appContext.forumManager.getSubscribedTopics(moduleId, rPage, pageSize);
                    if (rPage == 0) {
                        appContext.forumManager.loadSubscribedForums(moduleId);
                        forumList = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topicList = appContext.forumManager.getParticipatedTopics(moduleId, rPage, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topicList = appContext.forumManager.getUnreadTopics(moduleId, rPage, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topicList = appContext.forumManager.getLatestTopics(moduleId, rPage, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // These modes return everything in one result, so paging stops. A null result
                    // leaves topicList null, which onPostExecute treats as empty when forumList is
                    // also null.
                    ForumService.TopicListResult result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topicList = result.data;
                        isSuccess = result.isSuccess;
                        errorMessage = result.message;
                    }
                    canLoadMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ForumService.TopicListResult result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topicList = result.data;
                        isSuccess = result.isSuccess;
                        errorMessage = result.message;
                    }

                    canLoadMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    // Search uses the query passed in ARG_SEARCH_QUERY.
                    topicList = appContext.forumManager.searchTopics(moduleId, rPage, pageSize, searchQuery);
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Void... params) {

        }

        @Override
        public void onPostExecute(Boolean success) {
            isLoading = false;
            try {
                // A fragment no longer attached has no usable views, so the result is dropped and
                // page stays unchanged.
                if (!isAdded()) return;
                // An explicit failure from StartedBy or RepliedBy shows the server message when
                // there is one, and keeps existing rows if any.
                if (!isSuccess) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideLoading();
                } else {
                    if (success != null && success) {
                        // No topics and no forums: the empty message shows and page is not
                        // advanced.
                        if (topicList == null && forumList == null) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            hideLoading();
                            return;
                        }
                        // After this increment, page 0 means the first page has arrived.
                        page++;


                        // Each sticky topic, then each announcement, is inserted at index 0, so
                        // announcements end up first and each group is reversed. Example: TOP [a,
                        // b], ANN [x, y] and list [t] become [b, a, t], then [y, x, b, a, t].
                        // Deleted ones are skipped.
                        if (page == 0) {
                            if (topics != null && topics.size() > 0) {
                                for (Topic topic : topics) {
                                    if (!topic.isDeleted) {
                                        topic.isSticky = true;
                                        topicList.add(0, topic);
                                    }
                                }
                            }
                            if (announcements != null && announcements.size() > 0) {
                                for (Topic topic : announcements) {
                                    if (!topic.isDeleted) {
                                        topic.isAnnouncement = true;
                                        topicList.add(0, topic);
                                    }
                                }
                            }
                        }
                        // Forum rows come first, followed by topic rows copied field by field into
                        // ForumItem.
                        List<ForumItem> itemList = new ArrayList<>();
                        if (forumList != null && forumList.size() > 0) {
                            for (ForumTopic forumTopic : forumList) {
                                ForumItem forumItem = new ForumItem();
                                forumItem.type = ForumItem.ItemType.Forum;
                                forumItem.forumId = forumTopic.id;
                                forumItem.forumName = forumTopic.name;
                                forumItem.hasNewPost = forumTopic.hasNewPost;
                                itemList.add(forumItem);
                            }
                        }
                        for (Topic topic : topicList) {
                            ForumItem item = new ForumItem();
                            item.type = ForumItem.ItemType.Topic;
                            item.forumId = topic.forumId;
                            item.topicId = topic.topicId;
                            item.title = topic.title;
                            item.isSticky = topic.isSticky;
                            item.isAnnouncement = topic.isAnnouncement;
                            item.isClosed = topic.isClosed;
                            item.isDeleted = topic.isDeleted;
                            item.replyCount = topic.replyCount;
                            item.hasNewPost = topic.hasNewPost;
                            item.viewCount = topic.viewCount;
                            item.authorDisplayName = topic.authorDisplayName;
                            item.authorUserName = topic.authorUserName;
                            item.authorId = topic.authorId;
                            item.likeCount = topic.likeCount;
                            item.lastReplyDate = topic.lastReplyDate;
                            item.postDate = topic.postDate;
                            item.shortContent = topic.shortContent;
                            item.avatarUrl = topic.avatarUrl;
                            item.isSubscribed = topic.isSubscribed;
                            item.canDelete = topic.canDelete;
                            item.canClose = topic.canClose;
                            item.canStick = topic.canStick;
                            item.canMove = topic.canMove;
                            item.canApprove = topic.canApprove;
                            item.canRename = topic.canRename;
                            item.canBan = topic.canBan;
                            itemList.add(item);
                        }
                        // The first result creates the adapter with the theme's topic card layout.
                        // Later pages are appended with addAll. A rebuilt list view has no
                        // adapter, so it is reattached.
                        if (adapter == null) {
                            if (appContext.themeManager.isDarkTheme()) {
                                adapter = new TopicAdapter(appContext, R.layout.forum_topic, itemList, R.layout.forum_topic_item_card_dark);
                            } else {
                                adapter = new TopicAdapter(appContext, R.layout.forum_topic, itemList, R.layout.forum_topic_item_card_light);
                            }

                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(itemList);
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            }
                        }
                        // A short page means the end. With pageSize 20, a page of 13 topics clears
                        // canLoadMore and removes the loading footer.
                        if (topicList.size() < pageSize) {
                            canLoadMore = false;
                        }

                        if (!canLoadMore) {
                            listView.removeFooterView(footerView);
                        }

                        if (adapter == null || adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                        // On the first page the list jumps to the first row after the spacer
                        // header.
                        if (page == 0) {
                            listView.setSelectionAfterHeaderView();
                        }
                        isLoading = false;
                        hideLoading();
                    } else {
                        // A false result keeps whatever rows are already listed and only falls
                        // back to the empty message if there are none.
                        Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                        if (adapter == null || adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        hideLoading();
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);

            }
        }
    }

    /**
     * position is an adapter index, not a list position. The task flips the topic's subscription
     * and reports the server's answer.
     */
    public class SubscribeTask extends AsyncLoadTask<Void, Void, ForumService.SubscribeResult> {
        public int position;
        public ForumItem item;

        public SubscribeTask(int pos) {
            position = pos;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The spinner shown here is hidden again in onPostExecute. A missing row or a forum
            // row asks the task to cancel.
            showLoading();
            try {
                item = adapter.getItem(position);
                if (item == null || item.type != ForumItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public ForumService.SubscribeResult doInBackground(Void... params) {
            try {
                // The item's flag is flipped before the request, matching the icon that
                // toggleSubscribe has already switched. onPostExecute flips both back on failure.
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumService.SubscribeResult result) {
            // hideLoading fades out the spinner shown in onPreExecute.
            hideLoading();
            // A null result or a failed one puts the flag and the row icon back, and shows the
            // server message if present, or the generic error otherwise.
            if (result == null || !result.isSuccess) {
                item.isSubscribed = !item.isSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The row's forum id goes to showForumContent, which decides between a topic list and a
     * sub-forum browser.
     */
    public final void openForum(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            showForumContent(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The whole row is stored in forumSession.selectedItem before the activity is told about the
     * topic, so the session already holds it when onTopicSelected runs.
     */
    public final void openTopic(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            if (item == null || item.type != ForumItem.ItemType.Topic) return;
            appContext.forumSession.selectedItem = item;
            topicListener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The shared text is the title, a blank line, then the link built by ForumService.getTopicUrl;
     * it is sent as plain text through a chooser. Errors as well as exceptions are caught and
     * logged.
     */
    public final void shareTopic(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            if (item == null)
                return;
            if (item.type != ForumItem.ItemType.Topic)
                return;

            String link = ForumService.getTopicUrl(forum, item.topicId, item.title, item.forumId, item.isAnnouncement);
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + link);
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * The icon on the visible row is switched at once, before the request. getItemViewAt takes a
     * list position, so headerCount is added back. SubscribeTask then flips the stored flag and
     * undoes both on failure.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            if (item.isSubscribed) {
                ImageView subscribeImage = getItemViewAt(position + headerCount).findViewById(R.id.subscribe_icon);
                subscribeImage.setVisibility(View.GONE);
            } else {
                ImageView subscribeImage = getItemViewAt(position + headerCount).findViewById(R.id.subscribe_icon);
                subscribeImage.setVisibility(View.VISIBLE);
            }
            SubscribeTask subscribeTask = new SubscribeTask(position);
            subscribeTask.execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * A list position becomes a child index by subtracting the first visible position. Example:
     * first visible 5 and position 7 give child 2. Positions outside the visible range give null.
     */
    public final View getItemViewAt(int position) {
        try {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            }

            int itemIndex = position - listView.getFirstVisiblePosition();
            return listView.getChildAt(itemIndex);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return null;
    }

    public void showForumContent(Long moduleId, String forumId, String currentForumId) {
        try {
            // A forum id the manager does not know leaves the screen unchanged.
            Forum forum = appContext.forumManager.getForum(moduleId);
            ForumTopic forumTopic = appContext.forumManager.getForumTopic(moduleId, forumId);
            if (forumTopic == null)
                return;
            // A forum counts as having children when any forum in forum.items names it as
            // parentId. Categories skip the scan.
            boolean foundChild = false;
            if (!forumTopic.isCategory) {
                for (ForumTopic childForum : forum.items) {
                    if (childForum.parentId.equals(forumId)) {
                        foundChild = true;
                        break;
                    }
                }
            }
            // a forum without sub-forums shows its topics, otherwise it is browsed further
            if ((!forumTopic.isCategory && !foundChild) || currentForumId == forumId) {
                Fragment newFragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                newFragment.setArguments(args);

                // Both branches use the parent fragment's child manager, so this fragment must be
                // nested in another. Each new screen is put on the back stack, so Back returns
                // here. A topic list receives ARG_ keys, while ForumBrowseFragment receives
                // "ForumId" and "ModuleId" and goes into a different container.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, newFragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            } else {
                Fragment newFragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                newFragment.setArguments(args);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * actionBarSize is resolved from the activity's theme attributes and the array is recycled
     * after reading. The result is -1 when the theme does not define it.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }


    /**
     * The pull indicator is always stopped after 1000 ms, even when no load starts. When no task
     * is running, the list is cleared, paging and canLoadMore are reset, and the footer is added
     * back if an earlier short page removed it.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop the refreshing indicator
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {

            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscribedTopics(moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            canLoadMore = true;
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView, null, false);
            }
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    /**
     * A fade-out alone does not hide the view; the bar returns once the animation ends, so this
     * sets it GONE at the end.
     */
    public class ProgressFadeListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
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
     * A task can finish after the view is destroyed; with no view there is nothing to fade.
     */
    public final void hideLoading() {
        try {
            if (getView() != null) {
                ProgressBar pb = getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressFadeListener(pb));
                pb.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Unlike hideLoading, there is no view check; a missing view throws and is logged.
     */
    public final void showLoading() {
        try {
            ProgressBar pb = getView().findViewById(R.id.progress);
            pb.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The searchable config comes from the host activity's component. Query and close callbacks
     * come back to this fragment.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager =
                    (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(
                        getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Searching always opens ForumSearchActivity with the module id and query, then collapses the
     * expanded search view. Returning true marks the submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent searchIntent = new Intent(appContext, ForumSearchActivity.class);
        searchIntent.putExtra("ARG_MODULE_ID", moduleId);
        searchIntent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(searchIntent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false leaves SearchView's default behavior in place for typing and for closing.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    public MainActivity mainActivity;
    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment; onRefresh
     * uses it for the delayed indicator stop.
     */
    public final Handler handler = new Handler();

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // ScrollState.UP hides the fab, only in fab-enabled mode, and hides the toolbar and bottom
        // bar under MainActivity. DOWN shows them again, and each change happens only if the
        // current state differs.
        if (scrollState == ScrollState.UP) {
            if (fabVisible && !fab.isHidden()) {
                fab.hide(true);
            }
            if (mainActivity != null) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.bottomBar.hide();
                }
            }

        } else if (scrollState == ScrollState.DOWN) {
            if (fabVisible && fab.isHidden()) {
                fab.show(true);
            }
            if (mainActivity != null) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.bottomBar.show();
                }
            }
        }
    }
}
