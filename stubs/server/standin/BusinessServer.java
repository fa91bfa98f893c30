// Stand-in for the IM SDK's business server (an HTTP service of the IM backend, not part of this
// project): answers MPHttpClient's POST /api on 127.0.0.1:18080 for the call business ids and the
// IM message sends, keeping the state they imply in memory.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BusinessServer {

    public static final int PORT = 18080;

    private static BusinessServer running;

    private final Gson gson = new Gson();
    private final HttpServer server;
    // session key -> ids of the users in that call
    private final Map<String, Set<String>> members = new HashMap<>();
    private final Map<String, Set<String>> refused = new HashMap<>();
    private final Map<String, Set<String>> onAndroid = new HashMap<>();
    // user id -> name, learnt from IM sends
    private final Map<String, String> names = new HashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();

    private BusinessServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/api", this::handle);
    }

    public static synchronized BusinessServer start() throws IOException {
        if (running == null) {
            running = new BusinessServer();
            running.server.start();
        }
        return running;
    }

    public void stop() {
        synchronized (BusinessServer.class) {
            server.stop(0);
            if (running == this) {
                running = null;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("business server on http://127.0.0.1:" + PORT + "/api");
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        try {
            JsonObject body = gson.fromJson(read(exchange.getRequestBody()), JsonObject.class);
            List<String> params = new ArrayList<>();
            for (JsonElement param : body.getAsJsonArray("params")) {
                params.add(param.getAsString());
            }
            JsonElement data = answer(body.get("businessID").getAsString(), params);
            reply.addProperty("success", true);
            reply.add("data", data);
        } catch (RuntimeException e) {
            reply.addProperty("success", false);
            reply.addProperty("message", String.valueOf(e.getMessage()));
        }
        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JsonElement answer(String businessID, List<String> p) {
        switch (businessID) {
            case "J_L_0010": // [sessionKey, VIDEOS_START|VIDEOS_END, n, userId, origin]
                if ("VIDEOS_START".equals(p.get(1))) {
                    set(members, p.get(0)).add(p.get(3));
                } else if ("VIDEOS_END".equals(p.get(1))) {
                    leave(p.get(0), p.get(3));
                } else {
                    throw new IllegalArgumentException("unknown call event " + p.get(1));
                }
                return gson.toJsonTree(true);
            case "J_L_0011": // [sessionKey, VIDEOS_REFUSE, "1", userId, origin]
                leave(p.get(0), p.get(3));
                set(refused, p.get(0)).add(p.get(3));
                return gson.toJsonTree(true);
            case "J_L_0012": { // [sessionKey] -> [{userId, userName}]
                JsonArray list = new JsonArray();
                for (String userId : copy(members, p.get(0))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("userId", userId);
                    item.addProperty("userName", names.getOrDefault(userId, userId));
                    list.add(item);
                }
                return list;
            }
            case "J_L_0013": // [sessionKey, eventType, chatMode, userId, resource]
                set(onAndroid, p.get(0)).add(p.get(3));
                set(members, p.get(0)).add(p.get(3));
                return gson.toJsonTree(true);
            case "IM_SEND_MSG": { // [message JSON]
                JsonObject message = gson.fromJson(p.get(0), JsonObject.class);
                if (message.has("senderCode") && message.has("senderName")) {
                    names.put(message.get("senderCode").getAsString(), message.get("senderName").getAsString());
                }
                messages.add(message);
                return message;
            }
            default:
                throw new IllegalArgumentException("unknown business id " + businessID);
        }
    }

    private static Set<String> set(Map<String, Set<String>> map, String key) {
        return map.computeIfAbsent(key, k -> new LinkedHashSet<>());
    }

    private static Set<String> copy(Map<String, Set<String>> map, String key) {
        return map.containsKey(key) ? new LinkedHashSet<>(map.get(key)) : new LinkedHashSet<>();
    }

    // Takes the user out of the session; an empty session is dropped.
    private void leave(String sessionKey, String userId) {
        Set<String> users = members.get(sessionKey);
        if (users != null) {
            users.remove(userId);
            if (users.isEmpty()) {
                members.remove(sessionKey);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    // For tests: look at and seed the state.

    public synchronized Set<String> members(String sessionKey) {
        return copy(members, sessionKey);
    }

    public synchronized void addMember(String sessionKey, String userId, String userName) {
        set(members, sessionKey).add(userId);
        names.put(userId, userName);
    }

    public synchronized Set<String> refused(String sessionKey) {
        return copy(refused, sessionKey);
    }

    public synchronized Set<String> onAndroid(String sessionKey) {
        return copy(onAndroid, sessionKey);
    }

    public synchronized List<JsonObject> messages() {
        return new ArrayList<>(messages);
    }

    public synchronized void reset() {
        members.clear();
        refused.clear();
        onAndroid.clear();
        names.clear();
        messages.clear();
    }
}
