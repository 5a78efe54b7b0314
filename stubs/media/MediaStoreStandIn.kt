// Stand-in for the system media store (authority "media"), which is part of the phone and not of
// the app. Under Robolectric no media provider exists, so the exporters' MediaStore insert /
// openOutputStream / update would have nowhere to go. This provider keeps one row per insert
// (its ContentValues plus _id and _data) and one real file per row under
// <cacheDir>/media_store_stand_in/<RELATIVE_PATH>/<DISPLAY_NAME>; openFile opens that file,
// update merges values into the row, query returns rows of the asked collection (or the one row
// of an item URI), delete removes the row and its file. Like the system store, it notifies the
// item URI's observers on insert, update and delete. Selection arguments are not evaluated.
// Start it with MediaStoreStandIn.install().
package stubs.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

class MediaStoreStandIn : ContentProvider() {
    private data class Row(val collection: Uri, val values: ContentValues, val file: File)

    private val rows = linkedMapOf<Long, Row>()
    private var nextId = 1L

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? = rowFor(uri)?.values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        val stored = ContentValues(values ?: ContentValues())
        val directory = stored.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty()
        val name = stored.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "item_$id"
        val folder = File(File(context!!.cacheDir, "media_store_stand_in"), directory).apply { mkdirs() }
        // Same name twice gets the id in front, as the real store renames duplicates.
        val file = File(folder, name).let { if (it.exists()) File(folder, "${id}_$name") else it }
        file.createNewFile()
        stored.put(MediaStore.MediaColumns._ID, id)
        stored.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        stored.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L)
        rows[id] = Row(uri, stored, file)
        return ContentUris.withAppendedId(uri, id).also(::notifyChange)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rowFor(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rowFor(uri) ?: return 0
        values?.let { row.values.putAll(it) }
        notifyChange(uri)
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rowFor(uri) ?: return 0
        rows.values.remove(row)
        row.file.delete()
        notifyChange(uri)
        return 1
    }

    @Synchronized
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val matching = rowFor(uri)?.let { listOf(it) } ?: rows.values.filter { it.collection == uri }
        val columns = projection ?: matching.flatMap { it.values.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply {
            matching.forEach { row -> addRow(columns.map { row.values.get(it) }) }
        }
    }

    private fun notifyChange(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    private fun rowFor(uri: Uri): Row? = uri.lastPathSegment?.toLongOrNull()?.let { rows[it] }

    companion object {
        fun install(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }
}
