/*
 * Runs the client side of a group video call: it keeps one websocket signalling connection and,
 * per participant name, a Peer that owns one WebRTC connection. Server messages are parsed with
 * Gson and dispatched by id to create or dispose peers, apply SDP answers and ICE candidates, or
 * update the view, and UI work is pushed onto the main thread through MainThreadDisposable. The
 * expected order is getInstance, connectServer, joinRoom once the socket is open, then startCall
 * for each peer the server's participant list created. disconnect releases peers, audio, the peer
 * client and the socket; an abnormal close during call status 2 instead waits for the network and
 * rejoins through a reconnect message.
 */
package com.velvetra.demo.groupcall;

import android.app.Application;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;
import com.velvetra.demo.CallStatusUtil;
import com.velvetra.demo.ServerConfig;
import com.velvetra.demo.groupcall.client.PeerConnectionClient;
import com.velvetra.demo.groupcall.client.UserInfo;
import com.velvetra.demo.rtc_peer.kurento.KurentoGroupCallRTCClient;
import com.velvetra.demo.rtc_peer.kurento.models.CandidateModel;
import com.velvetra.demo.rtc_peer.kurento.models.response.ServerResponse;
import com.velvetra.demo.util.ConnectivityManagerUtil;
import com.velvetra.webrtcpeer.rtc_comm.ws.BaseSocketCallback;
import com.velvetra.webrtcpeer.rtc_comm.ws.DefaultSocketService;
import com.velvetra.webrtcpeer.rtc_comm.ws.SocketService;
import com.velvetra.webrtcpeer.rtc_peer.PeerConnectionParameters;
import com.velvetra.webrtcpeer.rtc_peer.SignalingEvents;
import com.velvetra.webrtcpeer.rtc_peer.SignalingParameters;
import com.velvetra.webrtcpeer.rtc_peer.StreamMode;
import com.velvetra.webrtcpeer.rtc_peer.config.DefaultConfig;
import com.velvetra.webrtcpeer.rtc_plugins.RTCAudioManager;

import io.reactivex.android.MainThreadDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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
 * Singleton presenter whose fields are read and written both from the websocket callback thread
 * and from the main thread; disconnect and onSocketClose are the only methods synchronized on it.
 */
public class GroupCallPresenter extends MvpBasePresenter<GroupCallView> {
    private static final String TAG = GroupCallPresenter.class.getSimpleName();

    private Application application;
    /**
     * The one shared instance, created on the first getInstance call; the reconnect path in
     * onSocketClose reaches connectServer through it.
     */
    private static GroupCallPresenter presenter;
    /**
     * Replaced by the server's own list in onExistingParticipants, which then appends the local
     * user; cleared by disconnect and before a reconnect.
     */
    private List<UserInfo> participants = new ArrayList<>();
    private SocketService socketService;
    private Gson gson;
    /**
     * Keyed by participant name: the local user sits under mId in SEND_ONLY mode and every other
     * participant in RECV_ONLY mode.
     */
    private Map<String, Peer> peerConnections = new HashMap<>();
    /**
     * Local user's name, assigned only when joinRoom finds the socket connected; used as the local
     * peer key and sent again in the reconnect message.
     */
    private String mId;
    private PeerConnectionParameters peerConnectionParameters;
    private DefaultConfig defaultConfig;
    private PeerConnectionClient peerConnectionClient;
    /**
     * One value shared by all peers: each Peer.onSignalConnected overwrites it, and
     * onLocalDescription and onRemoteDescription read its initiator flag to choose offer or
     * answer.
     */
    private SignalingParameters signalingParameters;
    private RTCAudioManager audioManager;
    /**
     * Shared across peers, so it reflects whichever peer reported an ICE connect or disconnect
     * last; it only gates the stats logging.
     */
    private boolean iceConnected;

    /**
     * Replaced from ServerConfig on every getInstance call and by setStreamHost; connectServer
     * reads it at connect time.
     */
    private static String STREAM_HOST = "wss://203.0.113.10:8443/groupcall";
    /**
     * Set by the recovery path in onSocketClose so that the next onOpen sends a reconnect instead
     * of announcing a fresh connection; reset after that onOpen and in disconnect.
     */
    private boolean reconnection = false;

