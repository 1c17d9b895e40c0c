/*
 * Lists the user's direct-message conversations and starts an outgoing call when one is tapped.
 * onCreate sends unregistered users to onboarding; otherwise it binds the adapter to the shared
 * items list, which onResume refills on a background thread.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * "Calls" tab — lists your DM conversations; tapping one starts an outgoing call to that peer.
 */
class CallsActivity : Activity() {

    private lateinit var adapter: ConvoAdapter
    /**
     * The adapter holds this same list, so it is changed in place and then followed by
     * notifyDataSetChanged.
     */
    private val items = ArrayList<Convo>()
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Return right after finish so the layout and list setup never run for an unregistered
        // user.
        if (!Store.isRegistered(this)) { startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return }
        setContentView(R.layout.activity_calls)
        val rv: RecyclerView = findViewById(R.id.recycler)
        adapter = ConvoAdapter(items) { c -> call(c) }
        rv.layoutManager = LinearLayoutManager(this); rv.adapter = adapter
        BottomNav.setup(this, "calls")
    }

    override fun onResume() { super.onResume(); BottomNav.setup(this, "calls"); CallSignal.ensure(applicationContext); load() }

    private fun load() {
        Thread {
            // A failed request becomes an empty list, so the empty-state text shows instead of a
            // crash.
            val dms = try { Api.dms(Store.phone(this)) } catch (_: Exception) { emptyList<Convo>() }
            // Views may only be touched on the main looper, so the result is posted there.
            main.post {
                items.clear(); items.addAll(dms); adapter.notifyDataSetChanged()
                findViewById<TextView>(R.id.empty).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            }
        }.start()
    }

    private fun call(c: Convo) {
        // Taps on non-DM conversations or ones without a peer are ignored.
        if (c.type != "dm" || c.peerJid == null) return
        startActivity(Intent(this, CallActivity::class.java)
            .putExtra("peer", c.peerJid)
            .putExtra("peerName", c.title)
            .putExtra("incoming", false))
    }
}
