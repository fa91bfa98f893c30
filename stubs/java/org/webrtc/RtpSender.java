// Stand-in for the WebRTC media engine (native, can't run here): RtpSender. It keeps the
// parameters it is given; getParameters hands out a copy, as the real one does.
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;
    private final RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track) {
        this.track = track;
        parameters.encodings.add(new RtpParameters.Encoding());
    }

    public MediaStreamTrack track() {
        return track;
    }

    public synchronized RtpParameters getParameters() {
        RtpParameters copy = new RtpParameters();
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            RtpParameters.Encoding e = new RtpParameters.Encoding();
            e.active = encoding.active;
            e.maxBitrateBps = encoding.maxBitrateBps;
            copy.encodings.add(e);
        }
        return copy;
    }

    public synchronized boolean setParameters(RtpParameters newParameters) {
        if (newParameters.encodings.size() != parameters.encodings.size()) {
            return false;
        }
        for (int i = 0; i < parameters.encodings.size(); i++) {
            parameters.encodings.get(i).active = newParameters.encodings.get(i).active;
            parameters.encodings.get(i).maxBitrateBps = newParameters.encodings.get(i).maxBitrateBps;
        }
        return true;
    }
}
