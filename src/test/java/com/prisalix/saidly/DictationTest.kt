/*
 * Runs the whole dictation path under Robolectric. A second activity holds a focused EditText
 * whose node tree is handed to SaidlyAccessibility as its active window, and the bubble is started
 * through MainActivity and then created from the started intent. A phrase spoken by espeak-ng and
 * converted by sox to raw 16 kHz mono 16-bit samples is fed to the recorder through
 * ShadowAudioRecord. The tests tap the pill, wait with await for the worker threads, and check the
 * pill label, the field text, the sign-in state or the Diag log; the last test calls insert
 * directly.
 */
package com.prisalix.saidly

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

class DictationTest : AppTest() {
    class OtherApp : Activity() {
        /**
         * Created on first use in onCreate, when the activity already has a context.
         */
        val field by lazy { EditText(this).apply { hint = "Message" } }
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(field)
            // Gives the field input focus, as a text field the user is typing into would have.
            field.requestFocus()
        }
    }

    /** Android's part: hands the other app's window to the accessibility service. */
    private fun otherAppField(): EditText {
        val other = Robolectric.buildActivity(OtherApp::class.java).setup().get()
        val decor = other.window.decorView
        val root = decor.createAccessibilityNodeInfo()
        // Lets the node tree be queried from this process and seals it, as a node delivered by the
        // system is sealed.
        root.setQueryFromAppProcessEnabled(decor, true)
        root.setSealed(true)
        val service = Robolectric.setupService(SaidlyAccessibility::class.java)
        // onServiceConnected is protected in AccessibilityService, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        // rootInActiveWindow now returns the other activity's node tree.
        shadowOf(service).setRootInActiveWindow(root)
        return other.field
    }

    private fun bubble(): TextView {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        start().view(R.id.start).performClick()
        // Robolectric records a started service without running it, so the service is created here
        // from the intent that MainActivity started.
        val service = Robolectric.buildService(BubbleService::class.java, shadowOf(app).nextStartedService).create().get()
        assertEquals("Tap the bubble to dictate", shadowOf(service).lastForegroundNotification.extras.getString("android.text"))
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val root = (Shadow.extract(wm) as ShadowWindowManagerImpl).views.single { it.id == R.id.root }
        val params = root.layoutParams as LayoutParams
        // The bubble window must keep the not-focusable flag, or it would take input focus from
        // the other app's field.
        assertEquals(LayoutParams.FLAG_NOT_FOCUSABLE, params.flags and LayoutParams.FLAG_NOT_FOCUSABLE)
        return root.findViewById(R.id.pill)!!
    }

    private fun dictate(pill: TextView, phrase: String) {
        // espeak-ng writes WAV to stdout and sox turns it into raw samples at the bubble's format:
        // 16000 Hz, 1 channel, 16 bits.
        val command = "espeak-ng -v en-us -s 130 --stdout '$phrase' | sox -t wav - -r 16000 -c 1 -b 16 -t raw -"
        val pcm = ProcessBuilder("sh", "-c", command).start().inputStream.readBytes()
        val read = AtomicInteger()
        val mic = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(buf: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
                // Returns whatever is left, up to len; after the end it returns 0, which the
                // recorder loop skips.
                val n = min(len, pcm.size - read.get())
                System.arraycopy(pcm, read.getAndAdd(n), buf, off, n)
                return n
            }
        }
        ShadowAudioRecord.setSourceProvider { mic }
        pill.performClick()
        // The first tap starts recording; the second tap waits until every byte of the phrase has
        // been read.
        await { read.get() == pcm.size }
        pill.performClick()
        // Working shows until deliver posts its result, and any other label ends the wait.
        await { pill.text != "Working" }
    }

    @Test
    fun speechEndsCleanedUpInTheFocusedFieldOfAnotherApp() {
        Api.login(app, "grace@example.com", "cobol-1959")
        val field = otherAppField()
        val pill = bubble()
        dictate(pill, "see you tomorrow")
        assertEquals("Done", pill.text)
        assertEquals("See you tomorrow.", field.text.toString())
        // 17 is the length of "See you tomorrow.": 3 + 1 + 3 + 1 + 9.
        assertTrue(Diag.read(app).endsWith("inserted 17 chars (direct)"))
    }

    @Test
    fun aTokenTheServerForgotSignsTheAppOut() {
        Api.login(app, "grace@example.com", "cobol-1959")
        // The server drops the token while the app still holds it, so the app's next request is
        // refused.
        call("POST", "/v1/logout", Api.token(app))
        otherAppField()
        val pill = bubble()
        dictate(pill, "hello world")
        assertEquals("Signed out. Open Saidly and sign in.", pill.text)
        assertFalse(Api.signedIn(app))
    }

    @Test
    fun insertAddsSpacesOnlyWhereNeededAndSkipsTheHint() {
        val field = otherAppField()
        val service = SaidlyAccessibility.instance!!
        // The field was empty with only a hint, and the result holds just the inserted word.
        assertTrue(service.insert("Sure"))
        assertEquals("Sure", field.text.toString())
        field.setText("hi there")
        // The caret at 2 sits between "hi" and " there"; one space is added before "you" and none
        // after it, so the caret ends at 2 + 1 + 3 = 6.
        field.setSelection(2)
        assertTrue(service.insert("you"))
        assertEquals("hi you there", field.text.toString())
        assertEquals(6, field.selectionStart)
    }
}
