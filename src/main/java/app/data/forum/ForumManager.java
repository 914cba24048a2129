package app.data.forum;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.api.response.ServiceResponse;
import app.json.parser.JsonParser;
import app.util.ErrorLogger;

/**
 * The app's forum client. It talks XML-RPC over HTTP to the server address in each forum module's
 * configuration and keeps one sign-in session (session id and user id) at a time.
 */
public class ForumManager {
    public static final int TIMEOUT_MS = 15000;

    private final ApplicationContext appContext;
    private final HashMap<Long, ForumModule> modules = new HashMap<Long, ForumModule>();
    private String sessionId;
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
            ForumConfig config = module == null ? null : new JsonParser().fromJson(module.getJsonData(), ForumConfig.class);
            forum = new ForumModule(moduleId, config == null ? null : config.Url);
            modules.put(moduleId, forum);
        }
        return forum;
    }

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
        forum.siteInfo = info;
    }

    public synchronized boolean hasSession() {
        return sessionId != null;
    }

    public synchronized void restoreSession(String sid, String userId) {
        this.sessionId = TextUtils.isEmpty(sid) ? null : sid;
        this.userId = TextUtils.isEmpty(sid) ? null : userId;
    }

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
        Map<String, Object> result = call(forum, "get_user_info", sid, uid == null ? "" : uid);
        if (!flag(result.get("result"))) {
            forum.userInfo = null;
            resetSession();
            return;
        }
        ForumUserInfo info = new ForumUserInfo();
        info.userId = text(result.get("user_id"));
        info.userName = text(result.get("username"));
        info.avatarUrl = text(result.get("icon_url"));
        forum.userInfo = info;
    }

    /**
     * Ends the current session on the server. Returns whether the server took it.
     */
    public boolean signOut(long moduleId) {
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
        String sid;
        synchronized (this) {
            sid = sessionId;
        }
        try {
            int start = page * pageSize;
            Map<String, Object> result = call(getForumModule(moduleId), "get_conversations", sid == null ? "" : sid,
                    start, start + pageSize - 1);
            if (!flag(result.get("result"))) {
                return new ServiceResponse<ConversationPage>(false, text(result.get("result_text")), null);
            }
            ConversationPage data = new ConversationPage();
            Object count = result.get("conversation_count");
            data.totalCount = count instanceof Integer ? (Integer) count : 0;
            Object[] list = (Object[]) result.get("list");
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
            return new ServiceResponse<ConversationPage>(true, null, data);
        } catch (Exception ex) {
            // A failed connection or a broken answer has no message from the server to show.
            ErrorLogger.log(ex);
            return new ServiceResponse<ConversationPage>(false, null, null);
        }
    }

    /**
     * A forum module's configuration (its JsonData).
     */
    public static class ForumConfig {
        public String Url;
    }

    private Map<String, Object> call(ForumModule forum, String method, Object... params) throws XmlRpcException {
        if (TextUtils.isEmpty(forum.url)) {
            throw new XmlRpcException("No forum address for module " + forum.moduleId);
        }
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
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
        return value == null ? null : value.toString();
    }

    private static boolean flag(Object value) {
        return Boolean.TRUE.equals(value);
    }
}
