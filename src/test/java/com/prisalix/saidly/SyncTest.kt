/*
 * Tests settings sync between MainActivity, Prefs and the server. save types a dictionary, clears
 * the status first, and returns the next status the activity shows. otherDeviceSaves signs in as a
 * second device, reads the current stamp, and saves one word with that stamp as its base. The
 * tests cover saving and reloading after a restart, a pull on open taking the newer server copy,
 * and a push from a stale copy being refused while the server keeps the other device's data.
 */
package com.prisalix.saidly

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SyncTest : AppTest() {
    private fun open(email: String, password: String): MainActivity {
        Api.login(app, email, password)
        return start()
    }

    private fun MainActivity.save(dictionary: String): String {
        // Cleared so that await waits for this save's status rather than the one from a previous
        // save.
        view(R.id.dict_status).text = ""
        view(R.id.dictionary).text = dictionary
        view(R.id.dict_save).performClick()
        await { text(R.id.dict_status).isNotEmpty() }
        return text(R.id.dict_status)
    }

    /** Another device of the account saves [word] as the dictionary; returns the stored stamp. */
    private fun otherDeviceSaves(email: String, password: String, word: String): Double {
        val login = JSONObject().put("email", email).put("password", password).put("device", "tablet")
        val token = call("POST", "/v1/login", "", login).second.getString("token")
        // The base is the server's current stamp, so the server accepts this save.
        val copy = JSONObject().put("dictionary", JSONArray(listOf(word))).put("rules", JSONArray())
            .put("instructions", JSONArray()).put("base", call("GET", "/v1/settings", token).second.getDouble("updated"))
        return call("PUT", "/v1/settings", token, copy).second.getDouble("updated")
    }

    @Test
    fun thePagesSaveToTheServerAndKeepItAfterARestart() {
        val activity = open("linus@example.com", "kernel-1991")
        // Blank lines and surrounding spaces are dropped before the push.
        assertEquals("Saved", activity.save("Prisalix\n\n  Kotlin \n"))
        assertEquals(listOf("Prisalix", "Kotlin"), Prefs.local(app).dictionary)

        activity.view(R.id.rule_say).text = "btw"
        activity.view(R.id.rule_add).performClick()
        assertEquals("Not saved: a rule needs both what you say and what to write", activity.text(R.id.rules_status))
        activity.view(R.id.rule_write).text = "by the way"
        activity.view(R.id.rule_add).performClick()
        await { activity.text(R.id.rules_status) == "Saved" }

        val server = call("GET", "/v1/settings", Api.token(app)).second
        assertEquals("""["Prisalix","Kotlin"]""", server.getJSONArray("dictionary").toString())
        assertEquals("""[{"say":"btw","write":"by the way"}]""", server.getJSONArray("rules").toString())
        // A second activity starts from the same prefs; await waits for its pull to fill the rule
        // list.
        val restarted = start()
        await { restarted.text(R.id.rule_list).isNotEmpty() }
        assertEquals("btw → by the way", restarted.text(R.id.rule_list))
        assertEquals("Prisalix\nKotlin", restarted.text(R.id.dictionary))
    }

    @Test
    fun aPullTakesOnlyANewerCopy() {
        val stamp = otherDeviceSaves("barbara@example.com", "clu-1974", "Liskov")
        val activity = open("barbara@example.com", "clu-1974")
        await { activity.text(R.id.dictionary) == "Liskov" }
        assertEquals(stamp, Prefs.local(app).updated, 0.0)
        // A pull right after finds nothing newer on the server and returns false.
        assertFalse(Prefs.pull(app))
    }

    @Test
    fun aPushFromAStaleCopyIsRefused() {
        val activity = open("ken@example.com", "unix-1969")
        assertEquals("Saved", activity.save("grep"))
        // The other device's save moves the server stamp past the one the app holds, so the next
        // push is refused and shows Not saved.
        otherDeviceSaves("ken@example.com", "unix-1969", "awk")
        assertEquals("Not saved", activity.save("sed"))
        assertEquals("""["awk"]""", call("GET", "/v1/settings", Api.token(app)).second.getJSONArray("dictionary").toString())
    }
}
