/*
 * Keeps a newest-first history of plain-text clipboard entries in a JSON file under the app's
 * files directory, and can put an entry back on the system clipboard. Every read goes through
 * readItems, which returns an in-memory list while the file's path, modification time and length
 * still match what cache recorded, and reparses the file otherwise. Writes go through AtomicFile
 * and then refresh that cache, so the next read does not reparse. readItems and writeItems run
 * only while this object's monitor is held, so calls that read and replace the list run one at a
 * time.
 */
package com.obvimex.box.feature.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.format.DateFormat
import android.util.AtomicFile
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.UUID

object ClipboardMemoryRepository {
    private const val FILE_NAME = "items.json"
    private const val DIRECTORY_NAME = "clipboard_memory"
    private const val PREVIEW_LENGTH = 120

    private val gson = Gson()
    /**
     * The TypeToken keeps the generic element type, so Gson builds ClipboardMemoryItem objects
     * rather than maps.
     */
    private val itemListType = object : TypeToken<List<ClipboardMemoryItem>>() {}.type

    /**
     * Snapshot of the data file taken when cachedItems was stored; readItems reuses cachedItems
     * only while all three values still match, and a missing file is recorded as time 0 and length
     * 0.
     */
    private var cachedPath: String? = null
    private var cachedLastModified = Long.MIN_VALUE
    private var cachedLength = Long.MIN_VALUE
    private var cachedItems: List<ClipboardMemoryItem>? = null

    @Synchronized
    fun items(context: Context): List<ClipboardMemoryItem> = readItems(context)

    @Synchronized
    fun remember(context: Context, text: CharSequence?): Boolean {
        // NUL characters are stripped before the blank check, so text made only of NULs and
        // whitespace is rejected; null input returns false.
        val value = text?.toString()
            ?.replace("\u0000", "")
            ?: return false
        if (value.isBlank()) return false

        val current = readItems(context)
        // Copying the newest entry again returns false without writing, so repeated captures of
        // the same clipboard text leave the file untouched.
        if (current.firstOrNull()?.text == value) return false

        // Re-copied older text keeps its id, takes a new timestamp and moves to the front, e.g.
        // [A, B, C] remembering B again gives [B, A, C].
        val existing = current.firstOrNull { it.text == value }
        val item = ClipboardMemoryItem(
            id = existing?.id ?: UUID.randomUUID().toString(),
            text = value,
            createdAtMillis = System.currentTimeMillis()
        )
        val next = listOf(item) + current.filterNot { it.text == value }
        return writeItems(context, next)
    }

    fun remove(context: Context, id: String): Boolean {
        synchronized(this) {
            val current = readItems(context)
            val next = current.filterNot { it.id == id }
            // An unknown id leaves the size unchanged, so nothing is written and false is
            // returned.
            return if (next.size != current.size) writeItems(context, next) else false
        }
    }

    fun clear(context: Context): Boolean {
        synchronized(this) {
            val current = readItems(context)
            // Clearing an already empty history skips the write and reports false.
            return if (current.isNotEmpty()) writeItems(context, emptyList()) else false
        }
    }

    @Synchronized
    fun copyToSystemClipboard(context: Context, id: String): Boolean {
        val item = readItems(context).firstOrNull { it.id == id } ?: return false
        val manager = context.getSystemService(ClipboardManager::class.java) ?: return false
        // Any exception from setPrimaryClip becomes false instead of propagating to the caller.
        return runCatching {
            manager.setPrimaryClip(ClipData.newPlainText("冰云剪切板", item.text))
            true
        }.getOrDefault(false)
    }

    /**
     * Not synchronized itself; locking happens inside remember. Only the first clip item is used,
     * coerced to text, and a clip with no items returns false.
     */
    fun rememberCurrentClipboard(context: Context): Boolean {
        val manager = context.getSystemService(ClipboardManager::class.java) ?: return false
        val clip = manager.primaryClip ?: return false
        val text = when {
            clip.itemCount <= 0 -> null
            else -> clip.getItemAt(0)?.coerceToText(context)
        } ?: return false
        return remember(context, text)
    }

