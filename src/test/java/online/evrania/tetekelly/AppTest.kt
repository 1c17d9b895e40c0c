package online.evrania.tetekelly

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import online.evrania.tetekelly.stub.StubServer
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** Base of the app's tests: one stub server for the whole run, pointed at by tetekelly.server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    companion object {
        val stub: StubServer by lazy { StubServer().also { it.start(); System.setProperty("tetekelly.server", it.url) } }
        private var phones = 770000000L + (System.nanoTime() % 1000) * 10000

        /** A real picture: the app's own placeholder art. */
        val png: ByteArray get() = File("src/main/res/drawable/circle_green.png").readBytes()

        @BeforeClass @JvmStatic fun startStub() { stub.url }

        /** A fresh member at the stub server: (phone, jid). */
        fun member(name: String, gender: String = "female", approved: Boolean = false): StubServer.Member {
            val phone = "+263${phones++}"
            Api.register(name, phone)
            Api.updateProfile(phone, name, gender, "30", "")
            return stub.members[phone]!!.also { it.approved = approved }
        }
    }

    /** Another member's phone on the relay: what it receives, and a way to send as it. */
    class Phone(val m: StubServer.Member) : WebSocketListener() {
        val inbox = LinkedBlockingQueue<JSONObject>()
        val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(stub.url.replace("http", "ws") + "/ws").build(), this)
        init { send("type" to "register", "phone" to m.phone); next("registered") }
        override fun onMessage(webSocket: WebSocket, text: String) { inbox.add(JSONObject(text)) }
        fun send(vararg kv: Pair<String, Any>) = ws.send(JSONObject(kv.toMap()).toString())
        /** The next message of [type], while the app's main looper runs. */
        fun next(type: String): JSONObject {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                val m = inbox.poll(20, TimeUnit.MILLISECONDS) ?: run { shadowOf(Looper.getMainLooper()).idle(); null }
                if (m?.optString("type") == type) return m
            }
            throw AssertionError("no $type")
        }
    }

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** Stores [m] as this device's identity. */
    fun signIn(m: StubServer.Member) = Store.saveIdentity(app, m.name, m.phone, m.gender, m.age)

    /** The activity that [a] started last, created and resumed. */
    fun <T : Activity> started(a: Activity, type: Class<T>): T {
        val i = shadowOf(a).nextStartedActivity
        assertEquals(type.name, i.component?.className)
        return Robolectric.buildActivity(type, i).setup().get()
    }

    /** Every row of the list, each bound afresh by the list's own adapter. */
    @Suppress("UNCHECKED_CAST")
    fun RecyclerView.rows(): List<View> {
        val ad = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until ad.itemCount).map { i -> ad.createViewHolder(this, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView }
    }
    fun RecyclerView.texts(id: Int) = rows().map { it.findViewById<TextView>(id)?.text?.toString() }
    fun Activity.list(): RecyclerView = findViewById(R.id.recycler)

    /** Runs the main looper until [cond] holds (the app works on its own threads), or fails after 10 s. */
    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    fun AlertDialog.press(which: Int = AlertDialog.BUTTON_POSITIVE) {
        getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle()
    }

    /** The device's gallery: serves each picked file by its path. */
    class Gallery : ContentProvider() {
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** Answers the activity's last request for a picture with [bytes], as the gallery would. */
    fun pick(a: Activity, bytes: ByteArray) {
        Robolectric.setupContentProvider(Gallery::class.java, "tk.gallery")
        val uri = Uri.parse("content://tk.gallery" + File.createTempFile("pick", ".png").apply { deleteOnExit(); writeBytes(bytes) }.path)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, android.content.Intent().setData(uri))
    }

    fun Activity.click(id: Int) { findViewById<View>(id).performClick() }

    @After fun closeSocket() {
        CallSignal.activeCall = null; CallSignal.pendingOffer = null
        val f = { n: String -> CallSignal::class.java.getDeclaredField(n).apply { isAccessible = true } }
        f("appCtx").set(null, null)
        (f("ws").get(null) as okhttp3.WebSocket?)?.cancel()
        f("ws").set(null, null)
        // WorkManager keeps its first Application for the process; the next test brings its own.
        androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }
}
