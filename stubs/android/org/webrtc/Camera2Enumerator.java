// Stand-in for WebRTC's Camera2Enumerator: only the members this app calls; no camera is carried here, so Camera2 is never supported.
package org.webrtc;

public class Camera2Enumerator {

    public static boolean isSupported() {
        return false;
    }
}
