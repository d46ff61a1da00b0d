/*
 * Shows one of four pages from a single layout, picked from the action bar menu through the pages
 * map. The update check, sign-in, sign-out, settings pull and push each run on a kotlin.concurrent
 * thread and return to the views through runOnUiThread. A save on the settings pages builds a
 * changed copy of Prefs.local and pushes it, and all three lists are redrawn from Prefs.local only
 * when the push returns true. Every resume rereads the sign-in state, the accessibility and bubble
 * flags, the version and the Diag log into the home page.
 */
package com.prisalix.saidly

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import kotlin.concurrent.thread

/** The start: four pages, one shown at a time, switched from the action bar's menu. */
class MainActivity : Activity() {

    /**
     * Menu item id to page view id; the values are also the full set of pages that show hides.
     */
    private val pages = mapOf(
        R.id.nav_home to R.id.page_home, R.id.nav_dictionary to R.id.page_dictionary,
        R.id.nav_rules to R.id.page_rules, R.id.nav_settings to R.id.page_settings,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Home is made visible and the other pages hidden, whatever visibility the layout gives
        // them.
        show(R.id.page_home)
        text(R.id.start).setOnClickListener { toggleBubble() }
        text(R.id.update).setOnClickListener { update() }
        text(R.id.connect).setOnClickListener { connect() }
        text(R.id.dict_save).setOnClickListener {
            push(Prefs.local(this).copy(dictionary = lines(R.id.dictionary)), R.id.dict_status)
        }
        text(R.id.instr_save).setOnClickListener {
            push(Prefs.local(this).copy(instructions = lines(R.id.instructions)), R.id.rules_status)
        }
        text(R.id.rule_add).setOnClickListener { addRule() }
        showAccount()
        // Pulls settings when the activity is created; a failed pull is ignored and the local copy
        // is shown anyway.
        pull()
    }

    override fun onResume() {
        super.onResume()
        refreshHome()
        // Checked on each resume; the button label changes only when a newer version comes back as
        // non-null.
        thread {
            val info = Updates.check(this)
            if (info != null) runOnUiThread { text(R.id.update).text = "Update to ${info.versionName}" }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.nav, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // An item not in pages goes to the default handler, whose result is returned.
        show(pages[item.itemId] ?: return super.onOptionsItemSelected(item))
        return true
    }

    private fun show(page: Int) {
        for (p in pages.values) findViewById<View>(p)!!.visibility = if (p == page) View.VISIBLE else View.GONE
    }

    private fun refreshHome() {
        text(R.id.status_title).text =
            if (Api.signedIn(this)) "Signed in as ${Api.name(this)}" else "Not signed in"
        text(R.id.status_text).text =
            if (SaidlyAccessibility.running()) "Accessibility service is on"
            else "Accessibility service is off: turn on Saidly under Settings, Accessibility"
        text(R.id.start).text = if (BubbleService.instance != null) "Stop bubble" else "Start bubble"
        text(R.id.version).text = "Version ${packageManager.getPackageInfo(packageName, 0).versionName}"
        text(R.id.diag).text = Diag.read(this)
    }

    private fun toggleBubble() {
        val bubble = Intent(this, BubbleService::class.java)
        when {
            // Checked in order, and one tap handles only the first missing permission, so starting
            // the bubble can take several taps.
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ->
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
            !Settings.canDrawOverlays(this) ->
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            BubbleService.instance != null -> {
                stopService(bubble)
                text(R.id.start).text = "Start bubble"
            }
            else -> {
                startForegroundService(bubble)
                // The label flips at once, although instance is only set when the service finishes
                // onCreate; refreshHome reads instance again on resume.
                text(R.id.start).text = "Stop bubble"
            }
        }
    }

    private fun update() = thread {
        val message = try {
            // force = true; an exception from the check or the download becomes the shown message
            // and is also noted in Diag.
            val info = Updates.check(this, force = true)
            if (info == null) "Saidly is up to date"
            else { Updates.downloadAndInstall(this, info); "Installing ${info.versionName}" }
        } catch (e: Exception) {
            (e.message ?: e.toString()).also { Diag.note(this, "update: $it") }
        }
        runOnUiThread {
            refreshHome()
            // Appended after refreshHome, which rewrites the version text, so the message ends up
            // on its own line below the version.
            text(R.id.version).append("\n$message")
        }
    }

    private fun connect() {
        if (Api.signedIn(this)) {
            thread {
                Api.signOut(this)
                runOnUiThread { showAccount(); refreshHome() }
            }
            return
        }
        // Both fields are read on the main thread before the worker starts, because views are only
        // touched from the main thread.
        val email = text(R.id.email).text.toString()
        val password = text(R.id.password).text.toString()
        thread {
            try {
                Api.login(this, email, password)
                runOnUiThread {
                    text(R.id.password).text = ""
                    showAccount()
                    refreshHome()
                }
                // Pulls the new account's settings after login; pull starts yet another thread and
                // updates the pages when it finishes.
                pull()
            } catch (e: Exception) {
                runOnUiThread { text(R.id.acct_text).text = e.message ?: e.toString() }
            }
        }
    }

    private fun showAccount() {
        val signedIn = Api.signedIn(this)
        text(R.id.acct_text).text =
            if (signedIn) "${Api.name(this)}\n${Api.email(this)}" else "Not signed in"
        text(R.id.connect).text = if (signedIn) "Sign out" else "Sign in"
    }

    private fun pull() = thread {
        runCatching { Prefs.pull(this) }
        runOnUiThread { showPrefs() }
    }

    private fun showPrefs() {
        val d = Prefs.local(this)
        text(R.id.dictionary).text = d.dictionary.joinToString("\n")
        // Each rule is a pair shown as one line, for example btw → by the way.
        text(R.id.rule_list).text = d.rules.joinToString("\n") { "${it.first} → ${it.second}" }
        text(R.id.instructions).text = d.instructions.joinToString("\n")
    }

    private fun addRule() {
        val say = text(R.id.rule_say).text.toString().trim()
        val write = text(R.id.rule_write).text.toString().trim()
        // Both parts are required, and nothing is pushed when either is blank after trimming.
        if (say.isEmpty() || write.isEmpty()) {
            text(R.id.rules_status).text = "Not saved: a rule needs both what you say and what to write"
            return
        }
        val d = Prefs.local(this)
        push(d.copy(rules = d.rules + (say to write)), R.id.rules_status)
        // The input fields are cleared at once, before the push reports whether it was saved.
        text(R.id.rule_say).text = ""
        text(R.id.rule_write).text = ""
    }

    private fun push(d: Prefs.Data, status: Int) = thread {
        // saved is either the Boolean from Prefs.push or the exception's message, and the when
        // below branches on which it is.
        val saved = try { Prefs.push(this, d) } catch (e: Exception) { e.message ?: e.toString() }
        runOnUiThread {
            // true gives Saved, false gives Not saved, and a failure with message x gives Not
            // saved: x.
            text(status).text = when (saved) {
                true -> "Saved"
                false -> "Not saved"
                else -> "Not saved: $saved"
            }
            if (saved == true) showPrefs()
        }
    }

    /**
     * Splits into trimmed lines and drops blank ones, so the text "a\n\n  b \n" gives [a, b].
     */
    private fun lines(id: Int) =
        text(id).text.lines().map(String::trim).filter(String::isNotEmpty)

    private fun text(id: Int) = findViewById<TextView>(id)!!
}
