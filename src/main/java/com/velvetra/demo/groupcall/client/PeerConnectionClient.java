/*
 * Sets up the WebRTC peer connections of a call and carries each through offer or answer, ICE and
 * teardown. The caller first runs createPeerConnectionFactory, then createPeer and the helper's
 * createPeerConnection, then drives signalling with createOffer or createAnswer. Each local
 * description is rewritten by mungeLocalSdp (codec order, bitrate fmtp params), set, and only then
 * reported through PeerConnectionEvents. setRemoteDescription and addRemoteIceCandidate feed in
 * the other side's data, and remote candidates wait in a queue until the remote description is
 * set. All helpers share the outer factory, context, parameters and audio/video enable flags.
 */
package com.velvetra.demo.groupcall.client;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velvetra.webrtcpeer.rtc_peer.PeerConnectionParameters;
import com.velvetra.webrtcpeer.rtc_peer.SignalingParameters;
import com.velvetra.webrtcpeer.rtc_peer.StreamMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Builds the peer connections of a call from one PeerConnectionFactory: one helper per peer.
 * Everything runs on the caller's thread, except stats polling, which runs on a timer.
 */
public class PeerConnectionClient {
    private static final String TAG = PeerConnectionClient.class.getSimpleName();
    /**
     * Fixed ids for the local stream and its audio and video tracks; every helper uses these same
     * ids.
     */
    private static final String STREAM_ID = "ARDAMS";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";

    /**
     * The one client for the process. Its factory, context and parameters are replaced on each
     * createPeerConnectionFactory call.
     */
    private static PeerConnectionClient instance;

    /**
     * Helpers read these three in createPeerConnection and when building SDP, so
     * createPeerConnectionFactory must run before any helper connects.
     */
    private Context context;
    private PeerConnectionParameters params;
    private PeerConnectionFactory factory;
    // Every helper made and not yet disposed, so that close() can release them all.
    private final List<PeerConnectionHelper> helpers = new ArrayList<>();
    /**
     * Shared by all helpers. createPeerConnection starts new tracks with these values, and any
     * helper's setVideoEnabled or setAudioEnabled rewrites them for peers created later.
     */
    private boolean enableVideo = true;
    private boolean enableAudio = true;

    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still get the same object.
     */
    public static synchronized PeerConnectionClient getInstance() {
        if (instance == null) {
            instance = new PeerConnectionClient();
        }
        return instance;
    }

    private PeerConnectionClient() {
    }

    /**
     * Starts a call's media settings: local audio on, local video on when the call has video.
     */
    public void createPeerConnectionFactory(Context context, PeerConnectionParameters params,
                                            EglBase.Context eglContext) {
        this.context = context;
        this.params = params;
        // Reset on every call: audio always starts on, and video follows the call type, whatever
        // the previous call left behind.
        enableVideo = params.videoCallEnabled;
        enableAudio = true;
        PeerConnectionFactory.initializeAndroidGlobals(context, true);
        factory = new PeerConnectionFactory();
        // The same EGL context is passed for both the encoder and the decoder side.
        factory.setVideoHwAccelerationOptions(eglContext, eglContext);
    }

    /**
     * The helper is registered at once so close can release it. It has no PeerConnection until
     * createPeerConnection runs.
     */
    public PeerConnectionHelper createPeer(String id, PeerConnectionEvents events, StreamMode streamMode) {
        PeerConnectionHelper helper = new PeerConnectionHelper(id, events, streamMode);
        helpers.add(helper);
        return helper;
    }

    public boolean getEnableVideo() {
        return enableVideo;
    }

    public boolean getEnableAudio() {
        return enableAudio;
    }

