/*
 * Tests the profile screens and the payment screen. MemberProfileActivity works from intent extras
 * alone. ProfileActivity and PaymentsActivity load from the stub server, and their failures are
 * provoked by removing the member from the stub.
 */
package online.evrania.tetekelly

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ProfileTest : AppTest() {
    @Test fun memberProfileShowsDetailsAndStartsMessageOrCall() {
        val a = Robolectric.buildActivity(MemberProfileActivity::class.java, Intent(app, MemberProfileActivity::class.java)
            .putExtra("jid", "263771@tetekelly").putExtra("name", "Farai").putExtra("gender", "male").putExtra("bio", "")).setup().get()
        // Only gender shows because no age extra is given; an empty bio shows the placeholder.
        assertEquals("Male", a.findViewById<TextView>(R.id.meta).text)
        assertEquals("No bio yet.", a.findViewById<TextView>(R.id.bio).text)
        a.click(R.id.msgBtn)
        val msg = shadowOf(a).nextStartedActivity
        assertEquals(listOf("dm", "263771@tetekelly", "Farai"), listOf("type", "peer", "title").map { msg.getStringExtra(it) })
        a.click(R.id.callBtn)
        val call = shadowOf(a).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        assertEquals("263771@tetekelly", call.getStringExtra("peer"))
        // The default passed here is true, so false proves the extra was set.
        assertFalse(call.getBooleanExtra("incoming", true))
    }

    @Test fun ownProfileSavesTheBioUploadsAPhotoAndShowsThePackage() {
        val me = member("Chipo"); signIn(me)
        // The bio is set on the server before the screen opens, so the loaded value must come from
        // there.
        Api.updateProfile(me.phone, me.name, me.gender, me.age, "Loves music")
        val a = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val status = a.findViewById<TextView>(R.id.status)
        waitFor("profile") { status.text.startsWith("Free member") }
        assertEquals("Loves music", a.findViewById<EditText>(R.id.bio).text.toString())
        assertEquals("30 · Female", a.findViewById<TextView>(R.id.meta).text)
        // With the member removed, the save gets a 404; the member is put back before the next
        // save.
        stub.members.remove(me.phone); a.click(R.id.saveBtn)
        waitFor("not saved") { ShadowToast.getTextOfLatestToast() == "Save failed" }
        stub.members[me.phone] = me
        a.findViewById<EditText>(R.id.bio).setText("New bio"); a.click(R.id.saveBtn)
        waitFor("saved") { me.bio == "New bio" && ShadowToast.getTextOfLatestToast() == "Saved" }
        a.click(R.id.changePhoto)
        pick(a, png)
        val photo = a.findViewById<ImageView>(R.id.photo)
        // The uploaded png is 48 pixels wide, so this width shows the picked image is displayed.
        waitFor("photo") { (photo.drawable as? BitmapDrawable)?.bitmap?.width == 48 }
        assertTrue(stub.media[me.photo]!!.contentEquals(png))
        // The initial letter is cleared once a photo shows.
        assertEquals("", a.findViewById<TextView>(R.id.photoInitial).text)
        // Approval is read when the screen loads, so only a new activity shows the active package.
        me.approved = true
        val again = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitFor("active") { again.findViewById<TextView>(R.id.status).text.startsWith("✓ Active package") }
    }

    @Test fun paymentsShowsDetailsCopiesTheNumberAndSendsProof() {
        val me = member("Rudo"); signIn(me)
        val a = Robolectric.buildActivity(PaymentsActivity::class.java).setup().get()
        waitFor("details") { a.findViewById<TextView>(R.id.ecoNumber).text == "0772345678" }
        assertEquals("Kelly Moyo", a.findViewById<TextView>(R.id.ecoName).text)
        // Prices are grouped under Ladies for the female packages and Men for the male ones, in
        // that order.
        assertEquals("Ladies:\n   • Silver — $5\n   • Gold — $10\nMen:\n   • Silver — $10\n   • Gold — $20",
            a.findViewById<TextView>(R.id.packages).text)
        a.click(R.id.copyBtn)
        assertEquals("0772345678", (a.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text)
        a.click(R.id.proofBtn)
        pick(a, png)
        waitFor("proof") { ShadowToast.getTextOfLatestToast()?.startsWith("Thank you Rudo") == true }
        // The proof is stored, but the member stays unapproved.
        assertTrue(!me.approved && stub.proofs[me.phone]!!.single().contentEquals(png))
        a.click(R.id.chatBtn)
        assertEquals("ai", shadowOf(a).nextStartedActivity.getStringExtra("type"))
    }
}
