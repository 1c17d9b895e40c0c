/*
 * STAND-IN for the Android WebRTC library (package org.webrtc, as shipped in
 * io.getstream:stream-webrtc-android). That library runs a native media engine that cannot load
 * here, so this file is compiled into the build in its place, with only the members that
 * CallActivity calls, under the library's names. It carries no audio. It works from its inputs:
 * a local description carries a session id that this connection generated, a remote description
 * is accepted only when it carries one, a local candidate is reported once the local description
 * is set, and the connection reports CONNECTED once both descriptions and a remote candidate are
 * in. Like the library, it calls its observers from its own thread.
 */
package org.webrtc

import android.content.Context
import java.util.concurrent.Executors
import kotlin.random.Random

class MediaConstraints

class AudioSource

class AudioTrack(val id: String, val source: AudioSource)

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder { fun createInitializationOptions() = InitializationOptions() }
        companion object { @JvmStatic fun builder(context: Context) = Builder() }
    }

    class Builder { fun createPeerConnectionFactory() = PeerConnectionFactory() }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id, source)

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class IceConnectionState { NEW, CONNECTED, CLOSED }

    class IceServer private constructor()

    class RTCConfiguration(val iceServers: List<IceServer>)

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceConnectionChange(state: IceConnectionState)
    }

    private val engine = Executors.newSingleThreadExecutor()
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private val tracks = ArrayList<AudioTrack>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var remoteCandidates = 0
    private var state = IceConnectionState.NEW

    /** Runs on the engine's thread; a closed connection ignores every call, as the library's does. */
    private fun run(block: () -> Unit) { if (!engine.isShutdown) engine.execute(block) }

    private fun sessionOf(sdp: String) = Regex("(?m)^o=\\S+ (\\d+) ").find(sdp)?.groupValues?.get(1)?.toLongOrNull()

    private fun describe(type: SessionDescription.Type) = SessionDescription(type,
        "v=0\r\no=- $sessionId 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
            tracks.indices.joinToString("") { "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:$it\r\na=sendrecv\r\n" })

    fun addTrack(track: AudioTrack, streamIds: List<String>) = run { tracks.add(track) }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        run { observer.onCreateSuccess(describe(SessionDescription.Type.OFFER)) }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = run {
        if (remote?.type == SessionDescription.Type.OFFER) observer.onCreateSuccess(describe(SessionDescription.Type.ANSWER))
        else observer.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer")
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = run {
        if (sessionOf(sdp.description) != sessionId) { observer.onSetFailure("Not a description of this connection"); return@run }
        local = sdp
        observer.onSetSuccess()
        this.observer.onIceCandidate(IceCandidate("0", 0,
            "candidate:1 1 udp 2122260223 127.0.0.1 ${10000 + sessionId % 50000} typ host"))
        checkConnected()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = run {
        if (sessionOf(sdp.description) == null) { observer.onSetFailure("SessionDescription is malformed"); return@run }
        remote = sdp
        observer.onSetSuccess()
        checkConnected()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (!candidate.sdp.startsWith("candidate:")) return false
        run { remoteCandidates++; checkConnected() }
        return true
    }

    private fun checkConnected() {
        if (local != null && remote != null && remoteCandidates > 0 && state == IceConnectionState.NEW) {
            state = IceConnectionState.CONNECTED
            observer.onIceConnectionChange(state)
        }
    }

    fun close() = run {
        state = IceConnectionState.CLOSED
        observer.onIceConnectionChange(state)
        engine.shutdown()
    }
}
