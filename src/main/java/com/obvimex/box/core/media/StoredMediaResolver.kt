/*
 * Turns stored media references, either absolute paths or URI strings, back into an InputStream or
 * into a File or Uri for the UI. In both methods a leading "/" selects the file branch and
 * anything else is parsed as a Uri.
 */
package com.obvimex.box.core.media

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.InputStream

object StoredMediaResolver {
    private const val TAG = "StoredMediaResolver"

    fun openInputStream(
        context: Context,
        reference: String,
    ): InputStream? {
        if (reference.isBlank()) {
            return null
        }
        return runCatching {
            if (reference.startsWith("/")) {
                val file = File(reference)
                if (!file.isFile) return null
                file.inputStream()
            } else {
                context.contentResolver.openInputStream(Uri.parse(reference))
            }
        }.getOrElse { throwable ->
            Log.e(TAG, "Unable to open media reference: $reference", throwable)
            null
        }
    }

    fun toUiModel(reference: String?): Any? {
        if (reference.isNullOrBlank()) {
            return null
        }
        return if (reference.startsWith("/")) {
            // A path to a missing file or a directory yields null rather than a File.
            File(reference).takeIf(File::isFile)
        } else {
            runCatching { Uri.parse(reference) }.getOrNull()
        }
    }
}
