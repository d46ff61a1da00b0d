/*
 * Runs the update flow under Robolectric with two host shadows: one reports every descriptor as
 * incremental, and the other keeps the certificates of SigningInfo. update sets the installed
 * signer and version code in the package manager, taps update, and returns the message line that
 * MainActivity appends below the version. The tests check three cases. A matching signer leads to
 * a VIEW intent for a content uri with the APK type and a complete download. A package from
 * another signer is refused and deleted. Version code 2 is reported as up to date.
 */
package com.prisalix.saidly

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.incremental.IncrementalManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.FileDescriptor
import java.security.KeyStore

/** Host shadow: the APK verifier reads with pread instead of a mapped buffer that Java 17 refuses. */
@Implements(value = IncrementalManager::class, isInAndroidSdk = false)
class ShadowIncrementalManager {
    companion object {
        /**
         * True for every descriptor, whatever it refers to.
         */
        @JvmStatic @Implementation fun isIncrementalFileFd(fd: FileDescriptor) = true
    }
}

/** Host shadow: keeps the real SigningInfo, whose certificates Robolectric's own shadow drops. */
@Implements(SigningInfo::class)
class ShadowSigningInfo

@Config(shadows = [ShadowIncrementalManager::class, ShadowSigningInfo::class])
class UpdateTest : AppTest() {
    private val apk get() = File(app.cacheDir, "updates/Saidly-1.1.apk")

    /** Installs the app with the signer and version code that a device would know, then taps update. */
    private fun update(signer: ByteArray, versionCode: Long = 1): String {
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.signingInfo = SigningInfo(2, listOf(Signature(signer)), null, null)
        // The version code that the downloaded package is compared with; with 2 the test expects
        // up to date.
        info.longVersionCode = versionCode
        val activity = start()
        activity.view(R.id.update).performClick()
        // Waits for the newline that MainActivity.update writes before its message.
        await { activity.text(R.id.version).contains("\n") }
        return activity.text(R.id.version).substringAfter("\n")
    }

    private fun stubCertificate() = KeyStore.getInstance("PKCS12").run {
        // The certificate under the alias stub in the build's keystore, used as the installed
        // signer when the signers should match.
        File("target/stub.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        getCertificate("stub").encoded
    }

    @Test
    fun anUpdateFromTheSameSignerOpensTheInstaller() {
        update(stubCertificate())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.prisalix.saidly.files/updates/Saidly-1.1.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(File("target/downloads/Saidly-1.1.apk").length(), apk.length())
    }

    @Test
    fun anUpdateFromAnotherSignerIsRefusedAndRemoved() {
        assertEquals("Update package does not match this app", update(byteArrayOf(1, 2, 3)))
        // The refused download must also be gone from the cache.
        assertFalse(apk.exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun anInstallAtTheNewestVersionIsUpToDate() {
        assertEquals("Saidly is up to date", update(stubCertificate(), versionCode = 2))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
