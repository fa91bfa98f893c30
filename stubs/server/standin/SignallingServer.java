// Stand-in for the app's signalling / media server (a remote Kurento-style service): a WebSocket
// server on 127.0.0.1:18443. Path /groupcall keeps group rooms of up to 9, path /call relays
// one-to-one calls. Relaying and bookkeeping are real; only the SDP answer a media server would
// make is stood in: the offer with a=sendonly and a=recvonly swapped.
// Client messages, /groupcall: joinRoom, receiveVideoFrom, sdpAnswer (the answer of a peer that
// did not initiate; accepted, not relayed), onIceCandidate, removeIceCandidates, audioOn/Off,
// videoOn/Off, leaveRoom, reconnect. /call: register, call, incomingCallResponse,
// onIceCandidate, stop, videoOn/Off. An established call whose connection is lost (not closed,
// not stopped) waits GRACE_MS for the name to register again before it is hung up.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class SignallingServer {
    public static final int PORT = 18443;
    private static final int ROOM_SIZE = 9;
    // Longer than the app's three reconnect attempts a second apart.
    private static final long GRACE_MS = 5000;
    // The one candidate a media server's endpoint gathers here.
    private static final JsonElement HOST_CANDIDATE = JsonParser.parseString("{\"candidate\":"
            + "\"candidate:1 1 udp 2122260223 127.0.0.1 9 typ host\",\"sdpMid\":\"video\",\"sdpMLineIndex\":1}");
    private static final Gson GSON = new Gson();

    private static SignallingServer running;

    private final Endpoint endpoint = new Endpoint();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Timer timer = new Timer(true);
    private volatile Exception startError;
    private volatile boolean stopping;

    // Group call: room -> name -> participant, and each connection's participant.
    private final Map<String, Map<String, Participant>> rooms = new HashMap<>();
    private final Map<WebSocket, Participant> participants = new HashMap<>();

    // One-to-one: registered names both ways, and the calls pending or established.
    private final Map<String, WebSocket> users = new HashMap<>();
    private final Map<WebSocket, String> names = new HashMap<>();
    private final List<Call> calls = new ArrayList<>();

    // Gson writes the non-transient fields as the participant's entry in "data".
    private static class Participant {
        final transient WebSocket conn;
        final String name;
        final transient String room;
        boolean videoEnabled = true;
        boolean audioEnabled = true;
        final transient List<JsonElement> candidates = new ArrayList<>();

        Participant(WebSocket conn, String name, String room) {
            this.conn = conn;
            this.name = name;
            this.room = room;
        }
    }

    private static class Call {
        final String caller;
        final String callee;
        String callerOffer;
        String calleeOffer;
        boolean established;

        Call(String caller, String callee) {
            this.caller = caller;
            this.callee = callee;
        }

        String other(String name) {
            return name.equals(caller) ? callee : caller;
        }
    }

    /**
     * Binds and waits until the server listens; returns the running one if already started.
     */
    public static synchronized SignallingServer start() {
        if (running != null) return running;
        SignallingServer server = new SignallingServer();
        server.endpoint.setReuseAddr(true);
        server.endpoint.start();
        try {
            server.started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (server.started.getCount() > 0 || server.startError != null) {
            throw new IllegalStateException("Signalling server could not start", server.startError);
        }
        running = server;
        return server;
    }

    public void stop() {
        stopping = true;
        timer.cancel();
        try {
            endpoint.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (SignallingServer.class) {
            if (running == this) running = null;
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Signalling server on ws://127.0.0.1:" + PORT + "/ (call, groupcall)");
    }

    /**
     * The WebSocket side; its callbacks come on the server's threads and are serialised here.
     */
    private class Endpoint extends WebSocketServer {
        Endpoint() {
            super(new InetSocketAddress("127.0.0.1", PORT));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null && started.getCount() > 0) {
                // Bind failed.
                startError = ex;
                started.countDown();
                return;
            }
            ex.printStackTrace();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            synchronized (SignallingServer.this) {
                JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
                if (path(conn).equals("/groupcall")) {
                    onGroupMessage(conn, str(msg, "id"), msg);
                } else if (path(conn).equals("/call")) {
                    onCallMessage(conn, str(msg, "id"), msg);
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (SignallingServer.this) {
                // A server going down tells nobody: its clients only see their connections close.
                if (stopping) return;
                leave(conn);
                String name = names.remove(conn);
                if (name != null) {
                    users.remove(name);
                    Call call = callOf(name);
                    if (code == CloseFrame.ABNORMAL_CLOSE && call != null && call.established) {
                        hangUpLater(name, call);
                    } else {
                        // After a stop the call is already gone, so this changes nothing then.
                        hangUp(name);
                    }
                }
            }
        }
    }

    // ---- /groupcall ----

    private void onGroupMessage(WebSocket conn, String id, JsonObject msg) {
        Participant p = participants.get(conn);
        switch (id) {
            case "joinRoom":
                joinRoom(conn, str(msg, "name"), str(msg, "room"));
                break;
            case "receiveVideoFrom":
                String sender = str(msg, "sender");
                send(conn, message("receiveVideoAnswer", "name", sender,
                        "sdpAnswer", answer(str(msg, "sdpOffer"))));
                send(conn, message("iceCandidate", "name", sender, "candidate", HOST_CANDIDATE));
                break;
            case "onIceCandidate":
                if (p != null) p.candidates.add(msg.get("candidate"));
                break;
            case "removeIceCandidates":
                for (JsonElement c : msg.getAsJsonArray("candidates")) {
                    if (p != null) p.candidates.remove(c);
                }
                break;
            case "audioOn":
            case "audioOff":
            case "videoOn":
            case "videoOff":
                if (p == null) break;
                if (id.startsWith("audio")) {
                    p.audioEnabled = id.equals("audioOn");
                } else {
                    p.videoEnabled = id.equals("videoOn");
                }
                sendToOthers(p, message(id, "name", p.name));
                break;
            case "leaveRoom":
                leave(conn);
                break;
            case "reconnect":
                reconnect(conn, str(msg, "name"), str(msg, "room"));
                break;
            default:
                // sdpAnswer and anything else: accepted, nothing to do.
        }
    }

    private void joinRoom(WebSocket conn, String name, String room) {
        if (isEmpty(name) || isEmpty(room)) {
            send(conn, message("checkFailed", "message", "name and room are required"));
            return;
        }
        Map<String, Participant> members = rooms.get(room);
        if (members != null && (members.size() >= ROOM_SIZE || members.containsKey(name))) {
            String why = members.containsKey(name) ? name + " is already in the room" : "the room is full";
            send(conn, message("joinResponse", "type", "rejected", "message", why));
            return;
        }
        Participant p = add(conn, name, room);
        send(conn, message("existingParticipants", "data", othersInfo(p)));
        announceArrival(p);
    }

    private void reconnect(WebSocket conn, String name, String room) {
        Map<String, Participant> members = room == null ? null : rooms.get(room);
        if (members == null || isEmpty(name)
                || (!members.containsKey(name) && members.size() >= ROOM_SIZE)) {
            send(conn, message("reconnectResponse", "type", "rejected",
                    "message", "cannot rejoin room " + room));
            return;
        }
        Participant old = members.get(name);
        if (old != null) participants.remove(old.conn);
        Participant p = add(conn, name, room);
        send(conn, message("reconnectResponse", "type", "accepted", "data", othersInfo(p)));
        announceArrival(p);
    }

    private Participant add(WebSocket conn, String name, String room) {
        Participant p = new Participant(conn, name, room);
        rooms.computeIfAbsent(room, r -> new LinkedHashMap<>()).put(name, p);
        participants.put(conn, p);
        return p;
    }

    private void announceArrival(Participant p) {
        sendToOthers(p, message("newParticipantArrived", "name", p.name));
        sendCount(p.room);
    }

    /**
     * Removes the connection's participant; the room hears of it, or is dropped when empty.
     */
    private void leave(WebSocket conn) {
        Participant p = participants.remove(conn);
        Map<String, Participant> members = p == null ? null : rooms.get(p.room);
        // A reconnect may have replaced this entry with a new connection already.
        if (members == null || members.get(p.name) != p) return;
        members.remove(p.name);
        if (members.isEmpty()) {
            rooms.remove(p.room);
            return;
        }
        sendToOthers(p, message("participantLeft", "name", p.name));
        sendCount(p.room);
    }

    private JsonArray othersInfo(Participant p) {
        JsonArray data = new JsonArray();
        for (Participant other : rooms.get(p.room).values()) {
            if (other != p) data.add(GSON.toJsonTree(other));
        }
        return data;
    }

    private void sendToOthers(Participant p, JsonObject out) {
        for (Participant other : rooms.get(p.room).values()) {
            if (other != p) send(other.conn, out);
        }
    }

    private void sendCount(String room) {
        Map<String, Participant> members = rooms.get(room);
        JsonObject out = message("numberOfParticipantsChanged", "currentNumber", members.size());
        for (Participant p : members.values()) {
            send(p.conn, out);
        }
    }

    /**
     * For tests: ends the name's TCP connections, group call and one-to-one, without a close
     * frame, as a lost network does; its client sees code 1006.
     */
    public synchronized void drop(String name) {
        for (Participant p : new ArrayList<>(participants.values())) {
            if (p.name.equals(name)) p.conn.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
        }
        if (users.containsKey(name)) users.get(name).closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
    }

    // ---- /call ----

    private void onCallMessage(WebSocket conn, String id, JsonObject msg) {
        String me = names.get(conn);
        String partner = me == null ? null : partner(me);
        switch (id) {
            case "register":
                register(conn, str(msg, "name"));
                break;
            case "call":
                if (me == null) {
                    send(conn, message("checkFailed", "message", "register first"));
                    break;
                }
                String from = str(msg, "from");
                String to = str(msg, "to");
                Call call = findCall(from, to);
                if (call == null) {
                    call = new Call(from, to);
                    calls.add(call);
                }
                call.callerOffer = str(msg, "sdpOffer");
                if (call.calleeOffer != null) {
                    complete(call);
                } else {
                    send(users.get(to), message("incomingCall", "from", from));
                }
                break;
            case "incomingCallResponse":
                // A callee registers on pick-up, so a refusal may come before it has a name.
                if (me != null || !"accept".equals(str(msg, "callResponse"))) {
                    incomingCallResponse(me, str(msg, "from"), str(msg, "callResponse"), str(msg, "sdpOffer"));
                }
                break;
            case "onIceCandidate":
                if (partner != null) {
                    send(users.get(partner), message("iceCandidate", "candidate", msg.get("candidate")));
                }
                break;
            case "stop":
                if (me != null) hangUp(me);
                break;
            case "videoOn":
            case "videoOff":
                if (partner != null) send(users.get(partner), message(id));
                break;
            default:
        }
    }

    /**
     * Binds the name to this connection, replacing an older one, and hands it a waiting call.
     */
    private void register(WebSocket conn, String name) {
        if (isEmpty(name)) {
            send(conn, message("checkFailed", "message", "name is required"));
            return;
        }
        String previous = names.remove(conn);
        if (previous != null && users.get(previous) == conn) users.remove(previous);
        WebSocket old = users.put(name, conn);
        if (old != null) names.remove(old);
        names.put(conn, name);
        for (Call call : calls) {
            if (name.equals(call.callee) && call.callerOffer != null && !call.established) {
                send(conn, message("incomingCall", "from", call.caller));
            }
        }
    }

    private void incomingCallResponse(String me, String from, String response, String sdpOffer) {
        Call call = findCall(from, me);
        if ("accept".equals(response)) {
            if (call == null) {
                // The answer came before the call itself.
                call = new Call(from, me);
                calls.add(call);
            }
            call.calleeOffer = sdpOffer;
            if (call.callerOffer != null) complete(call);
        } else {
            send(users.get(from), message("callResponse", "response", "rejected", "message", response));
            calls.remove(call);
        }
    }

    private void complete(Call call) {
        call.established = true;
        send(users.get(call.caller), message("callResponse", "response", "accepted",
                "sdpAnswer", answer(call.callerOffer)));
        send(users.get(call.callee), message("startCommunication", "sdpAnswer", answer(call.calleeOffer)));
    }

    /**
     * Ends the name's call, pending or established, and tells the other party.
     */
    private void hangUp(String name) {
        Call call = callOf(name);
        if (call == null) return;
        calls.remove(call);
        send(users.get(call.other(name)), message("stopCommunication"));
    }

    /**
     * A lost connection: the call goes on if the name registers again within the grace period.
     */
    private void hangUpLater(String name, Call call) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (SignallingServer.this) {
                    if (!stopping && calls.contains(call) && !users.containsKey(name)) hangUp(name);
                }
            }
        }, GRACE_MS);
    }

    private Call findCall(String caller, String callee) {
        for (Call call : calls) {
            if (call.caller.equals(caller) && call.callee.equals(callee)) return call;
        }
        return null;
    }

    /**
     * The name's established call first, else one it made, else one made to it.
     */
    private Call callOf(String name) {
        Call made = null;
        Call received = null;
        for (Call call : calls) {
            if (call.established && (name.equals(call.caller) || name.equals(call.callee))) return call;
            if (made == null && name.equals(call.caller)) made = call;
            if (received == null && name.equals(call.callee)) received = call;
        }
        return made != null ? made : received;
    }

    /**
     * The callee of a call the name made, or the caller whose call it accepted; null before that.
     */
    private String partner(String name) {
        Call call = callOf(name);
        if (call == null || (name.equals(call.callee) && call.calleeOffer == null)) return null;
        return call.other(name);
    }

    // ---- helpers ----

    /**
     * What a media server would answer: the same m= lines with sendonly and recvonly swapped.
     */
    static String answer(String offer) {
        return offer.replace("a=sendonly", "a=\u0000")
                .replace("a=recvonly", "a=sendonly")
                .replace("a=\u0000", "a=recvonly");
    }

    private static String path(WebSocket conn) {
        String resource = conn.getResourceDescriptor();
        if (resource == null) return "";
        int query = resource.indexOf('?');
        return query < 0 ? resource : resource.substring(0, query);
    }

    /**
     * {"id": id} plus the given key, value pairs.
     */
    private static JsonObject message(String id, Object... fields) {
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            out.add((String) fields[i], GSON.toJsonTree(fields[i + 1]));
        }
        return out;
    }

    private static String str(JsonObject msg, String key) {
        JsonElement value = msg.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void send(WebSocket conn, JsonObject out) {
        if (conn != null && conn.isOpen()) conn.send(out.toString());
    }
}
