/*
 * Keeps one WebSocket to the signaling server, registers on it with the phone number from Store,
 * and turns incoming JSON frames into call handling and notifications. Frames are parsed in
 * onMessage and dispatched by route on their "type": a "registered" reply marks the socket ready
 * and flushes queued sends, a "call" offer rings and posts a full-screen notification unless
 * activeCall is set, and the remaining call messages go to activeCall. handlePush covers the same
 * kinds of message when they arrive outside the socket. The connected and registered flags decide
 * whether send writes at once or queues, and drop resets both and schedules a reconnect three
 * seconds later. Ringing state is guarded by the object's monitor and stops itself after 45
 * seconds, also cancelling notification 888, the id the incoming-call notification uses.
 */
package online.evrania.tetekelly

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** App-wide, process-scoped signaling socket to the server.
 *
 *  The signaling relay routes call offer/answer/ICE messages as well as
 *  notifications. Because signaling must be live independent of any
 *  particular Activity, it lives here as an app-scoped singleton.
 *
 *  The client registers with the phone number.
 */
object CallSignal {

    /**
     * With pingInterval set, OkHttp sends ping frames every 25 seconds. A connection that stops
     * answering then fails through onFailure, which calls drop and starts the reconnect cycle.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Non-null from the moment connect runs until drop. ensure treats it as a marker that a socket
     * already exists, so repeated calls during a pending handshake do not open a second one.
     */
    private var ws: WebSocket? = null
    /**
     * connected is set when the socket opens, and registered only when the server answers
     * "registered". send writes directly only when both are true.
     */
    @Volatile private var connected = false
    @Volatile private var registered = false
    /**
     * Stops scheduleReconnect from starting a second sleeping thread while one is already waiting.
     */
    @Volatile private var reconnecting = false
    /**
     * Set by ensure and handlePush. connect, scheduleReconnect and route all return early while it
     * is still null.
     */
    private var appCtx: Context? = null

    /** Messages queued while the socket was down, sent after re-register. */
    private val queue = ArrayList<JSONObject>()

    /** Receives call-related JSON messages while a call is active. */
    @Volatile var activeCall: ((JSONObject) -> Unit)? = null

    /** The last incoming call offer received. */
    @Volatile var pendingOffer: JSONObject? = null

    /** Ensure the socket exists and is connected. Safe to call repeatedly. */
    fun ensure(ctx: Context) {
        // Stores the application context rather than the caller's, because this object outlives
        // any single Activity.
        appCtx = ctx.applicationContext
        if (ws != null) return
        // No socket is opened until Store reports registration, and scheduleReconnect applies the
        // same check before retrying.
        if (!Store.isRegistered(ctx)) return
        connect()
    }

