/*
 * Drives the account page through MainActivity, where signIn types an email and a password and
 * then taps connect. One test signs in, checks the name, the email and the cleared password field,
 * and saves a dictionary. It then signs out and checks that the old token is refused and the local
 * dictionary is emptied. The other test checks that a wrong password shows the server's message
 * and leaves the app signed out.
 */
package com.prisalix.saidly

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SignInTest : AppTest() {
    private fun signIn(password: String) = start().apply {
        // Mixed case and a trailing space; the account text later shows the stored lowercase form.
        view(R.id.email).text = "Ada@example.com "
        view(R.id.password).text = password
        view(R.id.connect).performClick()
    }

    @Test
    fun signingInShowsTheNameAndSigningOutRevokesTheToken() {
        val activity = signIn("analytical-engine")
        await { activity.text(R.id.connect) == "Sign out" }
        assertEquals("Ada Lovelace\nada@example.com", activity.text(R.id.acct_text))
        assertEquals("Signed in as Ada Lovelace", activity.text(R.id.status_title))
        assertEquals("", activity.text(R.id.password))
        val token = Api.token(app)
        assertEquals(200, call("GET", "/v1/settings", token).first)
        Prefs.push(app, Prefs.local(app).copy(dictionary = listOf("Babbage")))

        activity.view(R.id.connect).performClick()
        await { activity.text(R.id.connect) == "Sign in" }
        assertEquals("Not signed in", activity.text(R.id.acct_text))
        assertEquals("Not signed in", activity.text(R.id.status_title))
        // A 401 shows that signing out revoked the token on the server as well as in the app.
        assertEquals(401, call("GET", "/v1/settings", token).first)
        assertEquals(emptyList<String>(), Prefs.local(app).dictionary)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        val activity = signIn("difference-engine")
        await { activity.text(R.id.acct_text) != "Not signed in" }
        assertEquals("Wrong email or password", activity.text(R.id.acct_text))
        assertFalse(Api.signedIn(app))
    }
}
