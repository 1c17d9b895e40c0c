/*
 * Voice call screen. Outgoing (incoming=false) it sends the offer at once; incoming it offers
 * Answer and Decline (auto_answer answers at once) for the offer waiting in CallSignal.pendingOffer,
 * and the phone rings until the call is answered, declined or ends. Leaving the screen mid-call
 * hangs up.
 * While open it is CallSignal.activeCall, so every call message of the socket comes here. The
 * caller holds its ICE candidates until the answer arrives, because the callee has no connection
 * to give them to before it answers. A hang-up, a reject or an unavailable peer ends the call with
 * a readable status, then the screen closes.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.app.NotificationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class CallActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    private var peer = ""
    private var peerName = ""
    private var pc: PeerConnection? = null
    private var answered = false
    private val heldCandidates = ArrayList<JSONObject>()
    private var ended = false
    private val onSignal: (JSONObject) -> Unit = { msg -> main.post { signal(msg) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        peer = intent.getStringExtra("peer") ?: ""
        peerName = intent.getStringExtra("peerName") ?: "Caller"
        findViewById<TextView>(R.id.peerName).text = peerName
        status = findViewById(R.id.callStatus)
        CallSignal.activeCall = onSignal
        CallSignal.ensure(this)
        findViewById<Button>(R.id.answerBtn).setOnClickListener { answer() }
        findViewById<Button>(R.id.declineBtn).setOnClickListener {
            CallSignal.send(JSONObject().put("type", "reject").put("to", peer).put("reason", "declined"))
            end("Call declined")
        }
        findViewById<Button>(R.id.hangupBtn).setOnClickListener {
            CallSignal.send(JSONObject().put("type", "hangup").put("to", peer))
            end("Call ended")
        }
        if (!intent.getBooleanExtra("incoming", false)) call()
        else if (intent.getBooleanExtra("auto_answer", false)) answer()
        else { status.text = "Incoming call…"; show(R.id.answerBtn, R.id.declineBtn) }
    }

    override fun onDestroy() {
        // A connection still open means a call under way: tell the peer, as Hang up does.
        if (pc != null) CallSignal.send(JSONObject().put("type", "hangup").put("to", peer))
        release(); super.onDestroy()
    }

    /** Stops the ringing and removes the incoming-call notification. */
    private fun silence() {
        CallSignal.stopRinging()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(888)
    }

    /** Stops taking call messages and closes the connection. */
    private fun release() {
        if (CallSignal.activeCall === onSignal) CallSignal.activeCall = null
        pc?.close(); pc = null
    }

    private fun show(vararg ids: Int) {
        for (id in listOf(R.id.answerBtn, R.id.declineBtn, R.id.hangupBtn))
            findViewById<View>(id).visibility = if (id in ids) View.VISIBLE else View.GONE
    }

    private fun connection(): PeerConnection? {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(applicationContext)
            .createInitializationOptions())
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val conn = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                val ice = JSONObject().put("type", "ice").put("to", peer).put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp)
                main.post { if (answered) CallSignal.send(ice) else heldCandidates.add(ice) }
            }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                if (state == PeerConnection.IceConnectionState.CONNECTED) main.post { if (!ended) status.text = "Connected" }
            }
        }) ?: return null
        conn.addTrack(factory.createAudioTrack("audio0", factory.createAudioSource(MediaConstraints())), listOf("stream0"))
        return conn
    }

    /** Observes setting a remote description: [onSet] on success, the call ends on failure. */
    private fun remoteSet(onSet: () -> Unit) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() = onSet()
        override fun onCreateFailure(error: String) {}
        override fun onSetFailure(error: String) { main.post { end("Call failed") } }
    }

    /** Sets each description it sees created as the local one, then hands it to [then] on the main thread. */
    private fun localDescription(conn: PeerConnection, then: (SessionDescription) -> Unit) = object : SdpObserver {
        private var created: SessionDescription? = null
        override fun onCreateSuccess(sdp: SessionDescription) { created = sdp; conn.setLocalDescription(this, sdp) }
        override fun onSetSuccess() { created?.let { d -> main.post { then(d) } } }
        override fun onCreateFailure(error: String) { main.post { end("Call failed") } }
        override fun onSetFailure(error: String) { main.post { end("Call failed") } }
    }

    private fun call() {
        status.text = "Calling…"; show(R.id.hangupBtn)
        val conn = connection() ?: return end("Call failed")
        pc = conn
        conn.createOffer(localDescription(conn) { offer ->
            CallSignal.send(JSONObject().put("type", "call").put("to", peer)
                .put("fromName", Store.name(this)).put("offer", offer.description))
        }, MediaConstraints())
    }

    private fun answer() {
        silence()
        val offer = CallSignal.pendingOffer?.takeIf { it.optString("from") == peer }?.optString("offer")
        CallSignal.pendingOffer = null
        if (offer.isNullOrBlank()) return end("Call ended")
        status.text = "Connecting…"; show(R.id.hangupBtn)
        val conn = connection() ?: return end("Call failed")
        pc = conn; answered = true
        conn.setRemoteDescription(remoteSet {
            conn.createAnswer(localDescription(conn) { answer ->
                CallSignal.send(JSONObject().put("type", "answer").put("to", peer).put("answer", answer.description))
            }, MediaConstraints())
        }, SessionDescription(SessionDescription.Type.OFFER, offer))
    }

    private fun signal(msg: JSONObject) {
        if (ended) return
        val conn = pc
        when (msg.optString("type")) {
            "answer" -> if (conn != null) {
                answered = true
                status.text = "Connecting…"
                conn.setRemoteDescription(remoteSet {}, SessionDescription(SessionDescription.Type.ANSWER, msg.optString("answer")))
                heldCandidates.forEach { CallSignal.send(it) }
                heldCandidates.clear()
            }
            "ice" -> conn?.addIceCandidate(IceCandidate(msg.optString("sdpMid"),
                msg.optInt("sdpMLineIndex"), msg.optString("candidate")))
            "hangup" -> end("Call ended")
            "reject" -> end(if (msg.optString("reason") == "busy") "$peerName is busy" else "Call declined")
            "unavailable" -> end("$peerName is unavailable")
        }
    }

    private fun end(text: String) {
        if (ended) return
        ended = true
        silence()
        status.text = text
        show()
        release()
        main.postDelayed({ finish() }, 2000)
    }
}
