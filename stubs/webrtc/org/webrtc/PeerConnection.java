/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. It carries no media, but
 * does the session work the call code depends on, on its own background thread:
 * - createOffer / createAnswer write a textual SDP with a random session id, one media section per
 *   kind (audio, video) with its direction from the local tracks and the peer's sections, and this
 *   connection's ICE credentials and fingerprint;
 * - setLocalDescription gathers host candidates from the network interfaces (GATHERING, then
 *   COMPLETE), after which getLocalDescription holds them, so no candidate trickles;
 * - setRemoteDescription checks the offer/answer order, reads the peer's sections and candidates,
 *   and reports onTrack for each section the peer sends on (a remote audio or video track);
 * - once both descriptions are set, ICE goes CHECKING and then CONNECTED (FAILED when the peer gave
 *   no candidate); close reports CLOSED.
 */
package org.webrtc;

import android.util.Log;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** One connection to a peer: session descriptions, ICE and the tracks sent and received. */
public class PeerConnection {
    /** ICE connectivity of the connection. */
    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    /** Progress of gathering local ICE candidates. */
    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    /** A STUN or TURN server. */
    public static class IceServer {
        /** The server's URLs, such as "stun:host:3478" or "turn:host:3478?transport=udp". */
        public final List<String> urls;
        /** The TURN user name, empty when none. */
        public final String username;
        /** The TURN password, empty when none. */
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        /** Starts building a server reached at [urls]. */
        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        /** Builder of an [IceServer]. */
        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = urls;
            }

            /** The TURN user name. */
            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            /** The TURN password. */
            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            /** Builds the server. */
            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /** Settings of a connection. */
    public static class RTCConfiguration {
        /** The STUN and TURN servers ICE may use. */
        public List<IceServer> iceServers;

        /** Settings using [iceServers]. */
        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** Events of a connection, delivered on its background thread. */
    public interface Observer {
        /** ICE connectivity changed. */
        void onIceConnectionChange(IceConnectionState newState);

        /** Candidate gathering progressed. */
        void onIceGatheringChange(IceGatheringState newState);

        /** The peer sends a track in a media section. */
        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    private static final String TAG = "PeerConnection";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] KINDS = {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND};
    /** How long the stand-in's connectivity checks take. */
    private static final long CHECK_DELAY_MS = 50;

    private final RTCConfiguration config;
    private final Observer observer;
    private final ScheduledExecutorService thread;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private final String fingerprint = randomFingerprint();
    private final int port = 49152 + RANDOM.nextInt(16384);
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final Map<String, RtpTransceiver> remoteTransceivers = new ConcurrentHashMap<>();

