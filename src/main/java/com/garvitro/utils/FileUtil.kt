/*
 * Turns a content Uri into a real File in the cache directory, so that it can be read or uploaded
 * by path.
 */
package com.garvitro.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

object FileUtil {

    /**
     * Copies the content behind uri into the cache directory under its display name.
     */
    fun from(context: Context, uri: Uri): File {
        var name: String? = null
        // Only the first row's display name is read. A null cursor or an empty result leaves name
        // null.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getString(0)
            }
        }
        // Wrapping the name in File(...).name drops any directory part. Without a display name,
        // the Uri's last segment or "upload" is used, and a cached file with the same name is
        // overwritten.
        val file = File(context.cacheDir, File(name ?: uri.lastPathSegment ?: "upload").name)
        // A null stream from the resolver is turned into FileNotFoundException naming the Uri.
        val input = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        input.use { inputStream ->
            file.outputStream().use { inputStream.copyTo(it) }
        }
        return file
    }
}
