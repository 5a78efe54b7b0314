/*
 * Persists the left and right sources in private shared preferences as three strings each (URI,
 * display name, MIME type) and rebuilds a project from them on every read. Setting a side first
 * tries to keep read access, then writes that side's keys, then returns the re-read project.
 * Clearing removes one side's keys and also returns the re-read project.
 */
package com.obvimex.box.feature.binaural

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.net.toUri

object IcyBinauralAudioRepository {
    private const val PREFS_NAME = "icy_binaural_audio"
    private const val KEY_LEFT_URI = "left_uri"
    private const val KEY_LEFT_NAME = "left_name"
    private const val KEY_LEFT_MIME = "left_mime"
    private const val KEY_RIGHT_URI = "right_uri"
    private const val KEY_RIGHT_NAME = "right_name"
    private const val KEY_RIGHT_MIME = "right_mime"

    fun project(context: Context): IcyBinauralProject {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return IcyBinauralProject(
            left = readSource(
                uriText = prefs.getString(KEY_LEFT_URI, null),
                name = prefs.getString(KEY_LEFT_NAME, null),
                mimeType = prefs.getString(KEY_LEFT_MIME, null)
            ),
            right = readSource(
                uriText = prefs.getString(KEY_RIGHT_URI, null),
                name = prefs.getString(KEY_RIGHT_NAME, null),
                mimeType = prefs.getString(KEY_RIGHT_MIME, null)
            )
        )
    }

    fun setLeft(context: Context, uri: Uri): IcyBinauralProject {
        // Done before storing so the URI can still be opened after a restart; a failure here does
        // not prevent saving.
        persistReadPermission(context, uri)
        writeSource(context, uri, KEY_LEFT_URI, KEY_LEFT_NAME, KEY_LEFT_MIME)
        // Reading back right after apply works because SharedPreferences updates its in-memory
        // values at once, even though the disk write is asynchronous.
        return project(context)
    }

    fun setRight(context: Context, uri: Uri): IcyBinauralProject {
        persistReadPermission(context, uri)
        writeSource(context, uri, KEY_RIGHT_URI, KEY_RIGHT_NAME, KEY_RIGHT_MIME)
        return project(context)
    }

    fun clear(context: Context, left: Boolean): IcyBinauralProject {
        // The inner apply is Kotlin's scope function, which removes one side's keys (the right
        // side's when left is false); the trailing apply commits the editor.
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .apply {
                if (left) {
                    remove(KEY_LEFT_URI)
                    remove(KEY_LEFT_NAME)
                    remove(KEY_LEFT_MIME)
                } else {
                    remove(KEY_RIGHT_URI)
                    remove(KEY_RIGHT_NAME)
                    remove(KEY_RIGHT_MIME)
                }
            }
            .apply()
        return project(context)
    }

    private fun writeSource(
        context: Context,
        uri: Uri,
        uriKey: String,
        nameKey: String,
        mimeKey: String
    ) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The name comes from the provider's display name, then the last path segment cut after
        // its final slash, then a fixed label; for example, a segment of primary:Music/a.mp3
        // yields a.mp3.
        val name = queryDisplayName(appContext, uri)
            ?: uri.lastPathSegment?.substringAfterLast('/')
            ?: "已导入媒体"
        // getType may return null, and putString with null removes the key, so readSource later
        // sees a null MIME type.
        val mimeType = appContext.contentResolver.getType(uri)
        prefs.edit()
            .putString(uriKey, uri.toString())
            .putString(nameKey, name)
            .putString(mimeKey, mimeType)
            .apply()
    }

    private fun readSource(uriText: String?, name: String?, mimeType: String?): IcyBinauralSource? {
        // A missing or blank URI leaves that side null, while a missing or blank name falls back
        // to the same fixed label.
        val uri = uriText?.takeIf { it.isNotBlank() }?.toUri() ?: return null
        val displayName = name?.takeIf { it.isNotBlank() } ?: "已导入媒体"
        return IcyBinauralSource(uri, displayName, mimeType)
    }

    private fun queryDisplayName(context: Context, uri: Uri): String? =
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (!cursor.moveToFirst()) return@runCatching null
                    cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                }
        }.getOrNull()

    private fun persistReadPermission(context: Context, uri: Uri) {
        // Swallows the SecurityException thrown when the URI carries no persistable grant.
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }
}
