/*
 * Checks the message and group list adapters by binding every row outside any screen. Message
 * bubbles pick their layout by whether the message is the user's own, and show the sender only in
 * group lists and only when a name is known. They hide empty text and show the image only for a
 * message with media. Group rows put the icon before a community's name, fall back to a default
 * icon, show the last message only for joined groups, and send a button tap to join and a row tap
 * to open.
 */
package online.evrania.tetekelly

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AdaptersTest : AppTest() {
    /**
     * Lays the adapter out in a real RecyclerView and returns each row, bound afresh.
     */
    private fun list(adapter: RecyclerView.Adapter<*>) =
        RecyclerView(app).apply { layoutManager = LinearLayoutManager(app); this.adapter = adapter }.rows()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test fun bubblesPickTheirLayoutAndShowSendersOnlyInGroups() {
        val msgs = mutableListOf(Msg("mine", true, senderName = "Me"), Msg("theirs", false, senderName = "Farai"),
            Msg("", false, senderName = "Kuda", media = "media/none"), Msg("anon", false))
        val group = list(MessageAdapter(msgs, true)); val dm = list(MessageAdapter(msgs))
        // The user's own bubble has no sender view at all in its layout.
        assertNull(group[0].findViewById<View>(R.id.msgSender))
        assertEquals("Farai", group[1].text(R.id.msgSender))
        // A message without a sender name hides the sender line even in a group.
        assertEquals(listOf(true, true, false), group.drop(1).map { it.shown(R.id.msgSender) })
        assertEquals(listOf(false, false, false), dm.drop(1).map { it.shown(R.id.msgSender) })
        assertEquals(listOf(true, true, false, true), group.map { it.shown(R.id.msgText) })
        assertEquals(listOf(false, false, true, false), group.map { it.shown(R.id.msgImage) })
    }

    @Test fun groupRowsOfferJoinOrOpenWithTheirSubtitle() {
        val done = ArrayList<String>()
        val rows = list(GroupAdapter(listOf(GroupRow(1, "Harare", "community", "", "🏙", 0, false, null, null),
            GroupRow(11, "Singles", "group", "", "", 1, false, "Rudo: hi", null),
            GroupRow(12, "Ladies", "group", "female", "🌸", 3, true, "Rudo: hi", null),
            GroupRow(13, "Gents", "group", "male", "⚽", 2, true, "", null)), { done.add("open ${it.id}") }, { done.add("join ${it.id}") }))
        assertEquals("🏙  Harare", rows[0].text(R.id.communityName))
        assertEquals(listOf("👥", "🌸", "⚽"), rows.drop(1).map { it.text(R.id.groupIcon) })
        // An unjoined group shows its member count even when it has a last message, and a count of
        // 1 gives the singular.
        assertEquals(listOf("1 member", "Rudo: hi", "2 members"), rows.drop(1).map { it.text(R.id.groupSub) })
        assertEquals(listOf("Join", "Open", "Open"), rows.drop(1).map { it.text(R.id.groupBtn) })
        // The button of an unjoined row joins it, while a tap on a joined row opens it.
        rows[1].findViewById<Button>(R.id.groupBtn).performClick(); rows[2].performClick()
        assertEquals(listOf("join 11", "open 12"), done)
    }
}
