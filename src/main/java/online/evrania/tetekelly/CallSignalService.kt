package online.evrania.tetekelly

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import org.unifiedpush.android.connector.UnifiedPush

/**
 * Foreground service that keeps the CallSignal connection alive in the background so
 * incoming calls and messages still arrive when no Activity is open.
 */
class CallSignalService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        goForeground()
        // A partial wake lock keeps the CPU on while the service runs; released in onDestroy.
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tetekelly:signal").apply {
                setReferenceCounted(false)
                acquire()
            }
        } catch (_: Exception) {}
        CallSignal.ensure(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CallSignal.ensure(this)         // keeps the singleton alive and attaches listeners
        return START_STICKY             // service restarts automatically if killed
    }

    override fun onDestroy() {
        try { wakeLock?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun goForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "service_status"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                channelId, "Background service",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "Keeps Tete Kelly ready to receive calls and messages"
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
        }

        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, ChatsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notif = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, channelId)
        else
            @Suppress("DEPRECATION") Notification.Builder(this)

        with(notif) {
            setSmallIcon(R.mipmap.ic_launcher)
            setContentTitle("Tete Kelly")
            setContentText("Ready for calls and messages")
            setContentIntent(open)
            setOngoing(true)
            @Suppress("DEPRECATION")
            setPriority(Notification.PRIORITY_MIN)
            setVisibility(Notification.VISIBILITY_SECRET)
        }

        val built = notif.build()

        // API 29+ takes an explicit foreground-service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FG_ID, built, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(FG_ID, built)
        }
    }

    companion object {
        const val FG_ID = 7777

        /** Start (or restart) the service. Safe to call multiple times. */
        fun start(ctx: Context) {
            if (!Store.isRegistered(ctx)) return
            try {
                val i = Intent(ctx, CallSignalService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ctx.startForegroundService(i)
                else
                    ctx.startService(i)
            } catch (_: Exception) {}
            // Keep a periodic watchdog registered: if the foreground service is ever
            // killed and not restarted, this re-starts it within ~15 min.
            scheduleRevive(ctx)
        }

        /** Register the ~15-min ReviveWorker watchdog (idempotent). */
        private fun scheduleRevive(ctx: Context) {
            try {
                val req = PeriodicWorkRequest.Builder(ReviveWorker::class.java, 15, TimeUnit.MINUTES)
                    .build()
                WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                    "tetekelly-revive", ExistingPeriodicWorkPolicy.KEEP, req)
            } catch (_: Exception) {}
        }

        /**
         * Ensure calls/messages are deliverable when the app is closed: start the foreground
         * listener service, request the notification permission (Android 13+) and ask the OS
         * to exempt us from battery optimisations. Safe to call repeatedly from an Activity.
         */
        fun ensureBackgroundDelivery(act: Activity) {
            start(act)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    act.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 42)
                }
            } catch (_: Exception) {}
            try {
                if (!Store.bgPromptDone(act)) {
                    val pm = act.getSystemService(POWER_SERVICE) as PowerManager
                    if (!pm.isIgnoringBatteryOptimizations(act.packageName)) {
                        @Suppress("BatteryLife")
                        val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                       Uri.parse("package:" + act.packageName))
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        act.startActivity(i)
                    }
                    Store.setBgPromptDone(act)
                }
            } catch (_: Exception) {}
            // UnifiedPush: register with the first installed distributor. Safe to call repeatedly.
            registerUnifiedPush(act)
            // On aggressive-OEM phones also guide the user to whitelist us (autostart /
            // auto-launch). Shown at most once.
            maybeShowOemAutostartGuide(act)
        }

        /** Register with the first available UnifiedPush distributor (best-effort, never throws). */
        fun registerUnifiedPush(ctx: Context) {
            try {
                val dists = UnifiedPush.getDistributors(ctx)
                if (dists.isNotEmpty()) {
                    UnifiedPush.saveDistributor(ctx, dists[0])
                    UnifiedPush.registerApp(ctx)
                }
            } catch (_: Throwable) {}
        }

        /**
         * On aggressive-OEM phones (Xiaomi/Oppo/Vivo/Tecno/Huawei/…) a simple
         * ignore-battery-optimisations exemption is often NOT enough — these ROMs also
         * gate background execution behind their own "Autostart / Auto-launch" and
         * recent-apps "lock this app" switches. If the user has not yet been guided, pop
         * a one-shot dialog offering to open that per-OEM screen (falling back to the app
         * info page). Marked done before the dialog is shown, so it appears at most once.
         * Best-effort and never throws.
         */
        private fun maybeShowOemAutostartGuide(act: Activity) {
            try {
                if (Store.oemGuideDone(act)) return
                // Only worth the nag if this OEM actually has a known autostart screen.
                val candidates = oemAutostartIntents()
                Store.setOemGuideDone(act)   // never re-prompt, regardless of choice
                if (candidates.isEmpty()) return

                AlertDialog.Builder(act)
                    .setTitle("Keep calls coming through")
                    .setMessage(
                        "On ${Build.MANUFACTURER} phones the battery manager can stop apps in " +
                        "the background. Please enable Autostart / Auto-launch for Tete Kelly " +
                        "(and lock it in the recent-apps screen) so calls and messages still " +
                        "arrive when the app is closed.")
                    .setPositiveButton("Open settings") { _, _ ->
                        for (comp in candidates) {
                            try { act.startActivity(comp); return@setPositiveButton } catch (_: Exception) {}
                        }
                        // Fall back to the generic app-info page.
                        try {
                            val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + act.packageName))
                            act.startActivity(i)
                        } catch (_: Exception) {}
                    }
                    .setNegativeButton("Later", null)
                    .show()
            } catch (_: Exception) {}
        }

        /** Known per-OEM autostart / background-management activities (best-effort). */
        private fun oemAutostartIntents(): List<Intent> {
            val m = Build.MANUFACTURER.lowercase()
            val comps = when {
                m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") -> listOf(
                    "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity")
                m.contains("oppo") || m.contains("realme") -> listOf(
                    "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
                    "com.coloros.safecenter/com.coloros.safecenter.startupapp.StartupAppListActivity",
                    "com.oppo.safe/com.oppo.safe.permission.startup.StartupAppListActivity")
                m.contains("vivo") || m.contains("iqoo") -> listOf(
                    "com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                    "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
                m.contains("huawei") || m.contains("honor") -> listOf(
                    "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                    "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity")
                m.contains("transsion") || m.contains("tecno") || m.contains("infinix") || m.contains("itel") -> listOf(
                    "com.transsion.phonemaster/com.cyin.himgr.autostart.AutoStartManagerActivity",
                    "com.cyin.himgr/com.cyin.himgr.autostart.AutoStartManagerActivity")
                m.contains("letv") -> listOf(
                    "com.letv.android.letvsafe/com.letv.android.letvsafe.AutobootManageActivity")
                m.contains("asus") -> listOf(
                    "com.asus.mobilemanager/com.asus.mobilemanager.entry.FunctionActivity")
                else -> emptyList()
            }
            return comps.mapNotNull { c ->
                try {
                    val (pkg, cls) = c.split("/")
                    Intent().apply {
                        component = ComponentName(pkg, if (cls.startsWith(".")) pkg + cls else cls)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                } catch (_: Exception) { null }
            }
        }
    }
}
