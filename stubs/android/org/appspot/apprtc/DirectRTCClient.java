// Stand-in for the AppRTC demo's DirectRTCClient: only the members this app calls; an IP-like room id is a room like any other here.
package org.appspot.apprtc;

import org.appspot.apprtc.util.LooperExecutor;

import java.util.regex.Pattern;

public class DirectRTCClient extends WebSocketRTCClient {
    /** IPv4, IPv6 (bracketed or not) or localhost, with an optional port. */
    public static final Pattern IP_PATTERN = Pattern.compile(
            "^((\\d{1,3}\\.){3}\\d{1,3}|\\[[0-9a-fA-F:]+]|[0-9a-fA-F]{0,4}(:[0-9a-fA-F]{0,4}){2,7}|localhost)(:\\d+)?$");

    public DirectRTCClient(SignalingEvents events) {
        super(events, new LooperExecutor());
    }
}
