/*
 * Forum client that turns app calls into XML-RPC requests and turns the server's reply structs
 * into the forum data types. Every operation first gets the module's cached ForumModule from
 * getForumModule, then goes through call, which builds a fresh client with that module's url and
 * 15-second timeouts. request wraps call: a false result flag becomes a failed ServiceResponse
 * carrying result_text, and a successful reply is handed to a Reader. The session id and user id
 * are state shared under the manager's monitor: startSession sets them, loadUserInfo and signOut
 * read a snapshot, and calls that need a signed-in user pass session(). The ForumModule feature
 * checks read false until loadSiteInfo has stored siteInfo.
 */
package app.data.forum;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.response.ServiceResponse;
import app.json.parser.JsonParser;
import app.util.ErrorLogger;

/**
 * The app's forum client. It talks XML-RPC over HTTP to the server address in each forum module's
 * configuration and keeps one sign-in session (session id and user id) at a time.
 */
public class ForumManager {
    /**
     * Used for both the connection timeout and the reply timeout of every call, in milliseconds.
     */
    public static final int TIMEOUT_MS = 15000;

    private final ApplicationContext appContext;
    /**
     * One ForumModule per module id, filled lazily by getForumModule and touched only inside that
     * synchronized method.
     */
    private final HashMap<Long, ForumModule> modules = new HashMap<Long, ForumModule>();
    /**
     * Current session; null means signed out. It is read and written only under the manager's
     * monitor.
     */
    private String sessionId;
    /**
     * Set together with sessionId by restoreSession; get_user_info sends it as the user to look
     * up, or "" when it is null.
     */
    private String userId;

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Returns the module's forum, made once from the module's configuration and kept after that, so
     * the site and user info loaded into it are shared by every screen of the module.
     */
    public synchronized ForumModule getForumModule(long moduleId) {
        ForumModule forum = modules.get(moduleId);
        if (forum == null) {
            // The module's JsonData names the server: {"Url":"http://host:port/xmlrpc"}
            Module module = appContext.database.getModule(moduleId);
            // A missing module, or a config the parser returns as null, gives a null url; the
            // module is still cached, and every call on it then fails in call with an
            // XmlRpcException.
            ForumConfig config = module == null ? null : new JsonParser().fromJson(module.getJsonData(), ForumConfig.class);
            forum = new ForumModule(moduleId, config == null ? null : config.Url);
            // The module is cached even without a url, so a config changed later in the database
            // is not read again by this manager.
            modules.put(moduleId, forum);
        }
        return forum;
    }

    /**
     * Fetches get_config and stores the six feature flags. A flag that is missing, or is anything
     * other than Boolean.TRUE, reads as false. A failed call throws XmlRpcException and leaves the
     * old siteInfo in place.
     */
    public void loadSiteInfo(long moduleId) throws XmlRpcException {
        ForumModule forum = getForumModule(moduleId);
        Map<String, Object> config = call(forum, "get_config");
        ForumSiteInfo info = new ForumSiteInfo();
        info.guestSearch = flag(config.get("guest_search"));
        info.signUp = flag(config.get("sign_up"));
        info.message = flag(config.get("message"));
        info.conversation = flag(config.get("conversation"));
        info.people = flag(config.get("people"));
        info.statistics = flag(config.get("statistics"));
        // Stored only after every flag is set.
        forum.siteInfo = info;
    }

    public synchronized boolean hasSession() {
        return sessionId != null;
    }

    /**
     * startSession uses this after a sign-in, and it can also be called with stored values. An
     * empty or null sid clears both fields, so a user id is never kept without a session id.
     */
    public synchronized void restoreSession(String sid, String userId) {
        this.sessionId = TextUtils.isEmpty(sid) ? null : sid;
        this.userId = TextUtils.isEmpty(sid) ? null : userId;
    }

    /**
     * Clears only the manager's copy; the ids stored in preferences are not touched here.
     */
    public synchronized void resetSession() {
        sessionId = null;
        userId = null;
    }

    /**
     * Asks the server who is signed in with the current session. Signed out (no session, a session
     * no longer stored for the module, or one the server refuses) leaves userInfo null.
     */
    public void loadUserInfo(long moduleId) throws XmlRpcException {
        ForumModule forum = getForumModule(moduleId);
        String sid;
        String uid;
        // Both fields are read under the lock so that a concurrent sign-in or reset cannot pair
        // one session's id with another's user id; the network call then runs without holding the
        // monitor.
        synchronized (this) {
            sid = sessionId;
            uid = userId;
        }
        // A sign-out clears the stored session at once and reaches the server later; a session no
        // longer stored is not used again in between.
        if (sid == null || !sid.equals(appContext.preferences.getForumSessionId(forum))) {
            forum.userInfo = null;
            return;
        }
        // Sends "" as the user id when none is known; user() reads the reply struct.
        Map<String, Object> result = call(forum, "get_user_info", sid, uid == null ? "" : uid);
        if (!flag(result.get("result"))) {
            forum.userInfo = null;
            // A session the server refuses is dropped from the manager, so hasSession turns false
            // and later calls send ""; the stored preference copy is left as it is.
            resetSession();
            return;
        }
        forum.userInfo = user(result);
    }

