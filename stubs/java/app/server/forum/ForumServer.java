// Stand-in for the outside forum server the app's forum modules talk to. A small XML-RPC server (Apache XML-RPC 3.1.3
// on the JDK's com.sun.net.httpserver) answering the calls of app.data.forum.ForumManager, used by the README's start
// command and by the tests; it is not part of the app's behaviour.
package app.server.forum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Listens on 127.0.0.1 at the port of the system property forum.port (default 8766): XML-RPC at /xmlrpc, users'
 * avatars (a solid colour PNG) at /avatars/ID.png. Users, sessions, site flags, conversations with their messages,
 * private messages and public topics are read at start from the JSON file of the system property forum.data
 * (default stubs/forum/forum.json) and then held in memory: a sign-out ends its session, a sign-up adds a user and a
 * new conversation is kept, until the next start. Calls: get_config(); login_user(userName, password);
 * register_user(userName, email, password) (both answer a new session_id and user_id); get_user_info(sid, userId
 * or "") (with post_count, the user's posts in topics, and reg_time); logout_user(sid); get_conversations(sid,
 * startNum, lastNum) (inclusive, newest first); get_conversation(sid, convId) (its messages, oldest first);
 * new_conversation(sid, recipientNames[], title, text) (conv_id); get_inbox(sid) (private messages to the user,
 * newest first); get_members() (is_online: the user holds a session); get_statistics() (member_count, topic_count,
 * post_count, online_count); search_topics(query) (topics whose title holds the query, any case). Lists of
 * messages or topics hold author_name, title, post_time and content, as far as each has them. Texts that may hold
 * any character travel as base64 bytes (UTF-8). A refused call answers result=false with result_text.
 */
public final class ForumServer {

    private static HttpServer server;
    private static final Map<String, Object> site = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> users = new LinkedHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final List<JsonObject> conversations = new ArrayList<>();
    private static final List<JsonObject> privateMessages = new ArrayList<>();
    private static final List<JsonObject> topics = new ArrayList<>();
    private static final String ENDED = "Your session has ended. Please sign in again.";

    private ForumServer() {
    }

