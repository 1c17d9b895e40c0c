/*
 * Drives ChatsActivity under Robolectric against the shared stub server. It covers the
 * conversation list, the in-app update download with its archive check, the update offer at
 * application start, and the announcement dialog. The tests change stub.version and
 * stub.announcement, which later tests also read. The @After hook therefore sets the version back
 * to 1 after each test; otherwise a later test would meet an update dialog it does not expect.
 */
package online.evrania.tetekelly

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class ChatsTest : AppTest() {
    @After fun noUpdate() { stub.version.put("version", 1) }

    /**
     * Returns the latest AlertDialog once it both has this title and is showing. A dismissed
     * dialog with the same title does not count, which is how showsTheAnnouncementUntilOk can wait
     * for a second appearance.
     */
    private fun dialog(title: String): AlertDialog {
        waitFor(title) { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == title && it.isShowing } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test fun listsTheAssistantThenConversationsAndOpensOne() {
        val me = member("Chipo"); val peer = member("Farai", "male", approved = true)
        Api.sendDm(peer.phone, peer.name, me.jid, "Hi there")
        signIn(me)
        val a = Robolectric.buildActivity(ChatsActivity::class.java).setup().get()
        // The assistant row comes first even when only one conversation exists, so the DM from
        // Farai is row 1.
        waitFor("conversations") { a.list().adapter!!.itemCount == 2 }
        assertEquals(listOf("Tete Kelly", "Farai"), a.list().texts(R.id.title))
        assertEquals("Hi there", a.list().texts(R.id.subtitle)[1])
        a.list().rows()[1].performClick()
        var i: Intent
        // Other activities may be started before this one, so started intents are drained until
        // the ConversationActivity intent turns up.
        do { i = shadowOf(a).nextStartedActivity } while (i.component?.className != ConversationActivity::class.java.name)
        assertEquals(peer.jid, i.getStringExtra("peer"))
        assertEquals("dm", i.getStringExtra("type"))
    }

    @Test fun downloadsTheUpdateAndInstallsOnlyAMatchingArchive() {
        // Raising the stub's version to 2 makes the activity offer an update; the @After hook
        // resets it.
        stub.version.put("version", 2)
        signIn(member("Nyasha"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val a = Robolectric.buildActivity(ChatsActivity::class.java).setup().get()
        dialog("Update Available 📲").press()
        // No archive info is registered for update.apk yet, so the download reaches 100 and then
        // ends in the failure dialog instead of the installer.
        val progress = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().single()
        val failed = dialog("Download Failed ❌")
        assertEquals(100, progress.progress)

        // The same signature is given to the cached archive and to the installed package so that
        // they match. Pressing the failure dialog's button must then retry and reach the
        // installer.
        val sig = arrayOf(Signature("0a0b0c"))
        shadowOf(app.packageManager).setPackageArchiveInfo(java.io.File(a.cacheDir, "update.apk").path,
            PackageInfo().apply { packageName = app.packageName; signatures = sig })
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = sig
        failed.press()
        var install: Intent? = null
        // The install intent is searched for by ACTION_VIEW among all started intents, because
        // other starts can come before it.
        waitFor("installer") { install = generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }; install != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("online.evrania.tetekelly.provider", install!!.data!!.authority)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun appOffersTheUpdateAtStart() {
        // An activity is started first so there is a foreground activity to own the dialog.
        // onCreate is then run again so the start-up check sees version 2.
        val launcher = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        stub.version.put("version", 2)
        app.onCreate()
        val d = dialog("Update Available")
        // An Application has no window to show a dialog in; the activity in front has.
        assertSame(launcher, (d.context as android.content.ContextWrapper).baseContext)
        d.press()
        // The offer made at start-up opens the stub's download URL in another app rather than
        // downloading inside this one.
        assertEquals(stub.url + "/download/tetekelly.apk", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun showsTheAnnouncementUntilOk() {
        // A fresh id for each run, so a last-seen id left in Store by an earlier run cannot hide
        // the announcement.
        val id = "news-" + System.nanoTime()
        stub.announcement = JSONObject().put("id", id).put("text", "Meet-up on Saturday")
        signIn(member("Tariro"))
        val c = Robolectric.buildActivity(ChatsActivity::class.java).setup()
        dialog("Announcement 💚").dismiss()
        // Dismissing without OK leaves the announcement unseen, so a pause and resume must show it
        // again.
        c.pause().resume()
        val again = dialog("Announcement 💚")
        assertEquals("Meet-up on Saturday", shadowOf(again).message)
        again.press()
        // Only OK records the id as seen.
        assertEquals(id, Store.getLastSeenAnnouncement(app))
        c.pause().resume()
        // The sleep gives a resumed check time to post a dialog. The assertion then proves that
        // the latest dialog is still the old one.
        Thread.sleep(1000); waitFor { true }
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog())
    }
}
