/*
 * Starts the activity with nobody signed in and the accessibility service off, then checks the
 * home texts and that the settings menu item swaps home for the settings page.
 */
package com.prisalix.saidly

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun startsOnHomeAndTheMenuShowsAPage() {
        val activity = start()
        assertEquals("Not signed in", activity.text(R.id.status_title))
        assertEquals("Accessibility service is off: turn on Saidly under Settings, Accessibility",
            activity.text(R.id.status_text))
        // A lambda, so isShown is read again after the menu click.
        val shown = { listOf(R.id.page_home, R.id.page_settings).map { activity.findViewById<View>(it)!!.isShown } }
        assertEquals(listOf(true, false), shown())
        shadowOf(activity).clickMenuItem(R.id.nav_settings)
        assertEquals(listOf(false, true), shown())
    }
}
