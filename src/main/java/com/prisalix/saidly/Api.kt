/*
 * Talks to the dictation server over HttpURLConnection and keeps the signed-in account in a
 * private preferences file. login stores the token, email and name. transcribe and cleanup send
 * that token as a bearer header. signOut and an authorisation refusal from transcribe remove it.
 * Recorded PCM is wrapped in a WAV header by wavOf before upload, and non-200 replies are turned
 * into a Failure message by detail.
 */
package com.prisalix.saidly

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Thin client for the server's HTTP routes, authorised with the stored
 *  bearer token. */
object Api {
    const val SERVER = "https://dictation.example"
    private const val PREFS = "saidly"

    /**
     * Only the token is checked, so after transcribe drops the token on a 401 or 403 this turns
     * false even though email and name remain.
     */
    fun signedIn(ctx: Context) = token(ctx).isNotEmpty()
    fun token(ctx: Context) = prefs(ctx).getString("token", "") ?: ""
    fun email(ctx: Context) = prefs(ctx).getString("email", "") ?: ""
    fun name(ctx: Context) = prefs(ctx).getString("name", "") ?: ""

    /** Exchange email+password for a stored token. Throws Failure with the
     *  server's own message or a network reason the UI can show. */
    fun login(ctx: Context, email: String, password: String): String {
        // The email is trimmed and lowercased so the same address typed differently sends
        // identical credentials, and the device label is cut to at most 30 model characters.
        val body = JSONObject()
            .put("email", email.trim().lowercase())
            .put("password", password)
            .put("device", "Android ${Build.MODEL.take(30)}")
            .toString().toByteArray()
        val conn = URL("$SERVER/v1/login").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 8000
        conn.readTimeout = 10000
        conn.setRequestProperty("Content-Type", "application/json")
        try {
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // A non-200 reply puts its body on errorStream rather than inputStream; a null stream
            // yields an empty string, which detail turns into "Server said <code>".
            val text = (if (code == 200) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText().orEmpty()
            if (code != 200) throw Failure(detail(text, code))
            val j = JSONObject(text)
            prefs(ctx).edit()
                .putString("token", j.getString("token"))
                .putString("email", j.getString("email"))
                .putString("name", j.getString("name"))
                .apply()
            return j.getString("name")
        } finally { conn.disconnect() }
    }

    /** Revoke the stored token server-side (best effort) and forget it and the synced settings. */
    fun signOut(ctx: Context) {
        // Network errors are swallowed so the local sign-out below always runs. Reading
        // responseCode is what actually sends the request and waits for the reply.
        runCatching {
            val conn = URL("$SERVER/v1/logout").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 4000; conn.readTimeout = 4000
            conn.setRequestProperty("Authorization", "Bearer ${token(ctx)}")
            conn.responseCode
            conn.disconnect()
        }
        // Clears both this file's account keys and the separate Prefs store, so nothing from the
        // previous account survives.
        prefs(ctx).edit().clear().apply()
        Prefs.store(ctx).edit().clear().apply()
    }

    /** PCM 16-bit 16 kHz mono → transcribed text. */
    fun transcribe(ctx: Context, pcm: ByteArray): String {
        val wav = wavOf(pcm)
        val conn = URL("$SERVER/v1/transcribe").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 8000
        conn.readTimeout = 15000
        conn.setRequestProperty("Authorization", "Bearer ${token(ctx)}")
        conn.setRequestProperty("Content-Type", "audio/wav")
        // Declaring the exact body length lets the connection stream the WAV with a Content-Length
        // header instead of buffering it first.
        conn.setFixedLengthStreamingMode(wav.size)
        try {
            conn.outputStream.use { it.write(wav) }
            val code = conn.responseCode
            val text = (if (code == 200) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText().orEmpty()
            // Only the token is removed, so signedIn reports false while the saved email and name
            // stay for display.
            if (code == 401 || code == 403) {
                prefs(ctx).edit().remove("token").apply()
                throw Failure("Signed out. Open Saidly and sign in.")
            }
            if (code != 200) throw Failure(detail(text, code))
            return JSONObject(text).getString("text")
        } finally { conn.disconnect() }
    }

    /** Text → cleaned-up draft from the server. Any failure after the
     *  connection is opened returns the text unchanged. */
    fun cleanup(ctx: Context, text: String): String {
        val body = JSONObject().put("text", text)
            .put("names", JSONArray())
            .put("instructions", JSONArray())
            .toString().toByteArray()
        val conn = URL("$SERVER/v1/cleanup").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 8000
        conn.readTimeout = 10000
        conn.setRequestProperty("Authorization", "Bearer ${token(ctx)}")
        conn.setRequestProperty("Content-Type", "application/json")
        return try {
            conn.outputStream.use { it.write(body) }
            if (conn.responseCode == 200) {
                val out = conn.inputStream.bufferedReader().readText()
                // A missing or blank "text" field falls back to the original input, so callers
                // always get usable text.
                JSONObject(out).optString("text", text).ifBlank { text }
            } else text
        } catch (_: Exception) { text } finally { conn.disconnect() }
    }

    /**
     * The server's "detail" field is preferred; a body that is not JSON or lacks that key gives,
     * for example, "Server said 502".
     */
    private fun detail(body: String, code: Int) =
        runCatching { JSONObject(body).getString("detail") }
            .getOrElse { "Server said $code" }

    /**
     * Builds the standard 44-byte RIFF/WAVE header for 16-bit mono PCM. For 32000 PCM bytes (one
     * second at 16 kHz), the RIFF size is 32036, the byte rate is 32000, the block align is 2 and
     * the data size is 32000.
     */
    private fun wavOf(pcm: ByteArray, rate: Int = 16000): ByteArray {
        val out = ByteArrayOutputStream(44 + pcm.size)
        val d = DataOutputStream(out)
        d.writeBytes("RIFF"); d.le32(36 + pcm.size); d.writeBytes("WAVE")
        d.writeBytes("fmt "); d.le32(16); d.le16(1); d.le16(1); d.le32(rate)
        d.le32(rate * 2); d.le16(2); d.le16(16); d.writeBytes("data"); d.le32(pcm.size)
        d.write(pcm)
        return out.toByteArray()
    }
    /**
     * WAV fields are little-endian, while DataOutputStream.writeInt is big-endian, so bytes are
     * written low first. For example, 32036 (0x7D24) is written as 0x24, 0x7D, 0x00, 0x00.
     */
    private fun DataOutputStream.le32(v: Int) {
        write(v and 0xff); write((v shr 8) and 0xff)
        write((v shr 16) and 0xff); write((v shr 24) and 0xff)
    }
    private fun DataOutputStream.le16(v: Int) {
        write(v and 0xff); write((v shr 8) and 0xff)
    }
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    class Failure(msg: String) : Exception(msg)
}
