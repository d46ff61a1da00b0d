/*
 * Inserts dictated text into the editable field that has focus in any app, using the accessibility
 * node APIs. The connected service registers itself in the companion instance and clears it on
 * destroy, so callers reach insert through instance and check running first. insert locates a
 * target with findTarget, works out the text around the selection and tries ACTION_SET_TEXT; when
 * the node is not editable or that action fails it falls back to pasteInto, which goes through the
 * clipboard. Each completed attempt records its outcome in lastMethod.
 */
package com.prisalix.saidly

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.min

class SaidlyAccessibility : AccessibilityService() {

    companion object {
        /**
         * Volatile so other threads see the current service, or null, without locking.
         */
        @Volatile var instance: SaidlyAccessibility? = null

        /** How the last insert was done. */
        @Volatile var lastMethod: String = ""   // "direct" | "paste" | "failed" | ""

        fun running() = instance != null
    }

    override fun onServiceConnected() { instance = this }
    override fun onDestroy()           { instance = null; super.onDestroy() }
    /**
     * No events are handled; insert queries windows on demand instead.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    /**
     * Write [text] at the cursor of the currently focused field in ANY app.
     * Returns true if the text was set directly or the paste succeeded.
     */
    fun insert(text: String): Boolean {
        val target = findTarget() ?: return false

        val current = target.text?.toString()?.let {
            // Some fields report their hint as their text when empty; treating that as "" keeps
            // the hint from being kept and the dictation appended to it.
            if (target.isShowingHintText) "" else if (target.hintText != null && it == target.hintText.toString()) "" else it
        } ?: ""
        // A negative start means no cursor is reported, so insertion goes to the end; a missing
        // end falls back to start, giving a caret with no selection.
        val start = if (target.textSelectionStart >= 0) target.textSelectionStart else current.length
        val end   = if (target.textSelectionEnd   >= 0) target.textSelectionEnd   else start
        // min clamps offsets past the text length, e.g. start 12 on "hello" gives before "hello"
        // and after "".
        val before = current.substring(0, min(start, current.length))
        val after  = current.substring(min(end, current.length))

        // Example: "hello world" with the caret at 5 gives before "hello" and after " world", so
        // piece is a space plus text, with no trailing space because after already starts with
        // one.
        val piece =
            (if (before.isEmpty() || before.endsWith(" ") || before.endsWith("\n")) "" else " ") +
            text +
            (if (after.isNotEmpty() && !after.startsWith(" ") && !after.startsWith("\n")) " " else "")

        if (target.isEditable) {
            val args = Bundle().apply {
                // The whole field is replaced with before + piece + after, so any selected range
                // is overwritten by the dictation.
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, before + piece + after)
            }
            if (target.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) {
                // The caret goes right after the inserted piece; in the example above that is 5 +
                // 1 + text length.
                val pos = (before + piece).length
                val sel = Bundle().apply {
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, pos)
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, pos)
                }
                target.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, sel)
                lastMethod = "direct"
                return true
            }
        }
        // Otherwise: focus the field, then paste through the clipboard.
        return pasteInto(target, piece)
    }

    // Input focus first; otherwise search all windows for visible editable
    // nodes and take a focused one, or the only one found.
    private fun findTarget(): AccessibilityNodeInfo? {
        // A node with input focus is taken only if it is editable or focused; otherwise the wider
        // search over all windows runs.
        rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.let {
            if (it.isEditable || it.isFocused) return it
        }
        val roots = ArrayList<AccessibilityNodeInfo>()
        rootInActiveWindow?.let(roots::add)
        // Roots of all other windows; failures here are ignored.
        try { for (w in windows) w.root?.let(roots::add) } catch (_: Throwable) {}

        val editables = ArrayList<AccessibilityNodeInfo>()
        for (r in roots) collectEditables(r, editables, 0)
        // A focused editable wins; with several unfocused candidates it returns null rather than
        // guessing.
        editables.firstOrNull { it.isFocused }?.let { return it }
        return if (editables.size == 1) editables[0] else null
    }

    private fun collectEditables(node: AccessibilityNodeInfo?, out: MutableList<AccessibilityNodeInfo>, depth: Int) {
        // The depth limit of 60 bounds recursion in very deep view trees.
        if (node == null || depth > 60) return
        if (node.isEditable && node.isVisibleToUser) out.add(node)
        for (i in 0 until node.childCount) collectEditables(node.getChild(i), out, depth + 1)
    }

    private fun pasteInto(node: AccessibilityNodeInfo, text: String): Boolean {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val previous = try { cm.primaryClip } catch (_: Throwable) { null }  // reading may be denied
        // The clip is set before the paste action because ACTION_PASTE inserts the current primary
        // clip.
        cm.setPrimaryClip(ClipData.newPlainText("Saidly", text))
        node.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
        val pasted = node.performAction(AccessibilityNodeInfo.ACTION_PASTE)
        if (previous != null) {
            // The previous clip is restored on the main thread after 1500 ms, giving the target
            // app time to read the pasted text; if it could not be read, the dictated text stays
            // on the clipboard.
            Handler(mainLooper).postDelayed({
                try { cm.setPrimaryClip(previous) } catch (_: Throwable) {}
            }, 1500)
        }
        lastMethod = if (pasted) "paste" else "failed"
        return pasted
    }
}
