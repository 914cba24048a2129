/*
 * Builds a forum module's account screen as two card lists: an account card with sign in, sign up,
 * messages, conversations, profile and sign out rows, and a forum card with people and statistics
 * rows. onActivityCreated reads the module id from the arguments, hides both cards and starts
 * LoadAccountTask. That task fills the module's site info and user info, restoring a saved session
 * first when none is active, then rebuilds both cards from the module's flags, fades out the
 * progress bar and rebuilds the options menu. The menu shows a search box only under certain
 * conditions, and a submitted query opens ForumSearchActivity. Row taps open the matching forum
 * activity with the module id, and sign out clears the stored session, runs SignOutTask and asks
 * MainActivity to reload the module.
 */
package app.forum.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.powerful.magic.spell.casting.R;

import app.data.forum.ForumModule;
import app.task.BackgroundTask;
import app.feeditem.util.MenuIconUtils;
import app.util.ColorUtils;
import app.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment listens to its own SearchView. Its card, row and task classes are inner classes, so
 * they read appContext, moduleId and forumModule straight from the fragment. They can only work
 * once onCreate and onActivityCreated have set those fields.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Cast from the activity's application context in onCreate; through it the fragment reaches
     * themeManager, forumManager and preferences.
     */
    public ApplicationContext appContext;
    /**
     * Read from the ARG_MODULE_ID argument and passed to forumManager calls and to every activity
     * this fragment starts.
     */
    public long moduleId;
    /**
     * Looked up from moduleId. LoadAccountTask fills its siteInfo and userInfo, and its flags
     * decide which rows and which search item appear.
     */
    public ForumModule forumModule;
    public CardViewNative accountCard;
    public CardViewNative forumCard;
    /**
     * Latest load, kept so the refresh item can tell whether a load is still running.
     */
    public LoadAccountTask loadTask;

    public SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs; onQueryTextSubmit checks it before collapsing the
     * search box.
     */
    public MenuItem searchMenuItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called, so neither the refresh
        // nor the search item would appear.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout follows the current theme. It is inflated with a null parent, so the returned
        // root is not attached here and the fragment manager attaches it.
        if (appContext.themeManager.isDarkTheme())
            return inflater.inflate(R.layout.forum_account_dark, null);
        else
            return inflater.inflate(R.layout.forum_account_light, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment must be created with an arguments bundle holding ARG_MODULE_ID, because
        // getArguments returns null when no bundle was set.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumModule = appContext.forumManager.getForumModule(moduleId);

        // Both cards are looked up in the activity's view tree and stay GONE until the first load
        // rebuilds them, so empty cards are not shown.
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // A fresh task object is created for each load instead of running loadTask again.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload, and results with any other code leave the cards
        // unchanged. Unlike the refresh item, this path starts a new load without checking whether
        // one is still running.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The shared browse menu supplies the menu_refresh and menu_search items used below.
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search is hidden when the host is not MainActivity, or when guests may not search
            // and no one is signed in. For example, with guest search off a signed-out user sees
            // no search item and a signed-in user does; with guest search on it shows either way,
            // provided the host is MainActivity.
            if ((!forumModule.isGuestSearchAllowed() && !forumModule.isSignedIn()) || !(getActivity() instanceof MainActivity)) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                // The search box comes from the menu item's action view. setupSearchView
                // configures it and registers this fragment as its listener.
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();

                // Both icons are tinted to stand out against the action bar: white when the bar
                // colour's contrast colour is white, otherwise grey600. The refresh icon is only
                // set inside this branch, so when search is hidden it keeps the look defined in
                // the menu resource.
                if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconUtils.tintIcon(appContext, refreshMenuItem, com.just.agentweb.R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconUtils.tintIcon(appContext, searchMenuItem, com.just.agentweb.R.color.white);
                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconUtils.tintIcon(appContext, refreshMenuItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconUtils.tintIcon(appContext, searchMenuItem, R.color.grey600);
                }
            }
        } catch (Exception ex) {
            // Any exception while building the menu is logged, and the items keep whatever state
            // they had reached.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A new load starts only when none exists or the last one has finished, so tapping
            // refresh during a load never runs two loads at once over the same forum module.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }
        // Fragment's default returns false, so the refresh tap is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning false lets the SearchView carry out its default close behaviour.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Returning false leaves each keystroke to the SearchView's default handling; nothing is
     * searched until submit.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Returning true below tells the SearchView the submit was handled, so it does not fire its
     * own search intent.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent i = new Intent(appContext, ForumSearchActivity.class);
        i.putExtra("ARG_MODULE_ID", moduleId);
        i.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(i);

        // Collapsing returns the toolbar to the search icon, so the box is not still open when the
        // user comes back.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Needs searchView to be set already, which onCreateOptionsMenu does just before calling this
     * method. Any failure is logged, and then the listeners may not be registered.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            // The box shows as an icon until tapped, with the localized "search" hint.
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // The searchable configuration of the host activity's component is handed to the view.
            // This step is skipped when the search service cannot be obtained.
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            // Registering this fragment routes submit and close events to onQueryTextSubmit and
            // onClose.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this fragment's menu items visible again each time it returns to the foreground.
        this.setMenuVisibility(true);
    }

    /**
     * Plays fade_out_fast on the progress bar. ProgressHideListener then sets the bar GONE,
     * because a view animation alone does not change visibility and the bar would reappear.
     * Nothing happens when the fragment has no view yet.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressHideListener(progress));
                progress.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * There is no null check on getView here, so if the view is missing the resulting exception is
     * caught and logged.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * onPreExecute shows the progress bar, doInBackground fills forumModule, and onPostExecute
     * rebuilds both cards from it. The Boolean result only records whether loading threw.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // Each piece is loaded only when it is missing, so a refresh after both are present
            // makes no forumManager calls. To force a reload, siteInfo or userInfo must be nulled
            // first, as sign-out does with userInfo.
            try {
                // Load siteinfo
                if (forumModule.siteInfo == null)
                    appContext.forumManager.loadSiteInfo(moduleId);

                // Load userinfo
                if (forumModule.userInfo == null) {
                    // When forumManager has no session, the session id and user id saved for this
                    // module are restored before loadUserInfo, so an earlier sign-in is reused.
                    // After a sign-out both saved values are null and are passed on as null.
                    if (!appContext.forumManager.hasSession()) {
                        String sid = appContext.preferences.getForumSessionId(forumModule);
                        String userid = appContext.preferences.getForumUserId(forumModule);
                        appContext.forumManager.restoreSession(sid, userid);
                    }
                    appContext.forumManager.loadUserInfo(moduleId);
                }

                return true;
            } catch (Exception ex) {
                // An exception in either step is logged and reported as false. A siteInfo that
                // loaded before the failure stays on forumModule.
                ErrorLogger.log(ex);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The task can finish after the fragment has been detached, when getString and the
            // card views can no longer be used, so nothing is rebuilt then. The Boolean result is
            // not checked: a failed load still rebuilds both cards from whatever forumModule holds,
            // and the progress bar still fades out.
            if (!isAdded())
                return;

            // init builds the header and rows through the overrides in AccountCardList, reading
            // forumModule as it is at this moment.
            AccountCardList accountCardList = new AccountCardList(appContext);
            accountCardList.init();

            // The first load attaches the new list to the card view. Later loads (refresh or
            // result 111) hand the new list to the existing view through refreshCard instead.
            if (accountCard.getCard() == null)
                accountCard.setCard(accountCardList);
            else
                accountCard.refreshCard(accountCardList);

            // Made visible on the first completed load, whether that load succeeded or failed.
            accountCard.setVisibility(View.VISIBLE);

            // Built the same way. Its rows depend only on the module's people and statistics
            // flags, not on who is signed in.
            ForumCardList forumCardList = new ForumCardList(appContext);
            forumCardList.init();

            if (forumCard.getCard() == null)
                forumCard.setCard(forumCardList);
            else
                forumCard.refreshCard(forumCardList);

            forumCard.setVisibility(View.VISIBLE);

            // The bar is faded out only after both cards are in place.
            fadeOutProgress();
            // Search's visibility depends on the info just loaded, so the menu is built again.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * The rows depend on sign-in state. A signed-out user gets Sign in, plus Sign up when sign-up
     * is enabled. A signed-in user gets Messages and Conversations when each is enabled, then
     * Profile and Sign out. For example, signed in with messages on and conversations off gives
     * Messages, Profile, Sign out.
     */
    public class AccountCardList extends CardWithList {
        /**
         * Rebuilt from scratch by every initChildren call.
         */
        public List<CardWithList.ListObject> rows;

        public AccountCardList(Context context) {
            super(context);
        }

        /**
         * The row layout follows the theme, and it must contain the row_label, row_value and icon
         * ids that setupChildView reads.
         */
        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme())
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public CardHeader initCardHeader() {
            AccountHeaderCard header = new AccountHeaderCard(getContext());

            // isSignedIn is checked first, so userInfo is never read while signed out. When signed
            // out or the user name is empty, the generic account title is used and avatarUrl stays
            // null, so the header shows the default avatar.
            if (!forumModule.isSignedIn() || TextUtils.isEmpty(forumModule.userInfo.userName))
                header.setTitle(getString(R.string.account));
            else {
                header.setTitle(forumModule.userInfo.userName);
                header.avatarUrl = forumModule.userInfo.avatarUrl;
            }

            return header;
        }

        @Override
        public void initCard() {
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            rows = new ArrayList<CardWithList.ListObject>();

            // These checks run in display order, so the order of the blocks is the order of the
            // rows in the card.
            if (!forumModule.isSignedIn()) {
                AccountRowItem row = new AccountRowItem(this);
                row.title = getString(R.string.sign_in);
                row.action = "SIGNIN";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }

            if (!forumModule.isSignedIn() && forumModule.isSignUpEnabled()) {
                AccountRowItem row = new AccountRowItem(this);
                row.title = getString(R.string.sign_up);
                row.action = "SIGNUP";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }

            if (forumModule.isSignedIn() && forumModule.isMessageEnabled()) {
                AccountRowItem row = new AccountRowItem(this);
                row.title = getString(R.string.messages);
                row.action = "MESSAGE";
                row.iconRes = R.drawable.message_text_outline;
                rows.add(row);
            }

            if (forumModule.isSignedIn() && forumModule.isConversationEnabled()) {
                AccountRowItem row = new AccountRowItem(this);
                row.title = getString(R.string.conversations);
                row.action = "CONVERSATION";
                row.iconRes = R.drawable.message_text_outline;
                rows.add(row);
            }

            if (forumModule.isSignedIn()) {
                AccountRowItem row = new AccountRowItem(this);
                row.title = getString(R.string.profile);
                row.action = "PROFILE";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }

            if (forumModule.isSignedIn()) {
                AccountRowItem row = new AccountRowItem(this);
                row.title = getString(R.string.sign_out);
                row.action = "SIGNOUT";
                row.iconRes = R.drawable.logout_variant;
                rows.add(row);
            }

            return rows;
        }

        /**
         * Fills the row view the library passes in. subtitle is never set by initChildren, so the
         * value view gets null text and shows nothing. The icon is tinted with that view's text
         * colour so it follows the theme.
         */
        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            TextView labelView = convertView.findViewById(R.id.row_label);
            TextView valueView = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(com.just.agentweb.R.id.icon);
            AccountRowItem row = (AccountRowItem) object;
            labelView.setText(row.title);
            valueView.setText(row.subtitle);
            icon.setImageResource(row.iconRes);
            icon.setColorFilter(valueView.getCurrentTextColor());
            return convertView;
        }

        /**
         * action is the key the click listener matches on. The listener is bound in the
         * constructor, so every row handles its own taps.
         */
        public class AccountRowItem extends CardWithList.DefaultListObject {
            public String title;
            public String subtitle;
            public String action;
            public int iconRes;

            public AccountRowItem(Card parentCard) {
                super(parentCard);
                bindClick();
            }

            public final void bindClick() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView listView, View view, int position, CardWithList.ListObject row) {
                        // Each action starts its activity with the module id. SIGNIN and SIGNUP
                        // are started through the host activity with request codes 3 and 7, and
                        // SIGNOUT first asks for confirmation. An action that matches no branch
                        // does nothing.
                        AccountRowItem item = (AccountRowItem) row;
                        if (item.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PROFILE")) {
                            // Sign-in is checked again at tap time, because the state may have
                            // changed since the card was built.
                            if (forumModule.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", forumModule.userInfo.userName);
                                intent.putExtra("ARG_USER_ID", forumModule.userInfo.userId);
                                getActivity().startActivity(intent);
                            }
                        } else if (item.action.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.action.equals("SIGNOUT")) {
                            // Choosing "no" only dismisses the dialog; nothing is cleared.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt))
                                    .setPositiveButton(ForumAccountFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Local state is cleared first. Nulling userInfo makes
                                            // the next load fetch it again, and clearing the saved
                                            // ids stops LoadAccountTask from restoring the old
                                            // session. SignOutTask then signs out through
                                            // forumManager while MainActivity reloads the module.
                                            forumModule.userInfo = null;
                                            appContext.preferences.setForumSessionId(forumModule, null);
                                            appContext.preferences.setForumUserId(forumModule, null);
                                            new SignOutTask().execute();
                                            ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                        }
                                    }).setNegativeButton(ForumAccountFragment.this.getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        /**
         * avatarUrl is only set by initCardHeader for a signed-in user with a non-empty user name.
         */
        public class AccountHeaderCard extends CardHeader {
            public String avatarUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView image = view.findViewById(R.id.card_header_ico);
                    if (image != null) {
                        try {
                            // A null or empty avatarUrl shows the bundled default avatar that
                            // matches the theme; otherwise the image is loaded from the URL.
                            // Passing the old controller lets Fresco reuse it when the header is
                            // bound again.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    image.setController(
                                            Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(image.getController())
                                                    .build());
                                } else {
                                    image.setController(
                                            Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(image.getController())
                                                    .build());
                                }
                            } else {
                                image.setController(
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(image.getController())
                                                .build());
                            }
                        } catch (Exception ex) {
                            // A failure while building the image request is logged, and the title
                            // below is still set.
                            ErrorLogger.log(ex);
                        }
                    }

                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds the text given to setTitle in initCardHeader; its colour
                        // follows the theme.
                        title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

    /**
     * The header title is always the forum string. The rows are People, then Statistics, each only
     * when the module enables it, so with both disabled only the header shows.
     */
    public class ForumCardList extends CardWithList {
        public List<CardWithList.ListObject> rows;

        public ForumCardList(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme())
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public CardHeader initCardHeader() {
            // avatarUrl is not assigned here, so ForumHeaderCard hides its icon.
            ForumHeaderCard header = new ForumHeaderCard(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        public void initCard() {
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            rows = new ArrayList<CardWithList.ListObject>();

            if (forumModule.isPeopleEnabled()) {
                ForumRowItem row = new ForumRowItem(this);
                row.title = getString(R.string.people);
                row.action = "PEOPLE";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }

            if (forumModule.isStatisticsEnabled()) {
                ForumRowItem row = new ForumRowItem(this);
                row.title = getString(R.string.statistics);
                row.action = "STATISTICS";
                row.iconRes = R.drawable.label_variant_outline;
                rows.add(row);
            }

            return rows;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            TextView labelView = convertView.findViewById(R.id.row_label);
            TextView valueView = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(com.just.agentweb.R.id.icon);
            ForumRowItem row = (ForumRowItem) object;
            labelView.setText(row.title);
            valueView.setText(row.subtitle);
            icon.setImageResource(row.iconRes);
            icon.setColorFilter(valueView.getCurrentTextColor());
            return convertView;
        }

        public class ForumRowItem extends CardWithList.DefaultListObject {
            public String title;
            public String subtitle;
            public int iconRes;
            public String action;

            public ForumRowItem(Card parentCard) {
                super(parentCard);
                bindClick();
            }

            public final void bindClick() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView listView, View view, int position, CardWithList.ListObject row) {
                        // Only STATISTICS and PEOPLE are handled, the two actions this card's
                        // initChildren creates.
                        ForumRowItem item = (ForumRowItem) row;

                        if (item.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        }
                    }
                });
            }
        }

        public class ForumHeaderCard extends CardHeader {
            public String avatarUrl;

            public ForumHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView image = view.findViewById(R.id.card_header_ico);
                    if (image != null) {
                        // With no avatarUrl the icon is set GONE instead of showing a default
                        // image.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            image.setVisibility(View.GONE);
                        } else {
                            try {
                                image.setController(
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(image.getController())
                                                .build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

    /**
     * doInBackground calls forumManager.signOut, keeps its result in updated, then resets the
     * session. onPostExecute returns early when the fragment is detached and otherwise does
     * nothing more.
     */
    public class SignOutTask extends BackgroundTask<Void, Void, Void> {
        public boolean updated;

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... params) {
            updated = appContext.forumManager.signOut(moduleId);
            // resetSession runs whatever signOut returned, so the manager's session is dropped
            // even when signOut reports false.
            appContext.forumManager.resetSession();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                if (!isAdded())
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Links the end of the fade animation to hiding the bar; it holds the bar passed in by
     * fadeOutProgress.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progress) {
            this.progressBar = progress;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE also frees the bar's layout space. showProgressBar sets it VISIBLE again on the
            // next load.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