    /**
     * Disposes every helper still open and the factory. The next call starts with
     * createPeerConnectionFactory again.
     */
    public void close() {
        // Iterates over a copy because dispose removes the helper from helpers; walking the live
        // list would throw ConcurrentModificationException.
        for (PeerConnectionHelper helper : new ArrayList<>(helpers)) {
            helper.dispose();
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }

    /**
     * One peer connection. SEND_ONLY and SEND_RECV send the local audio and, with a capturer, the
     * local video; RECV_ONLY and SEND_RECV ask to receive and show remote video on the remote
     * renderers.
     */
    public class PeerConnectionHelper {
        /**
         * Used only to tag log lines.
         */
        private final String id;
        private final PeerConnectionEvents events;
        private final StreamMode streamMode;
        private final PCObserver pcObserver = new PCObserver();
        // Read by the stats timer.
        private volatile PeerConnection peerConnection;
        /**
         * Set by createPeerConnection and read by onAddStream, which attaches every remote video
         * track to each of these.
         */
        private List<VideoRenderer.Callbacks> remoteRenders;
        private VideoCapturer videoCapturer;
        private SurfaceTextureHelper surfaceTextureHelper;
        private AudioSource audioSource;
        private VideoSource videoSource;
        private AudioTrack localAudioTrack;
        private VideoTrack localVideoTrack;
        /**
         * The sender carrying local video, found after addStream. setVideoMaxBitrate needs it and
         * does nothing while it is null.
         */
        private RtpSender localVideoSender;
        /**
         * Holds the munged description between creation and set-success, so that what gets
         * reported is exactly what was set.
         */
        private SessionDescription localSdp;
        // Remote candidates that came before the remote description; null once it is set.
        private List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
        private Timer statsTimer;

        /**
         * First step of the local chain: the created offer or answer is munged and set, and
         * localSetObserver then reports it. Failures at either step reach events through
         * SdpAdapter.
         */
        private final SdpObserver createObserver = new SdpAdapter() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                localSdp = new SessionDescription(sdp.type, mungeLocalSdp(sdp.description));
                peerConnection.setLocalDescription(localSetObserver, localSdp);
            }
        };

        private final SdpObserver localSetObserver = new SdpAdapter() {
            @Override
            public void onSetSuccess() {
                Log.d(TAG, id + ": local " + localSdp.type.canonicalForm() + " set");
                events.onLocalDescription(localSdp);
            }
        };

        private final SdpObserver remoteSetObserver = new SdpAdapter() {
            @Override
            public void onSetSuccess() {
                Log.d(TAG, id + ": remote description set");
                // Remote candidates can't be applied until a remote description exists, so they
                // are released only now.
                drainCandidates();
            }
        };

        /**
         * Package-private: helpers are made through createPeer, which also registers them.
         */
        PeerConnectionHelper(String id, PeerConnectionEvents events, StreamMode streamMode) {
            this.id = id;
            this.events = events;
            this.streamMode = streamMode;
        }

        public void createPeerConnection(EglBase.Context eglContext, VideoRenderer.Callbacks localRender,
                                         VideoRenderer.Callbacks remoteRender, VideoCapturer videoCapturer,
                                         SignalingParameters signalingParameters) {
            // Wraps a single remote renderer in a one-element list.
            createPeerConnection(eglContext, localRender, Collections.singletonList(remoteRender),
                    videoCapturer, signalingParameters);
        }

        /**
         * localRender may be null (nothing shows the local video); the capturer is used only when
         * this peer sends and the call has video.
         */
        public void createPeerConnection(EglBase.Context eglContext, VideoRenderer.Callbacks localRender,
                                         List<VideoRenderer.Callbacks> remoteRenders, VideoCapturer videoCapturer,
                                         SignalingParameters signalingParameters) {
            // Stored before the connection exists, because onAddStream may fire as soon as remote
            // media arrive.
            this.remoteRenders = remoteRenders;
            PeerConnection.RTCConfiguration rtcConfig =
                    new PeerConnection.RTCConfiguration(signalingParameters.iceServers);
            peerConnection = factory.createPeerConnection(rtcConfig, new MediaConstraints(), pcObserver);
            // A receive-only peer gets no local stream, tracks, capturer or sender. Remote media
            // still reach remoteRenders through onAddStream.
            if (streamMode == StreamMode.RECV_ONLY) {
                return;
            }
            MediaStream stream = factory.createLocalMediaStream(STREAM_ID);
            audioSource = factory.createAudioSource(new MediaConstraints());
            localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
            // Starts muted if the shared audio flag was turned off earlier.
            localAudioTrack.setEnabled(enableAudio);
            stream.addTrack(localAudioTrack);
            // Video is added only when the call has video and a capturer was given; otherwise the
            // stream carries audio alone.
            if (params.videoCallEnabled && videoCapturer != null) {
                this.videoCapturer = videoCapturer;
                // Capture frames go through a texture helper on a thread named "CaptureThread"
                // that shares the given EGL context.
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
                videoSource = factory.createVideoSource(videoCapturer.isScreencast());
                videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
                // Starts capture at the configured width, height and frame rate.
                videoCapturer.startCapture(params.videoWidth, params.videoHeight, params.videoFps);
                localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
                localVideoTrack.setEnabled(enableVideo);
                if (localRender != null) {
                    localVideoTrack.addRenderer(new VideoRenderer(localRender));
                }
                stream.addTrack(localVideoTrack);
            }
            peerConnection.addStream(stream);
            // Scans the senders created by addStream. If several carry video, the last one wins;
            // with no video track, localVideoSender stays null.
            for (RtpSender sender : peerConnection.getSenders()) {
                if (sender.track() != null && MediaStreamTrack.VIDEO_TRACK_KIND.equals(sender.track().kind())) {
                    localVideoSender = sender;
                }
            }
        }

