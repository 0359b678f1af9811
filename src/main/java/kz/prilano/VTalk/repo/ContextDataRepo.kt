package kz.prilano.VTalk.repo

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kz.prilano.VTalk.utils.Utils
import kz.prilano.call.call.getSdkVersion
import kz.prilano.call.utils.loge
import kz.prilano.call.utils.logd

class ContextDataRepo(private val context: Context) {
    val version:Int
        get() = Utils.getVersion(context)

    /**
     * The authority is the package name plus ".provider", and it must match a FileProvider
     * declared with that authority.
     */
    fun fileToUri(fileName: String): Uri =
        if(getSdkVersion() > 21)
            FileProvider.getUriForFile(context,
                    "${context.getApplicationContext().packageName}.provider", File(fileName))
        else
            Uri.parse("file://" + fileName)

    @SuppressLint("NewApi")
    fun uriToFile(uri : Uri): String? {
        try {
            val isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            var ret: String? = null
            logd(this, "uriToFile $uri")
            // DocumentProvider
            if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {

                if (isExternalStorageDocument(uri)) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val type = split[0]

                    if ("primary".equals(type, ignoreCase = true)) {
                        ret = (Environment.getExternalStorageDirectory().toString() + "/" + split[1])
                                .takeIf { !isPrivatePath(it) }
                    }

                } else if (isDownloadsDocument(uri)) {

                    // The document id is parsed as a number; a non-numeric id throws and ends in
                    // null.
                    val id = DocumentsContract.getDocumentId(uri)
                    val contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(id))

                    ret = getDataColumn(context, contentUri, null, null)
                } else if (isMediaDocument(uri)) {
                    // A media id such as "image:42" has a prefix that picks the MediaStore
                    // collection and a number that is matched against _id. Unknown prefixes are
                    // logged and give null.
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val type = split[0]
                    var contentUri: Uri? = null
                    when (type) {
                        "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }

                    if (contentUri != null) {
                        val selection = "_id=?"
                        val selectionArgs = arrayOf(split[1])
                        ret = getDataColumn(context, contentUri, selection, selectionArgs)
                    } else loge(this, "contentUri null, type $type")
                }
            } else if ("content".equals(uri.scheme, ignoreCase = true)) {

                // When _data gives no usable path, content is copied only if the resolving
                // provider's package differs from this app's package.
                ret = getDataColumn(context, uri, null, null)
                if(ret == null && context.packageManager.resolveContentProvider(uri.authority, 0)?.packageName != context.packageName) {
                    // When another app's provider exposes no usable _data path, the content is copied under
                    // Utils.getFilePath() and the copy's path is returned.
                    ret = saveToFile(uri)
                }

            } else if ("file".equals(uri.scheme, ignoreCase = true)) {
                ret = uri.path?.takeIf { !isPrivatePath(it) }
            }
            return ret
        } catch (e:Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun isPrivatePath(path: String): Boolean {
        // canonicalPath resolves ".." and symbolic links, so a path that climbs into the data
        // directory still matches. The separator check keeps a sibling such as the data directory
        // name followed by "2" from matching.
        val canonical = File(path.removePrefix("file://")).canonicalPath
        val dataDir = File(context.applicationInfo.dataDir).canonicalPath
        return canonical == dataDir || canonical.startsWith(dataDir + File.separator)
    }

    /**
     * Returns the absolute path of the copy, or null if opening or copying fails.
     */
    private fun saveToFile(uri: Uri): String? {
        try {
            // Keep only the last path segment so a provider-supplied name cannot leave the target directory
            val file = File(Utils.getFilePath(), File(getFileName(uri)).name)
            // An existing file with the same name is overwritten by FileOutputStream.
            context.getContentResolver()!!.openInputStream(uri).use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            return file.absolutePath
        } catch (ex:Exception) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Uses DISPLAY_NAME when the query returns it; otherwise falls back to the last segment of the
     * Uri path. If the path is also null, the !! throws, and saveToFile catches it.
     */
    private fun getFileName(uri: Uri): String {
        var result: String? = null
        if (uri.getScheme() == "content") {
            var cursor: Cursor? = null
            try {
                cursor = context.getContentResolver().query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                if (cursor!!.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                }
            } catch(e:Exception) {
                e.printStackTrace()
            } finally {
                cursor?.close()
            }
        }
        if (result == null) {
            result = uri.getPath()!!
            val cut = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result!!.substring(cut + 1)
            }
        }
        return result!!
    }
    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    /**
     * Reads only the first row's _data column, and the cursor is closed on every path.
     */
    private fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?):String? {
        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(column)
        logd(this, "uri $uri selection $selection selectionArgs $selectionArgs")

        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val index = cursor.getColumnIndexOrThrow(column)
                val ret = cursor.getString(index)
                if(ret.startsWith("content://") ||
                        (!ret.startsWith("/") && !ret.startsWith("file://")) ||
                        isPrivatePath(ret))
                    return null
                return ret
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }
}
