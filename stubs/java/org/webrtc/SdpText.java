// Part of the WebRTC stand-in (native engine, can't run here): writes and reads the plain SDP
// text the stand-in PeerConnection exchanges. Only what the stand-in needs is read back: each
// m-section's kind, mid, direction, payload types, codec lines and the sending track's msid.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class SdpText {
    static final String SENDRECV = "sendrecv";
    static final String SENDONLY = "sendonly";
    static final String RECVONLY = "recvonly";
    static final String INACTIVE = "inactive";

    static class Media {
        final String kind;
        String mid;
        String direction = SENDRECV;
        List<String> payloads = new ArrayList<>();
        List<String> codecLines = new ArrayList<>();
        // Set only on a sending section.
        String streamLabel;
        String trackId;
        long ssrc;

        Media(String kind) {
            this.kind = kind;
        }

        boolean sends() {
            return SENDRECV.equals(direction) || SENDONLY.equals(direction);
        }

        boolean receives() {
            return SENDRECV.equals(direction) || RECVONLY.equals(direction);
        }
    }

    static String direction(boolean send, boolean receive) {
        if (send) {
            return receive ? SENDRECV : SENDONLY;
        }
        return receive ? RECVONLY : INACTIVE;
    }

    // The codecs the stand-in engine offers, in its order of preference.
    static Media offered(String kind) {
        Media media = new Media(kind);
        media.mid = kind;
        if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)) {
            // The real engine also offers audio payloads such as G722, PCMU, PCMA and
            // telephone-event.
            media.payloads.addAll(Arrays.asList("111", "103"));
            media.codecLines.add("a=rtpmap:111 opus/48000/2");
            media.codecLines.add("a=fmtp:111 minptime=10;useinbandfec=1");
            media.codecLines.add("a=rtpmap:103 ISAC/16000");
        } else {
            // The real engine pairs its video payloads with rtx, red and ulpfec payloads, none of
            // which are listed here.
            media.payloads.addAll(Arrays.asList("96", "98", "100"));
            media.codecLines.add("a=rtpmap:96 VP8/90000");
            media.codecLines.add("a=rtpmap:98 VP9/90000");
            media.codecLines.add("a=rtpmap:100 H264/90000");
            media.codecLines.add("a=fmtp:100 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f");
        }
        return media;
    }

    /**
     * This writes no a=fingerprint or a=extmap lines, both of which an offer from the real WebRTC
     * engine carries.
     */
    static String write(long sessionId, int version, String iceUfrag, String icePwd, String setup,
                        List<Media> sections) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(version).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        StringBuilder mids = new StringBuilder();
        StringBuilder labels = new StringBuilder();
        for (Media media : sections) {
            mids.append(' ').append(media.mid);
            if (media.streamLabel != null && labels.indexOf(" " + media.streamLabel) < 0) {
                labels.append(' ').append(media.streamLabel);
            }
        }
        if (!sections.isEmpty()) {
            sdp.append("a=group:BUNDLE").append(mids).append("\r\n");
        }
        sdp.append("a=msid-semantic: WMS").append(labels).append("\r\n");
        for (Media media : sections) {
            sdp.append("m=").append(media.kind).append(" 9 UDP/TLS/RTP/SAVPF");
            for (String payload : media.payloads) {
                sdp.append(' ').append(payload);
            }
            sdp.append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                    .append("a=ice-pwd:").append(icePwd).append("\r\n")
                    .append("a=setup:").append(setup).append("\r\n")
                    .append("a=mid:").append(media.mid).append("\r\n")
                    .append("a=").append(media.direction).append("\r\n")
                    .append("a=rtcp-mux\r\n");
            for (String line : media.codecLines) {
                sdp.append(line).append("\r\n");
            }
            if (media.trackId != null) {
                sdp.append("a=ssrc:").append(media.ssrc).append(" cname:").append(iceUfrag).append("\r\n")
                        .append("a=ssrc:").append(media.ssrc).append(" msid:").append(media.streamLabel)
                        .append(' ').append(media.trackId).append("\r\n");
            }
        }
        return sdp.toString();
    }

    static List<Media> parse(String sdp) {
        List<Media> sections = new ArrayList<>();
        Media media = null;
        // No line here reads the ICE credentials or the fingerprint, which the real engine
        // requires in a remote description.
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                media = new Media(parts[0]);
                media.mid = String.valueOf(sections.size());
                for (int i = 3; i < parts.length; i++) {
                    media.payloads.add(parts[i]);
                }
                sections.add(media);
            } else if (media == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                media.mid = line.substring("a=mid:".length());
            } else if (line.equals("a=" + SENDRECV) || line.equals("a=" + SENDONLY)
                    || line.equals("a=" + RECVONLY) || line.equals("a=" + INACTIVE)) {
                media.direction = line.substring(2);
            } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:")) {
                media.codecLines.add(line);
            } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                // a=ssrc:<ssrc> msid:<stream label> <track id>
                String[] parts = line.substring(line.indexOf(" msid:") + " msid:".length()).split(" ");
                media.streamLabel = parts[0];
                media.trackId = parts.length > 1 ? parts[1] : null;
            }
        }
        return sections;
    }

    private SdpText() {
    }
}