    /**
     * The application argument matters only on the first call, since later calls return the
     * existing instance. STREAM_HOST is reloaded on every call, so a value given to setStreamHost
     * lasts only until the next getInstance.
     */
    public static GroupCallPresenter getInstance(Application application) {
        if (presenter == null) {
            presenter = new GroupCallPresenter(application);
        }
        STREAM_HOST = ServerConfig.getGroupCallUrl();
        return presenter;
    }

    private GroupCallPresenter(Application application) {
        this.application = application;
        this.gson = new Gson();
    }

    /**
     * Needs an attached view because the peer connection factory is built with the view's EGL
     * context. It must run before any Peer is constructed, since Peer.initPeerConfig asks
     * peerConnectionClient to create the per-peer helper.
     */
    private void initPeerConfig() {
        defaultConfig = new DefaultConfig();
        defaultConfig.maxVideoBitRate = 150;
        defaultConfig.minVideoBitRate = 50;
        defaultConfig.startVideoBitRate = 100;
        defaultConfig.setVideoCodec("VP9");
        // The bitrates set above (max 150, start 100, min 50) and the VP9 codec are carried into
        // the parameters here; the same object is read later for videoCallEnabled and
        // videoMaxBitrate.
        peerConnectionParameters = defaultConfig.createPeerConnectionParams();
        // Fetched again on each joinRoom, because disconnect closes the client and clears this
        // field.
        peerConnectionClient = PeerConnectionClient.getInstance();
        peerConnectionClient.createPeerConnectionFactory(application.getApplicationContext(),
                peerConnectionParameters, getView().getEglBaseContext());
    }

    /**
     * Shares the presenter lock with onSocketClose. Release order is peers first, then audio, the
     * peer client and finally the socket, with the view told last. Each resource is nulled after
     * release, so a second call only resets the call status, clears the empty collections and
     * notifies the view again.
     */
    public synchronized void disconnect() {
        CallStatusUtil.setCallStatus(0);
        if (participants != null) {
            participants.clear();
        }
        if (peerConnections != null) {
            for (Map.Entry<String, Peer> entry : peerConnections.entrySet()) {
                // Each peer is disposed before the map is cleared so its helper releases its
                // connection; the instanceof test only adds a null check here.
                if (entry.getValue() != null && entry.getValue() instanceof Peer) {
                    entry.getValue().dispose();
                }
            }
            peerConnections.clear();
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }

        // Nulling socketService is what the wait loop in onSocketClose checks to notice that the
        // call ended while it was waiting.
        if (socketService != null) {
            socketService.close();
            socketService = null;
            reconnection = false;
        }
        // The view is notified only after all resources are released, whichever thread called
        // this.
        if (isViewAttached()) {
            getView().disconnect();
        }
    }

    /**
     * sessionKey must not be null, as equals is called on it; a key that does not match the
     * attached view's session leaves the call running.
     */
    public void disconnectBySessionKey(String sessionKey) {
        if (isViewAttached() && sessionKey.equals(getView().getSessionKey())) {
            disconnect();
        }
    }


