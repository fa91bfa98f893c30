/*
 * Turns one group-call peer's WebRTC signalling events into JSON messages and writes them to the
 * shared socket. Each message carries an id naming the action and this peer's name. The SDP offer
 * and answer go out as plain description text, and ICE candidates go out as objects of candidate,
 * sdpMid and sdpMLineIndex. Nothing is queued or retried: on a JSON error the stack trace is
 * printed and the message is dropped.
 */
package com.velvetra.demo.rtc_peer.kurento;

import com.velvetra.webrtcpeer.rtc_comm.ws.SocketService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Sends one group-call peer's SDP and ICE messages over the shared socket. Nothing is sent while
 * the socket is closed.
 */
public class KurentoGroupCallRTCClient {
    private SocketService socketService;
    private String name;

    public KurentoGroupCallRTCClient(SocketService socketService, String name) {
        this.socketService = socketService;
        this.name = name;
    }

    /**
     * Asks the server for the stream of this peer's participant.
     */
    public void sendOfferSdp(SessionDescription sdp) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", "receiveVideoFrom");
            // Offer and answer name the peer under "sender", while the ICE messages name it under
            // "name".
            json.put("sender", name);
            json.put("sdpOffer", sdp.description);
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendAnswerSdp(SessionDescription sdp) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", "sdpAnswer");
            json.put("sender", name);
            json.put("sdpAnswer", sdp.description);
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendLocalIceCandidate(IceCandidate candidate) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", "onIceCandidate");
            json.put("name", name);
            json.put("candidate", toJson(candidate));
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * All removed candidates go out in one message; an empty array still sends a message, with an
     * empty list.
     */
    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
        try {
            JSONArray array = new JSONArray();
            for (IceCandidate candidate : candidates) {
                array.put(toJson(candidate));
            }
            JSONObject json = new JSONObject();
            json.put("id", "removeIceCandidates");
            json.put("name", name);
            json.put("candidates", array);
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject toJson(IceCandidate candidate) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("candidate", candidate.sdp);
        json.put("sdpMid", candidate.sdpMid);
        json.put("sdpMLineIndex", candidate.sdpMLineIndex);
        return json;
    }

    /**
     * DefaultSocketService.sendMessage checks the connection again under its lock, so a close that
     * lands between this check and the send still ends in a dropped message.
     */
    private void send(JSONObject json) {
        if (socketService != null && socketService.isConnected()) {
            socketService.sendMessage(json.toString());
        }
    }
}