    /**
     * Signs in on the server. The new session becomes the manager's and is stored for the module,
     * where the account screen reads it.
     */
    public ServiceResponse<Void> signIn(long moduleId, String userName, String password) {
        return startSession(moduleId, "login_user", userName, password);
    }

    /**
     * Registers a user on the server, which signs them in; the session is kept as by signIn.
     */
    public ServiceResponse<Void> signUp(long moduleId, String userName, String email, String password) {
        return startSession(moduleId, "register_user", userName, email, password);
    }

    /**
     * Shared by signIn and signUp, which pass their params to the server as given. On success,
     * session_id and user_id are written to preferences before restoreSession makes them current.
     * A reply without session_id gives null through text(), and restoreSession then leaves the
     * manager signed out.
     */
    private ServiceResponse<Void> startSession(long moduleId, String method, Object... params) {
        return request(moduleId, result -> {
            ForumModule forum = getForumModule(moduleId);
            String sid = text(result.get("session_id"));
            String uid = text(result.get("user_id"));
            appContext.preferences.setForumSessionId(forum, sid);
            appContext.preferences.setForumUserId(forum, uid);
            restoreSession(sid, uid);
            return null;
        }, method, params);
    }

    /**
     * Loads a user's profile: name, avatar, post count and the date they joined.
     */
    public ServiceResponse<ForumUserInfo> getUserProfile(long moduleId, String userId) {
        // Sends the current session, or "" when signed out, together with the id of the user to
        // look up.
        return request(moduleId, ForumManager::user, "get_user_info", session(), userId);
    }

    /**
     * Loads the forum's members, each with whether they are online.
     */
    public ServiceResponse<List<ForumUserInfo>> getMembers(long moduleId) {
        return request(moduleId, result -> {
            List<ForumUserInfo> members = new ArrayList<ForumUserInfo>();
            // Each element of the reply's list is a user struct read by user(), kept in server
            // order.
            for (Object item : (Object[]) result.get("list")) {
                members.add(user((Map<String, Object>) item));
            }
            return members;
        }, "get_members");
    }

    /**
     * Loads the forum's totals: members, topics, posts and members online.
     */
    public ServiceResponse<ForumStatistics> getStatistics(long moduleId) {
        return request(moduleId, result -> {
            ForumStatistics statistics = new ForumStatistics();
            // number() turns a missing or non-Integer count into 0, so a total the server omits
            // shows as 0 instead of failing the request.
            statistics.members = number(result.get("member_count"));
            statistics.topics = number(result.get("topic_count"));
            statistics.posts = number(result.get("post_count"));
            statistics.online = number(result.get("online_count"));
            return statistics;
        }, "get_statistics");
    }

    /**
     * Loads the messages of one of the signed-in user's conversations, oldest first.
     */
    public ServiceResponse<List<ForumPost>> getMessages(long moduleId, String conversationId) {
        return request(moduleId, ForumManager::posts, "get_conversation", session(), conversationId);
    }

    /**
     * Loads the signed-in user's private messages, newest first.
     */
    public ServiceResponse<List<ForumPost>> getInbox(long moduleId) {
        return request(moduleId, ForumManager::posts, "get_inbox", session());
    }

    /**
     * Starts a conversation of the signed-in user with the users of these names.
     */
    public ServiceResponse<Void> newConversation(long moduleId, String[] recipients, String title, String text) {
        // The reply carries nothing to read, so the reader returns null and only the result flag
        // decides success; recipients goes to the server as an array of names.
        return request(moduleId, result -> null, "new_conversation", session(), recipients, title, text);
    }

    /**
     * Finds the forum's public topics whose title holds the query.
     */
    public ServiceResponse<List<ForumPost>> searchTopics(long moduleId, String query) {
        return request(moduleId, ForumManager::posts, "search_topics", query);
    }