    /**
     * Reuses an existing socket service, which is how the reconnect path keeps the same object,
     * and creates one only when none exists. The callbacks below run off the main thread, so every
     * branch that touches the view wraps its work in a MainThreadDisposable.
     */
    public void connectServer() {
        if (socketService == null) {
            socketService = new DefaultSocketService(application);
        }
        socketService.connect(STREAM_HOST, new BaseSocketCallback() {
            @Override
            public void onOpen(ServerHandshake handshake) {
                super.onOpen(handshake);
                // RxAndroid's MainThreadDisposable.dispose runs onDispose at once when already on
                // the main thread and otherwise posts it there, so this idiom hops to the main
                // thread exactly once.
                new MainThreadDisposable() {
                    @Override
                    protected void onDispose() {
                        // On a reopened socket after a network drop, an attached view gets a
                        // reconnect request to the server and a detached one gets a full teardown;
                        // the flag is cleared either way so the next open is treated as fresh.
                        if (reconnection == true) {
                            // 断网重连
                            Log.e("--------", "socket重连上了");
                            if (isViewAttached()) {
                                reconnect();
                            } else {
                                disconnect();
                            }
                            reconnection = false;
                        } else {
                            // A first open only informs the view; the join request is left to a
                            // later joinRoom call.
                            if (isViewAttached()) {
                                getView().socketMsgListener("Connected");
                                getView().socketConnect(true);
                            }
                        }

                    }
                }.dispose();
            }

            @Override
            public void onMessage(String message) {
                super.onMessage(message);
                try {
                    // Any JSON that does not parse is caught below and only printed, so a
                    // malformed message is dropped without affecting the call.
                    ServerResponse serverResponse = gson.fromJson(message, ServerResponse.class);
                    switch (serverResponse.getIdRes()) {
                        // This response is handled as a rejected join: the view is notified, a
                        // leave message is sent while the socket is still up, and then everything
                        // is torn down, all only when a view is attached.
                        case JOIN_RESPONSE:
                            Log.e("---------", "加入房间被拒");
                            new MainThreadDisposable() {
                                @Override
                                protected void onDispose() {
                                    if (isViewAttached()) {
                                        getView().socketMsgListener("com.velvetra.demo.SOCKET_JOIN_ROOM_REJECTED");
                                        leaveRoom();
                                        disconnect();
                                    }
                                }
                            }.dispose();

                            break;
                        case EXISTING_PARTICIPANTS:
                            // The participants already in the room, excluding the local user, who
                            // is added by onExistingParticipants itself.
                            List<UserInfo> messageData = serverResponse.getData();
                            onExistingParticipants(messageData);
                            break;
                        case NEW_PARTICIPANT_ARRIVED:
                            onNewParticipant(serverResponse.getName());
                            break;
                        case PARTICIPANT_LEFT:
                            onParticipantLeft(serverResponse.getName());
                            break;
                        // The answer text is wrapped as an ANSWER description and routed by
                        // participant name; a name with no peer in the map is ignored by
                        // receiveVideoResponse.
                        case RECEIVE_VIDEO_ANSWER:
                            SessionDescription sdp = new SessionDescription(
                                    SessionDescription.Type.ANSWER, serverResponse.getSdpAnswer());
                            receiveVideoResponse(serverResponse.getName(), sdp);
                            break;
                        case ICE_CANDIDATE:
                            // The candidate's fields are converted to a WebRTC IceCandidate in
                            // onIceCandidate; an unknown name is likewise ignored.
                            CandidateModel candidate = serverResponse.getCandidate();
                            onIceCandidate(serverResponse.getName(), candidate);
                            break;
                        // The four media-state cases below only update the view for the named
                        // participant; no peer connection is touched.
                        case AUDIO_ON:
                            new MainThreadDisposable() {
                                @Override
                                protected void onDispose() {
                                    if (isViewAttached()) {
                                        getView().socketMsgListener(serverResponse.getName() + "  开启麦克风");
                                        getView().audioOn(serverResponse.getName());
                                    }
                                }
                            }.dispose();
                            break;
                        case AUDIO_OFF:
                            new MainThreadDisposable() {
                                @Override
                                protected void onDispose() {
                                    if (isViewAttached()) {
                                        getView().socketMsgListener(serverResponse.getName() + "  关闭麦克风");
                                        getView().audioOff(serverResponse.getName());
                                    }
                                }
                            }.dispose();
                            break;
                        case VIDEO_ON:
                            new MainThreadDisposable() {
                                @Override
                                protected void onDispose() {
                                    if (isViewAttached()) {
                                        getView().socketMsgListener(serverResponse.getName() + "  开启摄像头");
                                        getView().videoOn(serverResponse.getName());
                                    }
                                }
                            }.dispose();
                            break;
                        case VIDEO_OFF:
                            new MainThreadDisposable() {
                                @Override
                                protected void onDispose() {
                                    if (isViewAttached()) {
                                        getView().socketMsgListener(serverResponse.getName() + "  关闭摄像头");
                                        getView().videoOff(serverResponse.getName());
                                    }
                                }
                            }.dispose();
                            break;
                        // The current count comes from the server and is passed through unchanged.
                        case NUMBER_OF_PARTICIPANTS_CHANGED:
                            new MainThreadDisposable() {
                                @Override
                                protected void onDispose() {
                                    if (isViewAttached()) {
                                        getView().socketMsgListener("当前房间人数为：" + serverResponse.getCurrentNumber());
                                        getView().numberOfParticipantsChanged(serverResponse.getCurrentNumber());
                                    }
                                }
                            }.dispose();
                            break;
                        // Only ACCEPTED continues the call; REJECTED and any other type send a
                        // leave and tear down, with the view attached.
                        case RECONNECT_RESPONSE:
                            switch (serverResponse.getTypeRes()) {
                                case REJECTED:
                                    Log.e("--------重连被拒", serverResponse.getMessage());
                                    new MainThreadDisposable() {
                                        @Override
                                        protected void onDispose() {
                                            if (isViewAttached()) {
                                                leaveRoom();
                                                disconnect();
                                            }
                                        }
                                    }.dispose();
                                    break;
                                case ACCEPTED:
                                    Log.e("--------", "重连成功");
                                    // Peers were already disposed before the socket was reopened,
                                    // so the accepted path rebuilds them from the server's list
                                    // exactly as a fresh join does.
                                    refreshViews();
                                    List<UserInfo> reconnectData = serverResponse.getData();
                                    onExistingParticipants(reconnectData);
                                    break;
                                default:
                                    Log.e("-------------重连失败", serverResponse.getMessage());
                                    new MainThreadDisposable() {
                                        @Override
                                        protected void onDispose() {
                                            if (isViewAttached()) {
                                                leaveRoom();
                                                disconnect();
                                            }
                                        }
                                    }.dispose();
                                    break;
                            }
                            break;
                        // A failed server check only informs the view; the socket and any peers
                        // stay as they are.
                        case CHECK_FAILED:
                            new MainThreadDisposable() {
                                @Override
                                protected void onDispose() {
                                    if (isViewAttached()) {
                                        getView().socketMsgListener("com.velvetra.demo.SERVER_AUTH_FAILED");
                                    }
                                }
                            }.dispose();
                            break;
                        // Unlisted message ids are ignored.
                        default:
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                super.onClose(code, reason, remote);
                // Runs on this callback thread and may block it for about 20 seconds while waiting
                // for the network.
                onSocketClose(code);

            }

            @Override
            public void onError(Exception ex) {
                // Any socket error is fatal to the call: the view hears the socket is down and
                // disconnect runs even if no view is attached.
                super.onError(ex);
                new MainThreadDisposable() {
                    @Override
                    protected void onDispose() {
                        if (isViewAttached()) {
                            getView().socketConnect(false);
                        }
                        disconnect();
                    }
                }.dispose();

            }
        });
    }

    /**
     * Runs on the socket callback thread and is synchronized on the presenter like disconnect().
     * The wait loop waits on the presenter, which lets go of its lock, so a hang-up meanwhile runs
     * at once and the loop then returns. Only an abnormal close (WebSocket code 1006) combined
     * with call status 2 tries to recover; every other close drops to the teardown at the end.
     */
    private synchronized void onSocketClose(int code) {
        // Every other close code, including a normal close, skips recovery and falls through to
        // the teardown below.
        if (code == CloseFrame.ABNORMAL_CLOSE) {
            if (CallStatusUtil.getCallStatus() == 2) {
                // 如果是断网
                new MainThreadDisposable() {
                    @Override
                    protected void onDispose() {
                        if (isViewAttached()) {
                            getView().socketMsgListener("com.velvetra.demo.SOCKET_NET_FLUCTUATION");
                        }
                    }
                }.dispose();
                // Polls every 500 ms for up to 40 completed waits, about 20 seconds. An
                // interrupted wait does not advance n, so interruptions lengthen the wait rather
                // than shorten it.
                int n = 0;
                while (n < 40) {
                    // After 20 waits, about 10 seconds, the view is told a socket reconnect is
                    // under way; this happens once because n only passes 20 once.
                    if (n == 20) {
                        // 约10秒后提示socket重连
                        new MainThreadDisposable() {
                            @Override
                            protected void onDispose() {
                                if (isViewAttached()) {
                                    getView().socketMsgListener("com.velvetra.demo.SOCKET_RECONNECT");
                                }
                            }
                        }.dispose();
                    }
                    try {
                        // wait releases the presenter lock for up to 500 ms, which is what allows
                        // disconnect to run in the meantime.
                        wait(500);
                        n++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // disconnect() ran during the wait: the call is over.
                    if (socketService == null) {
                        return;
                    }
                    // 从断网到上网时间小于20秒
                    if (ConnectivityManagerUtil.isAvailable(application)) {
                        Log.e("------", "去重连");
                        // Read by onOpen of the reopened socket to send the reconnect message
                        // instead of reporting a new connection.
                        reconnection = true;
                        if (participants != null) {
                            participants.clear();
                        }
                        if (peerConnections != null) {
                            for (Map.Entry<String, Peer> entry : peerConnections.entrySet()) {
                                if (entry.getValue() != null && entry.getValue() instanceof Peer) {
                                    entry.getValue().dispose();
                                }
                            }
                            peerConnections.clear();
                        }

                        new MainThreadDisposable() {
                            @Override
                            protected void onDispose() {
                                // Goes through the static instance, which for this singleton is
                                // the same presenter, on the main thread.
                                presenter.connectServer();
                            }
                        }.dispose();

                        // Returning here skips the teardown below, so the call state survives
                        // until the reconnect response arrives.
                        return;
                    }
                }
            }
        }
        // Reached for non-abnormal closes, for abnormal closes outside call status 2, and when 40
        // waits pass with no network.
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                if (isViewAttached()) {
                    // A normal close (code 1000) gets no closed notice, only the connection-state
                    // update.
                    if (code != CloseFrame.NORMAL) {
                        getView().socketMsgListener("com.velvetra.demo.SOCKET_CLOSED");
                    }
                    getView().socketConnect(false);
                }
                disconnect();
            }
        }.dispose();
    }

    /**
     * Sends id "reconnect" with the name saved by an earlier joinRoom and the view's session key
     * as room. It reads the view directly, so it relies on the caller having checked that a view
     * is attached, as onOpen does; on a closed socket it sends nothing.
     */
    private void reconnect() {
        if (socketService != null && socketService.isConnected()) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", "reconnect");
                json.put("name", mId);
                json.put("room", getView().getSessionKey());
                socketService.sendMessage(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

    }

    /**
     * On the main thread and only with a view attached, the local SEND_ONLY peer is created first,
     * then one RECV_ONLY peer per listed user. For data [a, b] the map ends as {mId, a, b} and
     * participants as [a, b, mId]; an empty list leaves only the local peer. Needs
     * peerConnectionClient from initPeerConfig.
     */
    private void onExistingParticipants(List<UserInfo> data) {
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                if (isViewAttached()) {
                    Peer person = new Peer(mId, StreamMode.SEND_ONLY);
                    peerConnections.put(mId, person);
                    getView().addViewAndStartCall(mId, peerConnectionClient.getEnableVideo(), peerConnectionClient.getEnableAudio());
                    for (UserInfo user : data) {
                        Peer pi = new Peer(user.getName(), StreamMode.RECV_ONLY);
                        peerConnections.put(user.getName(), pi);
                        getView().addViewAndStartCall(user.getName(), user.isVideoEnabled(), user.isAudioEnabled());
                    }
                    // The server's list object becomes the participant list itself, and the local
                    // user is appended with audio and video marked on.
                    participants = data;
                    participants.add(new UserInfo(mId, true, true));
                }
            }
        }.dispose();

    }

