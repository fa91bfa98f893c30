// Stand-in for the WebRTC media engine (native, can't run here): RtpParameters with its
// encodings.
package org.webrtc;

import java.util.LinkedList;

public class RtpParameters {
    public static class Encoding {
        public boolean active = true;
        // Null means no cap.
        public Integer maxBitrateBps;
    }

    public final LinkedList<Encoding> encodings = new LinkedList<>();
}
