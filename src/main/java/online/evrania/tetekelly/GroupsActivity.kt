/*
 * Shows the user's groups in a list and sends unregistered users to onboarding first. Every resume
 * reloads the list on a background thread and posts the result to the main thread. There, items,
 * the same list the adapter holds, is cleared and refilled in place. Tapping a row opens the group
 * chat, and joining calls the API, then reloads the list and opens the chat.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GroupsActivity : Activity() {
    private lateinit var adapter: GroupAdapter
    private val items = mutableListOf<GroupRow>()
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing inside onCreate skips the later lifecycle callbacks, so the uninitialized
        // adapter is never touched.
        if (!Store.isRegistered(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_groups)
        val rv = findViewById<RecyclerView>(R.id.recycler)
        adapter = GroupAdapter(items, { open(it) }, { join(it) })
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        BottomNav.setup(this, "groups")
    }

    override fun onResume() { super.onResume(); BottomNav.setup(this, "groups"); load() }

    private fun load() {
        Thread {
            // A failed request yields an empty list, so the screen shows no groups rather than the
            // previous ones.
            val gs = try { Api.groups(Store.phone(this)) } catch (e: Exception) { emptyList() }
            main.post { items.clear(); items.addAll(gs); adapter.notifyDataSetChanged() }
        }.start()
    }

    private fun join(g: GroupRow) {
        Thread {
            // A failed join is reported, and the chat opens only after a join that worked.
            try { Api.joinGroup(Store.phone(this), Store.name(this), g.id) } catch (e: Exception) {
                main.post { Toast.makeText(this, "Couldn't join ${g.name}", Toast.LENGTH_SHORT).show() }; return@Thread
            }
            main.post { load(); openChat(g) }
        }.start()
    }

    private fun open(g: GroupRow) = openChat(g)

    private fun openChat(g: GroupRow) {
        startActivity(Intent(this, GroupChatActivity::class.java)
            .putExtra("groupId", g.id).putExtra("groupName", g.name))
    }
}