    // Written on the connection's thread only; volatile where read from other threads.
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean closed;
    private boolean haveLocalOffer;
    private boolean haveRemoteOffer;
    private int sdpVersion = 1;
    private List<Section> remoteSections = Collections.emptyList();
    private List<Candidate> localCandidates = Collections.emptyList();
    private List<Candidate> remoteCandidates = Collections.emptyList();
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
        thread = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread t = new Thread(runnable, "webrtc-signaling");
            t.setDaemon(true);
            return t;
        });
    }

    /** Creates an offer; the constraints OfferToReceiveAudio/Video ask to receive that kind. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (haveRemoteOffer) {
                sdpObserver.onCreateFailure("createOffer called while a remote offer is pending");
                return;
            }
            List<Section> sections = new ArrayList<>();
            for (String kind : KINDS) {
                RtpSender sender = sender(kind);
                String wanted = constraints == null ? null : constraints.find(offerToReceive(kind));
                boolean receive = wanted == null ? sender != null : Boolean.parseBoolean(wanted);
                if (sender == null && !receive) continue;
                sections.add(new Section(kind, String.valueOf(sections.size()), direction(sender != null, receive), sender));
            }
            if (sections.isEmpty()) {
                sdpObserver.onCreateFailure("nothing to offer: no track and no OfferToReceive constraint");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections, "actpass")));
        }, () -> sdpObserver.onCreateFailure("PeerConnection is closed"));
    }

    /** Creates the answer to the remote offer set before. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (!haveRemoteOffer) {
                sdpObserver.onCreateFailure("createAnswer called without a remote offer");
                return;
            }
            List<Section> sections = new ArrayList<>();
            for (Section remote : remoteSections) {
                RtpSender sender = sender(remote.kind);
                boolean send = sender != null && remote.receives();
                sections.add(new Section(remote.kind, remote.mid, direction(send, remote.sends()), send ? sender : null));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections, "active")));
        }, () -> sdpObserver.onCreateFailure("PeerConnection is closed"));
    }

    /** Applies a local offer or answer and gathers the local candidates into it. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String error = check(sdp);
            if (error == null && sdp.type == SessionDescription.Type.OFFER) {
                if (haveRemoteOffer) error = "a local offer while a remote offer is pending";
                else haveLocalOffer = true;
            } else if (error == null && sdp.type == SessionDescription.Type.ANSWER) {
                if (!haveRemoteOffer) error = "a local answer without a remote offer";
                else haveRemoteOffer = false;
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            gather();
            startChecksIfReady();
        }, () -> sdpObserver.onSetFailure("PeerConnection is closed"));
    }

    /** Applies the peer's offer or answer and reports the tracks the peer sends. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String error = check(sdp);
            List<Section> sections = error == null ? readSections(sdp.description) : null;
            if (error == null && sdp.type == SessionDescription.Type.OFFER) {
                if (haveLocalOffer) error = "a remote offer while a local offer is pending";
                else haveRemoteOffer = true;
            } else if (error == null && sdp.type == SessionDescription.Type.ANSWER) {
                if (!haveLocalOffer) error = "a remote answer without a local offer";
                else if (sections.size() > sectionCount(localDescription)) error = "the answer has more media sections than the offer";
                else haveLocalOffer = false;
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            remoteDescription = sdp;
            remoteSections = sections;
            remoteCandidates = readCandidates(sdp.description);
            for (Section section : sections) {
                if (!section.sends() || remoteTransceivers.containsKey(section.mid)) continue;
                String trackId = section.trackId != null ? section.trackId : randomToken(12);
                MediaStreamTrack track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(section.kind)
                        ? new VideoTrack(trackId) : new AudioTrack(trackId);
                RtpTransceiver transceiver = new RtpTransceiver(section.mid, new RtpReceiver(track));
                remoteTransceivers.put(section.mid, transceiver);
                observer.onTrack(transceiver);
            }
            sdpObserver.onSetSuccess();
            startChecksIfReady();
        }, () -> sdpObserver.onSetFailure("PeerConnection is closed"));
    }

    /** The applied local description, with its candidates once gathering is complete; null before. */
    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /** Sends [track] as part of the streams [streamIds]. */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (closed) throw new IllegalStateException("PeerConnection is closed");
        if (track == null || streamIds == null) throw new NullPointerException("no track or stream ids");
        RtpSender sender = new RtpSender(track, streamIds);
        senders.add(sender);
        return sender;
    }

    /** Delivers the connection's stats to [callback]: the candidate pair and its two candidates. */
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            if (!localCandidates.isEmpty() && !remoteCandidates.isEmpty()) {
                Candidate local = localCandidates.get(0);
                Candidate remote = remoteCandidates.get(0);
                stats.put("L" + local.foundation, local.stats(now, "local-candidate", "L"));
                stats.put("R" + remote.foundation, remote.stats(now, "remote-candidate", "R"));
                Map<String, Object> pair = new LinkedHashMap<>();
                pair.put("localCandidateId", "L" + local.foundation);
                pair.put("remoteCandidateId", "R" + remote.foundation);
                boolean connected = iceConnectionState == IceConnectionState.CONNECTED;
                pair.put("state", connected ? "succeeded" : iceConnectionState == IceConnectionState.FAILED ? "failed" : "in-progress");
                pair.put("nominated", connected);
                String id = "CP" + local.foundation + "_" + remote.foundation;
                stats.put(id, new RTCStats(now, "candidate-pair", id, pair));
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        }, () -> callback.onStatsDelivered(new RTCStatsReport(System.currentTimeMillis() * 1000, new LinkedHashMap<>())));
    }

    /** Ends the connection: ICE reports CLOSED and no later event is delivered. */
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        try {
            thread.execute(() -> setIceState(IceConnectionState.CLOSED));
        } catch (RejectedExecutionException ignored) {
            // Already shut down.
        }
        thread.shutdown();
    }

    /** Closes the connection and frees its tracks, sent and received. */
    public void dispose() {
        close();
        for (RtpSender sender : senders) sender.track().dispose();
        senders.clear();
        for (RtpTransceiver transceiver : remoteTransceivers.values()) transceiver.getReceiver().track().dispose();
    }

    // ----- the connection's thread -----

    /** Runs [task] on the connection's thread, or [whenClosed] at once if the connection is closed. */
    private void post(Runnable task, Runnable whenClosed) {
        Runnable guarded = () -> {
            if (closed) {
                whenClosed.run();
                return;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "PeerConnection task failed", e);
            }
        };
        try {
            thread.execute(guarded);
        } catch (RejectedExecutionException e) {
            whenClosed.run();
        }
    }

    private void setIceState(IceConnectionState state) {
        if (iceConnectionState == state) return;
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    /** Gathers host candidates once and writes them into the local description. */
    private void gather() {
        boolean first = iceGatheringState != IceGatheringState.COMPLETE;
        if (first) {
            iceGatheringState = IceGatheringState.GATHERING;
            observer.onIceGatheringChange(iceGatheringState);
            localCandidates = hostCandidates();
        }
        localDescription = new SessionDescription(localDescription.type, withCandidates(localDescription.description));
        if (first) {
            iceGatheringState = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(iceGatheringState);
        }
    }

    /** With both descriptions set and the offer answered, runs the connectivity checks. */
    private void startChecksIfReady() {
        if (closed || iceConnectionState != IceConnectionState.NEW) return;
        if (localDescription == null || remoteDescription == null || haveLocalOffer || haveRemoteOffer) return;
        if (iceGatheringState != IceGatheringState.COMPLETE) return;
        setIceState(IceConnectionState.CHECKING);
        boolean reachable = !remoteCandidates.isEmpty();
        thread.schedule(() -> {
            if (!closed) setIceState(reachable ? IceConnectionState.CONNECTED : IceConnectionState.FAILED);
        }, CHECK_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private RtpSender sender(String kind) {
        for (RtpSender sender : senders) {
            if (sender.track().kind().equals(kind) && !sender.track().isDisposed()) return sender;
        }
        return null;
    }

    // ----- SDP text -----

    private static String offerToReceive(String kind) {
        return MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
    }

    private static String direction(boolean send, boolean receive) {
        if (send) return receive ? "sendrecv" : "sendonly";
        return receive ? "recvonly" : "inactive";
    }

    /** Null when [sdp] looks like a session description, else what is wrong with it. */
    private static String check(SessionDescription sdp) {
        if (sdp == null || sdp.description == null) return "no session description";
        if (!sdp.description.startsWith("v=0")) return "not an SDP: it does not start with v=0";
        if (!sdp.description.contains("\nm=")) return "the SDP has no media section";
        if (sdp.type != SessionDescription.Type.OFFER && sdp.type != SessionDescription.Type.ANSWER) {
            return "unsupported description type " + sdp.type;
        }
        return null;
    }

    private static int sectionCount(SessionDescription sdp) {
        return sdp == null ? 0 : readSections(sdp.description).size();
    }

    /** The SDP text of [sections], without candidates. */
    private String write(List<Section> sections, String setup) {
        StringBuilder mids = new StringBuilder();
        List<String> streams = new ArrayList<>();
        for (Section section : sections) {
            mids.append(' ').append(section.mid);
            if (section.sender != null) {
                for (String stream : section.sender.streamIds) if (!streams.contains(stream)) streams.add(stream);
            }
        }
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(++sdpVersion).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("a=group:BUNDLE").append(mids).append("\r\n")
                .append("a=msid-semantic: WMS").append(streams.isEmpty() ? "" : " " + String.join(" ", streams)).append("\r\n");
        for (Section section : sections) {
            boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(section.kind);
            sdp.append("m=").append(section.kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111\r\n" : " 9 UDP/TLS/RTP/SAVPF 96 102\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                    .append("a=ice-pwd:").append(icePwd).append("\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:").append(setup).append("\r\n")
                    .append("a=mid:").append(section.mid).append("\r\n")
                    .append("a=").append(section.direction).append("\r\n")
                    .append("a=rtcp-mux\r\n");
            if (audio) {
                sdp.append("a=rtpmap:111 opus/48000/2\r\n")
                        .append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
            } else {
                sdp.append("a=rtpmap:96 VP8/90000\r\n")
                        .append("a=rtpmap:102 H264/90000\r\n")
                        .append("a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n");
            }
            if (section.sender != null) {
                String stream = section.sender.streamIds.isEmpty() ? "-" : section.sender.streamIds.get(0);
                sdp.append("a=msid:").append(stream).append(' ').append(section.sender.track().id()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    /** [text] with the local candidates at the end of each media section. */
    private String withCandidates(String text) {
        StringBuilder out = new StringBuilder();
        boolean inMedia = false;
        for (String line : text.split("\r?\n")) {
            if (line.isEmpty() || line.startsWith("a=candidate:") || line.equals("a=end-of-candidates")) continue;
            if (line.startsWith("m=")) {
                if (inMedia) appendCandidates(out);
                inMedia = true;
            }
            out.append(line).append("\r\n");
        }
        if (inMedia) appendCandidates(out);
        return out.toString();
    }

    private void appendCandidates(StringBuilder out) {
        for (Candidate candidate : localCandidates) out.append("a=").append(candidate.line()).append("\r\n");
        out.append("a=end-of-candidates\r\n");
    }

    /** One host candidate per IPv4 address of the interfaces that are up; the loopback address if none. */
    private List<Candidate> hostCandidates() {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) addresses.add(address);
                }
            }
        } catch (SocketException | RuntimeException e) {
            Log.w(TAG, "cannot list the network interfaces", e);
        }
        if (addresses.isEmpty()) addresses.add(InetAddress.getLoopbackAddress());
        List<Candidate> candidates = new ArrayList<>();
        for (int i = 0; i < addresses.size(); i++) {
            long priority = (126L << 24) | ((65535L - i) << 8) | 255;
            candidates.add(new Candidate(String.valueOf(i + 1), "udp", priority, addresses.get(i).getHostAddress(), port, "host"));
        }
        return candidates;
    }

    /** The media sections of [text] in order. */
    private static List<Section> readSections(String text) {
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String line : text.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                current = new Section(parts[0], String.valueOf(sections.size()), "sendrecv", null);
                if (parts.length > 1 && parts[1].equals("0")) current.direction = "inactive";
                sections.add(current);
            } else if (current != null && line.startsWith("a=mid:")) {
                current.mid = line.substring(6).trim();
            } else if (current != null && line.startsWith("a=msid:")) {
                String[] parts = line.substring(7).trim().split(" ");
                if (parts.length > 1) current.trackId = parts[1];
            } else if (current != null && !current.direction.equals("inactive")
                    && (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive"))) {
                current.direction = line.substring(2);
            }
        }
        return sections;
    }

    /** The distinct candidates of [text]. */
    private static List<Candidate> readCandidates(String text) {
        List<Candidate> candidates = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            if (!line.startsWith("a=candidate:")) continue;
            // candidate:<foundation> <component> <protocol> <priority> <address> <port> typ <type> ...
            String[] parts = line.substring(12).split(" ");
            if (parts.length < 8 || !parts[6].equals("typ")) continue;
            try {
                Candidate candidate = new Candidate(parts[0], parts[2].toLowerCase(), Long.parseLong(parts[3]), parts[4], Integer.parseInt(parts[5]), parts[7]);
                boolean known = false;
                for (Candidate c : candidates) known |= c.line().equals(candidate.line());
                if (!known) candidates.add(candidate);
            } catch (NumberFormatException ignored) {
                // A malformed candidate is skipped.
            }
        }
        return candidates;
    }

    private static String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return token.toString();
    }

    private static String randomFingerprint() {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            if (i > 0) hex.append(':');
            hex.append(String.format("%02X", RANDOM.nextInt(256)));
        }
        return hex.toString();
    }

    /** A media section: its kind, mid, direction and, for a local one, the sender of its track. */
    private static final class Section {
        final String kind;
        String mid;
        String direction;
        final RtpSender sender;
        String trackId;

        Section(String kind, String mid, String direction, RtpSender sender) {
            this.kind = kind;
            this.mid = mid;
            this.direction = direction;
            this.sender = sender;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    /** An ICE candidate. */
    private static final class Candidate {
        final String foundation;
        final String protocol;
        final long priority;
        final String address;
        final int port;
        final String type;

        Candidate(String foundation, String protocol, long priority, String address, int port, String type) {
            this.foundation = foundation;
            this.protocol = protocol;
            this.priority = priority;
            this.address = address;
            this.port = port;
            this.type = type;
        }

        String line() {
            return "candidate:" + foundation + " 1 " + protocol + " " + priority + " " + address + " " + port + " typ " + type + " generation 0";
        }

        RTCStats stats(long timestampUs, String statsType, String prefix) {
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("address", address);
            members.put("port", port);
            members.put("protocol", protocol);
            members.put("candidateType", type);
            members.put("priority", priority);
            return new RTCStats(timestampUs, statsType, prefix + foundation, members);
        }
    }
}
