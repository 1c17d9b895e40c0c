/*
 * Shows one group's chat in the conversation layout and keeps it current by polling the server
 * every 3 seconds while the screen is resumed. Network calls run on background threads and post
 * their results to the main Handler, where msgs, lastId and the adapter are updated. Sending a
 * message triggers an extra poll right away. The member list is fetched on resume and shown in a
 * dialog from the call button, and tapping a member opens MemberProfileActivity.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GroupChatActivity : Activity() {
    private lateinit var adapter: MessageAdapter
    private lateinit var recycler: RecyclerView
    /**
     * This list is shared with MessageAdapter and is changed only on the main thread, through add.
     */
    private val msgs = ArrayList<Msg>()
    private val main = Handler(Looper.getMainLooper())
    private var polling = false
    private var groupId = 0
    private var groupName = "Group"
    private var members: List<Member> = emptyList()
    /**
     * Highest serverId seen so far; it is passed to Api.groupMessages as the starting point and
     * used to skip messages that are not newer.
     */
    private var lastId = 0L

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        if (!Store.isRegistered(this)) { finish(); return }
        setContentView(R.layout.activity_conversation)
        groupId = intent.getIntExtra("groupId", 0)
        groupName = intent.getStringExtra("groupName") ?: "Group"

        findViewById<TextView>(R.id.title).text = groupName
        findViewById<TextView>(R.id.status).text = "tap for members"
        findViewById<TextView>(R.id.avatarInitial).text = "👥"

        recycler = findViewById(R.id.recycler)
        adapter = MessageAdapter(msgs, true)
        // stackFromEnd keeps the newest messages anchored at the bottom.
        val lm = LinearLayoutManager(this); lm.stackFromEnd = true
        recycler.layoutManager = lm
        recycler.adapter = adapter

        findViewById<ImageButton>(R.id.backBtn).setOnClickListener { finish() }

        val input = findViewById<EditText>(R.id.input)
        findViewById<ImageButton>(R.id.sendBtn).setOnClickListener {
            val t = input.text.toString().trim()
            if (t.isNotEmpty()) { input.setText(""); send(t) }
        }
        // call button area -> member list
        val callBtn = findViewById<ImageButton>(R.id.callBtn)
        callBtn.visibility = View.VISIBLE
        callBtn.setImageResource(R.drawable.ic_tab_groups)
        callBtn.setOnClickListener { showMembers() }
    }

    override fun onResume() { super.onResume(); polling = true; poll(); loadMembers() }
    /**
     * Removing every callback cancels the pending delayed poll, so poll loops don't pile up across
     * resume cycles.
     */
    override fun onPause() { super.onPause(); polling = false; main.removeCallbacksAndMessages(null) }

    private fun send(text: String) {
        Thread {
            // If sending fails, the text is put back in the input so the user can retry.
            try { Api.sendGroup(Store.phone(this), Store.name(this), groupId, text) } catch (e: Exception) {
                main.post { findViewById<EditText>(R.id.input).setText(text); Toast.makeText(this, "Couldn't send", Toast.LENGTH_SHORT).show() }
            }
            main.post { pollOnce() }
        }.start()
    }

    private fun poll() {
        if (!polling) return
        pollOnce()
        // Each call schedules the next one, so the loop runs until polling turns false.
        main.postDelayed({ poll() }, 3000)
    }
    private fun pollOnce() {
        Thread {
            try {
                val fresh = Api.groupMessages(Store.phone(this), groupId, lastId)
                // Results are applied on the main thread. The serverId check skips messages
                // already added, e.g. when a send-triggered poll and the periodic poll return the
                // same batch.
                if (fresh.isNotEmpty()) main.post { for (m in fresh) if (m.serverId > lastId) { lastId = m.serverId; add(m) } }
            } catch (e: Exception) { }
        }.start()
    }

    private fun loadMembers() {
        Thread {
            try { members = Api.groupMembers(groupId) } catch (e: Exception) { }
        }.start()
    }

    private fun showMembers() {
        if (members.isEmpty()) { Toast.makeText(this, "No members yet", Toast.LENGTH_SHORT).show(); return }
        val names = members.map { it.name + (if (it.age.isNotBlank()) " · ${it.age}" else "") }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("$groupName · members")
            .setItems(names) { _, i ->
                val m = members[i]
                startActivity(Intent(this, MemberProfileActivity::class.java)
                    .putExtra("jid", m.jid).putExtra("name", m.name).putExtra("gender", m.gender)
                    .putExtra("age", m.age).putExtra("bio", m.bio).putExtra("photo", m.photo))
            }
            .setNegativeButton("Close", null).show()
    }

    private fun add(m: Msg) {
        msgs.add(m)
        adapter.notifyItemInserted(msgs.size - 1)
        if (msgs.isNotEmpty()) recycler.scrollToPosition(msgs.size - 1)
    }
}
