// Stand-in for the WebRTC media engine (native, can't run here): PeerConnection. It works
// synchronously on the caller's thread. Offers and answers are plain SDP written from the local
// tracks and the OfferToReceiveAudio/Video constraints (an answer mirrors the offer's
// directions, sending only what it has tracks for). Setting the local description reports one
// host candidate on 127.0.0.1; once both descriptions are set ICE is CONNECTED. A remote side
// that sends media shows up through onAddStream, its video track carrying a black 640x480 frame.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);
    }

    static final String HOST_CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host";
    private static final Random random = new Random();

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final Map<MediaStreamTrack, Long> ssrcs = new HashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final long sessionId = random.nextInt(Integer.MAX_VALUE);
    private final String iceUfrag = Long.toString(random.nextInt(Integer.MAX_VALUE), 36);
    private final String icePwd = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    private int sdpVersion = 1;
    private MediaStream remoteStream;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public synchronized boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        List<MediaStreamTrack> tracks = new ArrayList<>();
        tracks.addAll(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        for (MediaStreamTrack track : tracks) {
            senders.add(new RtpSender(track));
            ssrcs.put(track, (long) random.nextInt(Integer.MAX_VALUE));
        }
        return true;
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState == SignalingState.CLOSED) {
            sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            return;
        }
        List<SdpText.Media> sections = new ArrayList<>();
        for (String kind : new String[]{MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND}) {
            boolean send = localTrack(kind) != null;
            String receive = constraints.find(MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)
                    ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
            // Without the constraint a kind is received when it is sent.
            boolean recv = receive == null ? send : Boolean.parseBoolean(receive);
            if (send || recv) {
                SdpText.Media media = SdpText.offered(kind);
                media.direction = SdpText.direction(send, recv);
                sections.add(withTrack(media));
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                SdpText.write(sessionId, sdpVersion++, iceUfrag, icePwd, "actpass", sections)));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
            return;
        }
        List<SdpText.Media> sections = new ArrayList<>();
        for (SdpText.Media offered : SdpText.parse(remoteDescription.description)) {
            SdpText.Media media = new SdpText.Media(offered.kind);
            media.mid = offered.mid;
            media.payloads = offered.payloads;
            media.codecLines = offered.codecLines;
            media.direction = SdpText.direction(offered.receives() && localTrack(offered.kind) != null,
                    offered.sends());
            sections.add(withTrack(media));
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                SdpText.write(sessionId, sdpVersion++, iceUfrag, icePwd, "active", sections)));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = nextState(true, sdp.type);
        if (next == null) {
            sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: "
                    + signalingState);
            return;
        }
        localDescription = sdp;
        setSignalingState(next);
        sdpObserver.onSetSuccess();
        if (iceGatheringState == IceGatheringState.NEW) {
            List<SdpText.Media> sections = SdpText.parse(sdp.description);
            if (!sections.isEmpty()) {
                iceGatheringState = IceGatheringState.GATHERING;
                observer.onIceGatheringChange(iceGatheringState);
                observer.onIceCandidate(new IceCandidate(sections.get(0).mid, 0, HOST_CANDIDATE));
                iceGatheringState = IceGatheringState.COMPLETE;
                observer.onIceGatheringChange(iceGatheringState);
            }
        }
        connectWhenReady();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = nextState(false, sdp.type);
        if (next == null) {
            sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: "
                    + signalingState);
            return;
        }
        remoteDescription = sdp;
        setSignalingState(next);
        // Remote media is read only while no remote stream exists. Later descriptions add no
        // tracks and fire no further onAddStream. All sending sections also share one stream,
        // named by the first such section's label. The real engine makes a stream per stream label
        // and reports new ones on renegotiation.
        if (remoteStream == null) {
            for (SdpText.Media media : SdpText.parse(sdp.description)) {
                if (!media.sends()) {
                    continue;
                }
                if (remoteStream == null) {
                    remoteStream = new MediaStream(media.streamLabel != null ? media.streamLabel : "default");
                }
                boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(media.kind);
                String trackId = media.trackId != null ? media.trackId : remoteStream.label() + (audio ? "a0" : "v0");
                if (audio) {
                    remoteStream.addTrack(new AudioTrack(trackId));
                } else {
                    VideoSource source = new VideoSource();
                    source.setFrame(VideoRenderer.I420Frame.black(640, 480, 0));
                    remoteStream.addTrack(new VideoTrack(trackId, source));
                }
            }
            if (remoteStream != null) {
                observer.onAddStream(remoteStream);
            }
        }
        sdpObserver.onSetSuccess();
        connectWhenReady();
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        // Any candidate text is accepted once a remote description is set, whereas the real engine
        // rejects a candidate it cannot parse or whose mid or line index matches no section.
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) {
            return false;
        }
        remoteCandidates.add(candidate);
        return true;
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        for (IceCandidate candidate : candidates) {
            remoteCandidates.removeIf(c -> c.sdp.equals(candidate.sdp));
        }
        return true;
    }

    // Legacy stats: the candidate pair and one ssrc report per sent or received track (no media
    // flows, so byte counts stay 0). The observer is called after the lock is let go.
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        List<StatsReport> reports = new ArrayList<>();
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) {
                return false;
            }
            double now = System.currentTimeMillis();
            String remoteAddress = "";
            if (!remoteCandidates.isEmpty()) {
                String[] parts = remoteCandidates.get(0).sdp.split(" ");
                if (parts.length > 5) {
                    remoteAddress = parts[4] + ":" + parts[5];
                }
            }
            reports.add(new StatsReport("Conn-audio-1-0", "googCandidatePair", now, new StatsReport.Value[]{
                    new StatsReport.Value("googActiveConnection",
                            String.valueOf(iceConnectionState == IceConnectionState.CONNECTED)),
                    new StatsReport.Value("googLocalAddress", "127.0.0.1:9"),
                    new StatsReport.Value("googRemoteAddress", remoteAddress),
                    new StatsReport.Value("googTransportType", "udp")}));
            for (RtpSender sender : senders) {
                if (track == null || sender.track() == track) {
                    reports.add(ssrcReport(sender.track(), ssrcs.get(sender.track()) + "_send", "bytesSent", now));
                }
            }
            if (remoteStream != null) {
                List<MediaStreamTrack> remoteTracks = new ArrayList<>();
                remoteTracks.addAll(remoteStream.audioTracks);
                remoteTracks.addAll(remoteStream.videoTracks);
                for (MediaStreamTrack remoteTrack : remoteTracks) {
                    if (track == null || remoteTrack == track) {
                        reports.add(ssrcReport(remoteTrack, remoteTrack.id() + "_recv", "bytesReceived", now));
                    }
                }
            }
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    public synchronized void close() {
        if (signalingState == SignalingState.CLOSED) {
            return;
        }
        setSignalingState(SignalingState.CLOSED);
        iceConnectionState = IceConnectionState.CLOSED;
        observer.onIceConnectionChange(iceConnectionState);
        if (remoteStream != null) {
            remoteStream.dispose();
            remoteStream = null;
        }
    }

    // Closes, then disposes the local streams that were added, as the real one does.
    public synchronized void dispose() {
        close();
        for (MediaStream stream : localStreams) {
            stream.dispose();
        }
        localStreams.clear();
        senders.clear();
    }

    /**
     * Only the first track of this kind across all added streams counts. Extra tracks get a sender
     * and an ssrc but never appear in offers or answers, while the real engine signals every added
     * track.
     */
    private MediaStreamTrack localTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) && !stream.audioTracks.isEmpty()) {
                return stream.audioTracks.getFirst();
            }
            if (MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind) && !stream.videoTracks.isEmpty()) {
                return stream.videoTracks.getFirst();
            }
        }
        return null;
    }

    // Names the local track in a section that sends.
    private SdpText.Media withTrack(SdpText.Media media) {
        if (media.sends()) {
            MediaStreamTrack track = localTrack(media.kind);
            for (MediaStream stream : localStreams) {
                if (stream.audioTracks.contains(track) || stream.videoTracks.contains(track)) {
                    media.streamLabel = stream.label();
                }
            }
            media.trackId = track.id();
            media.ssrc = ssrcs.get(track);
        }
        return media;
    }

    // The signaling state after setting a description of this type, or null when not allowed now.
    private SignalingState nextState(boolean local, SessionDescription.Type type) {
        if (type == SessionDescription.Type.OFFER) {
            SignalingState haveOffer = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            return signalingState == SignalingState.STABLE || signalingState == haveOffer ? haveOffer : null;
        }
        SignalingState offered = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        SignalingState pranswer = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
        if (signalingState != offered && signalingState != pranswer) {
            return null;
        }
        return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : pranswer;
    }

    private void setSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void connectWhenReady() {
        // ICE reaches CONNECTED as soon as both descriptions exist, with no remote candidate and
        // no connectivity checks, and leaves that state only on close. The real engine connects
        // only after checks succeed.
        if (localDescription != null && remoteDescription != null && iceConnectionState == IceConnectionState.NEW) {
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceConnectionState);
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceConnectionState);
        }
    }

    /**
     * Each ssrc report carries only three values here, while real legacy ssrc reports hold many
     * more, such as packet counts and the codec name.
     */
    private static StatsReport ssrcReport(MediaStreamTrack track, String id, String bytesName, double now) {
        return new StatsReport("ssrc_" + id, "ssrc", now, new StatsReport.Value[]{
                new StatsReport.Value("googTrackId", track.id()),
                new StatsReport.Value("mediaType", track.kind()),
                new StatsReport.Value(bytesName, "0")});
    }
}
