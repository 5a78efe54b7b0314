/*
 * Keeps a list of imported photos and a selected 1-based inclusive range, saved as JSON in the
 * same app-private directory that holds the photo files. Every public read or write goes through
 * readState and then normalized, which drops invalid or missing photos and clamps the range, and
 * writeState saves the result. The object's lock keeps read-modify-write cycles from interleaving,
 * but importPhotos copies its files before taking the lock.
 */
package com.obvimex.box.feature.gallery

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvimex.box.core.media.LocalMediaImporter
import java.io.File
import java.util.UUID

object IcyGalleryRepository {
    private const val FILE_NAME = "gallery.json"
    private const val PANEL_MOSAIC_PREFIX = "panel_mosaic_"
    private const val DIRECTORY_NAME = "icy_gallery"
    private val gson = Gson()
    /**
     * Built once so Gson can deserialize JSON into IcyGalleryState.
     */
    private val stateType = object : TypeToken<IcyGalleryState>() {}.type

    @Synchronized
    fun state(context: Context): IcyGalleryState = readState(context).normalized()

    @Synchronized
    fun selectedPhotos(context: Context): List<IcyGalleryPhoto> {
        val state = state(context)
        if (state.photos.isEmpty()) return emptyList()
        // The indexes are 1-based and inclusive, so startIndex 2 and endIndex 4 give list
        // positions 1 to 3, which is three photos. normalized keeps both indexes within the list.
        return state.photos.subList(state.startIndex - 1, state.endIndex)
    }

    /**
     * Returns how many URIs were copied. URIs for which the importer returns no path are skipped
     * without an error.
     */
    suspend fun importPhotos(context: Context, uris: List<Uri>): Int {
        if (uris.isEmpty()) return 0
        val appContext = context.applicationContext
        val imported = uris.mapNotNull { uri ->
            LocalMediaImporter.importToAppStorage(
                appContext,
                uri,
                DIRECTORY_NAME,
                "photo_${UUID.randomUUID()}",
            )?.let { path ->
                IcyGalleryPhoto(
                    id = UUID.randomUUID().toString(),
                    filePath = path,
                    addedAtMillis = System.currentTimeMillis(),
                )
            }
        }
        if (imported.isEmpty()) return 0

        // The state is read again inside the lock so that photos added at the same time are not
        // overwritten. New imports extend the range to the last photo, and an empty gallery starts
        // at 1.
        synchronized(this) {
            val state = readState(appContext)
            val photos = state.photos + imported
            writeState(
                appContext,
                state.copy(
                    photos = photos,
                    startIndex = if (state.photos.isEmpty()) 1 else state.startIndex,
                    endIndex = photos.size,
                ).normalized()
            )
        }
        return imported.size
    }

    @Synchronized
    fun setRange(context: Context, startIndex: Int, endIndex: Int) {
        val state = readState(context)
        writeState(context, state.copy(startIndex = startIndex, endIndex = endIndex).normalized())
    }

    @Synchronized
    fun remove(context: Context, id: String): Boolean {
        val state = readState(context)
        val photo = state.photos.firstOrNull { it.id == id } ?: return false
        // A failed file delete is ignored, and the entry is removed from the state either way.
        runCatching { File(photo.filePath).delete() }
        val photos = state.photos.filterNot { it.id == id }
        writeState(context, state.copy(photos = photos).normalized())
        return true
    }

    @Synchronized
    fun clear(context: Context): Boolean {
        val state = readState(context)
        if (state.photos.isEmpty()) return false
        state.photos.forEach { runCatching { File(it.filePath).delete() } }
        // Writes the default state directly, which leaves the range at 1..1.
        writeState(context, IcyGalleryState())
        return true
    }

    fun contentUriFor(context: Context, photo: IcyGalleryPhoto): Uri? {
        // Returns null when the file is missing or when FileProvider rejects the path.
        val file = File(photo.filePath).takeIf { it.isFile } ?: return null
        return runCatching {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            ).also { uri ->
                runCatching {
                    // Grants read access to one fixed package. If the grant fails, the URI is
                    // still returned.
                    context.grantUriPermission(
                        "com.obvimex.icylivex",
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * A missing, blank, unreadable or unparsable file gives an empty default state instead of an
     * error.
     */
    private fun readState(context: Context): IcyGalleryState {
        val file = dataFile(context)
        if (!file.exists()) return IcyGalleryState()
        val raw = runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
        if (raw.isNullOrBlank()) return IcyGalleryState()
        return runCatching { gson.fromJson<IcyGalleryState>(raw, stateType) }
            .getOrNull()
            ?: IcyGalleryState()
    }

    private fun writeState(context: Context, state: IcyGalleryState) {
        val file = dataFile(context)
        file.parentFile?.mkdirs()
        file.writeText(gson.toJson(state), Charsets.UTF_8)
    }

    private fun dataFile(context: Context): File = File(
        File(context.applicationContext.filesDir, DIRECTORY_NAME),
        FILE_NAME,
    )

    /**
     * Drops entries with a blank id or path, files that no longer exist, and file names with the
     * panel mosaic prefix. For duplicate ids, only the first entry is kept.
     */
    private fun IcyGalleryState.normalized(): IcyGalleryState {
        val validPhotos = photos.filter { photo ->
            photo.id.isNotBlank() &&
                photo.filePath.isNotBlank() &&
                File(photo.filePath).isFile &&
                !File(photo.filePath).name.startsWith(PANEL_MOSAIC_PREFIX)
        }.distinctBy { it.id }
        if (validPhotos.isEmpty()) {
            return copy(photos = emptyList(), startIndex = 1, endIndex = 1)
        }
        // With 5 valid photos, start 0 and end 9 become 1 and 5. When end is below start, for
        // example start 4 and end 2, the range becomes 4..4.
        val safeStart = startIndex.coerceIn(1, validPhotos.size)
        val safeEnd = endIndex.coerceIn(safeStart, validPhotos.size)
        return copy(
            photos = validPhotos,
            startIndex = safeStart,
            endIndex = safeEnd,
        )
    }
}
