/*
 * Appends timestamped lines to diag.txt in the app's files directory and returns the file's
 * contents on request, swallowing every I/O error.
 */
package com.prisalix.saidly

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Tiny on-device diagnostic log (file-backed, keeps the last 12 lines). */
object Diag {
    fun note(ctx: Context, line: String) {
        runCatching {
            val f = File(ctx.filesDir, "diag.txt")
            val ts = SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date())
            // With 12 lines already stored, the new one makes 13, and takeLast drops the oldest.
            val lines = (if (f.exists()) f.readLines() else emptyList()) + "$ts  $line"
            f.writeText(lines.takeLast(12).joinToString(System.lineSeparator()))
        }
    }

    /**
     * A missing or unreadable file gives an empty string.
     */
    fun read(ctx: Context): String =
        runCatching { File(ctx.filesDir, "diag.txt").readText() }.getOrDefault("")
}
