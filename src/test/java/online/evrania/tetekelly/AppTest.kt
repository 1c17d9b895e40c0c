package online.evrania.tetekelly

import android.app.Activity
import android.os.Looper
import android.view.View
import online.evrania.tetekelly.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Base of the app's tests: one stub server for the whole run, pointed at by tetekelly.server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val stub: StubServer by lazy { StubServer().also { it.start(); System.setProperty("tetekelly.server", it.url) } }
        private var phones = 770000000L + (System.nanoTime() % 1000) * 10000

        @BeforeClass @JvmStatic fun startStub() { stub.url }

        /** A fresh member at the stub server: (phone, jid). */
        fun member(name: String, gender: String = "female", approved: Boolean = false): StubServer.Member {
            val phone = "+263${phones++}"
            Api.register(name, phone)
            Api.updateProfile(phone, name, gender, "30", "")
            return stub.members[phone]!!.also { it.approved = approved }
        }
    }

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** Stores [m] as this device's identity. */
    fun signIn(m: StubServer.Member) = Store.saveIdentity(app, m.name, m.phone, m.gender, m.age)

    /** Runs the main looper until [cond] holds (the app works on its own threads), or fails after 10 s. */
    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun Activity.click(id: Int) { findViewById<View>(id).performClick() }

    @After fun closeSocket() {
        CallSignal.activeCall = null; CallSignal.pendingOffer = null
        val f = { n: String -> CallSignal::class.java.getDeclaredField(n).apply { isAccessible = true } }
        f("appCtx").set(null, null)
        (f("ws").get(null) as okhttp3.WebSocket?)?.cancel()
        f("ws").set(null, null)
    }
}
