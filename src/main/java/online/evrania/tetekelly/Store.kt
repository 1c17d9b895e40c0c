/*
 * The app's local storage in SharedPreferences: the member's identity, the assistant chat's
 * history, the last announcement seen, the push endpoint and the one-time background prompts.
 */
package online.evrania.tetekelly

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object Store {
    /**
     * Always goes through the application context, so every caller shares one file whatever
     * Context it passes.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("tetekelly", Context.MODE_PRIVATE)

    /**
     * A missing key reads as an empty string, never null.
     */
    private fun str(ctx: Context, key: String) = prefs(ctx).getString(key, "") ?: ""
    /**
     * apply writes in the background, yet the new value is readable at once.
     */
    private fun put(ctx: Context, key: String, value: String) = prefs(ctx).edit().putString(key, value).apply()

    /**
     * All four fields go in one edit, so they are stored together.
     */
    fun saveIdentity(ctx: Context, name: String, phone: String, gender: String, age: String) {
        prefs(ctx).edit().putString("name", name).putString("phone", phone)
            .putString("gender", gender).putString("age", age).apply()
    }

    fun name(ctx: Context) = str(ctx, "name")
    fun phone(ctx: Context) = str(ctx, "phone")
    fun gender(ctx: Context) = str(ctx, "gender")
    fun age(ctx: Context) = str(ctx, "age")
    /**
     * The device counts as registered once a non-blank phone is stored.
     */
    fun isRegistered(ctx: Context) = phone(ctx).isNotBlank()

    fun loadAiHistory(ctx: Context): MutableList<Msg> {
        // A missing or unparsable history gives an empty list rather than an error.
        val arr = try { JSONArray(str(ctx, "ai_history")) } catch (_: Exception) { JSONArray() }
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Msg(o.optString("text"), o.optBoolean("fromMe"), o.optLong("ts"),
                media = if (o.isNull("media")) null else o.optString("media"))
        }.toMutableList()
    }

    fun saveAiHistory(ctx: Context, list: List<Msg>) {
        val arr = JSONArray()
        // A null media is put as null, which leaves the key out; loading then reads the missing
        // key back as null.
        list.forEach { arr.put(JSONObject().put("text", it.text).put("fromMe", it.fromMe).put("ts", it.ts).put("media", it.media)) }
        put(ctx, "ai_history", arr.toString())
    }

    fun getLastSeenAnnouncement(ctx: Context) = str(ctx, "last_announcement")
    fun setLastSeenAnnouncement(ctx: Context, id: String) = put(ctx, "last_announcement", id)

    fun pushEndpoint(ctx: Context) = str(ctx, "push_endpoint")
    fun setPushEndpoint(ctx: Context, endpoint: String) = put(ctx, "push_endpoint", endpoint)

    /**
     * Each one-time flag reads false until its setter stores true, and nothing in this object
     * clears it.
     */
    fun bgPromptDone(ctx: Context) = prefs(ctx).getBoolean("bg_prompt_done", false)
    fun setBgPromptDone(ctx: Context) = prefs(ctx).edit().putBoolean("bg_prompt_done", true).apply()

    fun oemGuideDone(ctx: Context) = prefs(ctx).getBoolean("oem_guide_done", false)
    fun setOemGuideDone(ctx: Context) = prefs(ctx).edit().putBoolean("oem_guide_done", true).apply()
}
