// Stand-in for the AppRTC demo's PeerConnectionClient: only the members this app calls; it trades session descriptions and reports ICE connected once both are in place, carrying no media.
package org.appspot.apprtc;

import android.content.Context;
import android.os.Handler;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

import java.util.Random;

public class PeerConnectionClient {
    private static final PeerConnectionClient instance = new PeerConnectionClient();

    private PeerConnectionFactory.Options options;
    private PeerConnectionParameters parameters;
    private PeerConnectionEvents events;
    private Handler handler;
    private boolean open;
    private SessionDescription localSdp;
    private SessionDescription remoteSdp;
    private boolean iceConnected;

    public static PeerConnectionClient getInstance() {
        return instance;
    }

    /**
     * The options are kept but never applied here, whereas the AppRTC class hands them to the
     * PeerConnectionFactory it builds.
     */
    public void setPeerConnectionFactoryOptions(PeerConnectionFactory.Options options) {
        this.options = options;
    }

    /**
     * No factory is built here, unlike the AppRTC class, which creates one on its own executor
     * thread; every event from this stub is posted to the main looper instead of that thread.
     */
    public void createPeerConnectionFactory(Context context, PeerConnectionParameters parameters, PeerConnectionEvents events) {
        this.parameters = parameters;
        this.events = events;
        handler = new Handler(context.getMainLooper());
    }

    /** The renderers and their context are not used: nothing is drawn. */
    public void createPeerConnection(Object renderEGLContext, Object localRender, Object remoteRender, AppRTCClient.SignalingParameters signalingParameters) {
        open = true;
        localSdp = null;
        remoteSdp = null;
        iceConnected = false;
    }

    /**
     * The offer is a made-up SDP text from sdp() rather than one from a real PeerConnection, and
     * onIceConnected fires once both descriptions are set, where WebRTC reports it only after a
     * candidate pair connects.
     */
    public void createOffer() {
        handler.post(() -> {
            if (!open) return;
            localSdp = new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass"));
            events.onLocalDescription(localSdp);
            checkIceConnected();
        });
    }

    public void createAnswer() {
        handler.post(() -> {
            if (!open) return;
            if (remoteSdp == null) {
                events.onPeerConnectionError("createSDP error: no remote offer to answer");
                return;
            }
            localSdp = new SessionDescription(SessionDescription.Type.ANSWER, sdp("active"));
            events.onLocalDescription(localSdp);
            checkIceConnected();
        });
    }

    public void setRemoteDescription(SessionDescription sdp) {
        handler.post(() -> {
            if (!open) return;
            remoteSdp = sdp;
            checkIceConnected();
        });
    }

    /** Candidates would lead the media path, which is not carried here. */
    public void addRemoteIceCandidate(IceCandidate candidate) {
    }

    public void removeRemoteIceCandidates(IceCandidate[] candidates) {
    }

    /** There is no media, so no statistics to report. */
    public void enableStatsEvents(boolean enable, int periodMs) {
    }

    /**
     * This method, startVideoSource and stopVideoSource do nothing here, whereas the AppRTC class
     * mutes or unmutes the local audio track and starts or stops the camera capturer.
     */
    public void setAudioEnabled(boolean enable) {
    }

    public void startVideoSource() {
    }

    public void stopVideoSource() {
    }

    public void close() {
        handler.removeCallbacksAndMessages(null);
        open = false;
        options = null;
        PeerConnectionEvents closed = events;
        handler.post(closed::onPeerConnectionClosed);
    }

    private void checkIceConnected() {
        if (!iceConnected && localSdp != null && remoteSdp != null) {
            iceConnected = true;
            events.onIceConnected();
        }
    }

    private String sdp(String setup) {
        String sdp = "v=0\r\no=- " + (new Random().nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=setup:" + setup + "\r\na=sendrecv\r\n"
                + "a=rtpmap:111 " + ("ISAC".equals(parameters.audioCodec) ? "ISAC/16000" : "opus/48000/2") + "\r\n";
        if (parameters.videoCallEnabled) {
            sdp += "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=setup:" + setup + "\r\na=sendrecv\r\n"
                    + "a=rtpmap:96 " + (parameters.videoCodec != null ? parameters.videoCodec : "VP8") + "/90000\r\n";
        }
        return sdp;
    }

    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled, loopback, tracing, useCamera2;
        public final int videoWidth, videoHeight, videoFps, videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration, captureToTexture;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing, aecDump, useOpenSLES, disableBuiltInAEC, disableBuiltInAGC, disableBuiltInNS, enableLevelControl;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing, boolean useCamera2,
                                        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, boolean captureToTexture, int audioStartBitrate,
                                        String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES,
                                        boolean disableBuiltInAEC, boolean disableBuiltInAGC, boolean disableBuiltInNS,
                                        boolean enableLevelControl) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.useCamera2 = useCamera2;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.captureToTexture = captureToTexture;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.enableLevelControl = enableLevelControl;
        }
    }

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
}
