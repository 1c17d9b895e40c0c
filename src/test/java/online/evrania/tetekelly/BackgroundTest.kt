/*
 * Checks that the call service keeps the app reachable. Starting it also enqueues a unique
 * watchdog job that starts it again. While created, the service runs in the foreground with its
 * notification and holds a wake lock, which it releases on destroy. The file also checks that
 * opening the chats screen asks for notifications, a battery-optimisation exemption and a vendor
 * autostart guide, and that asking a second time changes nothing.
 */
package online.evrania.tetekelly

import android.Manifest
import android.app.Notification
import android.provider.Settings
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowPowerManager

class BackgroundTest : AppTest() {
    @Test fun serviceRunsInTheForegroundWithAWakeLockAndAWatchdog() {
        signIn(member("Rudo"))
        CallSignalService.start(app)
        assertEquals(CallSignalService::class.java.name, shadowOf(app).allStartedServices[0].component!!.className)
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("tetekelly-revive").get().single()
            .tags.contains(ReviveWorker::class.java.name))
        // Waits for the watchdog job to run and start the service a second time.
        waitFor("the watchdog's first run starts the service again") { shadowOf(app).allStartedServices.size >= 2 }
        val c = Robolectric.buildService(CallSignalService::class.java).create()
        assertEquals(CallSignalService.FG_ID, shadowOf(c.get()).lastForegroundNotificationId)
        assertEquals("Ready for calls and messages", shadowOf(c.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        c.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test fun asksForNotificationsBatteryAndAutostartOnlyOnce() {
        // The manufacturer is set so that the vendor's autostart guide applies.
        signIn(member("Rudo")); ShadowBuild.setManufacturer("Xiaomi")
        Store.setLastSeenAnnouncement(app, stub.announcement.getString("id"))
        val a = Robolectric.buildActivity(ChatsActivity::class.java).setup().get()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        // Drains every started activity, so a later call sees only requests made since the
        // previous one.
        fun asked() = generateSequence { shadowOf(a).nextStartedActivity }.any { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }
        assertTrue(asked())
        val guide = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Keep calls coming through", shadowOf(guide).title)
        CallSignalService.ensureBackgroundDelivery(a)
        // A second pass neither asks about the battery again nor opens a new guide dialog.
        assertFalse(asked())
        assertSame(guide, ShadowAlertDialog.getLatestAlertDialog())
        guide.press()
        // Confirming the guide opens the vendor's security app.
        assertEquals("com.miui.securitycenter", shadowOf(a).nextStartedActivity.component!!.packageName)
    }
}
