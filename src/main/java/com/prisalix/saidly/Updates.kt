/*
 * Checks a remote JSON manifest for a build whose versionCode is higher than the installed one,
 * then downloads and installs it. check keeps its result and time in shared fields for six hours.
 * downloadAndInstall takes the Info that check returns and saves the APK under the cache
 * directory. It lets isSignedLikeInstalled confirm the package name and signers, then opens the
 * system installer through a FileProvider content URI. Both network calls block the calling
 * thread.
 */
package com.prisalix.saidly

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * In-place updates: reads a small JSON manifest and, if a newer versionCode exists,
 * reports its APK URL; [downloadAndInstall] fetches it and opens the system installer.
 */
object Updates {

    private const val MANIFEST = "https://updates.example/downloads/latest-android.json"

    data class Info(val versionName: String, val versionCode: Int, val url: String)

    private var cached: Info? = null
    private var checkedAt = 0L

    /** newer build available over this install's versionCode, or null. Never throws, 6h-cached. */
    fun check(ctx: Context, force: Boolean = false): Info? {
        val now = System.currentTimeMillis()
        // 6 * 3600_000 = 21,600,000 ms. A call 5 hours after the last check returns cached without
        // any network access.
        if (!force && now - checkedAt < 6 * 3600_000L) return cached
        // The time is stamped before the fetch, so a failed fetch also holds off retries for six
        // hours unless force is set.
        checkedAt = now
        // on failure the previous result stays cached, but this call reports null
        return try {
            val json = JSONObject(
                (URL(MANIFEST).openConnection() as HttpURLConnection).run {
                    connectTimeout = 6000; readTimeout = 6000
                    try { inputStream.bufferedReader().use { it.readText() } } finally { disconnect() }
                }
            )
            val remote = Info(
                json.getString("versionName"),
                json.getInt("versionCode"),
                json.getString("url")
            )
            val installed = PackageInfoCompat.getLongVersionCode(
                ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            ).toInt()
            // Only a strictly higher code counts. With remote 42 and installed 42 this yields
            // null, and that null replaces cached.
            remote.takeIf { it.versionCode > installed }.also { cached = it }
        } catch (_: Exception) { null }
    }

    /**
     * Download [info]'s APK into our private cache and hand it to the system installer
     * via FileProvider. The archive must carry this app's package name and signer.
     */
    fun downloadAndInstall(ctx: Context, info: Info) {
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        // The name depends only on versionName, so downloading the same version again overwrites
        // the earlier file.
        val out = File(dir, "Saidly-${info.versionName}.apk")
        val conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 60_000
        }
        conn.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
        conn.disconnect()

        // The file is checked before the installer sees it. On a mismatch it is deleted and the
        // SecurityException reaches the caller.
        if (!isSignedLikeInstalled(ctx, out)) {
            out.delete()
            throw SecurityException("Update package does not match this app")
        }

        val uri = FileProvider.getUriForFile(ctx, "com.prisalix.saidly.files", out)
        // NEW_TASK lets a non-Activity context start the installer. The read grant lets the
        // installer open the content URI.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    private fun isSignedLikeInstalled(ctx: Context, apk: File): Boolean {
        val pm = ctx.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val flags = PackageManager.GET_SIGNING_CERTIFICATES
            val archived = pm.getPackageArchiveInfo(apk.path, flags) ?: return false
            if (archived.packageName != ctx.packageName) return false
            val theirs = archived.signingInfo ?: return false
            val ours = pm.getPackageInfo(ctx.packageName, flags).signingInfo ?: return false
            // With several signers, only the current set is compared. With one signer, the
            // rotation history lets an APK signed with a newer key still list our certificate.
            val accepted = (if (theirs.hasMultipleSigners()) theirs.apkContentsSigners
                else theirs.signingCertificateHistory) ?: return false
            val current = ours.apkContentsSigners ?: return false
            // Every current signer of this install must appear in the accepted list. An empty list
            // fails.
            current.isNotEmpty() && current.all { it in accepted }
        } else {
            @Suppress("DEPRECATION") val flags = PackageManager.GET_SIGNATURES
            val archived = pm.getPackageArchiveInfo(apk.path, flags) ?: return false
            if (archived.packageName != ctx.packageName) return false
            @Suppress("DEPRECATION") val theirs = archived.signatures ?: return false
            @Suppress("DEPRECATION") val ours =
                pm.getPackageInfo(ctx.packageName, flags).signatures ?: return false
            // Before API 28, the two signature sets must match exactly.
            ours.isNotEmpty() && theirs.toSet() == ours.toSet()
        }
    }
}
