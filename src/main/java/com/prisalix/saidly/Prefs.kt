/*
 * Keeps one JSON settings document in shared preferences under the key "json", decodes it into
 * Data, and exchanges it with a settings endpoint. Both pull and push store the server's raw
 * response body rather than re-encoding Data. The numeric "updated" field orders versions: pull
 * replaces the local copy only when the remote value is strictly larger.
 */
package com.prisalix.saidly

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Your dictionary + rules + instructions, kept in sync with the backend.
// Stored as a plain JSON string in the app's own preferences.
object Prefs {
    fun store(ctx: Context) = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    data class Data(
        val dictionary: List<String>,
        val rules: List<Pair<String, String>>,
        val instructions: List<String>,
        val updated: Double,
    )

    /**
     * Never fails on missing or malformed data: an absent key falls back to "{}", and parse turns
     * anything unreadable into empty lists and updated 0.0.
     */
    fun local(ctx: Context): Data {
        val json = store(ctx).getString("json", "{}") ?: "{}"
        return parse(json)
    }

    private fun parse(json: String): Data {
        // Invalid JSON yields an empty object, so every field below takes its default instead of
        // throwing.
        val o = runCatching { JSONObject(json) }.getOrDefault(JSONObject())
        fun strs(key: String) =
            o.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val rules = o.optJSONArray("rules")?.let { a ->
            (0 until a.length()).map {
                val r = a.getJSONObject(it)
                // optString gives "" for a missing say or write, so a rule object lacking either
                // field still becomes a pair.
                r.optString("say") to r.optString("write")
            }
        } ?: emptyList()
        // With no updated field the version is 0.0, so a remote copy with any positive updated
        // value wins in pull.
        return Data(strs("dictionary"), rules, strs("instructions"), o.optDouble("updated", 0.0))
    }

    private fun save(ctx: Context, json: String) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following local call already sees the new string.
        store(ctx).edit().putString("json", json).apply()
    }

    // Pull newer settings from the server. Returns true if the local copy
    // was replaced. Skipped when not signed in. See Api.
    fun pull(ctx: Context): Boolean {
        if (!Api.signedIn(ctx)) return false
        val conn = URL("https://settings.example/v1/settings").openConnection() as HttpURLConnection
        conn.connectTimeout = 6000; conn.readTimeout = 8000
        conn.setRequestProperty("Authorization", "Bearer ${Api.token(ctx)}")
        return try {
            // The return inside try still runs the finally block, so the connection is
            // disconnected on every path.
            if (conn.responseCode != 200) return false
            val body = conn.inputStream.bufferedReader().readText()
            val remote = parse(body)
            // Example: local updated 5.0 and remote 7.0 stores the body and returns true; remote
            // 5.0 stores nothing and returns false.
            if (remote.updated > local(ctx).updated) { save(ctx, body); true } else false
        } finally { conn.disconnect() }
    }

    // Send local edits up; on success the server's reply is stored.
    fun push(ctx: Context, d: Data): Boolean {
        val body = JSONObject()
            .put("dictionary", JSONArray(d.dictionary))
            .put("instructions", JSONArray(d.instructions))
            .put("rules", JSONArray(d.rules.map { JSONObject().put("say", it.first).put("write", it.second) }))
            .put("base", local(ctx).updated)
        val conn = URL("https://settings.example/v1/settings").openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"; conn.doOutput = true
        conn.connectTimeout = 6000; conn.readTimeout = 8000
        conn.setRequestProperty("Authorization", "Bearer ${Api.token(ctx)}")
        conn.setRequestProperty("Content-Type", "application/json")
        return try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // Any non-200 status leaves the stored settings unchanged; network errors propagate to
            // the caller as exceptions.
            if (conn.responseCode == 200) { save(ctx, conn.inputStream.bufferedReader().readText()); true } else false
        } finally { conn.disconnect() }
    }
}
