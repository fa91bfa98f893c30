package com.velvetra.webrtcpeer.rtc_peer;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * What the signalling side reports to a peer.
 */
public interface SignalingEvents {
    /**
     * The channel is ready; the parameters say how to build the peer connection.
     */
    void onSignalConnected(SignalingParameters params);

    void onRemoteDescription(SessionDescription sdp);

    void onRemoteIceCandidate(IceCandidate candidate);

    void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

    void onChannelClose();

    void onChannelError(String description);
}
