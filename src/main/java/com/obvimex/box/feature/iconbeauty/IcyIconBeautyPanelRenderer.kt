/*
 * Renders an app's beautified icon to a PNG in the app's files directory and returns a
 * FileProvider content URI for it. The file name encodes the app, its effective icon pack, the
 * mask and the background color, so the file serves as a cache for exactly those settings. Each
 * call then trims the directory to a bounded count and grants one fixed package read access to the
 * URI.
 */
package com.obvimex.box.feature.iconbeauty

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.iconBeautyBackgroundColor
import com.obvimex.box.core.common.iconBeautyMask
import java.io.File
import java.io.FileOutputStream

object IcyIconBeautyPanelRenderer {
    private const val DIRECTORY_NAME = "icon_beauty_panels"
    private const val FILE_PREFIX = "app_icon_"
    private const val FILE_EXTENSION = ".png"
    private const val ICON_SIZE_PX = 192
    private const val MAX_CACHED_ICONS = 48

    /**
     * Returns null when rendering or writing fails; a file with the same signature is reused
     * without rendering again.
     */
    fun renderAppIconUri(context: Context, app: IcyLaunchableApp): Uri? {
        val appContext = context.applicationContext
        val iconPackPackage = IcyIconBeautifier.effectiveIconPackForApp(appContext, app)
        val prefs = SharedPreferencesManager.getInstance(appContext)
        val fileSignature = stableFileSignature(
            app = app,
            iconPackPackage = iconPackPackage,
            mask = prefs.iconBeautyMask,
            backgroundColor = prefs.iconBeautyBackgroundColor
        )
        val directory = File(appContext.filesDir, DIRECTORY_NAME).apply { mkdirs() }
        val file = File(directory, "$FILE_PREFIX$fileSignature$FILE_EXTENSION")

        if (!file.isFile) {
            // An exception from rendering or writing, or a false return from compress, yields
            // rendered = false.
            val rendered = runCatching {
                val bitmap = IcyIconBeautifier.renderAppliedIconBitmap(
                    appContext,
                    app,
                    prefs.iconBeautyMask,
                    prefs.iconBeautyBackgroundColor,
                    ICON_SIZE_PX
                )
                try {
                    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                } finally {
                    if (!bitmap.isRecycled) bitmap.recycle()
                }
            }.getOrDefault(false)
            if (!rendered || !file.isFile) {
                // Deleting a partial file makes the next call retry instead of treating it as a
                // cache hit.
                runCatching { file.delete() }
                return null
            }
        }

        // This also runs on cache hits, so the file count stays bounded even when nothing new was
        // written.
        pruneOldIcons(directory, file)

        val uri = FileProvider.getUriForFile(
            appContext,
            "${appContext.packageName}.fileprovider",
            file
        )
        // A failure to grant is ignored, and the URI is returned anyway.
        runCatching {
            appContext.grantUriPermission(
                "com.obvimex.icylivex",
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        return uri
    }

    private fun stableFileSignature(
        app: IcyLaunchableApp,
        iconPackPackage: String,
        mask: String,
        backgroundColor: Int
    ): String {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // a mask "round corner" gives "round_corner". The name is then cut to 180 characters.
        return "${app.packageName}_${app.activityName}_${iconPackPackage}_${mask}_${backgroundColor}"
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .take(180)
    }

    /**
     * For example, with 60 other cached icons, the 47 most recently modified are kept and 13 are
     * deleted, leaving 48 files including keepFile.
     */
    private fun pruneOldIcons(directory: File, keepFile: File) {
        // keepFile is excluded from the listing, so one cache slot is left for it.
        directory.listFiles { file ->
            file.isFile &&
                file.name.startsWith(FILE_PREFIX) &&
                file.name.endsWith(FILE_EXTENSION) &&
                file.absolutePath != keepFile.absolutePath
        }.orEmpty()
            .sortedByDescending { it.lastModified() }
            .drop(MAX_CACHED_ICONS - 1)
            .forEach { runCatching { it.delete() } }
    }
}
