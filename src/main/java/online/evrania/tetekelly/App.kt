/*
 * Starts the call signalling service and records which activity is in front, then checks in the
 * background for a newer version. When the server reports a version above the installed
 * versionCode, the dialog is posted to the main thread and shown over whichever activity is
 * resumed at that moment.
 */
package online.evrania.tetekelly

/**
 * Application entry point. Starts the CallSignalService and runs the
 * update check in background.
 */
class App : android.app.Application(), androidx.work.Configuration.Provider {
    override fun getWorkManagerConfiguration() = androidx.work.Configuration.Builder().build()

    /** The activity in front, whose window the update dialog needs: the Application has none. */
    @Volatile private var resumed: android.app.Activity? = null

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: android.app.Activity) { resumed = a }
            // The identity check stops a late pause of an older activity from clearing one that
            // has already resumed.
            override fun onActivityPaused(a: android.app.Activity) { if (resumed === a) resumed = null }
            override fun onActivityCreated(a: android.app.Activity, b: android.os.Bundle?) {}
            override fun onActivityStarted(a: android.app.Activity) {}
            override fun onActivityStopped(a: android.app.Activity) {}
            override fun onActivitySaveInstanceState(a: android.app.Activity, b: android.os.Bundle) {}
            override fun onActivityDestroyed(a: android.app.Activity) {}
        })
        CallSignalService.start(this)
        checkForUpdate()
    }

    private fun checkForUpdate() {
        Thread {
            // Any exception from the request, the parsing or the package lookup is swallowed, so a
            // failed check shows nothing.
            try {
                val info = Api.checkVersion()
                // A missing version field yields 0, which never exceeds an installed versionCode,
                // so no prompt appears.
                val latestCode = info.optInt("version", 0)
                val current = packageManager.getPackageInfo(packageName, 0).versionCode
                if (latestCode > current) {
                    val msg = info.optString("message", "A new update is available.")
                    val url = info.optString("url", "")
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        // If no activity is resumed when this runs, the post returns and the
                        // prompt is dropped.
                        android.app.AlertDialog.Builder(resumed ?: return@post, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                            .setTitle("Update Available")
                            .setMessage(msg)
                            .setPositiveButton("Update") { _, _ ->
                                if (url.isNotBlank()) {
                                    // Started from the Application context, so
                                    // FLAG_ACTIVITY_NEW_TASK is needed; a blank url makes Update
                                    // only dismiss the dialog.
                                    startActivity(
                                        android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                    )
                                }
                            }
                            .setNegativeButton("Later", null)
                            .show()
                    }
                }
            } catch (e: Exception) { /* update check failures are ignored */ }
        }.start()
    }
}
