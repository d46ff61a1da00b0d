// Stand-in for the servers dictation.example, settings.example and updates.example: HTTPS on
// 127.0.0.1:443 with the build's key target/stub.p12. Accounts come from stubs/accounts, speech
// recognition from Debian's pocketsphinx; tokens and settings live in memory.
package com.prisalix.saidly

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Serves the app's HTTPS requests through one handler that routes by method and path, and starts
 * at most once per JVM because a system property marks it as started. A login checks the email
 * (any case) and password against the accounts file, then maps a new random token to that
 * account's email. Every route except login and downloads needs that token as a Bearer header.
 * Settings are kept in memory per email, and a push whose base is older than the stored updated
 * time gets 409. Transcription accepts only a 16 kHz mono 16-bit PCM WAV.
 */
object SaidlyServer {
    private val tokens = ConcurrentHashMap<String, String>()      // token -> email
    private val settings = ConcurrentHashMap<String, JSONObject>() // email -> stored copy
    private val downloads = File("target/downloads")

    /** Starts the server once per JVM: Robolectric may load this class in more than one sandbox. */
    fun start(): Unit = synchronized(System::class.java) {
        if (System.getProperty("saidly.server") != null) return
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/stub.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { reply(ex, 500, detail(e.toString())) } finally { ex.close() }
        }
        server.start()
        System.setProperty("saidly.server", "on")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        if (path.startsWith("/downloads/")) return download(ex, path.substringAfterLast('/'))
        if (path == "/v1/login") return login(ex, JSONObject(String(body)))
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val email = tokens[token] ?: return reply(ex, 401, detail("Not signed in"))
        when ("${ex.requestMethod} $path") {
            "POST /v1/logout" -> { tokens.remove(token); reply(ex, 200, JSONObject()) }
            "POST /v1/transcribe" -> transcribe(ex, body)
            "POST /v1/cleanup" -> reply(ex, 200, JSONObject().put("text", cleanup(email, JSONObject(String(body)).getString("text"))))
            "GET /v1/settings" -> reply(ex, 200, stored(email))
            "PUT /v1/settings" -> save(ex, email, JSONObject(String(body)))
            else -> reply(ex, 404, detail("No route $path"))
        }
    }

    private fun login(ex: HttpExchange, req: JSONObject) {
        val email = req.optString("email")
        val account = File("stubs/accounts").readLines().map { it.trim().split(Regex("\\s+"), 3) }
            .firstOrNull { it.size == 3 && it[0].equals(email, true) && it[1] == req.optString("password") }
            ?: return reply(ex, 401, detail("Wrong email or password"))
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = account[0]
        reply(ex, 200, JSONObject().put("token", token).put("email", account[0]).put("name", account[2]))
    }

    private fun stored(email: String) = settings.getOrPut(email) {
        JSONObject("""{"dictionary":[],"rules":[],"instructions":[],"updated":0}""")
    }

    /** Stores a push unless another device saved after the copy it was made from. */
    @Synchronized private fun save(ex: HttpExchange, email: String, req: JSONObject) {
        if (req.optDouble("base", 0.0) < stored(email).getDouble("updated"))
            return reply(ex, 409, detail("Changed on another device since; pull first"))
        val copy = JSONObject().put("dictionary", req.getJSONArray("dictionary")).put("rules", req.getJSONArray("rules"))
            .put("instructions", req.getJSONArray("instructions")).put("updated", System.currentTimeMillis() / 1000.0)
        settings[email] = copy
        reply(ex, 200, copy)
    }

    private fun transcribe(ex: HttpExchange, wav: ByteArray) {
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // RIFF size, PCM (1) and mono (1), 16 kHz, 16 bits, data size
        if (wav.size < 44 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 8) != "WAVEfmt " ||
            b.getInt(4) != wav.size - 8 || b.getInt(20) != 0x10001 || b.getInt(24) != 16000 ||
            b.getShort(34).toInt() != 16 || String(wav, 36, 4) != "data" || b.getInt(40) != wav.size - 44
        ) return reply(ex, 400, detail("Expected a 16 kHz mono 16-bit PCM WAV"))
        val file = File.createTempFile("speech", ".wav").apply { writeBytes(wav) }
        val recognizer = ProcessBuilder("pocketsphinx_continuous", "-infile", file.path, "-logfn", "/dev/null")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val heard = recognizer.inputStream.reader().readLines().filter { it.isNotBlank() }.joinToString(" ")
        file.delete()
        reply(ex, 200, JSONObject().put("text", heard.trim()))
    }

    /** The account's rules (whole words, any case), a capital first letter and a closing period. */
    private fun cleanup(email: String, text: String): String {
        var out = text.trim()
        val rules = stored(email).getJSONArray("rules")
        for (i in 0 until rules.length()) {
            val rule = rules.getJSONObject(i)
            out = Regex("(?<!\\w)${Regex.escape(rule.getString("say"))}(?!\\w)", RegexOption.IGNORE_CASE)
                .replace(out, Regex.escapeReplacement(rule.getString("write")))
        }
        if (out.isEmpty()) return out
        out = out.substring(0, 1).uppercase() + out.substring(1)
        return if (Regex("\\p{Punct}$").containsMatchIn(out)) out else "$out."
    }

    private fun download(ex: HttpExchange, name: String) {
        val file = File(downloads, name)
        if (!file.isFile) return reply(ex, 404, detail("No file $name"))
        ex.sendResponseHeaders(200, file.length())
        ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    private fun detail(message: String) = JSONObject().put("detail", message)

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
