/*
 * Tests CallSignal's WebSocket to the stub's /ws relay and the push path that feeds
 * CallSignal.handlePush. online signs in, calls CallSignal.ensure, and waits until the stub holds
 * a socket under the member's jid. The other party is driven through Phone. Notifications are
 * looked up by title, and the intents they open are read from their PendingIntents.
 */
package online.evrania.tetekelly

import android.app.Notification
import android.app.NotificationManager
import online.evrania.tetekelly.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

class SignalTest : AppTest() {
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun posted(title: String) = nm.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }
    private fun opens(title: String) = shadowOf(posted(title)!!.contentIntent).savedIntent
    private fun online(me: StubServer.Member) {
        signIn(me); CallSignal.ensure(app)
        waitFor("socket") { stub.sockets.containsKey(me.jid) }
    }

    @Test fun registersThenSendsWhatWasQueuedAndShowsAnnouncementAndUpdate() {
        stub.version.put("version", 2)
        try {
            val me = member("Rudo"); val peer = Phone(member("Farai"))
            // Sent before sign-in, when no socket exists yet. The peer receiving it afterwards
            // shows it was queued and sent after registering. The stub's relay fills in "from"
            // with the registered member's jid.
            CallSignal.send(JSONObject().put("type", "hangup").put("to", peer.m.jid))
            signIn(me); CallSignal.ensure(app)
            assertEquals(me.jid, peer.next("hangup").getString("from"))
            // On register the relay sends the announcement and a version_update, and these become
            // the two notifications.
            waitFor("notifications") { posted("Announcement 💚") != null && posted("Update Available 📲") != null }
            assertTrue(opens("Update Available 📲").getBooleanExtra("trigger_update", false))
            assertEquals(stub.url + "/download/tetekelly.apk", opens("Update Available 📲").getStringExtra("update_url"))
        } finally { stub.version.put("version", 1) }
    }

    @Test fun reconnectsAfterTheSocketDrops() {
        val me = member("Rudo"); online(me)
        val first = stub.sockets[me.jid]
        (CallSignal::class.java.getDeclaredField("ws").apply { isAccessible = true }.get(null) as okhttp3.WebSocket).cancel()
        waitFor("reconnected") { stub.sockets[me.jid].let { it != null && it !== first } }
    }

    @Test fun notifiesDirectGroupAndSystemMessages() {
        // Both members are approved, so the stub accepts the DM.
        val me = member("Rudo", approved = true); val peer = member("Farai", approved = true); online(me)
        Api.sendDm(peer.phone, peer.name, me.jid, "Are you free?")
        Api.joinGroup(me.phone, me.name, 11); Api.joinGroup(peer.phone, peer.name, 11)
        Api.sendGroup(peer.phone, peer.name, 11, "Meet at 6")
        // A notify payload handed straight to handlePush, as a push would deliver it.
        CallSignal.handlePush(app, JSONObject().put("type", "notify").put("title", "News").put("body", "New groups"))
        waitFor("notifications") { listOf("Farai", "Harare Singles", "News").all { posted(it) != null } }
        assertEquals(listOf(ConversationActivity::class.java.name, peer.jid), opens("Farai").let { listOf(it.component!!.className, it.getStringExtra("peer")) })
        assertEquals(11, opens("Harare Singles").getIntExtra("groupId", 0))
        assertEquals("Farai: Meet at 6", posted("Harare Singles")!!.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(ChatsActivity::class.java.name, opens("News").component!!.className)
    }

    @Test fun turnsASecondCallerAwayAsBusyAndClearsAMissedCall() {
        val me = member("Rudo"); val caller = Phone(member("Farai")); online(me)
        // Any non-null activeCall counts as a call in progress. A new call is then rejected as
        // busy, and no ringing notification 888 is posted.
        CallSignal.activeCall = {}
        caller.send("type" to "call", "to" to me.jid, "offer" to "o")
        assertEquals("busy", caller.next("reject").getString("reason"))
        assertNull(nm.getNotification(888))
        CallSignal.activeCall = null
        caller.send("type" to "call", "to" to me.jid, "offer" to "o")
        waitFor("ringing") { nm.getNotification(888) != null }
        // The caller hanging up while the phone rings must remove notification 888.
        caller.send("type" to "hangup", "to" to me.jid)
        waitFor("missed") { nm.getNotification(888) == null }
    }

    @Test fun pushReceiverRegistersTheEndpointAndHandsOnPayloads() {
        val me = member("Rudo"); signIn(me)
        val r = PushReceiver()
        stub.members.remove(me.phone)
        r.onNewEndpoint(app, PushEndpoint("https://push.example/up/1", null), "default")
        Thread.sleep(1000)  // the server refuses it; the same endpoint comes again
        // Once the member is back, the same endpoint is offered again, and now both the server and
        // Store must record it.
        stub.members[me.phone] = me
        r.onNewEndpoint(app, PushEndpoint("https://push.example/up/1", null), "default")
        waitFor("endpoint at the server") { me.pushEndpoint == "https://push.example/up/1" }
        waitFor("endpoint stored") { Store.pushEndpoint(app) == "https://push.example/up/1" }
        // A call payload arriving by push must ring with the caller's name and start
        // CallSignalService.
        r.onMessage(app, PushMessage("""{"type":"call","from":"9@tetekelly","fromName":"Farai","offer":"o"}""".toByteArray(), false), "default")
        assertEquals("Farai is calling you...", nm.getNotification(888).extras.getString(Notification.EXTRA_TEXT))
        assertEquals(CallSignalService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Unregistering clears the stored endpoint.
        r.onUnregistered(app, "default")
        assertEquals("", Store.pushEndpoint(app))
    }
}