    fun preview(text: String): String {
        // CRLF and CR become LF, each line is trimmed and lines are joined with single spaces, so
        // "a\r\n  b\rc " becomes "a b c"; an empty line leaves a double space.
        val oneLine = text
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .lines()
            .joinToString(" ") { it.trim() }
            .trim()
        // The length is checked after flattening; longer text keeps its first 120 characters plus
        // "...", 123 characters in total.
        return if (oneLine.length > PREVIEW_LENGTH) {
            oneLine.take(PREVIEW_LENGTH) + "..."
        } else {
            oneLine
        }
    }

    fun timeText(item: ClipboardMemoryItem): String {
        // Month, day and 24-hour time, with no year.
        return DateFormat.format("MM-dd HH:mm", item.createdAtMillis).toString()
    }

    private fun readItems(context: Context): List<ClipboardMemoryItem> {
        val file = dataFile(context)
        val path = file.absolutePath
        // A missing file maps to 0 so it compares equal to the stamps that cache records for a
        // missing file.
        val lastModified = if (file.exists()) file.lastModified() else 0L
        val length = if (file.exists()) file.length() else 0L
        // The cache is only valid while the file on disk is unchanged.
        cachedItems?.let { cached ->
            if (
                cachedPath == path &&
                cachedLastModified == lastModified &&
                cachedLength == length
            ) {
                return cached
            }
        }
        // A missing file, an unreadable file and blank content are all cached as an empty history.
        if (!file.exists()) return cache(file, emptyList())

        val content = runCatching {
            AtomicFile(file).openRead()
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }.getOrNull()
            ?.takeIf { it.isNotBlank() }
        if (content == null) return cache(file, emptyList())

        // Malformed JSON yields an empty list; entries with a blank id or text are dropped, the
        // first entry of each duplicate id is kept, and the rest are ordered newest first.
        val items = runCatching {
            gson.fromJson<List<ClipboardMemoryItem>>(content, itemListType)
        }.getOrNull()
            .orEmpty()
            .filter { it.id.isNotBlank() && it.text.isNotBlank() }
            .distinctBy { it.id }
            .sortedByDescending { it.createdAtMillis }
        return cache(file, items)
    }

    private fun writeItems(context: Context, items: List<ClipboardMemoryItem>): Boolean {
        val file = dataFile(context)
        // mkdirs creates the directory on first write; AtomicFile replaces the file only at
        // finishWrite, so an interrupted write leaves the previous contents readable.
        file.parentFile?.mkdirs()
        val atomicFile = AtomicFile(file)
        val output = runCatching { atomicFile.startWrite() }.getOrNull() ?: return false
        return try {
            output.write(gson.toJson(items).toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(output)
            // Recaching after finishWrite records the new modification time and length, so the
            // following read is served from memory.
            cache(file, items)
            true
        } catch (e: Exception) {
            // failWrite discards the partial output; any failure it raises is ignored and the
            // method reports false.
            runCatching { atomicFile.failWrite(output) }
            false
        }
    }

    private fun cache(
        file: File,
        items: List<ClipboardMemoryItem>
    ): List<ClipboardMemoryItem> {
        // The list is copied, so later changes to a mutable argument cannot alter the cached
        // history.
        val stableItems = items.toList()
        cachedPath = file.absolutePath
        cachedLastModified = if (file.exists()) file.lastModified() else 0L
        cachedLength = if (file.exists()) file.length() else 0L
        cachedItems = stableItems
        return stableItems
    }

    private fun dataFile(context: Context): File {
        // The path depends only on the app's files directory, so the cache key is the same for
        // every Context passed in.
        val directory = File(context.applicationContext.filesDir, DIRECTORY_NAME)
        return File(directory, FILE_NAME)
    }
}
