// Stand-in for androidx.core's PackageInfoCompat (androidx.core is not served by the registries
// reached here): only the member that Updates calls.
package androidx.core.content.pm

import android.content.pm.PackageInfo
import android.os.Build

object PackageInfoCompat {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getLongVersionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
}
