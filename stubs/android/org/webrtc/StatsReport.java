// Stand-in for WebRTC's StatsReport: only the type this app names; the app reads none of its members.
package org.webrtc;

public class StatsReport {
}
