// Stand-in for androidx.core's FileProvider (androidx.core is not served by the registries reached
// here): getUriForFile, and openFile, which serves the file to the app that the uri is granted to.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    companion object {
        /** content://authority/<name>/<path below that root> for a file under a declared root. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            for ((name, root) in roots(context, authority)) {
                val base = root.canonicalPath + "/"
                if (path.startsWith(base)) return Uri.Builder().scheme("content").authority(authority)
                    .appendPath(name).appendEncodedPath(Uri.encode(path.removePrefix(base), "/")).build()
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }

        /** The roots that the provider's meta-data android.support.FILE_PROVIDER_PATHS declares. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val pm = context.packageManager
            val xml = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No FILE_PROVIDER_PATHS for $authority")
            val roots = HashMap<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                // Only cache-path and files-path roots are read here; androidx FileProvider also
                // accepts root, external and other path types.
                val dir = when (xml.name.takeIf { xml.eventType == XmlPullParser.START_TAG }) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> continue
                }
                roots[xml.getAttributeValue(null, "name")] = File(dir, xml.getAttributeValue(null, "path") ?: "")
            }
            return roots
        }
    }

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val root = roots(context!!, uri.authority!!).getValue(uri.pathSegments.first())
        val file = File(root, uri.pathSegments.drop(1).joinToString("/"))
        // Opens read-only whatever mode is passed, unlike androidx FileProvider, which opens the
        // file in the requested mode.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Every uri gets the package-archive type here, while androidx FileProvider derives the type
     * from the file's extension.
     */
    override fun getType(uri: Uri) = "application/vnd.android.package-archive"
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
