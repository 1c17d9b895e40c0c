/*
 * Tests GroupsActivity, which lists communities with their groups and joins and opens one, and
 * GroupChatActivity, which sends, polls and shows a member's profile. The group ids 11, 12 and 21
 * and their names come from the stub's data. The stub refuses reads and posts from members who
 * have not joined.
 */
package online.evrania.tetekelly

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class GroupsTest : AppTest() {
    @Test fun listsCommunitiesWithTheirGroupsThenJoinsAndOpens() {
        val me = member("Rudo", "female"); signIn(me)
        val a = Robolectric.buildActivity(GroupsActivity::class.java).setup().get()
        waitFor("groups") { a.list().adapter!!.itemCount > 0 }
        // Community and group rows are interleaved, and a group row has no community name, hence
        // the nulls. The stub leaves out groups whose gender differs from the member's.
        assertEquals(listOf("🏙  Harare", null, null, "🌄  Bulawayo", null), a.list().texts(R.id.communityName))
        assertEquals(listOf("Harare Singles", "Harare Ladies", "Bulawayo Meetups"), a.list().texts(R.id.groupName).filterNotNull())
        // Row 2 is the second Harare group, id 12. Its button joins and opens the chat, after
        // which the stub lists this member as the only one.
        a.list().rows()[2].findViewById<Button>(R.id.groupBtn).performClick()
        waitFor("chat") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(12, shadowOf(a).nextStartedActivity.getIntExtra("groupId", 0))
        assertEquals(listOf(me.jid), Api.groupMembers(12).map { it.jid })
    }

    @Test fun groupChatSendsPollsAndOpensAMembersProfile() {
        val me = member("Rudo"); val other = member("Kuda", "male"); signIn(me)
        // Both must join first, or the stub answers 403 to the post and to the screen's poll.
        Api.joinGroup(me.phone, me.name, 21); Api.joinGroup(other.phone, other.name, 21)
        Api.sendGroup(other.phone, other.name, 21, "Hi all")
        val a = Robolectric.buildActivity(GroupChatActivity::class.java, Intent(app, GroupChatActivity::class.java)
            .putExtra("groupId", 21).putExtra("groupName", "Bulawayo Meetups")).setup().get()
        waitFor("poll") { a.list().texts(R.id.msgSender).contains("Kuda") }
        assertEquals(listOf("Hi all"), a.list().texts(R.id.msgText))
        a.findViewById<EditText>(R.id.input).setText("Hello group"); a.click(R.id.sendBtn)
        waitFor("sent") { a.list().texts(R.id.msgText) == listOf("Hi all", "Hello group") }
        assertEquals("Hello group", Api.groupMessages(other.phone, 21, 0).last().text)
        // The click sits inside the condition, so it repeats until the member list has loaded and
        // its dialog appears.
        waitFor("members") { a.click(R.id.callBtn); ShadowAlertDialog.getLatestAlertDialog() != null }
        // The stub keeps group members in join order, so item 1 is Kuda, who joined second.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val p = started(a, MemberProfileActivity::class.java)
        assertEquals("Kuda", p.findViewById<TextView>(R.id.name).text)
        assertEquals("30 · Male", p.findViewById<TextView>(R.id.meta).text)
        // With the member gone, the send gets a 404; the typed text must stay for a retry.
        stub.members.remove(me.phone)
        a.findViewById<EditText>(R.id.input).setText("Still there?"); a.click(R.id.sendBtn)
        waitFor("not sent") { ShadowToast.getTextOfLatestToast() == "Couldn't send" }
        assertEquals("Still there?", a.findViewById<EditText>(R.id.input).text.toString())
    }
}