        public void createOffer() {
            // createOffer and createAnswer share createObserver. Their receive constraints depend
            // only on streamMode and the call type.
            peerConnection.createOffer(createObserver, sdpConstraints());
        }

        public void createAnswer() {
            peerConnection.createAnswer(createObserver, sdpConstraints());
        }

        public void setRemoteDescription(SessionDescription sdp) {
            peerConnection.setRemoteDescription(remoteSetObserver, sdp);
        }

        public void addRemoteIceCandidate(IceCandidate candidate) {
            // A non-null queue means the remote description isn't set yet. For example, two
            // candidates that arrive early are held here and added in order by drainCandidates.
            if (queuedRemoteCandidates != null) {
                queuedRemoteCandidates.add(candidate);
            } else {
                peerConnection.addIceCandidate(candidate);
            }
        }

        public void removeRemoteIceCandidates(IceCandidate[] candidates) {
            // Once the queue is gone the connection removes them itself. Before that, queued
            // candidates whose sdp string equals a removed one are dropped, so they are never
            // applied.
            if (queuedRemoteCandidates == null) {
                peerConnection.removeIceCandidates(candidates);
                return;
            }
            for (IceCandidate removed : candidates) {
                for (Iterator<IceCandidate> it = queuedRemoteCandidates.iterator(); it.hasNext(); ) {
                    if (it.next().sdp.equals(removed.sdp)) {
                        it.remove();
                    }
                }
            }
        }

