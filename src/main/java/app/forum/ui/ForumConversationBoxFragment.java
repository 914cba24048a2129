/*
 * Shows a paged list of forum conversations for one module. onActivityCreated reads the module id,
 * adds a header spacer and a loading footer to the list, and starts a LoadConversationsTask. That
 * task fetches page pageIndex + 1 of pageSize items in the background, appends them to the
 * ConversationAdapter, advances pageIndex and removes the footer when a page comes back short.
 * Scrolling to the end loads the next page once the previous task has finished. Refresh and a
 * result code of 1 from the compose screen both clear the list, reset pageIndex to -1 and hasMore
 * to true, and reload.
 */
package app.forum.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.just.agentweb.R;

import app.api.response.ServiceResponse;
import app.task.BackgroundTask;
import app.feeditem.util.MenuIconUtils;
import app.data.forum.ConversationPage;
import app.data.forum.ForumConversation;
import app.data.forum.ForumModule;
import app.util.ColorUtils;
import app.util.DateFormatter;
import app.util.DimenUtils;
import app.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
    /**
     * The host activity must implement this; onAttach casts the activity to it, and
     * handleItemClick passes it the module id and the tapped conversation's id.
     */
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    public class ConversationViewHolder {
        public TextView authorView;
        public TextView timeView;
        public TextView titleView;
        public SimpleDraweeView avatarView;
        public TextView contentView;
    }

    /*
     * Adapter
     */
    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
        public ApplicationContext appContext;
        public List<ForumConversation> conversations;
        public LayoutInflater inflater;
        public int layoutRes;

        /**
         * The list passed in becomes the ArrayAdapter's backing list and is also kept in
         * conversations. Because of this, addAll and clear on the adapter are seen by getView
         * through conversations.get(position). The rows drawn by getView come from layoutRes, not
         * from the resource passed to super.
         */
        public ConversationAdapter(Context context, int textViewResourceId, List<ForumConversation> conversations,
                int layoutRes) {
            super(context, textViewResourceId, conversations);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.layoutRes = layoutRes;

            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            try {
                // Define layout
                ConversationViewHolder holder;
                // A null row is inflated from layoutRes with no parent and gets a new holder. A
                // recycled row reuses the holder stored in its tag.
                if (row == null) {
                    row = inflater.inflate(layoutRes, null, false);

                    holder = new ConversationViewHolder();

                    holder.authorView = row.findViewById(com.powerful.magic.spell.casting.R.id.conversationauthor);
                    holder.timeView = row.findViewById(com.powerful.magic.spell.casting.R.id.conversationtime);
                    holder.titleView = row.findViewById(com.powerful.magic.spell.casting.R.id.conversationtitle);
                    holder.contentView = row.findViewById(com.powerful.magic.spell.casting.R.id.shortcontent);
                    holder.avatarView = row.findViewById(com.powerful.magic.spell.casting.R.id.usericon);

                    row.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) row.getTag();
                }

                final ForumConversation conversation = conversations.get(position);

                String authorUsername = null;
                String authorId = null;
                String authorIconUrl = null;
                String authorName = null;

                // Author details come from participants, a map keyed by participant id whose
                // values are maps. The username is stored as bytes and decoded with the platform
                // default charset. The avatar is only set inside this block, when participants is
                // present.
                if (conversation.participants != null) {
                    authorId = conversation.authorId;
                    if (conversation.participants.containsKey(authorId)) {
                        HashMap<String, Object> user = (HashMap<String, Object>) conversation.participants.get(authorId);
                        if (user.containsKey("icon_url")) {
                            authorIconUrl = (String) user.get("icon_url");
                        }

                        if (user.containsKey("username")) {
                            authorUsername = new String((byte[]) user.get("username"));
                        }
                    }

                    if (authorIconUrl != null && authorIconUrl.length() > 0) {
                        Uri uri = Uri.parse(authorIconUrl);
                        // Passing the row's old controller lets Fresco reuse it for the recycled
                        // view; animated images start playing on their own.
                        com.facebook.drawee.interfaces.DraweeController drawee = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(uri)
                                .setAutoPlayAnimations(true)
                                .setOldController(holder.avatarView.getController())
                                .build();
                        holder.avatarView.setController(drawee);
                    } else {
                        // With no icon URL, a bundled default avatar that matches the current
                        // theme is shown instead.
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.avatarView.setImageResource(com.powerful.magic.spell.casting.R.drawable.default_avatar_dark);
                        } else {
                            holder.avatarView.setImageResource(com.powerful.magic.spell.casting.R.drawable.default_avatar_light);
                        }
                    }
                }

                // The shown name falls back to the raw author id when no username was found, for
                // example when participants is null or the author's map has no "username" key.
                if (authorUsername != null) {
                    authorName = authorUsername;
                } else {
                    authorName = conversation.authorId;
                }

                holder.authorView.setText(authorName);

                // A date on the same day as now shows only the time; an older date shows only the
                // date. Both use the device's default time zone. With no date, the field stays
                // visible but is empty.
                if (conversation.date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    if (DateFormatter.isSameDay(conversation.date, new Date())) {
                        holder.timeView.setText(DateFormatter.formatTime(appContext, conversation.date, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateFormatter.formatDate(appContext, conversation.date, TimeZone.getDefault()));
                    }
                } else {
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Text colours are set on every bind, so a recycled row always matches the current
                // theme.
                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources()
                            .getColor(com.powerful.magic.spell.casting.R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources()
                            .getColor(com.powerful.magic.spell.casting.R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources()
                            .getColor(com.powerful.magic.spell.casting.R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources()
                            .getColor(com.powerful.magic.spell.casting.R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources()
                            .getColor(com.powerful.magic.spell.casting.R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources()
                            .getColor(com.powerful.magic.spell.casting.R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources()
                            .getColor(com.powerful.magic.spell.casting.R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources()
                            .getColor(com.powerful.magic.spell.casting.R.color.theme_light_footer));
                }

                // A null or empty title hides the title view with GONE, so it takes no space in
                // the row.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // Any failure while binding is logged, and the row is returned as far as it was
                // filled.
                ErrorLogger.log(ex);
            }

            return row;
        }
    }

    /*
     * Async Load Task
     */
    public class LoadConversationsTask extends BackgroundTask<Void, Void, ServiceResponse<ConversationPage>> {
        @Override
        public void onPreExecute() {
            // Runs on the main thread before the fetch: it hides the empty message and shows the
            // progress bar.
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public ServiceResponse<ConversationPage> doInBackground(Void... args) {
            try {
                // pageIndex starts at -1, so the first fetch asks for page 0. After two successful
                // pages pageIndex is 1, and the next call asks for page 2. An exception is logged
                // and becomes a null response, which onPostExecute treats as a failure.
                int nextIndex = pageIndex + 1;
                return appContext.forumManager.getConversations(moduleId, nextIndex, pageSize);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... args) {
        }

        @Override
        public void onPostExecute(ServiceResponse<ConversationPage> response) {
            // The result can arrive after the fragment is detached; in that case no view is
            // touched.
            if (!isAdded()) {
                return;
            }

            if (response != null && response.success && response.data != null && response.data.conversations != null
                    && response.data.conversations.size() >= 0) {
                // pageIndex only advances on success, so a failed page is requested again on the
                // next attempt.
                pageIndex++;

                // The first successful page creates the adapter around the returned list, with a
                // card layout chosen by theme. Later pages are appended to that same adapter.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, com.powerful.magic.spell.casting.R.layout.forum_conversation_box,
                                response.data.conversations,
                                com.powerful.magic.spell.casting.R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, com.powerful.magic.spell.casting.R.layout.forum_conversation_box,
                                response.data.conversations,
                                com.powerful.magic.spell.casting.R.layout.forum_conversation_box_card_light);
                    }

                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(response.data.conversations);

                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // A page shorter than pageSize counts as the last page. With pageSize 20, a page
                // of 7 sets hasMore to false and removes the loading footer, which also stops
                // onScroll from loading more. A full page of 20 leaves hasMore true, so one more
                // page, possibly empty, is fetched.
                if (response.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                // Whether the list or the empty message is shown depends on the total number of
                // loaded conversations, not on this page alone.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // pageIndex is 0 only right after the first page loads, so only then is the
                // selection moved to the first row below the header.
                if (pageIndex == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;

                fadeOutProgress();
            } else {
                // On failure the list is hidden and the empty view is shown. A toast shows the
                // server's message, or the standard error text when the response has no message.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                String message = null;
                if (response != null && response.message != null && response.message.length() > 0) {
                    message = response.message;
                } else {
                    message = getString(com.powerful.magic.spell.casting.R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

            fadeOutProgress();
        }
    }

    /**
     * Sets the progress bar to GONE when its fade-out ends, so it stops taking up layout space
     * instead of only turning transparent.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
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

    public ApplicationContext appContext;

    public ConversationAdapter adapter;
    public ListView listView;
    public TextView emptyView;
    public ForumModule forumModule;
    public LoadConversationsTask loadTask;
    public long moduleId;

    /**
     * Paging state: pageIndex is the last page loaded (-1 before any), pageSize is both the
     * request size and the short-page threshold, and hasMore is cleared by a short page and set
     * again by a reset.
     */
    public int pageIndex = -1;
    public int pageSize = 20;
    public boolean hasMore = true;
    public boolean loading = false;
    public View footerView;
    public OnConversationSelectedListener listener;

    /**
     * Reads the actionBarSize theme attribute as a pixel size, returning -1 when the attribute has
     * no value.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] attribute = new int[] { R.attr.actionBarSize };
        TypedArray array = getActivity().obtainStyledAttributes(tv.data, attribute);
        int actionBarHeight = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return actionBarHeight;
    }

    /**
     * Does nothing when the fragment has no view; otherwise ProgressHideListener hides the bar
     * once the animation ends.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(com.powerful.magic.spell.casting.R.id.progress);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), com.powerful.magic.spell.casting.R.anim.fade_out_fast);
                animation.setAnimationListener(new ProgressHideListener(progress));
                progress.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void handleItemClick(int position) {
        // Position 0 is the list header
        ForumConversation conversation = adapter.getItem(position - 1);
        // The conversation is stored in the shared forum session before the listener is called, so
        // it is already in the session when the host reacts.
        appContext.forumSession.currentConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    public final void showProgress() {
        try {
            ProgressBar progress = (ProgressBar) getView().findViewById(com.powerful.magic.spell.casting.R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = null;

        try {
            view = getView();

            // ActionBar
            androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            moduleId = getArguments().getLong("ARG_MODULE_ID");
            // forumModule is kept for the sign-in check when the new-conversation menu item is
            // chosen.
            forumModule = appContext.forumManager.getForumModule(moduleId);

            emptyView = view.findViewById(com.powerful.magic.spell.casting.R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(com.powerful.magic.spell.casting.R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(com.powerful.magic.spell.casting.R.color.main_text_light));
            }

            listView = view.findViewById(com.powerful.magic.spell.casting.R.id.list);
            listView.setVisibility(View.GONE);

            // The header is an empty spacer one action bar tall plus 2dp. It occupies list
            // position 0, so the first conversation is drawn below that height.
            View header = new View(getActivity());
            header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight()
                    + DimenUtils.dpToPx(appContext, 2)));
            header.setMinimumHeight(getActionBarHeight());
            header.setClickable(true);
            listView.addHeaderView(header);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    handleItemClick(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last list item, counting the header and footer, is on screen,
                    // more pages remain and loading is false. A new task starts only after the
                    // previous one is FINISHED, so scrolling never runs two page loads at once.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                        // Load a new page
                        if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadTask = new LoadConversationsTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // The loading footer is added only while more pages may follow; the refresh and result
            // paths add it again if a short page removed it.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(com.powerful.magic.spell.casting.R.layout.footer_loading,
                        listView, false);
                // Clickable for the same reason as the header: a tap on the footer must not
                // become an item click past the adapter's last conversation.
                footerView.setClickable(true);
                listView.addFooterView(footerView);
            }

            // When the view is rebuilt but the fragment instance keeps its fields, a finished task
            // means data, or a failure, is already in place. The kept adapter is then reattached,
            // and the list or empty view is shown based on its count. A task still running updates
            // the new views itself when it completes.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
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
                        // Last pull failed
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Only the first setup starts a load here; a later rebuild reuses the existing task.
            if (loadTask == null) {
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // Request code used when starting ForumNewConversationActivity
        case 8:
            // Only result code 1 triggers a reload; any other result, including a cancel, leaves
            // the list as it is.
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                pageIndex = -1;
                hasMore = true;
                // A short page removed the footer; paging resumes, so it is shown again.
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(footerView);
                }
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
            break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            // The host activity must implement OnConversationSelectedListener; otherwise attaching
            // fails at once instead of later, on the first tap.
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is not called, and the refresh and
        // new-conversation items would not appear.
        this.setHasOptionsMenu(true);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is inflated outside the try, so its items still appear if the icon tinting
        // below throws.
        inflater.inflate(com.powerful.magic.spell.casting.R.menu.forum_conversationbox_option_menu, menu);

        try {
            final MenuItem refreshMenu = menu.findItem(com.powerful.magic.spell.casting.R.id.menu_refresh);
            final MenuItem createMenu = menu.findItem(com.powerful.magic.spell.casting.R.id.menu_new_conversation);

            // The icon tint depends on whether the configured action bar background parses to
            // exactly white: grey600 on a white bar, white otherwise.
            int actionbarColor = ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor);
            if (actionbarColor == Color.WHITE) {
                refreshMenu.setIcon(com.powerful.magic.spell.casting.R.drawable.refresh);
                MenuIconUtils.tintIcon(appContext, refreshMenu, com.powerful.magic.spell.casting.R.color.grey600);
                createMenu.setIcon(com.powerful.magic.spell.casting.R.drawable.pencil_outline);
                MenuIconUtils.tintIcon(appContext, createMenu, com.powerful.magic.spell.casting.R.color.grey600);
            } else {
                refreshMenu.setIcon(com.powerful.magic.spell.casting.R.drawable.refresh);
                MenuIconUtils.tintIcon(appContext, refreshMenu, R.color.white);
                createMenu.setIcon(com.powerful.magic.spell.casting.R.drawable.pencil_outline);
                MenuIconUtils.tintIcon(appContext, createMenu, R.color.white);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout parameters are not applied to the
        // root view.
        return inflater.inflate(com.powerful.magic.spell.casting.R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case com.powerful.magic.spell.casting.R.id.menu_refresh:
            // Refresh is ignored while a load is still running. Otherwise it clears the loaded
            // conversations, resets paging to before page 0 and starts a fresh load, the same way
            // a compose result of 1 does.
            if (loadTask == null || (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                pageIndex = -1;
                hasMore = true;
                // A short page removed the footer; paging resumes, so it is shown again.
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(footerView);
                }
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
            break;

        case com.powerful.magic.spell.casting.R.id.menu_new_conversation:
            // Create new conversation

            if (!forumModule.isSignedIn()) {
                // When not signed in, the sign-in screen is opened from the host activity
                // without a result, so no reload follows. When signed in, the compose screen is
                // started with request code 8, which onActivityResult handles.
                final Intent intent = new Intent(appContext, ForumSignInActivity.class);
                // The module id is passed under the same "ARG_MODULE_ID" key that this fragment
                // reads from its own arguments.
                intent.putExtra("ARG_MODULE_ID", moduleId);
                getActivity().startActivity(intent);
            } else {
                final Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                getActivity().startActivityForResult(intent, 8);
            }
            break;
        }

        // Both handled items still fall through to the superclass, and its return value is passed
        // on.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh is enabled each time the menu is prepared; a tap during a running load is
        // filtered in onOptionsItemSelected instead.
        menu.findItem(com.powerful.magic.spell.casting.R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
