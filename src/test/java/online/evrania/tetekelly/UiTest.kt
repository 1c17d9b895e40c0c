/*
 * Tests the bottom navigation on ChatsActivity and ImageLoader. For ImageLoader the test drives
 * the main looper by hand, so that a late result for an image a view no longer wants can be seen
 * being dropped.
 */
package online.evrania.tetekelly

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UiTest : AppTest() {
    @Test fun bottomNavHighlightsTheTabAndOpensTheOthers() {
        signIn(member("Rudo"))
        val a = Robolectric.buildActivity(ChatsActivity::class.java).setup().get()
        // Intents started during setup are drained, so the later checks only see starts caused by
        // the clicks.
        while (shadowOf(a).nextStartedActivity != null) continue
        fun colour(id: Int) = (a.findViewById<LinearLayout>(id).getChildAt(1) as TextView).currentTextColor
        // The current tab's label has the highlight colour and the Pay label the inactive one.
        assertEquals(listOf("#075E54", "#8696A0").map(Color::parseColor), listOf(colour(R.id.nav_chats), colour(R.id.nav_pay)))
        a.click(R.id.nav_chats)
        // Clicking the tab already shown starts nothing.
        assertNull(shadowOf(a).nextStartedActivity)
        for ((id, screen) in listOf(R.id.nav_groups to GroupsActivity::class.java, R.id.nav_calls to CallsActivity::class.java,
                                    R.id.nav_pay to PaymentsActivity::class.java, R.id.nav_profile to ProfileActivity::class.java)) {
            a.click(id)
            assertEquals(screen.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
    }

    @Test fun imageLoaderShowsTheFallbackThenOnlyTheImageTheViewStillWaitsFor() {
        // A 16-pixel image, so the view's bitmap width, 16 or 48, tells which of the two images it
        // holds.
        val small = ByteArrayOutputStream().also { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        stub.media["media/ui-a"] = png; stub.media["media/ui-b"] = small.toByteArray()
        val iv = ImageView(app)
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        ImageLoader.load(iv, "media/ui-a", R.drawable.ic_tab_pay)
        // The fallback appears at once, before any download.
        assertEquals(R.drawable.ic_tab_pay, shadowOf(iv.drawable).createdFromResId)
        val end = System.currentTimeMillis() + 10_000
        // Waits until the first download has posted its result to the main looper, without running
        // it yet.
        while (main.isIdle && System.currentTimeMillis() < end) Thread.sleep(5)
        // The view is given a new image before the stale result for ui-a runs.
        ImageLoader.load(iv, "media/ui-b", 0)
        main.idle()
        // Running the stale result must not put ui-a into a view that now waits for ui-b.
        assertNotEquals(48, (iv.drawable as? BitmapDrawable)?.bitmap?.width)
        waitFor("second image") { (iv.drawable as? BitmapDrawable)?.bitmap?.width == 16 }
        val other = ImageView(app)
        // The same image still loads for a view that asks for it.
        ImageLoader.load(other, "media/ui-a", 0)
        waitFor("first image") { (other.drawable as? BitmapDrawable)?.bitmap?.width == 48 }
    }
}
