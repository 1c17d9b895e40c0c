/*
 * The HTTP client to the app's server. Every call blocks, so callers run it on their own thread,
 * and throws on a failed request; sendDm alone turns a failure into a value. The server's base
 * URL is the JVM system property tetekelly.server.
 */
package online.evrania.tetekelly

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state besides the shared client; every call below blocks the calling thread until the
 * server replies.
 */
object Api {
    val base: String get() = (System.getProperty("tetekelly.server") ?: "https://server.example").trimEnd('/')

    /**
     * One client serves every request: connecting may take 15 s and each read 30 s before the call
     * throws.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    /** A refused request: the HTTP status and the server's message. */
    class HttpError(val code: Int, message: String) : IOException(message)

    /**
     * Joins base and path, then appends each pair as a query parameter through toString, so an Int
     * group id 7 or a Long afterId 0 become "7" and "0". The builder escapes each value, so a
     * phone's leading + is not read as a space.
     */
    private fun url(path: String, q: Array<out Pair<String, Any>>): HttpUrl {
        val b = "$base$path".toHttpUrl().newBuilder()
        q.forEach { (k, v) -> b.addQueryParameter(k, v.toString()) }
        return b.build()
    }

    /**
     * Executes synchronously and closes the response through use. The body is read before the
     * status check so a refused request can still report the server's text; a missing body counts
     * as empty.
     */
    private fun call(req: Request.Builder): String = client.newCall(req.build()).execute().use { r ->
        val body = r.body?.string() ?: ""
        if (!r.isSuccessful) {
            // A JSON body's message field wins. A JSON body without one, or a body that is not
            // JSON at all, becomes the whole message.
            val msg = try { JSONObject(body).optString("message", body) } catch (_: Exception) { body }
            throw HttpError(r.code, msg)
        }
        body
    }

    private fun get(path: String, vararg q: Pair<String, Any>) = call(Request.Builder().url(url(path, q)))

    private fun post(path: String, json: JSONObject) =
        call(Request.Builder().url(url(path, emptyArray())).post(json.toString().toRequestBody("application/json".toMediaType())))

    /**
     * Sends the bytes raw as the body, so any other fields have to travel as query parameters.
     */
    private fun upload(path: String, bytes: ByteArray, vararg q: Pair<String, Any>) =
        call(Request.Builder().url(url(path, q)).post(bytes.toRequestBody("application/octet-stream".toMediaType())))

    /**
     * Maps each element through f in order; an element that is not an object throws.
     */
    private fun <T> list(arr: JSONArray, f: (JSONObject) -> T): List<T> = (0 until arr.length()).map { f(arr.getJSONObject(it)) }
    private fun <T> list(json: String, f: (JSONObject) -> T): List<T> = list(JSONArray(json), f)

    /**
     * Null both for an explicit JSON null and for a missing key, since isNull covers both; any
     * other value comes back as its string.
     */
    private fun JSONObject.optText(key: String): String? = if (isNull(key)) null else optString(key)

    /**
     * Every field but photo falls back to an empty string or false when absent, so only photo can
     * be null.
     */
    private fun member(o: JSONObject) = Member(o.optString("jid"), o.optString("name"), o.optString("gender"),
        o.optString("age"), o.optString("bio"), o.optText("photo"), o.optBoolean("approved"))

    /**
     * A message without id or ts gets 0 for it; the sender fields and media stay null when absent.
     */
    private fun msg(o: JSONObject) = Msg(o.optString("text"), o.optBoolean("mine"), o.optLong("ts"),
        o.optText("sender_name"), o.optText("sender_jid"), o.optLong("id"), o.optText("media"))

    /**
     * Expects an object holding a replies array of strings; any other shape throws a
     * JSONException.
     */
    private fun replies(json: String): List<String> {
        val arr = JSONObject(json).getJSONArray("replies")
        return (0 until arr.length()).map { arr.getString(it) }
    }

    /**
     * Returns the greeting from the server's reply; a reply without one throws.
     */
    fun register(name: String, phone: String): String =
        JSONObject(post("/register", JSONObject().put("name", name).put("phone", phone))).getString("greeting")

    /**
     * One request gives both the member's profile and the package tiers, each tier needing a tier
     * name and an integer price.
     */
    fun me(phone: String): Pair<Member, List<PkgTier>> {
        val o = JSONObject(get("/me", "phone" to phone))
        return member(o.getJSONObject("member")) to
            list(o.getJSONArray("packages")) { PkgTier(it.getString("tier"), it.getInt("price")) }
    }