    public static int port() {
        return Integer.parseInt(System.getProperty("forum.port", "8766"));
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        load(new File(System.getProperty("forum.data", "stubs/forum/forum.json")));
        XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
        };
        rpc.setHandlerMapping(name -> {
            XmlRpcHandler handler = handler(name);
            if (handler == null) {
                throw new XmlRpcNoSuchHandlerException("No such method: " + name);
            }
            return handler;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        server.createContext("/xmlrpc", exchange -> serveRpc(rpc, exchange));
        server.createContext("/avatars/", ForumServer::serveAvatar);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "forum-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Whether the server still takes this session (a sign-out ends it). */
    public static boolean hasSession(String sid) {
        return sessions.containsKey(sid);
    }

    /** Ends a session as if it had expired on the server. */
    public static void endSession(String sid) {
        sessions.remove(sid);
    }

    /** Turns a site flag (guest_search, sign_up, message, conversation, people, statistics) on or off. */
    public static void setFlag(String name, boolean on) {
        site.put(name, on);
    }

    private static synchronized void load(File file) throws IOException {
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        site.clear();
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("site").entrySet()) {
            JsonElement v = e.getValue();
            site.put(e.getKey(), v.getAsJsonPrimitive().isBoolean() ? (Object) v.getAsBoolean() : v.getAsString());
        }
        users.clear();
        for (JsonElement e : root.getAsJsonArray("users")) {
            users.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        sessions.clear();
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("sessions").entrySet()) {
            sessions.put(e.getKey(), e.getValue().getAsString());
        }
        conversations.clear();
        for (JsonElement e : root.getAsJsonArray("conversations")) {
            conversations.add(e.getAsJsonObject());
        }
        // Newest first
        conversations.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
        privateMessages.clear();
        for (JsonElement e : root.getAsJsonArray("private_messages")) {
            privateMessages.add(e.getAsJsonObject());
        }
        topics.clear();
        for (JsonElement e : root.getAsJsonArray("topics")) {
            topics.add(e.getAsJsonObject());
        }
    }

    private static XmlRpcHandler handler(String name) {
        switch (name) {
            case "get_config":
                return request -> new HashMap<>(site);
            case "get_user_info":
                return request -> {
                    String uid = sessions.get(param(request, 0));
                    if (uid == null) {
                        return refused(ENDED);
                    }
                    String wanted = param(request, 1);
                    JsonObject user = users.get(wanted.isEmpty() ? uid : wanted);
                    if (user == null) {
                        return refused("No such user.");
                    }
                    Map<String, Object> result = userStruct(user);
                    result.put("result", true);
                    result.put("user_id", user.get("id").getAsString());
                    result.put("post_count", postCount(user.get("id").getAsString()));
                    result.put("reg_time", Date.from(Instant.parse(user.get("joined").getAsString())));
                    return result;
                };
            case "logout_user":
                return request -> {
                    Map<String, Object> result = new HashMap<>();
                    result.put("result", sessions.remove(param(request, 0)) != null);
                    return result;
                };
            case "get_conversations":
                return ForumServer::getConversations;
            case "login_user":
                return ForumServer::login;
            case "register_user":
                return ForumServer::register;
            case "get_conversation":
                return ForumServer::getConversation;
            case "new_conversation":
                return ForumServer::newConversation;
            case "get_inbox":
                return ForumServer::getInbox;
            case "get_members":
                return ForumServer::getMembers;
            case "get_statistics":
                return ForumServer::getStatistics;
            case "search_topics":
                return ForumServer::searchTopics;
            default:
                return null;
        }
    }

    private static Object getConversations(XmlRpcRequest request) throws XmlRpcException {
        String uid = sessions.get(param(request, 0));
        if (uid == null) {
            return refused(ENDED);
        }
        if (!Boolean.TRUE.equals(site.get("conversation"))) {
            return refused("Conversations are turned off on this forum.");
        }
        int start = (Integer) request.getParameter(1);
        int last = (Integer) request.getParameter(2);
        if (start < 0 || last < start) {
            return refused("Bad range " + start + ".." + last + ".");
        }
        List<JsonObject> mine = new ArrayList<>();
        synchronized (ForumServer.class) {
            for (JsonObject c : conversations) {
                for (JsonElement p : c.getAsJsonArray("participants")) {
                    if (p.getAsString().equals(uid)) {
                        mine.add(c);
                    }
                }
            }
        }
        List<Object> list = new ArrayList<>();
        for (int i = start; i <= last && i < mine.size(); i++) {
            JsonObject c = mine.get(i);
            Map<String, Object> conv = new HashMap<>();
            conv.put("conv_id", c.get("id").getAsString());
            conv.put("conv_subject", c.get("title").getAsString().getBytes(StandardCharsets.UTF_8));
            conv.put("author_id", c.get("author").getAsString());
            conv.put("last_conv_time", Date.from(Instant.parse(c.get("date").getAsString())));
            Map<String, Object> participants = new HashMap<>();
            JsonArray ids = c.getAsJsonArray("participants");
            for (JsonElement p : ids) {
                JsonObject user = users.get(p.getAsString());
                if (user != null) {
                    participants.put(p.getAsString(), userStruct(user));
                }
            }
            conv.put("participants", participants);
            list.add(conv);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("conversation_count", mine.size());
        result.put("list", list.toArray());
        return result;
    }

    private static synchronized Object login(XmlRpcRequest request) {
        JsonObject user = userNamed(param(request, 0));
        if (user == null || !user.get("password").getAsString().equals(param(request, 1))) {
            return refused("Wrong user name or password.");
        }
        return newSession(user);
    }

    private static synchronized Object register(XmlRpcRequest request) {
        if (userNamed(param(request, 0)) != null) {
            return refused("The user name " + param(request, 0) + " is taken.");
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(users.size() + 1));
        user.addProperty("name", param(request, 0));
        user.addProperty("email", param(request, 1));
        user.addProperty("password", param(request, 2));
        user.addProperty("avatar", "");
        user.addProperty("joined", Instant.now().toString());
        users.put(user.get("id").getAsString(), user);
        return newSession(user);
    }

    private static Map<String, Object> newSession(JsonObject user) {
        String sid = "sess-" + UUID.randomUUID();
        sessions.put(sid, user.get("id").getAsString());
        Map<String, Object> result = answer(null);
        result.put("session_id", sid);
        result.put("user_id", user.get("id").getAsString());
        return result;
    }

    private static synchronized Object getConversation(XmlRpcRequest request) {
        String uid = sessions.get(param(request, 0));
        if (uid == null) {
            return refused(ENDED);
        }
        for (JsonObject c : conversations) {
            if (c.get("id").getAsString().equals(param(request, 1))
                    && c.getAsJsonArray("participants").contains(new JsonPrimitive(uid))) {
                List<Object> list = new ArrayList<>();
                for (JsonElement e : c.getAsJsonArray("messages")) {
                    JsonObject m = e.getAsJsonObject();
                    list.add(post(m.get("author").getAsString(), null, m.get("date").getAsString(), m.get("text").getAsString()));
                }
                return answer(list);
            }
        }
        return refused("No such conversation.");
    }

    private static synchronized Object newConversation(XmlRpcRequest request) {
        String uid = sessions.get(param(request, 0));
        if (uid == null) {
            return refused(ENDED);
        }
        JsonArray participants = new JsonArray();
        participants.add(uid);
        for (Object name : (Object[]) request.getParameter(1)) {
            JsonObject user = userNamed(name.toString());
            if (user == null) {
                return refused("There is no user named " + name + ".");
            }
            participants.add(user.get("id").getAsString());
        }
        String now = Instant.now().toString();
        JsonObject message = new JsonObject();
        message.addProperty("author", uid);
        message.addProperty("date", now);
        message.addProperty("text", param(request, 3));
        JsonObject c = new JsonObject();
        c.addProperty("id", "c" + (conversations.size() + 1));
        c.addProperty("title", param(request, 2));
        c.addProperty("author", uid);
        c.add("participants", participants);
        c.addProperty("date", now);
        c.add("messages", new JsonArray());
        c.getAsJsonArray("messages").add(message);
        // The newest, so first
        conversations.add(0, c);
        Map<String, Object> result = answer(null);
        result.put("conv_id", c.get("id").getAsString());
        return result;
    }

    private static synchronized Object getInbox(XmlRpcRequest request) {
        String uid = sessions.get(param(request, 0));
        if (uid == null) {
            return refused(ENDED);
        }
        List<Object> list = new ArrayList<>();
        for (JsonObject m : privateMessages) {
            if (m.get("to").getAsString().equals(uid)) {
                list.add(post(m.get("from").getAsString(), m.get("title").getAsString(), m.get("date").getAsString(), null));
            }
        }
        return answer(list);
    }

    private static synchronized Object getMembers(XmlRpcRequest request) {
        List<Object> list = new ArrayList<>();
        for (JsonObject user : users.values()) {
            Map<String, Object> struct = userStruct(user);
            struct.put("user_id", user.get("id").getAsString());
            struct.put("is_online", sessions.containsValue(user.get("id").getAsString()));
            list.add(struct);
        }
        return answer(list);
    }

    private static synchronized Object getStatistics(XmlRpcRequest request) {
        int posts = 0;
        for (JsonObject t : topics) {
            posts += t.getAsJsonArray("post_authors").size();
        }
        Map<String, Object> result = answer(null);
        result.put("member_count", users.size());
        result.put("topic_count", topics.size());
        result.put("post_count", posts);
        result.put("online_count", new HashSet<>(sessions.values()).size());
        return result;
    }

    private static synchronized Object searchTopics(XmlRpcRequest request) {
        String query = param(request, 0).toLowerCase(Locale.ROOT);
        List<Object> list = new ArrayList<>();
        for (JsonObject t : topics) {
            if (t.get("title").getAsString().toLowerCase(Locale.ROOT).contains(query)) {
                list.add(post(t.getAsJsonArray("post_authors").get(0).getAsString(), t.get("title").getAsString(), null, null));
            }
        }
        return answer(list);
    }

    private static synchronized int postCount(String uid) {
        int count = 0;
        for (JsonObject t : topics) {
            for (JsonElement author : t.getAsJsonArray("post_authors")) {
                if (author.getAsString().equals(uid)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static JsonObject userNamed(String name) {
        for (JsonObject user : users.values()) {
            if (user.get("name").getAsString().equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    /** A message, private message or topic of a list, with those of its author's name, title, date and text it has. */
    private static Map<String, Object> post(String authorId, String title, String date, String text) {
        Map<String, Object> struct = new HashMap<>();
        struct.put("author_name", users.get(authorId).get("name").getAsString().getBytes(StandardCharsets.UTF_8));
        if (title != null) {
            struct.put("title", title.getBytes(StandardCharsets.UTF_8));
        }
        if (date != null) {
            struct.put("post_time", Date.from(Instant.parse(date)));
        }
        if (text != null) {
            struct.put("content", text.getBytes(StandardCharsets.UTF_8));
        }
        return struct;
    }

    /** result=true, with the list when there is one. */
    private static Map<String, Object> answer(List<Object> list) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        if (list != null) {
            result.put("list", list.toArray());
        }
        return result;
    }

    private static Map<String, Object> userStruct(JsonObject user) {
        Map<String, Object> struct = new HashMap<>();
        struct.put("username", user.get("name").getAsString().getBytes(StandardCharsets.UTF_8));
        String avatar = user.has("avatar") ? user.get("avatar").getAsString() : "";
        struct.put("icon_url", avatar.isEmpty() ? ""
                : "http://127.0.0.1:" + port() + "/avatars/" + user.get("id").getAsString() + ".png");
        return struct;
    }

    private static Map<String, Object> refused(String text) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", false);
        result.put("result_text", text.getBytes(StandardCharsets.UTF_8));
        return result;
    }

    private static String param(XmlRpcRequest request, int index) {
        Object value = index < request.getParameterCount() ? request.getParameter(index) : null;
        return value == null ? "" : value.toString();
    }

    private static void serveRpc(XmlRpcStreamServer rpc, HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            final InputStream in = exchange.getRequestBody();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
            rpc.execute(config, new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return in;
                }

                public OutputStream newOutputStream() {
                    return out;
                }

                public void close() {
                }
            });
            send(exchange, out.toByteArray(), "text/xml; charset=UTF-8");
        } catch (XmlRpcException ex) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static void serveAvatar(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/avatars/".length());
            JsonObject user = users.get(name.replace(".png", ""));
            String colour = user == null || !user.has("avatar") ? "" : user.get("avatar").getAsString();
            if (colour.isEmpty()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.decode(colour).getRGB();
            for (int x = 0; x < 48; x++) {
                for (int y = 0; y < 48; y++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, png.toByteArray(), "image/png");
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Forum server on http://127.0.0.1:" + port() + "/xmlrpc");
        Thread.currentThread().join();
    }
}
