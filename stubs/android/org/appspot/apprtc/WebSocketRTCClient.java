// Stand-in for the AppRTC demo's WebSocketRTCClient: only the members this app calls; rooms live in this process, so two clients joining one room id reach each other.
package org.appspot.apprtc;

import org.appspot.apprtc.util.LooperExecutor;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSocketRTCClient implements AppRTCClient {
    private static final Map<String, Room> rooms = new HashMap<>();

    private final SignalingEvents events;
    private final LooperExecutor executor;
    private RoomConnectionParameters connectionParameters;
    private Room room;

    /** The first to join opens the call; the room keeps its offer and candidates for the second. */
    private static class Room {
        WebSocketRTCClient initiator;
        WebSocketRTCClient joiner;
        SessionDescription offerSdp;
        final List<IceCandidate> iceCandidates = new ArrayList<>();

        WebSocketRTCClient peerOf(WebSocketRTCClient client) {
            return client == initiator ? joiner : initiator;
        }
    }

    public WebSocketRTCClient(SignalingEvents events, LooperExecutor executor) {
        this.events = events;
        this.executor = executor;
    }

    @Override
    public void connectToRoom(RoomConnectionParameters connectionParameters) {
        // The room URL is never used: the AppRTC class asks the room server over HTTP for the room
        // state, ICE servers and WebSocket URL, while this stub only looks the room id up in the
        // in-process map.
        executor.execute(() -> {
            this.connectionParameters = connectionParameters;
            Room existing = rooms.get(connectionParameters.roomId);
            if (connectionParameters.loopback || existing == null) {
                room = new Room();
                room.initiator = this;
                if (connectionParameters.loopback) {
                    room.joiner = this;
                } else {
                    rooms.put(connectionParameters.roomId, room);
                }
                events.onConnectedToRoom(new SignalingParameters(true, null, null));
            } else if (existing.joiner == null) {
                room = existing;
                room.joiner = this;
                events.onConnectedToRoom(new SignalingParameters(false, room.offerSdp, new ArrayList<>(room.iceCandidates)));
            } else {
                events.onChannelError("Room is full: " + connectionParameters.roomId);
            }
        });
    }

    /** In loopback the offer comes back as the answer. */
    @Override
    public void sendOfferSdp(SessionDescription sdp) {
        executor.execute(() -> {
            if (room == null) return;
            if (connectionParameters.loopback) {
                events.onRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, sdp.description));
                return;
            }
            room.offerSdp = sdp;
            WebSocketRTCClient peer = room.peerOf(this);
            if (peer != null) peer.events.onRemoteDescription(sdp);
        });
    }

    @Override
    public void sendAnswerSdp(SessionDescription sdp) {
        executor.execute(() -> {
            WebSocketRTCClient peer = room == null ? null : room.peerOf(this);
            if (peer != null && peer != this) peer.events.onRemoteDescription(sdp);
        });
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        executor.execute(() -> {
            if (room == null) return;
            WebSocketRTCClient peer = room.peerOf(this);
            if (peer != null) {
                peer.events.onRemoteIceCandidate(candidate);
            } else {
                room.iceCandidates.add(candidate);
            }
        });
    }

    @Override
    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
        executor.execute(() -> {
            if (room == null) return;
            WebSocketRTCClient peer = room.peerOf(this);
            if (peer != null) {
                peer.events.onRemoteIceCandidatesRemoved(candidates);
            } else {
                room.iceCandidates.removeAll(Arrays.asList(candidates));
            }
        });
    }

    /** Leaving ends the room's call: the peer is told the channel closed. */
    @Override
    public void disconnectFromRoom() {
        executor.execute(() -> {
            if (room == null) return;
            rooms.remove(connectionParameters.roomId, room);
            WebSocketRTCClient peer = room.peerOf(this);
            room.initiator = null;
            room.joiner = null;
            room = null;
            if (peer != null && peer != this) peer.events.onChannelClose();
        });
    }
}
