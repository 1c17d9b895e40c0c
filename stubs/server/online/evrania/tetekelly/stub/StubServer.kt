/*
 * STUB SERVER: a small working replacement for the app's server, its signalling relay and its push
 * delivery, for the tests and for local runs; it never ships in the app. One port serves the HTTP
 * routes that Api calls and the WebSocket relay at /ws, on okhttp's MockWebServer. State is kept
 * in memory; payment details, packages, groups, version and announcement come from
 * stub-data.json. It answers unpaid: a proof upload is kept in proofs and waits for a review that
 * never comes here, so no package becomes active; only test code sets Member.approved to reach the
 * paid paths. The assistant's replies are computed from the text and what is held here.
 * Run alone: see README.md.
 */
package online.evrania.tetekelly.stub

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    class Member(val phone: String, val jid: String, var name: String) {
        var gender = ""; var age = ""; var bio = ""; var photo: String? = null
        var approved = false; var pushEndpoint: String? = null
        fun json(): JSONObject = JSONObject().put("jid", jid).put("name", name).put("gender", gender)
            .put("age", age).put("bio", bio).put("photo", photo).put("approved", approved)
    }

    /** A direct message (to = the peer's jid) or a group message (to = the group id). */
    class Message(val id: Long, val from: Member, val to: String, val text: String, val media: String?) {
        val ts = System.currentTimeMillis()
    }

    private class Refused(val code: Int, message: String) : Exception(message)

    private val data = JSONObject(StubServer::class.java.getResource("/stub-data.json")!!.readText())
    var version: JSONObject = data.getJSONObject("version")
    var announcement: JSONObject = data.getJSONObject("announcement")
    val members = LinkedHashMap<String, Member>()
    val media = HashMap<String, ByteArray>()
    val proofs = HashMap<String, MutableList<ByteArray>>()
    private val dms = ArrayList<Message>()
    private val groupMsgs = ArrayList<Message>()
    private val joined = HashMap<String, LinkedHashSet<Member>>()
    val sockets = java.util.concurrent.ConcurrentHashMap<String, WebSocket>()
    private var nextId = 1L
    private val lock = Any()
    private val server = MockWebServer()
    private val http = OkHttpClient()

    val url: String get() = server.url("/").toString().trimEnd('/')

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
                try { route(request) } catch (e: Refused) { reply(JSONObject().put("message", e.message), e.code) }
            }
        }
    }

    fun start(port: Int = 0) = server.start(port)

    private fun reply(body: Any, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun member(phone: String) = members[phone] ?: throw Refused(404, "This number is not registered")
    private fun byJid(jid: String) = members.values.firstOrNull { it.jid == jid }

    private fun groups(): List<Pair<JSONObject, JSONObject>> = data.getJSONArray("communities").let { cs ->
        (0 until cs.length()).flatMap { i ->
            val c = cs.getJSONObject(i).getJSONArray("groups")
            (0 until c.length()).map { cs.getJSONObject(i) to c.getJSONObject(it) }
        }
    }
    private fun group(id: String) = groups().firstOrNull { it.second.optString("id") == id }?.second
        ?: throw Refused(404, "No such group")
    private fun members(groupId: String) = joined.getOrPut(groupId) { LinkedHashSet() }

    private fun packages(gender: String): List<JSONObject> = listOf("female", "male")
        .filter { gender.isBlank() || it == gender }
        .flatMap { g -> data.getJSONObject("packages").getJSONArray(g).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }

    private fun versionJson() = JSONObject(version.toString()).put("url", server.url("/download/tetekelly.apk").toString())

    private fun msgJson(m: Message, viewer: Member) = JSONObject().put("id", m.id).put("text", m.text)
        .put("mine", m.from === viewer).put("ts", m.ts).put("sender_name", m.from.name)
        .put("sender_jid", m.from.jid).put("media", m.media)

    private fun notify(to: Member, kind: String, key: String, value: Any, title: String, body: String, id: Long) {
        sockets[to.jid]?.send(JSONObject().put("type", "notify").put("kind", kind).put(key, value)
            .put("title", title).put("body", body).put("id", id).toString())
    }

    private fun save(bytes: ByteArray): String {
        val ref = "media/${nextId++}"
        media[ref] = bytes
        return ref
    }

    private fun sendDm(me: Member, peerJid: String, text: String, mediaRef: String?): MockResponse {
        if (!me.approved) throw Refused(402, "You need an active package to chat privately. " +
            "Pay with EcoCash and send your proof to Tete Kelly to unlock.")
        val peer = byJid(peerJid) ?: throw Refused(404, "No such member")
        val m = Message(nextId++, me, peer.jid, text, mediaRef)
        dms.add(m)
        notify(peer, "dm", "peer", me.jid, me.name, text.ifBlank { "📷 Photo" }, m.id)
        return reply(JSONObject().put("ok", true).put("id", m.id))
    }

    private fun assistant(me: Member, text: String): List<String> {
        val t = text.lowercase()
        val status = if (me.approved) "Your package is active: you can message members privately."
            else "You have no active package yet, so private messages stay locked."
        return when {
            Regex("price|cost|how much|package|pay").containsMatchIn(t) && !t.contains("status") -> listOf(
                "Packages for you, ${me.name}: " + packages(me.gender).joinToString(", ") { "${it.getString("tier")} $${it.getInt("price")}" },
                "Pay with EcoCash to ${data.getString("ecocash_number")} (${data.getString("ecocash_name")}), then send me the screenshot.")
            t.contains("status") || t.contains("active") -> listOf(status)
            else -> listOf("I hear you, ${me.name}: “${text.trim()}”.", "$status Ask me about prices to get a package.")
        }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        fun q(key: String) = url.queryParameter(key) ?: ""
        val body = request.body.readByteArray()
        val json by lazy { JSONObject(String(body)) }
        val path = url.encodedPath
        if (request.method == "GET" && path.startsWith("/media/"))
            return MockResponse().setBody(Buffer().write(media[path.drop(1)] ?: throw Refused(404, "No such media")))
        return when ("${request.method} $path") {
            "GET /ws" -> MockResponse().withWebSocketUpgrade(Relay())
            "POST /register" -> {
                val phone = json.getString("phone"); val name = json.getString("name")
                if (phone.isBlank() || name.isBlank()) throw Refused(400, "Name and phone are required")
                members.getOrPut(phone) { Member(phone, phone.filter(Char::isDigit) + "@tetekelly", name) }.name = name
                reply(JSONObject().put("greeting", "Makadii $name 🙂 ndini Tete Kelly. Ask me about packages, " +
                    "or send me your payment proof to unlock private chats."))
            }
            "GET /me" -> member(q("phone")).let { reply(JSONObject().put("member", it.json()).put("packages", JSONArray(packages(it.gender)))) }
            "POST /profile" -> member(json.getString("phone")).apply {
                name = json.getString("name"); gender = json.getString("gender"); age = json.getString("age"); bio = json.getString("bio")
            }.let { reply(it.json()) }
            "POST /photo" -> member(q("phone")).apply { photo = save(body) }.let { reply(it.json()) }
            "GET /dms" -> {
                val me = member(q("phone"))
                val last = LinkedHashMap<String, Message>()
                dms.filter { it.from === me || it.to == me.jid }.forEach { last[if (it.from === me) it.to else it.from.jid] = it }
                reply(JSONArray(last.entries.sortedByDescending { it.value.id }.map { (jid, m) ->
                    val peer = byJid(jid)!!
                    JSONObject().put("peer", jid).put("title", peer.name).put("photo", peer.photo)
                        .put("last_text", m.text.ifBlank { "📷 Photo" }).put("last_ts", m.ts.toString())
                }))
            }
            "GET /dm" -> {
                val me = member(q("phone")); val peer = q("peer"); val after = q("after").toLongOrNull() ?: 0
                reply(JSONArray(dms.filter { it.id > after && ((it.from === me && it.to == peer) || (it.from.jid == peer && it.to == me.jid)) }
                    .map { msgJson(it, me) }))
            }
            "POST /dm" -> sendDm(member(json.getString("phone")), json.getString("peer"), json.getString("text"), null)
            "POST /dm/image" -> member(q("phone")).let { sendDm(it, q("peer"), "", if (it.approved) save(body) else null) }
            "POST /chat" -> reply(JSONObject().put("replies", JSONArray(assistant(member(json.getString("phone")), json.getString("text")))))
            "POST /proof" -> {
                val me = member(q("phone"))
                proofs.getOrPut(me.phone) { ArrayList() }.add(body)
                reply(JSONObject().put("replies", JSONArray(listOf(
                    "Thank you ${me.name}, I received your payment proof (${body.size} bytes).",
                    "It will be checked before your package is active."))))
            }
            "GET /groups" -> {
                val me = member(q("phone"))
                val rows = JSONArray()
                groups().filter { (_, g) -> g.optString("gender").let { it.isBlank() || it == me.gender } }
                    .groupBy({ it.first.getInt("id") }).forEach { (_, gs) ->
                        val c = gs.first().first
                        rows.put(JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")).put("kind", "community").put("icon", c.optString("icon")))
                        gs.forEach { (_, g) ->
                            val id = g.getString("id"); val last = groupMsgs.lastOrNull { it.to == id }
                            rows.put(JSONObject().put("id", g.getInt("id")).put("name", g.getString("name")).put("kind", "group")
                                .put("gender", g.optString("gender")).put("icon", g.optString("icon"))
                                .put("members", members(id).size).put("joined", me in members(id))
                                .put("last_text", last?.let { "${it.from.name}: ${it.text}" }).put("last_ts", last?.ts?.toString()))
                        }
                    }
                reply(rows)
            }
            "POST /groups/join" -> {
                val me = member(json.getString("phone")); val id = json.getInt("group").toString()
                val g = group(id)
                if (g.optString("gender").let { it.isNotBlank() && it != me.gender }) throw Refused(403, "This group is not open to you")
                members(id).add(me)
                reply(JSONObject().put("ok", true))
            }
            "GET /group" -> {
                val me = member(q("phone")); val id = q("group"); val after = q("after").toLongOrNull() ?: 0
                if (me !in members(id)) throw Refused(403, "Join the group first")
                reply(JSONArray(groupMsgs.filter { it.to == id && it.id > after }.map { msgJson(it, me) }))
            }
            "POST /group" -> {
                val me = member(json.getString("phone")); val id = json.getInt("group").toString()
                if (me !in members(id)) throw Refused(403, "Join the group first")
                val m = Message(nextId++, me, id, json.getString("text"), null)
                groupMsgs.add(m)
                val title = group(id).getString("name")
                members(id).filter { it !== me }.forEach { notify(it, "group", "groupId", id.toInt(), title, "${me.name}: ${m.text}", m.id) }
                reply(JSONObject().put("ok", true).put("id", m.id))
            }
            "GET /group/members" -> reply(JSONArray(members(group(q("group")).getString("id")).map { it.json() }))
            "GET /payment" -> reply(JSONObject().put("ecocash_number", data.getString("ecocash_number"))
                .put("ecocash_name", data.getString("ecocash_name")).put("packages", data.getJSONObject("packages")))
            "GET /version" -> reply(versionJson())
            "GET /download/tetekelly.apk" -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().writeUtf8("Tete Kelly version ${version.getInt("version")}\n".repeat(400)))
            "GET /announcement" -> reply(announcement)
            "POST /push" -> member(json.getString("phone")).let { it.pushEndpoint = json.getString("endpoint"); reply(JSONObject().put("ok", true)) }
            else -> throw Refused(404, "No route ${request.method} $path")
        }
    }

    /** The signalling relay: one per socket, routing call messages by jid. */
    private inner class Relay : WebSocketListener() {
        private var me: Member? = null

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val msg = try { JSONObject(text) } catch (_: Exception) { return }
            when (val type = msg.optString("type")) {
                "register" -> {
                    val m = members[msg.optString("phone")]
                    if (m == null) {
                        webSocket.send(JSONObject().put("type", "error").put("message", "unknown number").toString())
                        return@synchronized
                    }
                    me = m
                    sockets[m.jid] = webSocket
                    webSocket.send(JSONObject().put("type", "registered").toString())
                    webSocket.send(JSONObject(announcement.toString()).put("type", "announcement").toString())
                    webSocket.send(versionJson().put("type", "version_update").toString())
                }
                "call", "answer", "ice", "hangup", "reject" -> {
                    val from = me ?: return@synchronized
                    val target = byJid(msg.optString("to"))
                    msg.put("from", from.jid)
                    if (type == "call") msg.put("fromName", msg.optString("fromName").ifBlank { from.name })
                    val socket = target?.let { sockets[it.jid] }
                    val endpoint = target?.pushEndpoint
                    when {
                        socket != null -> socket.send(msg.toString())
                        type != "call" -> {}
                        endpoint != null -> push(endpoint, msg)
                        else -> webSocket.send(JSONObject().put("type", "unavailable").put("from", msg.optString("to")).toString())
                    }
                }
            }
        }

        private fun gone(webSocket: WebSocket) = synchronized(lock) {
            me?.let { if (sockets[it.jid] === webSocket) sockets.remove(it.jid) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { gone(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) { gone(webSocket) }
    }

    private fun push(endpoint: String, msg: JSONObject) = Thread {
        try {
            http.newCall(Request.Builder().url(endpoint)
                .post(msg.toString().toRequestBody("application/json".toMediaType())).build()).execute().close()
        } catch (_: Exception) {}
    }.start()
}

fun main(args: Array<String>) {
    val stub = StubServer()
    stub.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stub server at ${stub.url}: run the app with -Dtetekelly.server=${stub.url}")
    Thread.currentThread().join()
}