    /**
     * Ends the current session on the server. Returns whether the server took it.
     */
    public boolean signOut(long moduleId) {
        // Neither the manager's session nor the stored one is cleared here, whatever the server
        // answers.
        String sid;
        synchronized (this) {
            sid = sessionId;
        }
        if (sid == null) {
            return false;
        }
        try {
            return flag(call(getForumModule(moduleId), "logout_user", sid).get("result"));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    /**
     * Loads one page (0 first) of the signed-in user's conversations, newest first.
     */
    public ServiceResponse<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        // Pages are 0-based and the server takes an inclusive index range: page 2 with pageSize 20
        // gives start 40 and end 59.
        int start = page * pageSize;
        return request(moduleId, result -> {
            ConversationPage data = new ConversationPage();
            data.totalCount = number(result.get("conversation_count"));
            Object[] list = (Object[]) result.get("list");
            // A reply without a list still gives a page with totalCount set and no conversations.
            if (list != null) {
                for (Object item : list) {
                    Map<String, Object> struct = (Map<String, Object>) item;
                    ForumConversation conversation = new ForumConversation();
                    conversation.id = text(struct.get("conv_id"));
                    conversation.title = text(struct.get("conv_subject"));
                    conversation.authorId = text(struct.get("author_id"));
                    conversation.date = (Date) struct.get("last_conv_time");
                    conversation.participants = (HashMap<String, Object>) struct.get("participants");
                    data.conversations.add(conversation);
                }
            }
            return data;
        }, "get_conversations", session(), start, start + pageSize - 1);
    }

    /**
     * Calls the server and reads its answer; a refusal gives the server's message.
     */
    private <T> ServiceResponse<T> request(long moduleId, Reader<T> reader, String method, Object... params) {
        // Every failure of a request method ends here. A false or missing result flag returns the
        // server's result_text. Any exception from the connection, the cast of the reply or the
        // reader returns success false with a null message.
        try {
            Map<String, Object> result = call(getForumModule(moduleId), method, params);
            if (!flag(result.get("result"))) {
                return new ServiceResponse<T>(false, text(result.get("result_text")), null);
            }
            // The reader runs only after the flag check, so it only ever sees successful replies.
            return new ServiceResponse<T>(true, null, reader.read(result));
        } catch (Exception ex) {
            // A failed connection or a broken answer has no message from the server to show.
            ErrorLogger.log(ex);
            return new ServiceResponse<T>(false, null, null);
        }
    }

    /**
     * Turns a successful reply struct into the response data; each request method passes its own
     * lambda or method reference.
     */
    private interface Reader<T> {
        T read(Map<String, Object> result);
    }

    /**
     * Calls that need a signed-in user send "" as the session when there is none, instead of
     * failing locally.
     */
    private synchronized String session() {
        return sessionId == null ? "" : sessionId;
    }

    /**
     * Reads a user struct from loadUserInfo, getUserProfile or a member list. Absent fields stay
     * null, 0 or false, and reg_time is cast to Date as decoded by the XML-RPC library.
     */
    private static ForumUserInfo user(Map<String, Object> struct) {
        ForumUserInfo info = new ForumUserInfo();
        info.userId = text(struct.get("user_id"));
        info.userName = text(struct.get("username"));
        info.avatarUrl = text(struct.get("icon_url"));
        info.postCount = number(struct.get("post_count"));
        info.joined = (Date) struct.get("reg_time");
        info.online = flag(struct.get("is_online"));
        return info;
    }

    /**
     * Shared reader of get_conversation, get_inbox and search_topics: each list element becomes a
     * ForumPost from author_name, title, post_time and content, in server order.
     */
    private static List<ForumPost> posts(Map<String, Object> result) {
        List<ForumPost> posts = new ArrayList<ForumPost>();
        for (Object item : (Object[]) result.get("list")) {
            Map<String, Object> struct = (Map<String, Object>) item;
            ForumPost post = new ForumPost();
            post.author = text(struct.get("author_name"));
            post.title = text(struct.get("title"));
            post.date = (Date) struct.get("post_time");
            post.text = text(struct.get("content"));
            posts.add(post);
        }
        return posts;
    }

    /**
     * A forum module's configuration (its JsonData).
     */
    public static class ForumConfig {
        /**
         * Named after the JSON key Url in the module's JsonData.
         */
        public String Url;
    }

    /**
     * Builds a new client for each call, so no client state is shared between calls or threads. An
     * empty url and a malformed url both surface as XmlRpcException: request and signOut catch it,
     * while loadSiteInfo and loadUserInfo pass it on. The reply is cast to a struct map.
     */
    private Map<String, Object> call(ForumModule forum, String method, Object... params) throws XmlRpcException {
        if (TextUtils.isEmpty(forum.url)) {
            throw new XmlRpcException("No forum address for module " + forum.moduleId);
        }
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            // new URL rejects an address with no protocol or an unknown one, which becomes the
            // "Bad forum address" error.
            config.setServerURL(new URL(forum.url));
        } catch (Exception ex) {
            throw new XmlRpcException("Bad forum address " + forum.url, ex);
        }
        config.setConnectionTimeout(TIMEOUT_MS);
        config.setReplyTimeout(TIMEOUT_MS);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return (Map<String, Object>) client.execute(method, params);
    }

    // The server sends text that may hold any characters as base64 bytes (UTF-8), the rest as strings.
    private static String text(Object value) {
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        // Any other type, such as an Integer id, becomes its toString form; null stays null.
        return value == null ? null : value.toString();
    }

    /**
     * Only a real Boolean.TRUE counts: null, a missing key, the string "true" and the integer 1
     * all read as false.
     */
    private static boolean flag(Object value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * Only an Integer is read; null, a string or any other type gives 0.
     */
    private static int number(Object value) {
        return value instanceof Integer ? (Integer) value : 0;
    }
}