    /**
     * The newcomer is recorded with audio and video assumed on until the server sends AUDIO_OFF or
     * VIDEO_OFF for them.
     */
    private void onNewParticipant(String newParticipantId) {
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                if (isViewAttached()) {
                    Peer person = new Peer(newParticipantId, StreamMode.RECV_ONLY);
                    participants.add(new UserInfo(newParticipantId, true, true));
                    peerConnections.put(newParticipantId, person);
                    getView().addViewAndStartCall(newParticipantId, true, true);
                }
            }
        }.dispose();
    }

    /**
     * On the main thread, like onNewParticipant: the peer is disposed before being dropped from
     * the map, and the view is removed afterwards.
     */
    private void onParticipantLeft(String participantId) {
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                // Removes the first entry with the matching name and stops at once, which also
                // keeps the loop from continuing over a list it just changed.
                for (UserInfo user : participants) {
                    if (participantId.equals(user.getName())) {
                        participants.remove(user);
                        break;
                    }
                }
                Peer pi = peerConnections.get(participantId);
                if (pi != null) {
                    pi.dispose();
                }
                peerConnections.remove(participantId);
                if (isViewAttached()) {
                    getView().removeView(participantId);
                }
            }
        }.dispose();

    }

    /**
     * Called on the socket thread; the Peer method it reaches posts the actual work to the main
     * thread.
     */
    private void receiveVideoResponse(String name, SessionDescription sdp) {
        Peer pi = peerConnections.get(name);
        if (pi != null) {
            pi.onRemoteDescription(sdp);
        }
    }

    private void onIceCandidate(String name, CandidateModel candidate) {
        Peer pi = peerConnections.get(name);
        if (pi != null) {
            // Candidate fields map in WebRTC's constructor order: media id, m-line index, then the
            // SDP line.
            pi.onRemoteIceCandidate(new IceCandidate(candidate.getSdpMid(),
                    candidate.getSdpMLineIndex(), candidate.getSdp()));
        }
    }


    /**
     * The audio manager is started whether or not the socket is connected, but the join request is
     * only sent on a connected socket; otherwise nothing else happens. One started by an earlier
     * joinRoom is stopped first.
     */
    public void joinRoom(String mId, String room) {
        if (audioManager != null) {
            audioManager.stop();
        }
        audioManager = RTCAudioManager.create(application.getApplicationContext());
        Log.d(TAG, "Starting the audio manager...");
        audioManager.start((audioDevice, availableAudioDevices) -> {
            Log.d(TAG, "onAudioManagerDevicesChanged: " + availableAudioDevices
                    + ", selected: " + audioDevice);
        });
        // When the socket is not connected, neither mId nor the peer configuration is set, so a
        // later server response has no local identity to work with.
        if (socketService != null && socketService.isConnected()) {
            if (isViewAttached()) {
                // The peer factory is only built with a view attached, since it needs the view's
                // EGL context.
                initPeerConfig();
            }
            this.mId = mId;
            try {
                JSONObject json = new JSONObject();
                json.put("id", "joinRoom");
                json.put("name", mId);
                json.put("room", room);
                // Sent as a JSON object with id "joinRoom", the user's name and the room.
                socketService.sendMessage(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
    }

    /**
     * Sends a bare "leaveRoom" id and does nothing on a closed socket; the rejection paths call it
     * before disconnect so the message leaves before the socket is closed.
     */
    public void leaveRoom() {
        if (socketService != null && socketService.isConnected()) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", "leaveRoom");
                socketService.sendMessage(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
    }

    /**
     * Private; reached only through setAudioEnable, and like the other media notices it is
     * silently skipped when the socket is down.
     */
    private void audioOn() {
        if (socketService != null && socketService.isConnected()) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", "audioOn");
                socketService.sendMessage(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
    }

    private void audioOff() {
        if (socketService != null && socketService.isConnected()) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", "audioOff");
                socketService.sendMessage(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
    }

    /**
     * Private; reached only through setVideoEnable, mirroring audioOn and audioOff.
     */
    private void videoOn() {
        if (socketService != null && socketService.isConnected()) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", "videoOn");
                socketService.sendMessage(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
    }

    private void videoOff() {
        if (socketService != null && socketService.isConnected()) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", "videoOff");
                socketService.sendMessage(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
    }

    /**
     * Only relays the map to the view on the main thread; no peer is created here.
     */
    public void createAllInvitedViews(Map<String, String> invitedPeopleMap) {
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                if (isViewAttached()) {
                    getView().createAllInvitedViews(invitedPeopleMap);
                }
            }
        }.dispose();
    }

    public void removeView(String userId) {
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                if (isViewAttached()) {
                    getView().removeView(userId);
                }
            }
        }.dispose();
    }

    /**
     * Called before peers are rebuilt on an accepted reconnect, so the view can reset before new
     * tiles are added.
     */
    public void refreshViews() {
        new MainThreadDisposable() {
            @Override
            protected void onDispose() {
                if (isViewAttached()) {
                    getView().refreshViews();
                }
            }
        }.dispose();
    }

    /**
     * Chooses ICE servers: with both STUN and TURN configured, both are used and TURN gets its
     * username and password; otherwise a single public STUN server is used. initiator is always
     * true, so every peer makes the offer. The peer for id must already be in the map, created by
     * onExistingParticipants or onNewParticipant.
     */
    public void startCall(String id) {
        SignalingParameters params;
        if (!ServerConfig.isEmpty(ServerConfig.STUN_SERVER) && !ServerConfig.isEmpty(ServerConfig.TURN_SERVER)) {
            params = new SignalingParameters(
                    new LinkedList<PeerConnection.IceServer>() {{
                        add(new PeerConnection.IceServer(ServerConfig.STUN_SERVER));
                        add(new PeerConnection.IceServer(ServerConfig.TURN_SERVER, ServerConfig.TURN_USERNAME, ServerConfig.TURN_PASSWORD));
                    }},
                    true, // initiator
                    null, // clientId
                    null, // wssUrl
                    null, // wssPostUrl
                    null, // offerSdp
                    null // iceCandidates
            );
        } else {
            params = new SignalingParameters(
                    new LinkedList<PeerConnection.IceServer>() {{
                        add(new PeerConnection.IceServer("stun:stun.l.google.com:19302"));
                    }},
                    true, // initiator
                    null, // clientId
                    null, // wssUrl
                    null, // wssPostUrl
                    null, // offerSdp
                    null // iceCandidates
            );
        }
        Peer peer = peerConnections.get(id);
        Log.e("------------", "创建连接：" + id);
        // Hands the parameters to the peer, which on the main thread builds its connection and
        // creates the offer.
        peer.onSignalConnected(params);
    }

    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    /**
     * The local track is toggled on the peer stored under mId, so this must follow
     * onExistingParticipants; the view update and server notice happen only with a view attached.
     */
    public void setVideoEnable(boolean enable) {
        peerConnections.get(mId).peerConnectionHelper.setVideoEnabled(enable);
        if (isViewAttached()) {
            if (enable) {
                getView().videoOn(mId);
                videoOn();
            } else {
                getView().videoOff(mId);
                videoOff();
            }
        }

    }

    /**
     * Same flow as setVideoEnable for the audio track and the audioOn and audioOff messages.
     */
    public void setAudioEnable(boolean enable) {
        peerConnections.get(mId).peerConnectionHelper.setAudioEnabled(enable);
        if (isViewAttached()) {
            if (enable) {
                getView().audioOn(mId);
                audioOn();
            } else {
                getView().audioOff(mId);
                audioOff();
            }
        }
    }


    /**
     * One per participant. It receives signalling events from the presenter and connection events
     * from its helper, and reads the presenter's shared fields such as signalingParameters and
     * peerConnectionParameters.
     */
    private class Peer implements PeerConnectionClient.PeerConnectionEvents, SignalingEvents {
        private PeerConnectionClient.PeerConnectionHelper peerConnectionHelper;
        private String id;
        /**
         * Sends this peer's SDP and local ICE candidates over the presenter's socket, tagged with
         * the peer's id.
         */
        private KurentoGroupCallRTCClient rtcClient;
        private StreamMode streamMode;

        /**
         * initPeerConfig runs before id and streamMode are assigned, so it builds the helper from
         * its arguments and the outer peerConnectionClient and socketService as they are now.
         */
        public Peer(String id, StreamMode streamMode) {
            initPeerConfig(id, streamMode);
            this.id = id;
            this.streamMode = streamMode;
        }

        /**
         * Captures the current socketService and asks the shared peerConnectionClient for a helper
         * in the given mode, so both must already exist.
         */
        public void initPeerConfig(String id, StreamMode streamMode) {
            rtcClient = new KurentoGroupCallRTCClient(socketService, id);
            peerConnectionHelper = peerConnectionClient.createPeer(id, this, streamMode);
        }


        /**
         * Nulling rtcClient makes later local SDP and ICE callbacks skip sending, and nulling the
         * helper makes later remote SDP and ICE messages log and return.
         */
        public void dispose() {
            if (rtcClient != null) {
                rtcClient = null;
            }
            if (peerConnectionHelper != null) {
                peerConnectionHelper.dispose();
                peerConnectionHelper = null;
            }
        }

        /**
         * Turns on stats callbacks with a period of 1000; the results are only logged, and only
         * while iceConnected is true.
         */
        private void callConnected() {
            if (peerConnectionHelper == null) {
                Log.w(TAG, "Call is connected in closed or error state");
                return;
            }
            // Enable statistics callback.
            peerConnectionHelper.enableStatsEvents(true, 1000);
        }

        @Override
        public void onLocalDescription(SessionDescription sdp) {

            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (rtcClient != null) {
                        if (signalingParameters.initiator) {
                            rtcClient.sendOfferSdp(sdp);
                        } else {
                            rtcClient.sendAnswerSdp(sdp);
                        }

                    }
                    if (peerConnectionParameters.videoMaxBitrate > 0) {
                        Log.d(TAG, "Set video maximum bitrate: " + peerConnectionParameters.videoMaxBitrate);
                        peerConnectionHelper.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                    }
                }
            }.dispose();

        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (rtcClient != null) {
                        rtcClient.sendLocalIceCandidate(candidate);
                    }

                }
            }.dispose();

        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (rtcClient != null) {
                        rtcClient.sendLocalIceCandidateRemovals(candidates);
                    }
                }
            }.dispose();
        }

        @Override
        public void onIceConnected() {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    iceConnected = true;
                    callConnected();
                }
            }.dispose();
        }

        @Override
        public void onIceDisconnected() {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (isViewAttached()) {
                        getView().socketMsgListener("ICE disconnected");
                    }
                    iceConnected = false;
                }
            }.dispose();
        }

        @Override
        public void onPeerConnectionClosed() {

        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] stats) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (iceConnected) {
                        Log.e(TAG, "run: " + stats);
                    }
                }
            }.dispose();
        }

        @Override
        public void onPeerConnectionError(String description) {
            Log.e(TAG, "onPeerConnectionError: " + description);
        }

        @Override
        public void onSignalConnected(SignalingParameters params) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (isViewAttached()) {
                        signalingParameters = params;
                        VideoCapturer videoCapturer = null;
                        if (peerConnectionParameters.videoCallEnabled) {
                            videoCapturer = getView().createVideoCapturer();
                        }
                        if (streamMode == StreamMode.SEND_ONLY) {
                            peerConnectionHelper.createPeerConnection(getView().getEglBaseContext(), getView().getProxyRendererById(id), new ArrayList<>(), videoCapturer, signalingParameters);
                        } else if (streamMode == StreamMode.RECV_ONLY) {
                            peerConnectionHelper.createPeerConnection(getView().getEglBaseContext(), null, getView().getProxyRendererById(id), null, signalingParameters);
                        }
                        Log.e("------------", "来创offer：" + id);
                        peerConnectionHelper.createOffer();
                    }
                }
            }.dispose();
        }

        @Override
        public void onRemoteDescription(SessionDescription sdp) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (peerConnectionHelper == null) {
                        Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
                        return;
                    }
                    peerConnectionHelper.setRemoteDescription(sdp);
                    if (!signalingParameters.initiator) {
                        peerConnectionHelper.createAnswer();
                    }
                }
            }.dispose();

        }

        @Override
        public void onRemoteIceCandidate(IceCandidate candidate) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (peerConnectionHelper == null) {
                        Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
                        return;
                    }
                    peerConnectionHelper.addRemoteIceCandidate(candidate);
                }
            }.dispose();
        }

        @Override
        public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (peerConnectionHelper == null) {
                        Log.e(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                        return;
                    }
                    peerConnectionHelper.removeRemoteIceCandidates(candidates);
                }
            }.dispose();
        }

        @Override
        public void onChannelClose() {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    disconnect();
                }
            }.dispose();
        }

        @Override
        public void onChannelError(String description) {
            Log.e(TAG, "onChannelError: " + description);
        }
    }


    /**
     * True only when a socket service exists and reports itself connected.
     */
    public boolean socketIsConnected() {
        if (socketService != null && socketService.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Takes effect on the next connectServer, unless a getInstance call reloads the host from
     * ServerConfig first.
     */
    public static void setStreamHost(String streamHost) {
        STREAM_HOST = streamHost;
    }

    public static String getStreamHost() {
        return STREAM_HOST;
    }


}
