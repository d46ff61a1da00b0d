package com.prisalix.saidly

import android.os.Looper
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The app under Robolectric beside the server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before fun startServer() = SaidlyServer.start()

    @After fun forgetServices() {
        BubbleService.instance = null
        SaidlyAccessibility.instance = null
    }

    protected fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper until [done] holds, so that the app's worker threads can post back. */
    protected fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    protected fun MainActivity.view(id: Int) = findViewById<TextView>(id)!!
    protected fun MainActivity.text(id: Int) = view(id).text.toString()

    /** A request to the server stand-in as another device makes it: the code and the reply. */
    protected fun call(method: String, route: String, token: String, body: JSONObject? = null): Pair<Int, JSONObject> {
        val conn = URL("https://dictation.example$route").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) conn.apply { doOutput = true }.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        return code to JSONObject((if (code == 200) conn.inputStream else conn.errorStream).reader().readText())
    }
}
