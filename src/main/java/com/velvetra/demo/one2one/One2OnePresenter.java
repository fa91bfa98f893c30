/*
 * Drives a one-to-one call over a WebSocket and one PeerConnectionClient helper. connectServer
 * must run first, because send drops messages while the socket is closed. initPeerConfig then
 * stores the roles, builds the factory and audio manager and registers. startCall creates the
 * peer, whose offer leaves through onLocalDescription. Socket callbacks, and the two
 * PeerConnectionEvents callbacks that send messages, move to the main thread before touching state
 * or the view. socketService also serves as a flag: disconnect nulls it, so the close it causes
 * and any pending reconnect do nothing.
 */
package com.velvetra.demo.one2one;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garnedor.mp.sdk.videocalllib.util.RingAudioManager;
import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.velvetra.demo.CallStatusUtil;
import com.velvetra.demo.ServerConfig;
import com.velvetra.demo.groupcall.client.PeerConnectionClient;
import com.velvetra.webrtcpeer.rtc_comm.ws.BaseSocketCallback;
import com.velvetra.webrtcpeer.rtc_comm.ws.DefaultSocketService;
import com.velvetra.webrtcpeer.rtc_comm.ws.SocketService;
import com.velvetra.webrtcpeer.rtc_peer.PeerConnectionParameters;
import com.velvetra.webrtcpeer.rtc_peer.SignalingParameters;
import com.velvetra.webrtcpeer.rtc_peer.StreamMode;
import com.velvetra.webrtcpeer.rtc_peer.config.DefaultConfig;
import com.velvetra.webrtcpeer.rtc_plugins.RTCAudioManager;

import io.reactivex.android.MainThreadDisposable;

import java.util.LinkedList;
import java.util.List;

import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;

/**
 * One application-wide presenter for the one-to-one call. Both sides register their name with the
 * signalling server at ServerConfig.getCallUrl() and send it an offer: the caller in "call", the
 * callee in its "accept" answer; the server answers each, relays ICE candidates, video on/off and
 * hang-ups to the other side. The SOCKET_* local broadcasts report each step.
 */