        public void setVideoEnabled(boolean enable) {
            // Writes the outer shared flag, so peers created later start with this setting too; it
            // changes only this helper's own track.
            enableVideo = enable;
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(enable);
            }
        }

        public void setAudioEnabled(boolean enable) {
            enableAudio = enable;
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(enable);
            }
        }

        /**
         * Caps the local video sender; null lifts the cap. Peers that send no video have nothing
         * to cap.
         */
        public void setVideoMaxBitrate(Integer maxBitrateKbps) {
            if (localVideoSender == null) {
                Log.w(TAG, id + ": no video sender, bitrate not set");
                return;
            }
            RtpParameters parameters = localVideoSender.getParameters();
            for (RtpParameters.Encoding encoding : parameters.encodings) {
                // Converts kbps to bps on every encoding: 800 becomes 800000, and null clears the
                // limit.
                encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * 1000;
            }
            // A false result is only logged, so the previous limits stay in force.
            if (!localVideoSender.setParameters(parameters)) {
                Log.e(TAG, id + ": RtpSender.setParameters failed");
            }
        }

        /**
         * While enabled, reports the stats every periodMs from a timer thread.
         */
        public void enableStatsEvents(boolean enable, int periodMs) {
            // Any running timer is cancelled first, so at most one polls per helper.
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }
            if (enable) {
                // A daemon timer, so it doesn't keep the process alive.
                statsTimer = new Timer(true);
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Reads the volatile field once, so the null check and getStats see the
                        // same object even if dispose nulls the field meanwhile.
                        PeerConnection pc = peerConnection;
                        if (pc != null && !pc.getStats(events::onPeerConnectionStatsReady, null)) {
                            Log.e(TAG, id + ": getStats() returned false");
                        }
                    }
                }, 0, periodMs);
            }
        }

        /**
         * Stops stats and capture, releases the peer connection and sources, then reports
         * onPeerConnectionClosed.
         */
        public void dispose() {
            // Stats stop first, so the timer doesn't poll a connection being torn down.
            enableStatsEvents(false, 0);
            // Removed before release, so a later close doesn't dispose this helper again.
            helpers.remove(this);
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            if (videoCapturer != null) {
                try {
                    // Capture stops before the capturer is disposed. An InterruptedException here
                    // is rethrown unchecked.
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            // Cleared so that the enable setters skip the tracks and setVideoMaxBitrate only logs.
            localAudioTrack = null;
            localVideoTrack = null;
            localVideoSender = null;
            // Reported even for a helper whose createPeerConnection never ran.
            events.onPeerConnectionClosed();
        }

        private MediaConstraints sdpConstraints() {
            // SEND_ONLY asks for nothing. The other modes ask for audio, and for video only when
            // the call has video; a receiving peer in an audio call gets
            // OfferToReceiveVideo=false.
            boolean receive = streamMode != StreamMode.SEND_ONLY;
            MediaConstraints constraints = new MediaConstraints();
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio",
                    Boolean.toString(receive)));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                    Boolean.toString(receive && params.videoCallEnabled)));
            return constraints;
        }

        private void drainCandidates() {
            // Returns at once after the first drain, so a second remote description changes
            // nothing here.
            if (queuedRemoteCandidates == null) {
                return;
            }
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            // Null from now on, so addRemoteIceCandidate passes candidates straight to the
            // connection.
            queuedRemoteCandidates = null;
        }

        /**
         * Successes do nothing by default; each observer overrides only the one it needs. Failures
         * are reported with a "createSDP" or "setSDP" prefix.
         */
        private class SdpAdapter implements SdpObserver {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onCreateFailure(String error) {
                events.onPeerConnectionError("createSDP error: " + error);
            }

            @Override
            public void onSetFailure(String error) {
                events.onPeerConnectionError("setSDP error: " + error);
            }
        }

        private class PCObserver implements PeerConnection.Observer {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState newState) {
                Log.d(TAG, id + ": signaling state " + newState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                Log.d(TAG, id + ": ICE connection state " + newState);
                // Only these three ICE states reach events; the others are just logged.
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected();
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    events.onPeerConnectionError("ICE connection failed.");
                }
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
                Log.d(TAG, id + ": ICE gathering state " + newState);
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                events.onIceCandidate(candidate);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
                events.onIceCandidatesRemoved(candidates);
            }

            @Override
            public void onAddStream(MediaStream stream) {
                // Each remote video track gets one VideoRenderer for each remote callback.
                for (VideoTrack track : stream.videoTracks) {
                    for (VideoRenderer.Callbacks render : remoteRenders) {
                        track.addRenderer(new VideoRenderer(render));
                    }
                }
            }
        }
    }

    // Puts the configured codecs first and adds the configured bitrates to their fmtp lines.
    private String mungeLocalSdp(String sdp) {
        // The audio codec is always moved to the front. Video is handled only for video calls.
        sdp = preferCodec(sdp, params.audioCodec, true);
        if (params.audioStartBitrate > 0) {
            // The audio start bitrate is in kbps and the parameter in bps: 32 becomes
            // maxaveragebitrate=32000.
            sdp = setCodecParams(sdp, params.audioCodec, "maxaveragebitrate=" + params.audioStartBitrate * 1000);
        }
        if (params.videoCallEnabled) {
            sdp = preferCodec(sdp, params.videoCodec, false);
            List<String> bitrates = new ArrayList<>();
            if (params.videoMinBitrate > 0) {
                bitrates.add("x-google-min-bitrate=" + params.videoMinBitrate);
            }
            if (params.videoStartBitrate > 0) {
                bitrates.add("x-google-start-bitrate=" + params.videoStartBitrate);
            }
            if (params.videoMaxBitrate > 0) {
                bitrates.add("x-google-max-bitrate=" + params.videoMaxBitrate);
            }
            if (!bitrates.isEmpty()) {
                // Only the bitrates above zero are joined. For example, min 100, start 0 and max
                // 1000 give "x-google-min-bitrate=100;x-google-max-bitrate=1000".
                sdp = setCodecParams(sdp, params.videoCodec, TextUtils.join(";", bitrates));
            }
        }
        return sdp;
    }

    private static Pattern rtpmapPattern(String codec) {
        // Matches "a=rtpmap:<payload> <codec>/<rate>[/...]" with the codec quoted and case
        // ignored. "a=rtpmap:111 opus/48000/2" with codec "opus" gives group 1 = "111".
        return Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)+$", Pattern.CASE_INSENSITIVE);
    }

    // Moves the codec's payload types to the front of the audio or video m-line.
    private static String preferCodec(String sdp, String codec, boolean audio) {
        // Works on CRLF-separated lines; the result is joined with CRLF plus a trailing CRLF.
        String[] lines = sdp.split("\r\n");
        String mediaPrefix = audio ? "m=audio " : "m=video ";
        Pattern rtpmap = rtpmapPattern(codec);
        int mLineIndex = -1;
        List<String> codecPayloads = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(mediaPrefix)) {
                // With several matching m-lines, the last one is rewritten. Payloads are collected
                // from rtpmap lines anywhere in the SDP.
                mLineIndex = i;
            } else {
                Matcher matcher = rtpmap.matcher(lines[i]);
                if (matcher.matches()) {
                    codecPayloads.add(matcher.group(1));
                }
            }
        }
        // With no such m-line or no payload for the codec, the SDP comes back unchanged.
        if (mLineIndex == -1 || codecPayloads.isEmpty()) {
            Log.w(TAG, "No " + mediaPrefix.trim() + " line with " + codec);
            return sdp;
        }
        // m=<media> <port> <proto> <payload types...>
        List<String> parts = Arrays.asList(lines[mLineIndex].split(" "));
        // Keeps media, port and protocol, then the codec's payloads, then the rest in their old
        // order. "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with payload 98 becomes "... SAVPF 98 96
        // 97".
        List<String> mLine = new ArrayList<>(parts.subList(0, 3));
        mLine.addAll(codecPayloads);
        for (String payload : parts.subList(3, parts.size())) {
            if (!codecPayloads.contains(payload)) {
                mLine.add(payload);
            }
        }
        lines[mLineIndex] = TextUtils.join(" ", mLine);
        return TextUtils.join("\r\n", lines) + "\r\n";
    }

    // Sets params ("a=1;b=2") on the fmtp line of the codec's first payload type, adding the line
    // if there is none.
    private static String setCodecParams(String sdp, String codec, String codecParams) {
        List<String> lines = new ArrayList<>(Arrays.asList(sdp.split("\r\n")));
        Pattern rtpmap = rtpmapPattern(codec);
        // Only the first rtpmap line for the codec is handled; the method returns after it.
        for (int i = 0; i < lines.size(); i++) {
            Matcher matcher = rtpmap.matcher(lines.get(i));
            if (!matcher.matches()) {
                continue;
            }
            String fmtp = "a=fmtp:" + matcher.group(1) + " ";
            // The fmtp line for that payload is looked for across the whole SDP.
            for (int j = 0; j < lines.size(); j++) {
                if (lines.get(j).startsWith(fmtp)) {
                    // Params of the same name already there (copied from an offer) are replaced.
                    List<String> merged = new ArrayList<>();
                    for (String param : lines.get(j).substring(fmtp.length()).split(";")) {
                        // Drops each old param whose name appears in the new ones. "a=fmtp:111
                        // minptime=10;maxaveragebitrate=20000" with "maxaveragebitrate=32000"
                        // becomes "a=fmtp:111 minptime=10;maxaveragebitrate=32000".
                        if (!(";" + codecParams).contains(";" + param.split("=")[0] + "=")) {
                            merged.add(param);
                        }
                    }
                    merged.add(codecParams);
                    lines.set(j, fmtp + TextUtils.join(";", merged));
                    return TextUtils.join("\r\n", lines) + "\r\n";
                }
            }
            // A new fmtp line goes right after the rtpmap line.
            lines.add(i + 1, fmtp + codecParams);
            return TextUtils.join("\r\n", lines) + "\r\n";
        }
        // Without an rtpmap for the codec, the SDP is returned untouched.
        Log.w(TAG, "No rtpmap for " + codec);
        return sdp;
    }
}
