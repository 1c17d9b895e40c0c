/*
 * Exercises ConversationActivity in its assistant ("ai") and direct-message ("dm") modes against
 * the stub server, and checks the three-part result of Api.sendDm. The screen is opened with the
 * type, peer jid and title extras it reads. The helpers type into the input, press send and search
 * the message list's texts.
 */
package online.evrania.tetekelly

import android.content.Intent
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import online.evrania.tetekelly.stub.StubServer

class ConversationTest : AppTest() {
    private fun open(type: String, peer: StubServer.Member? = null) = Robolectric.buildActivity(ConversationActivity::class.java,
        Intent(app, ConversationActivity::class.java).putExtra("type", type).putExtra("peer", peer?.jid).putExtra("title", peer?.name)).setup().get()

    private fun ConversationActivity.say(text: String) { findViewById<EditText>(R.id.input).setText(text); click(R.id.sendBtn) }
    /**
     * Rows without message text give null and are skipped.
     */
    private fun ConversationActivity.has(text: String) = list().texts(R.id.msgText).any { it?.contains(text) == true }

    @Test fun assistantRepliesToTextAndImagesAndKeepsTheHistory() {
        val me = member("Chipo"); signIn(me)
        val a = open("ai")
        a.say("How much are the packages?")
        // The stub answers a price question with the packages for the member's gender. "Silver $5"
        // is the ladies' Silver price.
        waitFor("prices") { a.has("Silver $5") }
        a.click(R.id.attachBtn)
        pick(a, png)
        // The stub's reply repeats the upload's byte count, which ties this reply to this png.
        waitFor("proof reply") { a.has("received your payment proof (${png.size} bytes)") }
        // The proof is kept by the stub but never approves the member.
        assertTrue(!me.approved && stub.proofs[me.phone]!!.single().contentEquals(png))
        // A second assistant screen must show the same messages, so the history outlives the
        // activity.
        assertEquals(a.list().texts(R.id.msgText), open("ai").list().texts(R.id.msgText))
        assertTrue(open("ai").list().rows().any { it.findViewById<View>(R.id.msgImage).visibility == View.VISIBLE })
    }

    @Test fun directMessagesNeedAPackageThenReachThePeerBothWays() {
        val me = member("Rudo"); val peer = member("Farai", "male", approved = true); signIn(me)
        val a = open("dm", peer)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.callBtn).visibility)
        a.say("Hello")
        // The member is unapproved, so the stub refuses the DM with 402. The activity shows a pay
        // dialog carrying the server's message.
        waitFor("pay dialog") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "Connect with Farai" } == true }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("active package"))

        // Approval is set directly on the stub's member, since no route grants it.
        me.approved = true
        a.say("Hello")
        waitFor("sent") { a.has("Hello") }
        a.click(R.id.attachBtn)
        pick(a, png)
        // Checked from the peer's side through Api: the image arrived, and the only message that
        // is not fromMe carries the text.
        waitFor("image at peer") { Api.dmMessages(peer.phone, me.jid, 0).any { it.media != null } }
        assertEquals("Hello", Api.dmMessages(peer.phone, me.jid, 0).first { !it.fromMe }.text)
        // Sent as the peer through Api, so only the screen's polling can bring it in.
        Api.sendDm(peer.phone, peer.name, me.jid, "Hi back")
        waitFor("reply by polling") { a.has("Hi back") }
        assertEquals(1, a.list().rows().count { it.findViewById<View>(R.id.msgImage).visibility == View.VISIBLE })
        // Without the member, every route for this phone answers 404. The failed send must leave
        // the typed text in the input.
        stub.members.remove(me.phone); a.say("Still there?")
        waitFor("not sent") { ShadowToast.getTextOfLatestToast() == "Couldn't send" }
        assertEquals("Still there?", a.findViewById<EditText>(R.id.input).text.toString())
    }

    @Test fun sendDmHasThreeOutcomes() {
        val free = member("Tino"); val paid = member("Kuda", approved = true)
        val refused = Api.sendDm(free.phone, free.name, paid.jid, "hi")
        // The Triple reads as (sent, needs a package, message). An unpaid sender gets false, true
        // and the server's text.
        assertEquals(false to true, refused.first to refused.second)
        assertTrue(refused.third.contains("active package"))
        assertEquals(Triple(true, false, ""), Api.sendDm(paid.phone, paid.name, free.jid, "hi"))
        // An unknown jid gets a 404 from the stub, which the test expects as (false, false, "").
        assertEquals(Triple(false, false, ""), Api.sendDm(paid.phone, paid.name, "nobody@tetekelly", "hi"))
    }
}