    private fun connect() {
        val ctx = appCtx ?: return
        val server = System.getProperty("tetekelly.server")?.trimEnd('/')
        val req = Request.Builder().url(server?.replaceFirst("http", "ws")?.plus("/ws") ?: "wss://signal.example/ws").build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connected = true
                // A fresh connection starts unregistered, so send keeps queueing until the server
                // confirms this new registration.
                registered = false
                // Register with phone number.
                val reg = JSONObject()
                    .put("type", "register")
                    .put("phone", Store.phone(ctx))
                    .put("key", "YOUR_APP_KEY")
                // Written straight to webSocket instead of through send, which would queue the
                // message behind a registration that cannot complete without it.
                webSocket.send(reg.toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not valid JSON objects are silently ignored.
                val obj = try { JSONObject(text) } catch (_: Exception) { return }
                route(obj)
            }
            // A failure and a clean close are handled the same way: state is cleared and a
            // reconnect is scheduled.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { drop() }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { drop() }
        })
    }

    /**
     * Clears the queue on every drop, so flushQueue only ever sends messages queued since the most
     * recent drop.
     */
    @Synchronized private fun drop() {
        connected = false
        registered = false
        ws = null
        queue.clear()
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        val ctx = appCtx ?: return
        // No retry is made once Store no longer reports registration.
        if (reconnecting || !Store.isRegistered(ctx)) return
        reconnecting = true
        Thread {
            try { Thread.sleep(3000) } catch (_: InterruptedException) {}
            reconnecting = false
            // Re-checks ws after the sleep, because ensure may have connected in the meantime.
            if (ws == null && Store.isRegistered(ctx)) connect()
        }.start()
    }

    /** Send a JSON message through the signaling socket. Queued if not ready. */
    @Synchronized fun send(obj: JSONObject) {
        // Reads ws once, so the check and the write use the same socket.
        val s = ws
        if (connected && registered && s != null) {
            // If the write throws, the message is dropped, not queued.
            try { s.send(obj.toString()) } catch (_: Exception) {}
        } else {
            queue.add(obj)
        }
    }

    /**
     * Sends in the order the messages were queued. The queue is emptied before sending, so a
     * message whose write throws is not retried.
     */
    @Synchronized private fun flushQueue() {
        val s = ws ?: return
        if (!connected || !registered) return
        val copy = ArrayList(queue); queue.clear()
        for (o in copy) try { s.send(o.toString()) } catch (_: Exception) {}
    }

    private fun route(msg: JSONObject) {
        val ctx = appCtx ?: return
        // Dispatches on "type". Every value not listed here, as well as the "hangup", "reject" and
        // "unavailable" messages seen during a call, is handed to activeCall if it is set.
        when (msg.optString("type")) {
            "registered" -> { registered = true; flushQueue() }
            "call" -> if (activeCall != null) {
                // Already in a call: reject.
                val rej = JSONObject().put("type", "reject")
                    .put("to", msg.optString("from")).put("reason", "busy")
                // Goes through send, so the busy reply is queued if registration is not yet
                // confirmed.
                send(rej)
            } else {
                val from = msg.optString("from")
                val fromName = msg.optString("fromName", "Caller")
                val offer = msg.optString("offer")
                // Posting the notification also stores the offer in pendingOffer.
                showIncomingCallNotification(ctx, from, fromName, offer)
                startRinging(ctx)
            }
            "hangup", "reject", "unavailable" -> {
                // During a call, the call's own handler processes the end-of-call message.
                if (activeCall != null) {
                    activeCall?.invoke(msg)
                } else {
                    // Missed call: hangup arrived before call activity
                    stopRinging()
                    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // 888 is the id used by showIncomingCallNotification, so this removes the
                    // ringing notification.
                    nm.cancel(888)
                }
            }
            "notify" -> showMessageNotification(ctx, msg)
            "error" -> {}
            "announcement" -> {
                val id = msg.optString("id", "")
                val text = msg.optString("text", "")
                val lastSeenId = Store.getLastSeenAnnouncement(ctx)
                // Shown only when both fields are non-empty and the id differs from the one Store
                // returns as last seen.
                if (id.isNotEmpty() && text.isNotEmpty() && id != lastSeenId) {
                    showSystemNotification(ctx, "Announcement 💚", text, false)
                }
            }
            "version_update" -> {
                // For example, remote version 5 against an installed versionCode of 4, with a
                // non-empty url, posts the update notice. A missing "version" defaults to 1, which
                // never exceeds an installed code of 1 or more.
                val remoteVersion = msg.optInt("version", 1)
                val url = msg.optString("url", "")
                val message = msg.optString("message", "A new update for Grace Chat is available.")
                val currentVersion = try {
                    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
                } catch (_: Exception) { 1 }
                if (remoteVersion > currentVersion && url.isNotEmpty()) {
                    showSystemNotification(ctx, "Update Available 📲", message, true, url)
                }
            }
            else -> activeCall?.invoke(msg)
        }
    }

    /** Handles a push message delivered outside the socket. */
    fun handlePush(ctx: Context, msg: JSONObject) {
        // Unlike ensure, this sets the context without opening a socket. Connecting is left to
        // CallSignalService.
        appCtx = ctx.applicationContext
        when (msg.optString("type")) {
            "call" -> {
                // The service is started for a call even when one is already active. In that case
                // no notification or ringing follows.
                CallSignalService.start(ctx)
                if (activeCall == null) {
                    val from = msg.optString("from")
                    val fromName = msg.optString("fromName", "Caller")
                    val offer = msg.optString("offer")
                    showIncomingCallNotification(ctx, from, fromName, offer)
                    startRinging(ctx)
                }
            }
            "notify" -> showMessageNotification(ctx, msg)
            "announcement" -> {
                // Unlike the socket path, there is no last-seen id check here, only a check that
                // the text is non-empty.
                val text = msg.optString("text", "")
                if (text.isNotEmpty()) {
                    showSystemNotification(ctx, "Announcement 💚", text, false)
                }
            }
            else -> CallSignalService.start(ctx)
        }
    }

    // ───────── Ringtone support ─────────
    private var ringPlayer: android.media.MediaPlayer? = null
    /**
     * Kept so that stopRinging can cancel the same vibration that startRinging began.
     */
    private var vibrator: android.os.Vibrator? = null
    /**
     * Bound to the main looper, so the 45-second timeout runs on the main thread whichever thread
     * called startRinging.
     */
    private val ringHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var ringTimeout: Runnable? = null

    /** Start ringing and vibrating for incoming call. Auto-stops after 45 seconds. */
    @Synchronized fun startRinging(ctx: Context) {
        // Clearing the previous ring first ensures there is at most one player, one vibration and
        // one pending timeout.
        stopRinging()  // Stop any existing ring

        // Play system default ringtone
        try {
            var uri = android.media.RingtoneManager.getActualDefaultRingtoneUri(
                ctx, android.media.RingtoneManager.TYPE_RINGTONE
            )
            if (uri == null) {
                // Falls back to the system default ringtone URI when no ringtone is set for the
                // device.
                uri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE)
            }
            if (uri != null) {
                android.media.MediaPlayer().apply {
                    ringPlayer = this  // kept at once, so the catch below releases it if it fails to start
                    setDataSource(ctx, uri)
                    isLooping = true
                    setAudioAttributes(
                        android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    // prepare is synchronous, so it blocks the calling thread while the ringtone
                    // loads.
                    prepare()
                    start()
                }
            }
        } catch (_: Exception) { ringPlayer?.release(); ringPlayer = null }

        // Vibrate pattern: wait 0ms, vibrate 800ms, pause 1000ms, repeat
        try {
            val vib = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? android.os.Vibrator
            // The pattern is wait 0 ms, vibrate 800 ms, pause 1000 ms. Repeat index 0 replays it
            // from the start until cancel is called.
            val pattern = longArrayOf(0, 800, 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib?.vibrate(android.os.VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vib?.vibrate(pattern, 0)
            }
            vibrator = vib
        } catch (_: Exception) {}

        // Auto-stop after 45 seconds
        ringTimeout?.let { ringHandler.removeCallbacks(it) }
        // When it fires, the runnable calls stopRinging, which also clears ringTimeout, and then
        // removes notification 888.
        ringTimeout = Runnable {
            stopRinging()
            try {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(888)  // Remove the incoming call notification
            } catch (_: Exception) {}
        }
        // The non-null assertion holds because ringTimeout was assigned just above while the
        // monitor is held.
        ringHandler.postDelayed(ringTimeout!!, 45_000)
    }

    /** Stop ringing and vibration immediately */
    @Synchronized fun stopRinging() {
        // Removing the pending timeout first keeps an old runnable from stopping a later ring.
        ringTimeout?.let { ringHandler.removeCallbacks(it) }
        ringTimeout = null
        try {
            ringPlayer?.let {
                if (it.isPlaying) it.stop()
                it.release()
            }
        } catch (_: Exception) {}
        ringPlayer = null
        try {
            vibrator?.cancel()
        } catch (_: Exception) {}
        vibrator = null
    }

    /**
     * The activity intents carry only the peer and name. The offer SDP reaches other code only
     * through pendingOffer.
     */
    private fun showIncomingCallNotification(context: Context, peerJid: String, peerName: String, offerSdp: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "incoming_calls"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId, "Incoming Calls",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Incoming voice call alerts"
                // The channel is silent because the audible ring comes from the MediaPlayer in
                // startRinging.
                setSound(null, null)
                enableVibration(true)
            }
            nm.createNotificationChannel(channel)
        }

        val callActivityIntent = Intent(context, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("peer", peerJid)
            putExtra("peerName", peerName)
            putExtra("incoming", true)
        }
        pendingOffer = JSONObject()
            .put("from", peerJid)
            .put("fromName", peerName)
            .put("offer", offerSdp)

        // Request codes 2001 and 2003 are kept distinct because PendingIntent matching ignores
        // extras. With a shared code and FLAG_UPDATE_CURRENT, the Answer intent would overwrite
        // the full-screen one.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context, 2001, callActivityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Decline action
        val declineIntent = Intent(context, CallActionReceiver::class.java)
        declineIntent.action = "DECLINE_CALL"
        declineIntent.putExtra("peer", peerJid)
        val declinePendingIntent = PendingIntent.getBroadcast(
            context, 2002, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Answer action opens CallActivity
        val answerIntent = Intent(context, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("peer", peerJid)
            putExtra("peerName", peerName)
            putExtra("incoming", true)
            putExtra("auto_answer", true)
        }
        val answerPendingIntent = PendingIntent.getActivity(
            context, 2003, answerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

        builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Incoming Call")
            .setContentText("$peerName is calling you...")
            .setPriority(Notification.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_CALL)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setAutoCancel(true)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(
                null, "Decline", declinePendingIntent
            ).build())
            .addAction(Notification.Action.Builder(
                null, "Answer", answerPendingIntent
            ).build())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        }

        // The fixed id 888 means a newer incoming call replaces the earlier notification, and the
        // cancel calls elsewhere can find it.
        nm.notify(888, builder.build())
    }

    private fun showSystemNotification(
        context: Context,
        title: String,
        message: String,
        isUpdate: Boolean,
        url: String? = null
    ) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "app_updates_v2"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId, "App Updates & Announcements",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for app updates and general announcements"
                enableVibration(true)
            }
            nm.createNotificationChannel(channel)
        }

        val intent = Intent(context, ChatsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (isUpdate && !url.isNullOrBlank()) {
                putExtra("trigger_update", true)
                putExtra("update_url", url)
            }
        }

        // Update notices reuse request code 1001. Announcements take the time modulo 100000, for
        // example 123456789 → 23456, which gives each one its own PendingIntent in most cases.
        val pendingIntent = PendingIntent.getActivity(
            context,
            if (isUpdate) 1001 else (System.currentTimeMillis() % 100000).toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

        builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setStyle(Notification.BigTextStyle().bigText(message))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH)
        }

        builder.setDefaults(Notification.DEFAULT_ALL)

        // Update notices always use id 999 and replace each other. Announcement ids come from a
        // second reading of the clock, so they may differ from the request code above.
        nm.notify(if (isUpdate) 999 else (System.currentTimeMillis() % 100000).toInt(), builder.build())
    }

    private fun showMessageNotification(context: Context, msg: JSONObject) {
        val kind = msg.optString("kind", "system")
        val title = msg.optString("title", "Grace Chat")
        // The body falls back from "body" to "text", and then to a fixed default.
        val body = msg.optString("body", msg.optString("text", "New notification"))

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "messages_v2"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId, "Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "New chat and group message alerts"
                enableVibration(true)
            }
            nm.createNotificationChannel(channel)
        }

        // "dm" opens the conversation with the peer, "group" opens the group by id (0 when
        // missing), and any other kind opens the chat list.
        val intent = when (kind) {
            "dm" -> Intent(context, ConversationActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("type", "dm")
                putExtra("peer", msg.optString("peer"))
                putExtra("title", title)
            }
            "group" -> Intent(context, GroupChatActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("groupId", msg.optInt("groupId", 0))
                putExtra("groupName", title)
            }
            else -> Intent(context, ChatsActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }

        // Derived from the message's "id", or from the time when it is absent. For example, id
        // 1234567 gives 34567. The same value is also the notification id, so two messages with
        // equal ids modulo 100000 replace each other.
        val requestCode = (msg.optLong("id", System.currentTimeMillis()) % 100000).toInt()
        val pendingIntent = PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

        builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setStyle(Notification.BigTextStyle().bigText(body))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Private visibility, unlike the public system notices, so on a locked screen the
            // message content can be hidden depending on device settings.
            builder.setVisibility(Notification.VISIBILITY_PRIVATE)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH)
        }

        builder.setCategory(Notification.CATEGORY_MESSAGE)
        builder.setDefaults(Notification.DEFAULT_ALL)

        nm.notify(requestCode, builder.build())
    }
}