    /**
     * Returns the profile parsed from the server's reply, not the values passed in.
     */
    fun updateProfile(phone: String, name: String, gender: String, age: String, bio: String): Member =
        member(JSONObject(post("/profile", JSONObject().put("phone", phone).put("name", name)
            .put("gender", gender).put("age", age).put("bio", bio))))

    fun uploadPhoto(phone: String, bytes: ByteArray): Member = member(JSONObject(upload("/photo", bytes, "phone" to phone)))

    fun dms(phone: String): List<Convo> = list(get("/dms", "phone" to phone)) {
        Convo("dm", it.getString("peer"), it.optString("title"), it.optText("photo"),
            it.optString("last_text"), it.optString("last_ts"))
    }

    fun dmMessages(phone: String, peer: String, afterId: Long): List<Msg> =
        list(get("/dm", "phone" to phone, "peer" to peer, "after" to afterId)) { msg(it) }

    /** (sent, refused until a package is active, the server's message); never throws. */
    fun sendDm(phone: String, name: String, peer: String, text: String): Triple<Boolean, Boolean, String> = try {
        post("/dm", JSONObject().put("phone", phone).put("name", name).put("peer", peer).put("text", text))
        Triple(true, false, "")
    } catch (e: HttpError) {
        // Only status 402 sets the second flag and keeps the server's message. A 402 with message
        // "Activate a package" gives (false, true, that text), while a 500 gives (false, false,
        // "").
        Triple(false, e.code == 402, if (e.code == 402) e.message ?: "" else "")
    } catch (_: Exception) {
        // Any other failure, such as a lost connection or a malformed server address, gives
        // (false, false, ""), the same as a non-402 refusal.
        Triple(false, false, "")
    }

    /**
     * The reply body is ignored, but a refusal still throws HttpError.
     */
    fun sendDmImage(phone: String, peer: String, bytes: ByteArray) {
        upload("/dm/image", bytes, "phone" to phone, "peer" to peer)
    }

    fun chat(name: String, phone: String, text: String): List<String> =
        replies(post("/chat", JSONObject().put("name", name).put("phone", phone).put("text", text)))

    /**
     * Uploads the picture raw, with name and phone in the query, and returns the server's replies
     * as chat does.
     */
    fun uploadProof(name: String, phone: String, bytes: ByteArray): List<String> =
        replies(upload("/proof", bytes, "name" to name, "phone" to phone))

    /**
     * id, name and kind are required; a row without last_text or last_ts keeps them null.
     */
    fun groups(phone: String): List<GroupRow> = list(get("/groups", "phone" to phone)) {
        GroupRow(it.getInt("id"), it.getString("name"), it.getString("kind"), it.optString("gender"),
            it.optString("icon"), it.optInt("members"), it.optBoolean("joined"),
            it.optText("last_text"), it.optText("last_ts"))
    }

    fun joinGroup(phone: String, name: String, groupId: Int) {
        post("/groups/join", JSONObject().put("phone", phone).put("name", name).put("group", groupId))
    }

    fun groupMessages(phone: String, groupId: Int, afterId: Long): List<Msg> =
        list(get("/group", "phone" to phone, "group" to groupId, "after" to afterId)) { msg(it) }

    fun sendGroup(phone: String, name: String, groupId: Int, text: String) {
        post("/group", JSONObject().put("phone", phone).put("name", name).put("group", groupId).put("text", text))
    }

    fun groupMembers(groupId: Int): List<Member> = list(get("/group/members", "group" to groupId)) { member(it) }

    /**
     * These three return the reply unparsed, leaving its fields to the caller.
     */
    fun paymentInfo(): JSONObject = JSONObject(get("/payment"))

    fun checkVersion(): JSONObject = JSONObject(get("/version"))

    fun getAnnouncement(): JSONObject = JSONObject(get("/announcement"))

    fun registerPushEndpoint(phone: String, endpoint: String) {
        post("/push", JSONObject().put("phone", phone).put("endpoint", endpoint))
    }

    /** The full URL of a media reference: null when blank, as it is when already absolute. */
    fun mediaUrl(rel: String?): String? = when {
        // Null for a null, empty or whitespace-only reference.
        rel.isNullOrBlank() -> null
        // An http or https URL is returned as is. Anything else is joined to base with exactly one
        // slash, so "/media/a.jpg" and "media/a.jpg" both give "$base/media/a.jpg".
        rel.startsWith("http://") || rel.startsWith("https://") -> rel
        else -> "$base/${rel.trimStart('/')}"
    }
}
