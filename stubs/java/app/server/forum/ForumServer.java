// Stand-in for the outside forum server the app's forum modules talk to. A small XML-RPC server (Apache XML-RPC 3.1.3
// on the JDK's com.sun.net.httpserver) answering the calls of app.data.forum.ForumManager, used by the README's start
// command and by the tests; it is not part of the app's behaviour.
package app.server.forum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Listens on 127.0.0.1 at the port of the system property forum.port (default 8766): XML-RPC at /xmlrpc, users'
 * avatars (a solid colour PNG) at /avatars/ID.png. Users, sessions, site flags and conversations are read at start
 * from the JSON file of the system property forum.data (default stubs/forum/forum.json) and then held in memory:
 * a sign-out ends its session until the next start. Calls: get_config(); get_user_info(sid, userId or "");
 * logout_user(sid); get_conversations(sid, startNum, lastNum) (inclusive, newest first). Texts that may hold any
 * character travel as base64 bytes (UTF-8). A refused call answers result=false with result_text.
 */
public final class ForumServer {

    private static HttpServer server;
    private static final Map<String, Object> site = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> users = new LinkedHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final List<JsonObject> conversations = new ArrayList<>();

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
    }

    private static XmlRpcHandler handler(String name) {
        switch (name) {
            case "get_config":
                return request -> new HashMap<>(site);
            case "get_user_info":
                return request -> {
                    String uid = sessions.get(param(request, 0));
                    if (uid == null) {
                        return refused("Your session has ended. Please sign in again.");
                    }
                    String wanted = param(request, 1);
                    JsonObject user = users.get(wanted.isEmpty() ? uid : wanted);
                    if (user == null) {
                        return refused("No such user.");
                    }
                    Map<String, Object> result = userStruct(user);
                    result.put("result", true);
                    result.put("user_id", user.get("id").getAsString());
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
            default:
                return null;
        }
    }

    private static Object getConversations(XmlRpcRequest request) throws XmlRpcException {
        String uid = sessions.get(param(request, 0));
        if (uid == null) {
            return refused("Your session has ended. Please sign in again.");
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
