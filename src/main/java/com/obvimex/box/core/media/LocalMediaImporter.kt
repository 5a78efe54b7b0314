/*
 * Copies media named by a URI or absolute path into app-private storage and returns the written
 * file's absolute path, or null on any failure. Both public entry points run on the IO dispatcher,
 * reject blank references and make sure the destination directory exists. They then share one copy
 * step, which opens the source according to its scheme, streams the bytes into the target, and
 * deletes the target if nothing was written or an exception was thrown. importToAppStorage also
 * picks an extension and builds a timestamped file name under filesDir.
 */
package com.obvimex.box.core.media

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale

object LocalMediaImporter {
    private const val TAG = "LocalMediaImporter"

    suspend fun importToAppStorage(
        context: Context,
        sourceUri: Uri,
        folderName: String,
        filePrefix: String,
    ): String? = withContext(Dispatchers.IO) {
        if (sourceUri.toString().isBlank()) {
            return@withContext null
        }
        val targetDirectory = File(context.filesDir, folderName)
        if (!ensureDirectory(targetDirectory)) {
            return@withContext null
        }
        val extension = resolveExtension(context, sourceUri)
        // Names take the form prefix_millis.extension, for example "cover_<current millis>.png"
        // for prefix "cover" and a PNG source.
        val targetFile = File(targetDirectory, "${filePrefix}_${System.currentTimeMillis()}.$extension")
        copyToTargetFile(context, sourceUri, targetFile)
    }

    suspend fun importToTargetFile(
        context: Context,
        sourceUri: Uri,
        targetFile: File,
    ): String? = withContext(Dispatchers.IO) {
        if (sourceUri.toString().isBlank()) {
            return@withContext null
        }
        // A bare relative name such as File("a.jpg") has no parent, so it is rejected here instead
        // of being written to an unknown directory.
        val parentDirectory = targetFile.parentFile ?: return@withContext null
        if (!ensureDirectory(parentDirectory)) {
            return@withContext null
        }
        copyToTargetFile(context, sourceUri, targetFile)
    }

    private fun resolveExtension(
        context: Context,
        sourceUri: Uri,
    ): String {
        val mimeType = context.contentResolver.getType(sourceUri).orEmpty()
        val fallbackName = sourceUri.lastPathSegment.orEmpty()
        // The MIME type wins over the name: "image/jpeg" gives jpg, an unknown type with the name
        // "photo.JPEG" gives jpg through the fallback, and anything unmatched defaults to jpg.
        return when {
            mimeType.contains("png", ignoreCase = true) -> "png"
            mimeType.contains("webp", ignoreCase = true) -> "webp"
            mimeType.contains("jpeg", ignoreCase = true) -> "jpg"
            mimeType.contains("gif", ignoreCase = true) -> "gif"
            fallbackName.endsWith(".png", ignoreCase = true) -> "png"
            fallbackName.endsWith(".webp", ignoreCase = true) -> "webp"
            fallbackName.endsWith(".jpeg", ignoreCase = true) || fallbackName.endsWith(".jpg", ignoreCase = true) -> "jpg"
            fallbackName.endsWith(".gif", ignoreCase = true) -> "gif"
            else -> "jpg"
        }
    }

    /**
     * An existing plain file at this path returns false rather than being replaced by a directory.
     */
    private fun ensureDirectory(directory: File): Boolean {
        if (directory.exists()) {
            return directory.isDirectory
        }
        return directory.mkdirs() && directory.isDirectory
    }

    private fun copyToTargetFile(
        context: Context,
        sourceUri: Uri,
        targetFile: File,
    ): String? {
        // Any earlier file is removed first, so the existence and length check below reflects only
        // this copy.
        targetFile.delete()
        return runCatching {
            openSourceInputStream(context, sourceUri)?.use { inputStream ->
                BufferedOutputStream(FileOutputStream(targetFile)).use { outputStream ->
                    inputStream.copyTo(outputStream)
                    outputStream.flush()
                }
            } ?: return null
            // An empty source leaves a zero-length file, which counts as a failure and is removed.
            if (!targetFile.exists() || targetFile.length() <= 0L) {
                targetFile.delete()
                return null
            }
            targetFile.absolutePath
        }.getOrElse { throwable ->
            targetFile.delete()
            // Any exception from opening or copying removes the partial target, logs the error and
            // yields null.
            Log.e(TAG, "Failed to import local media: $sourceUri", throwable)
            null
        }
    }

    private fun openSourceInputStream(
        context: Context,
        sourceUri: Uri,
    ): InputStream? {
        // A scheme of "file" reads its path, a missing scheme must be an absolute path, and every
        // other scheme, such as content, goes through the ContentResolver.
        return when (sourceUri.scheme?.lowercase(Locale.ROOT)) {
            "file" -> {
                val path = sourceUri.path ?: return null
                val file = File(path)
                if (!file.isFile) return null
                file.inputStream()
            }

            // Schemeless references are treated as absolute file paths.
            null -> {
                val absolutePath = sourceUri.toString()
                // A relative schemeless string such as "images/a.png" is rejected.
                if (!absolutePath.startsWith("/")) return null
                val file = File(absolutePath)
                if (!file.isFile) return null
                file.inputStream()
            }

            else -> context.contentResolver.openInputStream(sourceUri)
        }
    }
}