public class One2OnePresenter extends MvpBasePresenter<One2OneView>
        implements PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = One2OnePresenter.class.getSimpleName();
    /**
     * Prefix for broadcast actions and view messages: "SOCKET_CLOSED" goes out as
     * "com.velvetra.demo.SOCKET_CLOSED".
     */
    private static final String ACTION = "com.velvetra.demo.";
    /**
     * Abnormal closes while talking are retried this many times, a second apart.
     */
    private static final int RECONNECT_ATTEMPTS = 3;

    /**
     * Created from the first Application passed in; later calls ignore their argument.
     */
    private static One2OnePresenter presenter;
    private Application application;
    private SocketService socketService;
    private DefaultConfig defaultConfig;
    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionClient peerConnectionClient;
    private PeerConnectionClient.PeerConnectionHelper peerConnectionHelper;
    private RTCAudioManager audioManager;
    /**
     * from is always the caller's name and to the callee's, on both sides; initiator says which of
     * them this device is.
     */
    private String from;
    private String to;
    private boolean initiator;
    /**
     * Counts retries since the last successful open. A non-zero value on open means a reconnect,
     * and disconnect resets it.
     */
    private int reconnectAttempts;

    /**
     * Lazy creation without synchronization, so the first call is expected on one thread.
     */
    public static One2OnePresenter getInstance(Application application) {
        if (presenter == null) {
            presenter = new One2OnePresenter(application);
        }
        return presenter;
    }

    private One2OnePresenter(Application application) {
        this.application = application;
    }

    public void connectServer() {
        // An existing service is reused; a new one is made only after disconnect has nulled it.
        if (socketService == null) {
            socketService = new DefaultSocketService(application);
        }
        socketService.connect(ServerConfig.getCallUrl(), new BaseSocketCallback() {
            @Override
            public void onOpen(ServerHandshake handshake) {
                super.onOpen(handshake);
                sendBroadcast("SOCKET_CONNECTED");
                runOnMainThread(() -> {
                    if (reconnectAttempts > 0) {
                        // Back after a network loss: the server keeps the call under our name.
                        reconnectAttempts = 0;
                        register();
                    } else if (isViewAttached()) {
                        getView().socketConnect(true);
                    }
                });
            }

            @Override
            public void onMessage(String message) {
                super.onMessage(message);
                runOnMainThread(() -> onServerMessage(message));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                super.onClose(code, reason, remote);
                sendBroadcast("SOCKET_CLOSED");
                runOnMainThread(() -> onSocketClose(code));
            }

            @Override
            public void onError(Exception ex) {
                super.onError(ex);
                sendBroadcast("SOCKET_ERROR");
                runOnMainThread(() -> {
                    if (isViewAttached()) {
                        getView().socketConnect(false);
                    }
                });
            }
        });
    }

    public boolean socketIsConnected() {
        return socketService != null && socketService.isConnected();
    }

    /**
     * from is the caller and to the callee on both sides; initiator tells which one this is. The
     * callee gets here by picking up, so its ringing stops.
     */
    public void initPeerConfig(String from, String to, boolean initiator, boolean videoCallEnabled) {
        RingAudioManager.stopRing();
        this.from = from;
        this.to = to;
        this.initiator = initiator;
        getDefaultConfig().videoCallEnabled = videoCallEnabled;
        peerConnectionParameters = defaultConfig.createPeerConnectionParams();
        peerConnectionClient = PeerConnectionClient.getInstance();
        // getView() is used unchecked here, so a view must be attached when this runs.
        peerConnectionClient.createPeerConnectionFactory(application.getApplicationContext(),
                peerConnectionParameters, getView().getEglBaseContext());
        audioManager = RTCAudioManager.create(application.getApplicationContext());
        audioManager.start((audioDevice, availableAudioDevices) ->
                Log.d(TAG, "onAudioManagerDevicesChanged: " + availableAudioDevices + ", selected: " + audioDevice));
        // Registers under this device's own name: from when calling, to when called.
        register();
    }

    /**
     * One send-and-receive peer with the view's renderers; its offer goes out from
     * onLocalDescription.
     */
    public void startCall() {
        List<PeerConnection.IceServer> iceServers = new LinkedList<>();
        // The configured STUN and TURN servers are used only when both are set; otherwise a single
        // public STUN server is used.
        if (!ServerConfig.isEmpty(ServerConfig.STUN_SERVER) && !ServerConfig.isEmpty(ServerConfig.TURN_SERVER)) {
            iceServers.add(new PeerConnection.IceServer(ServerConfig.STUN_SERVER));
            iceServers.add(new PeerConnection.IceServer(ServerConfig.TURN_SERVER, ServerConfig.TURN_USERNAME, ServerConfig.TURN_PASSWORD));
        } else {
            iceServers.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302"));
        }
        SignalingParameters params = new SignalingParameters(iceServers, initiator, null, null, null, null, null);
        VideoCapturer videoCapturer = null;
        // No capturer for audio calls, so the helper sends audio only.
        if (peerConnectionParameters.videoCallEnabled) {
            videoCapturer = getView().createVideoCapturer();
        }
        // The peer is named after the other side: the callee when calling, the caller when called.
        peerConnectionHelper = peerConnectionClient.createPeer(initiator ? to : from, this, StreamMode.SEND_RECV);
        peerConnectionHelper.createPeerConnection(getView().getEglBaseContext(), getView().getLocalProxyRenderer(),
                getView().getRemoteProxyRenderer(), videoCapturer, params);
        // Both roles create an offer here; the server's SDP answer comes back through
        // setRemoteAnswer.
        peerConnectionHelper.createOffer();
    }

    public void cancelCall(String peer) {
        // Sends the same "stop" message as stopCall; only the broadcast differs.
        send("stop", null);
        sendBroadcast("SOCKET_CANCEL_CALL");
    }

    public void rejectCall(String peer) {
        RingAudioManager.stopRing();
        // A rejection carries no SDP, so the sdpOffer key is left out of the message.
        respond(peer, "reject", null);
    }

    public void stopCall(String peer) {
        send("stop", null);
        sendBroadcast("SOCKET_STOP_CALL");
    }

    /**
     * Tells a caller that this side is in another call.
     */
    public void busyCall(String peer) {
        respond(peer, "busy", null);
    }

    /**
     * Releases the call and the connection; the view closes. Safe to call repeatedly.
     */
    public void disconnect(boolean flag) {
        RingAudioManager.stopRing();
        // Resets the shared call status to 0 and clears any retry count before releasing anything.
        CallStatusUtil.setCallStatus(0);
        reconnectAttempts = 0;
        if (peerConnectionHelper != null) {
            // The helper is disposed and nulled before client.close, so close finds it already
            // removed.
            peerConnectionHelper.dispose();
            peerConnectionHelper = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        if (socketService != null) {
            // Nulled first, so the close it causes is known as ours.
            SocketService closing = socketService;
            socketService = null;
            closing.close();
        }
        if (isViewAttached()) {
            getView().disconnect(flag);
        }
    }

    public void setAudioStream(boolean enable) {
        // Only the local track changes; unlike video, the peer isn't told.
        if (peerConnectionHelper != null) {
            peerConnectionHelper.setAudioEnabled(enable);
        }
    }

    /**
     * Switches the local video and tells the peer, whose view then switches too.
     */
    public void setVideoStream(boolean enable) {
        if (peerConnectionHelper != null) {
            peerConnectionHelper.setVideoEnabled(enable);
        }
        // The message is sent even when no helper exists, and is dropped if the socket is closed.
        send(enable ? "videoOn" : "videoOff", null);
    }

    public DefaultConfig getDefaultConfig() {
        if (defaultConfig == null) {
            defaultConfig = new DefaultConfig();
        }
        return defaultConfig;
    }

    private void register() {
        send("register", json("name", initiator ? from : to));
    }

    private void respond(String caller, String response, String sdpOffer) {
        JSONObject json = json("from", caller);
        try {
            json.put("callResponse", response);
            // JSONObject.put with a null value removes the key, so reject and busy replies carry
            // no sdpOffer.
            json.put("sdpOffer", sdpOffer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send("incomingCallResponse", json);
    }

    private void onServerMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            // A missing field throws JSONException, which is printed, and the message is ignored.
            switch (json.getString("id")) {
                case "callResponse":
                    // Any response other than "accepted" ends the call through the view, and only
                    // if one is attached.
                    if ("accepted".equals(json.optString("response"))) {
                        setRemoteAnswer(json.getString("sdpAnswer"));
                        sendBroadcast("SOCKET_RESPONSE_SUCCESS");
                    } else if (isViewAttached()) {
                        Log.d(TAG, "call rejected: " + json.optString("message"));
                        getView().stopCalling();
                    }
                    break;
                case "startCommunication":
                    setRemoteAnswer(json.getString("sdpAnswer"));
                    sendBroadcast("SOCKET_START_COMMUNICATION");
                    break;
                case "iceCandidate":
                    JSONObject candidate = json.getJSONObject("candidate");
                    // Ignored before startCall; the helper itself queues candidates until the
                    // remote answer is set.
                    if (peerConnectionHelper != null) {
                        peerConnectionHelper.addRemoteIceCandidate(new IceCandidate(candidate.getString("sdpMid"),
                                candidate.getInt("sdpMLineIndex"), candidate.getString("candidate")));
                    }
                    break;
                case "stopCommunication":
                    // With a view attached, the view ends the call; without one, the call is
                    // released here.
                    if (isViewAttached()) {
                        getView().stopCalling();
                    } else {
                        disconnect(false);
                    }
                    break;
                case "videoOn":
                case "videoOff":
                    if (isViewAttached()) {
                        // Turns the message id into an action name: "videoOff" becomes
                        // "com.velvetra.demo.SOCKET_VIDEO_OFF".
                        getView().socketMsgListener(ACTION + ("videoOn".equals(json.getString("id")) ? "SOCKET_VIDEO_ON" : "SOCKET_VIDEO_OFF"));
                    }
                    break;
                case "checkFailed":
                    if (isViewAttached()) {
                        getView().socketMsgListener(ACTION + "SERVER_AUTH_FAILED");
                    }
                    break;
                default:
                    Log.d(TAG, "onServerMessage: " + message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setRemoteAnswer(String sdpAnswer) {
        if (peerConnectionHelper != null) {
            // The server's SDP is always applied as an ANSWER. The view is told the call started
            // even if no helper exists.
            peerConnectionHelper.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, sdpAnswer));
        }
        if (isViewAttached()) {
            getView().startCallIng();
        }
    }

    /**
     * Our own close (disconnect nulls the socket first) needs nothing. A lost connection while
     * talking is retried; otherwise, or when the retries fail, the call ends.
     */
    private void onSocketClose(int code) {
        if (socketService == null) {
            return;
        }
        // Retries only non-normal closes (code other than 1000) while the call status is 2.
        // Example: abnormal close 1006, attempts 0 → 1, the view gets NET_FLUCTUATION and a
        // reconnect follows a second later; after three tries the next close ends the call.
        if (code != CloseFrame.NORMAL && CallStatusUtil.getCallStatus() == 2 && reconnectAttempts < RECONNECT_ATTEMPTS) {
            reconnectAttempts++;
            if (isViewAttached()) {
                getView().socketMsgListener(ACTION + (reconnectAttempts == 1 ? "SOCKET_NET_FLUCTUATION" : "SOCKET_RECONNECT"));
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Checked again when the delay ends, since disconnect may have run in the
                // meantime.
                if (socketService != null) {
                    connectServer();
                }
            }, 1000);
            return;
        }
        if (isViewAttached()) {
            // A normal close ends the call without the SOCKET_CLOSED message to the view.
            if (code != CloseFrame.NORMAL) {
                getView().socketMsgListener(ACTION + "SOCKET_CLOSED");
            }
            getView().stopCalling();
        } else {
            disconnect(false);
        }
    }

    /**
     * Builds a one-key object; on a JSONException the object comes back empty.
     */
    private JSONObject json(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void send(String id, JSONObject json) {
        // Silently drops the message while the socket is missing or closed. The id is written into
        // the given object, changing it.
        if (socketService != null && socketService.isConnected()) {
            try {
                JSONObject message = json == null ? new JSONObject() : json;
                message.put("id", id);
                socketService.sendMessage(message.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendBroadcast(String name) {
        // The broadcast is local to this app.
        LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(ACTION + name));
    }

    private void runOnMainThread(Runnable runnable) {
        // MainThreadDisposable.dispose runs onDispose at once on the main thread and posts it
        // there from any other thread, so this works as a main-thread hop.
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                runnable.run();
            }
        }.dispose();
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        runOnMainThread(() -> {
            // The caller sends "call" with both names and the offer; the callee puts its offer
            // into the "accept" response.
            if (initiator) {
                JSONObject json = json("from", from);
                try {
                    json.put("to", to);
                    json.put("sdpOffer", sdp.description);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                send("call", json);
                sendBroadcast("SOCKET_RESPONSE_WAITING");
            } else {
                respond(from, "accept", sdp.description);
            }
            // The bitrate cap is applied only after the local description is set, when the video
            // sender exists; setVideoMaxBitrate takes kbps.
            if (peerConnectionParameters.videoMaxBitrate > 0 && peerConnectionHelper != null) {
                peerConnectionHelper.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
            }
        });
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        runOnMainThread(() -> {
            // Sent as {candidate:{candidate, sdpMid, sdpMLineIndex}}, the same shape
            // onServerMessage reads from incoming "iceCandidate" messages.
            JSONObject json = new JSONObject();
            try {
                JSONObject model = new JSONObject();
                model.put("candidate", candidate.sdp);
                model.put("sdpMid", candidate.sdpMid);
                model.put("sdpMLineIndex", candidate.sdpMLineIndex);
                json.put("candidate", model);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            send("onIceCandidate", json);
        });
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        Log.d(TAG, "onIceCandidatesRemoved: " + candidates.length);
    }

    @Override
    public void onIceConnected() {
        Log.d(TAG, "onIceConnected");
    }

    @Override
    public void onIceDisconnected() {
        Log.d(TAG, "onIceDisconnected");
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionError(String description) {
        // Errors are only logged; the call is not torn down here.
        Log.e(TAG, "onPeerConnectionError: " + description);
    }
}
