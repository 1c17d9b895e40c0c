/*
 * Runs one chat screen in two modes chosen by the "type" extra. In "ai" mode, text and images go
 * to the Api chat endpoints and the history is saved through Store. In "dm" mode, messages go to a
 * peer, and new ones are fetched by polling. Every network call runs on a new Thread and posts its
 * result back through the main Handler, so msgs, the adapter and the views change only on the main
 * thread. add is the one path that appends a message. Polling starts in onResume and stops in
 * onPause.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Conversation screen. mode=ai → Auntie Nala chat.
 * mode=dm → direct message to a peer.
 */
class ConversationActivity : Activity() {

    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    companion object { private const val REQ_IMAGE = 1001 }

    private lateinit var recycler: RecyclerView
    private lateinit var input: EditText
    private lateinit var status: TextView
    private lateinit var adapter: MessageAdapter
    /**
     * Backing list shared with MessageAdapter; it only grows, through add or the initial history
     * load, so adapter positions stay in step with it.
     */
    private val msgs = ArrayList<Msg>()
    /**
     * Background threads post their results here, and pollDm schedules its next run here.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Checked by pollDm before each run; onPause clears it, so the loop stops rescheduling.
     */
    private var polling = false
    /**
     * Highest serverId seen in dm mode, sent as the cursor and used to drop repeats: with lastId
     * 40, a batch holding ids 39 and 41 adds only 41.
     */
    private var lastId = 0L

    private var mode = "ai"
    private var peer = ""      // jid (dm)
    private var peerName = "Auntie Nala"

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Unregistered users are sent to onboarding, and this screen closes before any layout is
        // set.
        if (!Store.isRegistered(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_conversation)

        mode = intent.getStringExtra("type") ?: "ai"
        peer = intent.getStringExtra("peer") ?: ""
        // The title extra wins; otherwise the default depends on the mode.
        peerName = intent.getStringExtra("title") ?: if (mode == "ai") "Auntie Nala" else "Chat"
        findViewById<TextView>(R.id.title).text = peerName
        status = findViewById(R.id.status)
        input = findViewById(R.id.input)
        recycler = findViewById(R.id.recycler)

        adapter = MessageAdapter(msgs)
        // stackFromEnd keeps a short conversation anchored at the bottom.
        recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recycler.adapter = adapter

        // In dm mode, the avatar shows the first character of the peer name in upper case ("mary"
        // gives "M"), or "?" when the name is empty.
        findViewById<TextView>(R.id.avatarInitial).text =
            if (mode == "ai") "AN" else peerName.firstOrNull()?.toString()?.uppercase() ?: "?"

        findViewById<ImageButton>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.attachBtn).setOnClickListener { pickImage() }
        findViewById<ImageButton>(R.id.sendBtn).setOnClickListener {
            // Whitespace-only input is ignored. The field is cleared before sending, and a failed
            // dm send puts the text back.
            val t = input.text.toString().trim()
            if (t.isNotEmpty()) {
                input.setText("")
                send(t)
            }
        }
        val callBtn = findViewById<ImageButton>(R.id.callBtn)
        if (mode == "dm") {
            callBtn.visibility = View.VISIBLE
            callBtn.setOnClickListener {
                startActivity(Intent(this, CallActivity::class.java)
                    .putExtra("peer", peer)
                    .putExtra("peerName", peerName)
                    .putExtra("incoming", false))
            }
        }

