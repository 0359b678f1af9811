// Stand-in for WebRTC's PeerConnectionFactory: only the members this app calls (its Options).
package org.webrtc;

public class PeerConnectionFactory {

    public static class Options {
        public int networkIgnoreMask;
    }
}
