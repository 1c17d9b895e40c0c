/*
 * Shows the conversation list, sending users who are not registered to onboarding, and refreshes
 * the list every eight seconds while the screen is resumed. Each poll fetches direct messages on a
 * worker thread and posts them to the main-thread handler. There, rebuild refills the shared items
 * list with a pinned assistant entry followed by the fetched conversations. On resume it also asks
 * the server for a newer version code and offers a non-cancelable update dialog; if there is no
 * update, it shows an unseen announcement once. An update is downloaded into the cache directory
 * and is handed to the system installer only if its package name and signing certificates match
 * the running app.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ChatsActivity : Activity() {
    /**
     * All UI work from worker threads goes through this main-looper handler. onPause clears every
     * pending post, which stops the poll loop and any queued rebuild or dialog.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set in onResume and cleared in onPause, so a poll callback that fires after a pause does not
     * reschedule itself.
     */
    private var polling = false
    private lateinit var adapter: ConvoAdapter
    /**
     * Backing list shared with the adapter; it is only changed on the main thread, inside rebuild.
     */
    private val items = ArrayList<Convo>()

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        if (!Store.isRegistered(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            // The return skips the rest of setup, so no layout or adapter is created for an
            // activity that is already finishing.
            finish(); return
        }
        setContentView(R.layout.activity_chats)
        val rv = findViewById<RecyclerView>(R.id.recycler)
        adapter = ConvoAdapter(items) { open(it) }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        BottomNav.setup(this, "chats")
        // Rebuilding with no messages shows the assistant row before the first network poll
        // finishes; the adapter must already be assigned here.
        rebuild(emptyList()) // show AI bot instantly
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later getIntent calls see the newest extras.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * A download starts only when trigger_update is true and update_url is not blank; any other
     * intent is ignored.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("trigger_update", false) == true) {
            val url = intent.getStringExtra("update_url")
            if (!url.isNullOrBlank()) {
                downloadAndInstallUpdate(url)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        BottomNav.setup(this, "chats")
        CallSignalService.ensureBackgroundDelivery(this)
        // The flag must be set before calling poll, because poll returns at once when it is false.
        polling = true; poll()
        checkUpdates()
    }
    override fun onPause() { super.onPause(); polling = false; main.removeCallbacksAndMessages(null) }

    private fun requestNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1003)
        }
    }

    /**
     * Each call starts one fetch and schedules the next call 8000 ms later, whether or not the
     * fetch has finished. A failed request gives an empty list, so the screen then shows only the
     * assistant row.
     */
    private fun poll() {
        if (!polling) return
        Thread {
            val dms = try { Api.dms(Store.phone(this)) } catch (e: Exception) { emptyList() }
            main.post { rebuild(dms) }
        }.start()
        main.postDelayed({ poll() }, 8000)
    }

    /**
     * Runs once per resume. Any failure in the version or announcement request is caught and only
     * logged, so the user sees nothing.
     */
    private fun checkUpdates() {
        Thread {
            try {
                val res = Api.checkVersion()
                // A response without a version defaults to 1, so it triggers no update for an
                // installed versionCode of 1 or more. For example, latest 5 against current 4
                // shows the dialog.
                val latest = res.optInt("version", 1)
                val current = packageManager.getPackageInfo(packageName, 0).versionCode
                if (latest > current) {
                    val url = res.optString("url", "https://app-updates.example/download")
                    main.post {
                        // The dialog cannot be cancelled and its only button starts the download,
                        // so the update path is the only way out of it.
                        AlertDialog.Builder(this)
                            .setTitle("Update Available 📲")
                            .setMessage(res.optString("message", "A new update for Tete Kelly is available. Please install it to get new features!"))
                            .setPositiveButton("Update Now") { _, _ ->
                                downloadAndInstallUpdate(url)
                            }
                            .setCancelable(false)
                            .show()
                    }
                } else {
                    // check announcement
                    val ann = Api.getAnnouncement()
                    // Announcements are checked only when no update is offered, and both id and
                    // text must be non-empty.
                    val id = ann.optString("id", "")
                    val text = ann.optString("text", "")
                    if (id.isNotEmpty() && text.isNotEmpty()) {
                        val lastSeen = Store.getLastSeenAnnouncement(this)
                        // The id is stored only when OK is pressed; dismissing the dialog another
                        // way leaves it unseen, so it appears again on a later resume.
                        if (id != lastSeen) {
                            main.post {
                                AlertDialog.Builder(this)
                                    .setTitle("Announcement 💚")
                                    .setMessage(text)
                                    .setPositiveButton("OK") { _, _ ->
                                        Store.setLastSeenAnnouncement(this, id)
                                    }
                                    .show()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    private fun downloadAndInstallUpdate(downloadUrl: String) {
        // Check if package install is allowed (Android 8.0+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Without install permission, this opens the unknown-sources settings for this package
            // and returns. The user must start the update again afterwards.
            if (!packageManager.canRequestPackageInstalls()) {
                AlertDialog.Builder(this)
                    .setTitle("Permission Required ⚠️")
                    .setMessage("Tete Kelly needs permission to install the updated app. Please allow installing unknown apps from this source.")
                    .setPositiveButton("Go to Settings") { _, _ ->
                        val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        intent.data = Uri.parse("package:" + packageName)
                        startActivity(intent)
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
                return
            }
        }

        val pd = ProgressDialog(this).apply {
            setTitle("Downloading Update 📲")
            setMessage("Downloading the new version of Tete Kelly...")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setCancelable(false)
            // Progress is a percentage from 0 to 100.
            max = 100
            progress = 0
        }
        pd.show()

        Thread {
            try {
                val url = java.net.URL(downloadUrl)
                val conn = url.openConnection()
                conn.connect()
                // When the server sends no length, contentLength is -1, the progress update below
                // is skipped and the bar stays at 0.
                val fileLength = conn.contentLength

                val input = java.io.BufferedInputStream(url.openStream(), 8192)
                val outputFile = java.io.File(cacheDir, "update.apk")
                // Any earlier update.apk is removed before the new bytes are written.
                if (outputFile.exists()) {
                    outputFile.delete()
                }
                val output = java.io.FileOutputStream(outputFile)

                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int
                while (input.read(data).also { count = it } != -1) {
                    total += count.toLong()
                    if (fileLength > 0) {
                        // Multiplying the Long total before dividing keeps precision and avoids
                        // Int overflow. For example, 2,500,000 of 10,000,000 bytes gives
                        // 250,000,000 / 10,000,000 = 25.
                        val progress = (total * 100 / fileLength).toInt()
                        main.post { pd.progress = progress }
                    }
                    output.write(data, 0, count)
                }

                output.flush()
                output.close()
                input.close()

                // The check runs after the streams are closed, so it reads the complete file.
                if (!isSameAppArchive(outputFile)) {
                    outputFile.delete()
                    // Throwing sends a mismatch into the same catch as network errors, so the user
                    // gets the failure dialog with Retry.
                    throw java.io.IOException("Downloaded package does not match this app")
                }

                // Install APK
                main.post {
                    pd.dismiss()
                    installApk(outputFile)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Retry runs the whole method again, including the install-permission check.
                main.post {
                    pd.dismiss()
                    AlertDialog.Builder(this)
                        .setTitle("Download Failed ❌")
                        .setMessage("Failed to download the update. Please check your internet connection and try again.")
                        .setPositiveButton("Retry") { _, _ ->
                            downloadAndInstallUpdate(downloadUrl)
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
            }
        }.start()
    }

    @Suppress("DEPRECATION")
    private fun isSameAppArchive(file: java.io.File): Boolean {
        val flags = android.content.pm.PackageManager.GET_SIGNATURES
        val archive = packageManager.getPackageArchiveInfo(file.path, flags) ?: return false
        if (archive.packageName != packageName) return false
        val own = packageManager.getPackageInfo(packageName, flags)
        // Signatures are compared as sets of their char strings, so order does not matter. A
        // missing signature array on either side rejects the archive.
        val archiveSigs = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        val ownSigs = own.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        // An empty set is rejected even when both sides are empty.
        return archiveSigs.isNotEmpty() && archiveSigs == ownSigs
    }

    private fun installApk(file: java.io.File) {
        try {
            // The authority "$packageName.provider" must match a FileProvider that is configured
            // to expose cacheDir, or this call throws and the failure dialog is shown.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                this,
                "$packageName.provider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK together with the read grant lets the installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            AlertDialog.Builder(this)
                .setTitle("Installation Failed ❌")
                .setMessage("Could not launch the package installer. Please try downloading again or install manually.")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /**
     * Reloads the assistant history on every call so its last-message preview stays current; the
     * assistant row is always first, followed by the fetched conversations.
     */
    private fun rebuild(dms: List<Convo>) {
        val aiHist = Store.loadAiHistory(this)
        // This text is used when the assistant history is empty.
        val aiLast = aiHist.lastOrNull()?.text ?: "Tap to chat with Tete Kelly"
        items.clear()
        items.add(Convo("ai", null, "Tete Kelly", null, aiLast, ""))
        items.addAll(dms)
        adapter.notifyDataSetChanged()
    }

    private fun open(c: Convo) {
        val i = Intent(this, ConversationActivity::class.java)
            .putExtra("type", c.type).putExtra("title", c.title)
        // Only conversations of type "dm" carry a peer extra.
        if (c.type == "dm") i.putExtra("peer", c.peerJid)
        startActivity(i)
    }
}
