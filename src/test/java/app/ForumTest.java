/*
 * Exercises the forum module against the forum server, which each test starts and stops. setUp
 * launches MainActivity and finds the id of the Forum module; helpers open that module, sign in
 * through the real sign-in form and wait for the account fragment nested two levels deep inside
 * the content fragment. Robolectric does not run the screens a row starts, so the tests read the
 * next started intent, build that activity with it and wait for its loadTask to finish. Form
 * screens answer through submitForm, which hands the form's result code back to the caller so that
 * the account screen reloads. Server flags and sessions ended before a step produce the refused,
 * hidden and signed-out cases.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.data.forum.ForumManager;
import app.data.forum.ForumModule;
import app.forum.ui.ForumAccountFragment;
import app.forum.ui.ForumConversationBoxFragment;
import app.server.forum.ForumServer;
import app.task.BackgroundTask;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumFormActivity;
import com.appyet.activity.forum.ForumListActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.powerful.magic.spell.casting.R;

import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    private ApplicationContext app;
    private MainActivity activity;
    /**
     * Id of the Forum module found in setUp; it is used for every open and for the module id
     * extras the tests check.
     */
    private long forumId;
    /**
     * Set by openConversations so that tests can read the conversation screen's menu and the
     * intents it starts.
     */
    private ForumConversationActivity conversations;

    @Before
    public void setUp() throws Exception {
        ForumServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplicationContext();
        // Keeps the id of the last module whose type is Forum; with none, forumId stays 0.
        for (Module module : app.database.getModules()) {
            if ("Forum".equals(module.getType())) {
                forumId = module.getModuleId();
            }
        }
    }

    @After
    public void tearDown() {
        ForumServer.stop();
    }

    /** Signs in as Merlin as a user does: the account card's Sign in row, then the sign-in screen. */
    private ForumAccountFragment signIn() throws InterruptedException {
        click(openForum().accountCard, "Sign in");
        // The second value fills the password field; on success the form finishes and its result
        // makes the account screen reload.
        submitForm(activity, ForumSignInActivity.class, "Merlin", "abracadabra");
        // Waits for the account fragment after the reload, not the one whose row was clicked.
        return loadedAccount();
    }

    /** The session the app stores for the forum module. */
    private String sessionId() {
        return app.preferences.getForumSessionId(app.forumManager.getForumModule(forumId));
    }

    /**
     * Builds the form screen the caller started for a result, fills its fields, clicks its button and waits for the
     * server's answer; a screen that closes hands its result back to the caller.
     */
    private static <T extends ForumFormActivity> T submitForm(Activity caller, Class<T> cls, String... values) {
        // Takes the pending startActivityForResult from the caller's shadow; its intent is reused
        // to build the form, so the form gets the caller's extras.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        T form = Robolectric.buildActivity(cls, started.intent).setup().get();
        // Values fill the fields in order; fewer values than fields leaves the rest as they are.
        for (int i = 0; i < values.length; i++) {
            form.fields[i].setText(values[i]);
        }
        form.findViewById(R.id.forum_submit).performClick();
        // Success finishes the form and a refusal shows a toast; whichever happens first ends the
        // wait.
        TestUtil.await(() -> form.isFinishing() || ShadowToast.shownToastCount() > 0);
        // Only a finished form reports back, passing its result code to the caller with no data,
        // as a real activity result would.
        if (form.isFinishing()) {
            shadowOf(caller).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
        }
        return form;
    }

    private ForumAccountFragment accountFragment() {
        // The account fragment sits inside ForumBrowseFragment, which sits inside the content
        // fragment; any level may be missing or not yet attached, so null tells the polling
        // callers it is not ready.
        Fragment host = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        if (host == null || !host.isAdded()) {
            return null;
        }
        Fragment browse = host.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
        if (browse == null || !browse.isAdded()) {
            return null;
        }
        return (ForumAccountFragment) browse.getChildFragmentManager().findFragmentByTag("ForumAccountFragment");
    }

    /** Opens the forum module from MainActivity and waits for its account screen to load. */
    private ForumAccountFragment openForum() throws InterruptedException {
        activity.openModule("Forum", forumId, app.database.getModule(forumId).getGuid(), true, true);
        return loadedAccount();
    }

    private ForumAccountFragment loadedAccount() throws InterruptedException {
        TestUtil.await(() -> {
            ForumAccountFragment f = accountFragment();
            // Ready means the fragment's load task has finished and the account card is visible;
            // each poll looks the fragment up again, so one replaced by a reload is found too.
            return f != null && f.loadTask != null && f.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED
                    && f.accountCard.getVisibility() == View.VISIBLE;
        });
        return accountFragment();
    }

    private static List<View> rowViews(CardViewNative card) {
        // The rows are the children of the card's linear list view, in display order.
        ViewGroup list = ((CardWithList) card.getCard()).getLinearListView();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> rows(CardViewNative card) {
        List<String> labels = new ArrayList<>();
        for (View row : rowViews(card)) {
            labels.add(((TextView) row.findViewById(R.id.row_label)).getText().toString());
        }
        return labels;
    }

    private static void click(CardViewNative card, String label) {
        for (View row : rowViews(card)) {
            // Matches the row_label text exactly; with no match the test fails and lists the
            // labels that are there.
            if (((TextView) row.findViewById(R.id.row_label)).getText().toString().equals(label)) {
                row.performClick();
                return;
            }
        }
        fail("no row " + label + " in " + rows(card));
    }

    private static String headerTitle(CardViewNative card) {
        return ((TextView) card.findViewById(R.id.card_header_title)).getText().toString();
    }

    /**
     * The screen last started, checked to be a cls screen started by the host activity in its own task: a start
     * from the application context throws without FLAG_ACTIVITY_NEW_TASK, and with it opens a new task.
     */
    private Intent started(Class<?> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Builds the list screen last started (by the host activity) and waits for its list. */
    private <T extends ForumListActivity<?>> T openList(Class<T> cls) {
        Intent intent = started(cls);
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        // Waits until the screen's loadTask reports FINISHED before any row is read.
        TestUtil.await(() -> screen.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        return screen;
    }

    /** One line (android.R.id.text1 or text2) of each row the list screen shows. */
    private static List<String> line(ForumListActivity<?> screen, int id) {
        ListAdapter adapter = screen.listView.getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built through the adapter rather than read from laid-out children, so
            // rows that are off screen are included too.
            lines.add(((TextView) adapter.getView(i, null, screen.listView).findViewById(id)).getText().toString());
        }
        return lines;
    }

    @Test
    public void openingTheForumModuleShowsAccountAndForumCardsSignedOut() throws Exception {
        ForumAccountFragment account = openForum();
        assertEquals(forumId, account.moduleId);
        // Signed out, the account card offers signing in and signing up, and the forum card offers
        // people and statistics.
        assertEquals(List.of("Sign in", "Sign up"), rows(account.accountCard));
        assertEquals("Account", headerTitle(account.accountCard));
        assertEquals(List.of("People", "Statistics"), rows(account.forumCard));
        assertEquals(View.VISIBLE, account.forumCard.getVisibility());
    }

    @Test
    public void signingInShowsTheUserAndFollowsSiteFlags() throws Exception {
        // Both flags are off before signing in: without messages the account card has no Messages
        // row, and without statistics the forum card keeps only People.
        ForumServer.setFlag("message", false);
        ForumServer.setFlag("statistics", false);
        ForumAccountFragment account = signIn();
        assertEquals(List.of("Conversations", "Profile", "Sign out"), rows(account.accountCard));
        assertEquals("Merlin", headerTitle(account.accountCard));
        // The avatar URL is built from the server's own port.
        assertEquals("http://127.0.0.1:" + ForumServer.port() + "/avatars/1.png", account.forumModule.userInfo.avatarUrl);
        assertEquals(List.of("People"), rows(account.forumCard));
    }

    @Test
    public void refusedSignInShowsTheServersMessageAndStays() throws Exception {
        click(openForum().accountCard, "Sign in");
        // A wrong password keeps the form open, shows the server's text as a toast and stores no
        // session.
        ForumSignInActivity screen = submitForm(activity, ForumSignInActivity.class, "Merlin", "hocus-pocus");
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNull(sessionId());
        // An empty field is asked for, without a call.
        screen.fields[1].setText("");
        screen.findViewById(R.id.forum_submit).performClick();
        // Waits with an always-true condition; the toast count staying at 1 afterwards shows that
        // no request was sent for the empty field.
        TestUtil.await(500, () -> true);
        assertEquals(screen.getString(R.string.forum_field_required), String.valueOf(screen.fields[1].getError()));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void signUpRegistersAndSignsTheNewUserIn() throws Exception {
        click(openForum().accountCard, "Sign up");
        // Sign-up takes name, email and password in field order; on success the new user is signed
        // in, and Messages heads the account rows.
        submitForm(activity, ForumSignUpActivity.class, "Sabrina", "sabrina@example.org", "black-cat");
        ForumAccountFragment account = loadedAccount();
        assertEquals("Sabrina", headerTitle(account.accountCard));
        assertEquals(List.of("Messages", "Conversations", "Profile", "Sign out"), rows(account.accountCard));
    }

    @Test
    public void sessionTheServerRefusesShowsSignedOut() throws Exception {
        // With sign-up off, the signed-out account card shows only Sign in.
        ForumServer.setFlag("sign_up", false);
        signIn();
        // The server drops the session while the app still has it stored.
        ForumServer.endSession(sessionId());
        // The app starts again with the stored session.
        app.forumManager = new ForumManager(app);
        ForumAccountFragment account = openForum();
        assertEquals(List.of("Sign in"), rows(account.accountCard));
        // The stored session is refused, so the module reports itself signed out.
        assertFalse(account.forumModule.isSignedIn());
    }

    @Test
    public void rowsOpenTheirScreensWithExtras() throws Exception {
        ForumAccountFragment account = openForum();
        ShadowActivity shadow = shadowOf(activity);
        click(account.accountCard, "Sign in");
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The account fragment starts the sign-in form for a result with request code 3 and passes
        // the module id as an extra.
        assertEquals(3, signIn.requestCode);
        assertEquals(forumId, signIn.intent.getLongExtra("ARG_MODULE_ID", -1));
        click(account.accountCard, "Sign up");
        ShadowActivity.IntentForResult signUp = shadow.getNextStartedActivityForResult();
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        // Sign-up is started for a result with request code 7.
        assertEquals(7, signUp.requestCode);

        // signIn opens the forum again, clicks Sign in and returns the reloaded fragment, whose
        // rows now include Profile.
        account = signIn();
        click(account.accountCard, "Profile");
        Intent profile = started(ForumProfileActivity.class);
        assertEquals("Merlin", profile.getStringExtra("ARG_USER_NAME"));
        // The profile screen receives the signed-in user's name and id as string extras.
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
        assertEquals(forumId, profile.getLongExtra("ARG_MODULE_ID", -1));
    }

    @Test
    public void signOutAsksThenEndsTheSessionAndReloads() throws Exception {
        ForumAccountFragment account = signIn();
        String sid = sessionId();
        click(account.accountCard, "Sign out");
        // Signing out asks first; the positive button confirms it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, after which the stored session id is already
        // cleared.
        shadowOf(Looper.getMainLooper()).idle();
        ForumModule forum = app.forumManager.getForumModule(forumId);
        assertNull(app.preferences.getForumSessionId(forum));
        // The server and the manager drop the session in the background, so this is polled rather
        // than checked once.
        TestUtil.await(() -> !ForumServer.hasSession(sid) && !app.forumManager.hasSession());
        ForumAccountFragment reloaded = loadedAccount();
        // A reload builds a new fragment instance, so the old one must not come back.
        assertTrue(reloaded != account);
        assertEquals(List.of("Sign in", "Sign up"), rows(reloaded.accountCard));
    }

    @Test
    public void submittedSearchShowsTheMatchingTopicsOrNoResults() throws Exception {
        ForumAccountFragment account = openForum();
        // The search item may not be visible at first, so this waits until it is.
        TestUtil.await(() -> account.searchMenuItem != null && account.searchMenuItem.isVisible());
        // Submitting the query starts the search screen; the titles it lists contain the term in
        // lower case.
        account.searchView.setQuery("Mandrake", true);
        ForumSearchActivity search = openList(ForumSearchActivity.class);
        assertEquals(List.of("Growing mandrake indoors", "When to harvest mandrake roots"), line(search, android.R.id.text1));
        assertEquals(List.of("Morgana", "Élodie"), line(search, android.R.id.text2));

        // A query that matches nothing shows the empty view with its No results text.
        account.searchView.setQuery("unicorn", true);
        ForumSearchActivity none = openList(ForumSearchActivity.class);
        assertEquals(View.VISIBLE, none.emptyView.getVisibility());
        assertEquals("No results", none.emptyView.getText().toString());
    }

    @Test
    public void searchIsHiddenWhenGuestsMayNotSearch() throws Exception {
        ForumServer.setFlag("guest_search", false);
        ForumAccountFragment account = openForum();
        TestUtil.await(() -> account.searchMenuItem != null);
        // Idles once more so that any menu update still queued has run before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(account.searchMenuItem.isVisible());
    }

    @Test
    public void messagesRowShowsThePrivateMessages() throws Exception {
        click(signIn().accountCard, "Messages");
        // The Messages row exists only when signed in with messages allowed, which the default
        // flags give.
        ForumMessageActivity messages = openList(ForumMessageActivity.class);
        assertEquals(List.of("Your spell book is ready", "Thanks for the rune tips"), line(messages, android.R.id.text1));
        // The second line of a row starts with the sender followed by a separator.
        assertTrue(line(messages, android.R.id.text2).get(1).startsWith("Élodie · "));
    }

    @Test
    public void profileRowShowsTheUsersProfile() throws Exception {
        click(signIn().accountCard, "Profile");
        Intent intent = started(ForumProfileActivity.class);
        ForumProfileActivity profile = Robolectric.buildActivity(ForumProfileActivity.class, intent).setup().get();
        // The profile screen is built directly from the started intent and waits on its own
        // loadTask.
        TestUtil.await(() -> profile.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals("Merlin", profile.nameView.getText().toString());
        assertEquals("Posts: 4", profile.postsView.getText().toString());
        assertEquals("Joined: 3/14/21", profile.joinedView.getText().toString());
    }

    @Test
    public void peopleRowShowsTheMembersOnlineOrNot() throws Exception {
        click(openForum().forumCard, "People");
        ForumPeopleActivity people = openList(ForumPeopleActivity.class);
        assertEquals(List.of("Merlin", "Morgana", "Gandalf", "Élodie"), line(people, android.R.id.text1));
        // Both lines are checked in the same order, so each member is paired with an online state.
        assertEquals(List.of("Online", "Online", "Offline", "Offline"), line(people, android.R.id.text2));
    }

    @Test
    public void statisticsRowShowsTheServersTotals() throws Exception {
        click(openForum().forumCard, "Statistics");
        ForumStatisticsActivity statistics = openList(ForumStatisticsActivity.class);
        assertEquals(List.of("Members", "Topics", "Posts", "Online"), line(statistics, android.R.id.text1));
        // The totals arrive as text, one row per figure, in the order of the labels above.
        assertEquals(List.of("4", "5", "12", "2"), line(statistics, android.R.id.text2));
    }

    /** Signs in, opens the conversations row's screen (after the server ends the session, if asked). */
    private ForumConversationBoxFragment openConversations(boolean sessionEnded) throws Exception {
        ForumAccountFragment account = signIn();
        // Ending the session after sign-in leaves the app holding a session the server refuses,
        // which gives the error case its server message.
        if (sessionEnded) {
            ForumServer.endSession(sessionId());
        }
        click(account.accountCard, "Conversations");
        Intent intent = started(ForumConversationActivity.class);
        conversations = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        // The conversation activity adds the box fragment under this tag.
        ForumConversationBoxFragment box = (ForumConversationBoxFragment) conversations.getSupportFragmentManager()
                .findFragmentByTag("ForumConversationBoxFragment");
        TestUtil.await(() -> box.loadTask != null
                && box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        return box;
    }

    private static String rowText(ForumConversationBoxFragment box, int position, int id) {
        // Builds the row view fresh from the adapter, as line() does.
        View row = box.adapter.getView(position, null, box.listView);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void conversationsLoadInPagesRefreshAndOpen() throws Exception {
        ForumConversationBoxFragment box = openConversations(false);
        // The first page holds 20 conversations.
        assertEquals(20, box.adapter.getCount());
        assertEquals(View.VISIBLE, box.listView.getVisibility());
        assertEquals("Merlin", rowText(box, 0, R.id.conversationauthor));
        assertEquals("Best wand wood for beginners", rowText(box, 0, R.id.conversationtitle));
        assertEquals("Fireball keeps fizzling", rowText(box, 1, R.id.conversationtitle));
        assertEquals("Gandalf", rowText(box, 1, R.id.conversationauthor));
        assertFalse(rowText(box, 0, R.id.conversationtime).isEmpty());

        // Scrolling to the end shows the loading footer and loads the last, short page, which stops paging.
        // The page is held back (its request waits for the manager's lock) while the footer is tapped: the tap
        // is no conversation's and opens nothing.
        synchronized (app.forumManager) {
            // The last list position is the footer view, so selecting it scrolls to the end of the
            // list.
            box.listView.setSelection(box.listView.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(BackgroundTask.TaskStatus.RUNNING, box.loadTask.getStatus());
            tap(box.listView, box.footerView);
            assertNull(app.forumSession.currentConversation);
        }
        // Leaving the synchronized block releases the lock, so the last page of 5 arrives: 20 + 5
        // = 25 rows.
        TestUtil.await(() -> box.adapter.getCount() == 25
                && box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertFalse(box.hasMore);
        // pageIndex counts from 0, so after the second page it is 1; with hasMore false the footer
        // is removed.
        assertEquals(1, box.pageIndex);
        assertEquals(0, box.listView.getFooterViewsCount());
        assertEquals("Wizard hat sizes", rowText(box, 24, R.id.conversationtitle));

        // Refresh starts over from the first page, with the loading footer back.
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        TestUtil.await(() -> box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(0, box.pageIndex);
        assertEquals(20, box.adapter.getCount());
        assertEquals(1, box.listView.getFooterViewsCount());
        // ...and pages on to the older ones again.
        box.listView.setSelection(box.listView.getCount() - 1);
        TestUtil.await(() -> box.adapter.getCount() == 25
                && box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);

        // The new-conversation item starts the compose form for a result with request code 8.
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        ShadowActivity.IntentForResult compose = shadowOf(conversations).getNextStartedActivityForResult();
        assertEquals(ForumNewConversationActivity.class.getName(), compose.intent.getComponent().getClassName());
        assertEquals(8, compose.requestCode);

        // Position 0 is the header spacer, so position 2 is the second conversation.
        box.listView.performItemClick(null, 2, 0);
        // The click records the conversation in the session before it starts the message screen
        // with the conversation's id.
        assertEquals("c2", app.forumSession.currentConversation.id);
        Intent open = shadowOf(conversations).getNextStartedActivity();
        assertEquals(ForumMessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("c2", open.getStringExtra("ARG_CONVERSATION_ID"));
        assertEquals(forumId, open.getLongExtra("ARG_MODULE_ID", -1));
    }

    /** Taps the child view of the list as a finger would: down and up at its centre; the list then handles the tap. */
    private static void tap(ListView list, View child) {
        // The coordinates below are in the list's frame, which holds only for a direct child.
        assertTrue(child.getParent() == list);
        // The centre of the child in list coordinates; for example, a child spanning 0 to 1080
        // across and 1800 to 1900 down is tapped at (540, 1850).
        float x = (child.getLeft() + child.getRight()) / 2f;
        float y = (child.getTop() + child.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, well short of a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling for 500 ms lets the list run the click it posts after the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void conversationMenuSuitsAWhiteBarAndAsksASignedOutUserToSignIn() throws Exception {
        // A white action bar colour is set before the screen is built, so its menu icons are
        // expected to be tinted grey600.
        app.themeManager.getTheme().ActionBarBgColor = "#FFFFFF";
        ForumConversationBoxFragment box = openConversations(false);
        Menu menu = shadowOf(conversations).getOptionsMenu();
        assertEquals(conversations.getColor(R.color.grey600), TestUtil.tint(menu.findItem(R.id.menu_refresh)));
        assertEquals(conversations.getColor(R.color.grey600), TestUtil.tint(menu.findItem(R.id.menu_new_conversation)));

        // Signed out meanwhile, the compose item opens the sign-in screen instead.
        box.forumModule.userInfo = null;
        // Clicked through the activity's options menu, as a user would.
        shadowOf(conversations).clickMenuItem(R.id.menu_new_conversation);
        assertEquals(forumId, started(ForumSignInActivity.class).getLongExtra("ARG_MODULE_ID", -1));
    }

    @Test
    public void newConversationIsStoredAndListedFirst() throws Exception {
        ForumConversationBoxFragment box = openConversations(false);
        shadowOf(conversations).clickMenuItem(R.id.menu_new_conversation);
        // Recipients, subject and body fill the form's fields in order; its success makes the box
        // reload.
        submitForm(conversations, ForumNewConversationActivity.class, "Morgana, Élodie", "Tea at the tower", "Saturday?");
        TestUtil.await(() -> box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // The new conversation heads the list, ahead of the one that was first before.
        assertEquals("Tea at the tower", rowText(box, 0, R.id.conversationtitle));
        assertEquals("Merlin", rowText(box, 0, R.id.conversationauthor));
        assertEquals("Best wand wood for beginners", rowText(box, 1, R.id.conversationtitle));
    }

    @Test
    public void tappedConversationShowsItsMessagesInOrder() throws Exception {
        ForumConversationBoxFragment box = openConversations(false);
        // Position 0 is the header spacer.
        box.listView.performItemClick(null, 1, 0);
        Intent intent = shadowOf(conversations).getNextStartedActivity();
        ForumMessageActivity messages = Robolectric.buildActivity(ForumMessageActivity.class, intent).setup().get();
        TestUtil.await(() -> messages.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // The second lines hold the message texts in the order they were posted.
        assertEquals(List.of("Which wood would you give a first-year student?", "Hazel: it forgives mistakes and costs little.",
                "Hazel it is, thank you!"), line(messages, android.R.id.text2));
        // The first line of a reply starts with its author followed by a separator.
        assertTrue(line(messages, android.R.id.text1).get(1).startsWith("Morgana · "));
    }

    @Test
    public void conversationsShowTheServersErrorMessage() throws Exception {
        ForumConversationBoxFragment box = openConversations(true);
        // The server's error text about the ended session is shown as given.
        assertEquals("Your session has ended. Please sign in again.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, box.emptyView.getVisibility());
        assertEquals(View.GONE, box.listView.getVisibility());
        // pageIndex stays -1 because no page loaded; the list is hidden and the empty view is
        // shown instead.
        assertEquals(-1, box.pageIndex);
    }
}
