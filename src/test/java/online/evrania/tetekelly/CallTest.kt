/*
 * Drives calls end to end against the stub relay: the test plays the other phone through its own
 * socket, while the call screen runs on the main looper. The tests cover listing peers in the
 * calls tab, an outgoing call that connects and then hangs up, and an incoming call that rings and
 * is answered from its notification. They also cover declining from the notification or the
 * screen, and each way a callee can refuse. A short fixed SDP serves as every offer and answer,
 * and ringing is judged by the vibrator.
 */
package online.evrania.tetekelly

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import online.evrania.tetekelly.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CallTest : AppTest() {
    private val sdp = "v=0\r\no=- 4242 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val ringing get() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating

    /**
     * Opens the call screen for peer, by default as an outgoing call, which sends the offer at
     * once.
     */
    private fun call(peer: StubServer.Member, extras: Intent.() -> Unit = { putExtra("incoming", false) }) =
        Robolectric.buildActivity(CallActivity::class.java, Intent(app, CallActivity::class.java)
            .putExtra("peer", peer.jid).putExtra("peerName", peer.name).apply(extras)).setup().get()

    private fun CallActivity.shows(status: String) = waitFor(status) { findViewById<TextView>(R.id.callStatus).text == status }

    /** [me] signed in with its socket registered, and [caller]'s phone calling it. */
    private fun ringing(me: StubServer.Member, caller: Phone): Notification {
        signIn(me); CallSignal.ensure(app)
        // Waits until the relay has registered this device's socket, so the caller's call message
        // has a registered socket to reach.
        waitFor("socket") { stub.sockets.containsKey(me.jid) }
        caller.send("type" to "call", "to" to me.jid, "fromName" to caller.m.name, "offer" to sdp)
        // Notification id 888 is the incoming-call notification that the decline receiver and the
        // call screen cancel.
        waitFor("notification and ringing") { shadowOf(nm).getNotification(888) != null && ringing }
        return shadowOf(nm).getNotification(888)
    }

    @Test fun callsTabListsPeersAndCallsOne() {
        val me = member("Rudo"); val peer = member("Farai", "male", approved = true); signIn(me)
        val empty = Robolectric.buildActivity(CallsActivity::class.java).setup().get()
        waitFor("empty") { empty.findViewById<View>(R.id.empty).visibility == View.VISIBLE }
        // After the peer messages the user, a freshly opened calls screen lists it.
        Api.sendDm(peer.phone, peer.name, me.jid, "Call me")
        val a = Robolectric.buildActivity(CallsActivity::class.java).setup().get()
        waitFor("peer") { a.list().texts(R.id.title) == listOf("Farai") }
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty).visibility)
        a.list().rows()[0].performClick()
        // Skips any other started activities to find the call screen.
        val i = generateSequence { shadowOf(a).nextStartedActivity }.first { it.component?.className == CallActivity::class.java.name }
        assertEquals(peer.jid, i.getStringExtra("peer"))
        assertFalse(i.getBooleanExtra("incoming", true))
    }

    @Test fun outgoingCallConnectsAndHangsUp() {
        val me = member("Rudo"); val peer = Phone(member("Farai")); signIn(me)
        val a = call(peer.m)
        val offer = peer.next("call")
        assertEquals(listOf(me.jid, "Rudo"), listOf(offer.getString("from"), offer.getString("fromName")))
        peer.send("type" to "answer", "to" to me.jid, "answer" to sdp)
        // The user's ICE candidate reaches the peer only after the answer, since the call screen
        // holds candidates until then.
        assertTrue(peer.next("ice").getString("candidate").startsWith("candidate:"))
        peer.send("type" to "ice", "to" to me.jid, "sdpMid" to "0", "sdpMLineIndex" to 0, "candidate" to "candidate:1 1 udp 1 127.0.0.1 9 typ host")
        a.shows("Connected")
        a.click(R.id.hangupBtn)
        assertEquals(me.jid, peer.next("hangup").getString("from"))
        waitFor("closed") { a.isFinishing }
        // Ending the call gave up the signal listener.
        assertNull(CallSignal.activeCall)
        // Reopening the same intent dials again, and destroying that screen mid-call still sends a
        // hangup.
        val left = Robolectric.buildActivity(CallActivity::class.java, a.intent).setup()
        peer.next("call"); left.pause().stop().destroy()
        assertEquals(me.jid, peer.next("hangup").getString("from"))
    }

    @Test fun incomingCallRingsIsAnsweredAndEndsWhenTheCallerHangsUp() {
        val me = member("Rudo"); val peer = Phone(member("Farai"))
        val n = ringing(me, peer)
        assertEquals("Farai is calling you...", n.extras.getString(Notification.EXTRA_TEXT))
        // The second action starts the call screen; opening it answers at once, stops the ringing
        // and removes the notification.
        val a = Robolectric.buildActivity(CallActivity::class.java, shadowOf(n.actions[1].actionIntent).savedIntent).setup().get()
        assertFalse(ringing)
        assertNull(shadowOf(nm).getNotification(888))
        assertTrue(peer.next("answer").getString("answer").contains("o=- "))
        peer.next("ice")
        peer.send("type" to "ice", "to" to me.jid, "sdpMid" to "0", "sdpMLineIndex" to 0, "candidate" to "candidate:1 1 udp 1 127.0.0.1 9 typ host")
        a.shows("Connected")
        peer.send("type" to "hangup", "to" to me.jid)
        a.shows("Call ended")
        waitFor("closed") { a.isFinishing }
    }

    @Test fun declineFromTheNotification() {
        val me = member("Rudo"); val peer = Phone(member("Farai"))
        // The first action is Decline, handled without opening the screen.
        ringing(me, peer).actions[0].actionIntent.send()
        waitFor("declined") { shadowOf(nm).getNotification(888) == null }
        assertEquals("declined", peer.next("reject").getString("reason"))
        assertFalse(ringing)
    }

    @Test fun declineOnTheCallScreen() {
        val me = member("Rudo"); val peer = Phone(member("Farai"))
        // The full-screen intent opens the screen in its ringing state, with Answer shown and the
        // phone still ringing.
        val a = Robolectric.buildActivity(CallActivity::class.java, shadowOf(ringing(me, peer).fullScreenIntent).savedIntent).setup().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.answerBtn).visibility)
        assertTrue(ringing && shadowOf(nm).getNotification(888) != null)
        a.click(R.id.declineBtn)
        assertEquals("declined", peer.next("reject").getString("reason"))
        a.shows("Call declined")
        assertFalse(ringing || shadowOf(nm).getNotification(888) != null)
    }

    @Test fun callerSeesBusyDeclinedAndUnavailable() {
        val me = member("Rudo"); signIn(me)
        val busy = Phone(member("Farai"))
        val a = call(busy.m)
        // A busy reason gives the busy status; any other reason reads as declined.
        busy.next("call"); busy.send("type" to "reject", "to" to me.jid, "reason" to "busy")
        a.shows("Farai is busy")
        val b = call(busy.m)
        busy.next("call"); busy.send("type" to "reject", "to" to me.jid, "reason" to "declined")
        b.shows("Call declined")
        // A member with no socket on the relay is reported unavailable.
        call(member("Tino")).shows("Tino is unavailable")
    }
}