        // Only AI history is stored locally; dm history arrives by polling from lastId 0.
        if (mode == "ai") {
            // load persisted local history
            msgs.addAll(Store.loadAiHistory(this))
            adapter.notifyDataSetChanged()
            scrollEnd()
        }
    }

    override fun onResume() {
        super.onResume()
        if (mode == "dm") { polling = true; pollDm() }
    }

    override fun onPause() {
        // Passing null removes every pending callback and message, so both the next poll and any
        // result posts not yet run are dropped.
        super.onPause(); polling = false; main.removeCallbacksAndMessages(null)
    }

    // ---- image sending -------------------------------------------------
    private fun pickImage() {
        val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        i.type = "image/*"
        @Suppress("DEPRECATION") startActivityForResult(i, REQ_IMAGE)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_IMAGE && resultCode == RESULT_OK) {
            // A missing URI or a null stream returns silently; a read error shows a toast.
            val uri = data?.data ?: return
            try {
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
                sendImage(bytes, uri.toString())
            } catch (e: Exception) { toast("Couldn't read image") }
        }
    }

    private fun sendImage(bytes: ByteArray, localUri: String) {
        if (mode == "ai") sendAiImage(bytes, localUri) else sendDmImage(bytes)
    }

    private fun sendAiImage(bytes: ByteArray, localUri: String) {
        // show the picked image in the bubble
        add(Msg(text = "", fromMe = true, media = localUri))
        persistAi()
        setTyping(true)
        // Store values are read on the main thread before the worker starts.
        val name = Store.name(this); val phone = Store.phone(this)
        Thread {
            try {
                val r = Api.uploadProof(name, phone, bytes)
                main.post {
                    setTyping(false)
                    // Each reply string becomes its own bubble.
                    r.forEach { add(Msg(text = it, fromMe = false)) }
                    persistAi()
                }
            } catch (e: Exception) {
                main.post { setTyping(false); add(Msg(text = "Couldn't send image. Try again.", fromMe = false)); persistAi() }
            }
        }.start()
    }

    private fun sendDmImage(bytes: ByteArray) {
        val phone = Store.phone(this)
        Thread {
            try {
                Api.sendDmImage(phone, peer, bytes)
                // The image is not added locally; it appears once the poll fetches it from the
                // server.
                main.post { pollDmOnce() }
            } catch (e: Exception) {
                main.post { toast("Couldn't send image") }
            }
        }.start()
    }

    private fun send(text: String) {
        if (mode == "ai") sendAi(text) else sendDm(text)
    }

    private fun sendAi(text: String) {
        val me = Msg(text = text, fromMe = true)
        add(me)
        persistAi()
        setTyping(true)
        Thread {
            try {
                val replies = Api.chat(Store.name(this), Store.phone(this), text)
                main.post {
                    setTyping(false)
                    replies.forEach { add(Msg(text = it, fromMe = false)) }
                    persistAi()
                }
            } catch (e: Exception) {
                main.post {
                    setTyping(false)
                    add(Msg(text = "⚠️ Couldn't reach Auntie Nala. Try again.", fromMe = false))
                    persistAi()
                }
            }
        }.start()
    }

    private fun sendDm(text: String) {
        Thread {
            // There is no local echo: the sent text shows up only after pollDmOnce returns it.
            val res = Api.sendDm(Store.phone(this), Store.name(this), peer, text)
            main.post {
                // On success the code polls, needPay opens the dialog, and any other result
                // restores the input.
                val (ok, needPay, message) = res
                when {
                    ok -> pollDmOnce()
                    needPay -> showPayToConnect(message)
                    else -> { input.setText(text); toast("Couldn't send") }
                }
            }
        }.start()
    }

    private fun showPayToConnect(message: String) {
        AlertDialog.Builder(this)
            .setTitle("Connect with $peerName")
            .setMessage(if (message.isNotBlank()) message else
                "You need an active package to chat privately. Chat with Auntie Nala to unlock.")
            .setPositiveButton("Chat with Auntie Nala") {_, _ ->
                startActivity(Intent(this, ConversationActivity::class.java)
                    .putExtra("type", "ai").putExtra("title", "Auntie Nala"))
            }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun pollDm() {
        if (!polling) return
        pollDmOnce()
        // pollDmOnce is not awaited, so a new thread starts every 3000 ms even if the last one is
        // still running; the serverId check removes overlapping results.
        main.postDelayed({ pollDm() }, 3000)
    }

    private fun pollDmOnce() {
        Thread {
            try {
                val fresh = Api.dmMessages(Store.phone(this), peer, lastId)
                // An empty batch skips the post to the main thread.
                if (fresh.isNotEmpty()) {
                    main.post {
                        fresh.forEach { m ->
                            if (m.serverId > lastId) { lastId = m.serverId; add(m) }
                        }
                    }
                }
            } catch (_: Exception) {}
        }.start()
    }

    /**
     * Notifying the insert at the last index matches the append-only list.
     */
    private fun add(m: Msg) { msgs.add(m); adapter.notifyItemInserted(msgs.size - 1); scrollEnd() }
    private fun setTyping(on: Boolean) { status.text = if (on) "typing…" else "online" }
    /**
     * The guard avoids scrolling to position -1 on an empty list.
     */
    private fun scrollEnd() { if (msgs.isNotEmpty()) recycler.scrollToPosition(msgs.size - 1) }
    /**
     * Does nothing in dm mode; in ai mode it saves the whole list each time.
     */
    private fun persistAi() { if (mode == "ai") Store.saveAiHistory(this, msgs) }
    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_SHORT).show()
}
