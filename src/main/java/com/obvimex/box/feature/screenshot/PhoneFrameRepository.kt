/*
 * Keeps a library of phone-frame PNG templates: image files sit in a folder under the app's files
 * directory, and their metadata is a JSON list in shared preferences. One instance per process,
 * obtained through getInstance, installs a bundled default frame the first time it is used. Each
 * change reads the current list through listFrames, edits it in memory and writes the whole list
 * back. The selected frame id is stored as a separate preference. An import decodes the picked
 * image, requires PhoneFrameAnalyzer to find transparent screen bounds, copies the bytes, then
 * saves and selects the new entry.
 */
package com.obvimex.box.feature.screenshot

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvimex.box.core.common.SharedPreferencesManager
import java.io.File
import java.lang.reflect.Type
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhoneFrameRepository private constructor(context: Context) {

    /**
     * Set before the install work runs, so install happens at most once per instance, and a failed
     * install is not retried.
     */
    private var defaultFrameChecked = false

    private val appContext = context.applicationContext
    private val preferences = SharedPreferencesManager.getInstance(appContext)
    private val gson = Gson()
    /**
     * The TypeToken keeps the generic element type, so Gson builds PhoneFrameTemplate objects
     * rather than untyped maps.
     */
    private val frameListType: Type = object : TypeToken<List<PhoneFrameTemplate>>() {}.type

    init {
        ensureDefaultFrameInstalled()
    }

    /**
     * mkdirs runs on every call, so the folder exists before any file path inside it is used.
     */
    private fun getFramesDir(): File =
        File(appContext.filesDir, FrameDirectoryName).apply { mkdirs() }

    /**
     * Entries whose PNG is missing are hidden. The rest are ordered newest lastUsedAtMillis first,
     * and entries with 0 sort last.
     */
    fun listFrames(): List<PhoneFrameTemplate> {
        ensureDefaultFrameInstalled()
        val storedFrames = storedFrames()
        return storedFrames
            .filter { template -> frameFile(template).exists() }
            .sortedByDescending { it.lastUsedAtMillis }
    }

    /**
     * Falls back to the most recently used frame when the stored id is blank or matches no listed
     * frame. Returns null only when the library is empty.
     */
    fun selectedFrame(): PhoneFrameTemplate? {
        ensureDefaultFrameInstalled()
        val frames = listFrames()
        val selectedId = preferences.getSelectedPhoneFrameId()
        return frames.firstOrNull { it.id == selectedId } ?: frames.firstOrNull()
    }

    fun frameFile(template: PhoneFrameTemplate): File = File(getFramesDir(), template.fileName)

    /**
     * The authority must match a FileProvider declared with this suffix whose paths cover the
     * frames folder, or getUriForFile throws.
     */
    fun frameContentUri(template: PhoneFrameTemplate): Uri = FileProvider.getUriForFile(
        appContext,
        "${appContext.packageName}.fileprovider",
        frameFile(template)
    )

    /**
     * Every error() below becomes a Result.failure that carries its message. The URI is opened
     * twice: once to decode for analysis, then again so the original bytes are stored, not a
     * re-encoded bitmap.
     */
    suspend fun importFrame(uri: Uri, preferredName: String? = null): Result<PhoneFrameTemplate> = withContext(Dispatchers.IO) {
        runCatching {
            val bitmap = decodeBitmap(uri) ?: error("无法读取手机框图片，请选择带透明屏幕区域的 PNG。")
            // An image with no detectable transparent screen is rejected before anything is
            // written.
            val detected = PhoneFrameAnalyzer.detectScreenBounds(bitmap) ?: error("未识别到透明屏幕区域，请导入屏幕位置透明的 PNG 边框图。")
            val id = UUID.randomUUID().toString()
            val fileName = "$id.png"
            val target = File(getFramesDir(), fileName)
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            } ?: error("无法复制手机框图片。")
            // The name is the trimmed preferredName if it is not blank. Otherwise it is the
            // display name without its extension, so "Pixel 8.png" gives "Pixel 8", then the fixed
            // fallback text.
            val template = PhoneFrameTemplate(
                id = id,
                name = preferredName?.trim()?.takeIf { it.isNotBlank() } ?: displayName(uri).substringBeforeLast('.').ifBlank { "自定义机型" },
                fileName = fileName,
                imageWidth = bitmap.width,
                imageHeight = bitmap.height,
                screenBounds = detected
            )
            // The id is a fresh UUID, so filterNot normally removes nothing. selectFrame then
            // stamps the entry so it sorts first.
            saveFrames(listFrames().filterNot { it.id == id } + template)
            selectFrame(id)
            template
        }
    }

    /**
     * Only the matching entry gets the new timestamp. An unknown id is still stored as selected,
     * and selectedFrame then falls back.
     */
    fun selectFrame(frameId: String) {
        val now = System.currentTimeMillis()
        val frames = listFrames().map {
            if (it.id == frameId) it.copy(lastUsedAtMillis = now) else it
        }
        preferences.setSelectedPhoneFrameId(frameId)
        saveFrames(frames)
    }

    fun setShowInPanel(frameId: String, show: Boolean) {
        val frames = listFrames().map {
            if (it.id == frameId) it.copy(showInPanel = show) else it
        }
        saveFrames(frames)
    }

    fun updateScreenTuning(frameId: String, tuning: PhoneFrameScreenTuning) {
        // Tuning is passed through normalized() before it is stored.
        val normalized = tuning.normalized()
        val frames = listFrames().map {
            if (it.id == frameId) it.copy(screenTuning = normalized) else it
        }
        saveFrames(frames)
    }

    /**
     * If the file delete fails, the entry is still removed. If the deleted frame was selected, the
     * selection moves to the most recent remaining frame, or to an empty id when none is left.
     */
    fun deleteFrame(frameId: String) {
        val frames = listFrames()
        frames.find { it.id == frameId }?.let { template ->
            runCatching { frameFile(template).delete() }
        }
        val remaining = frames.filterNot { it.id == frameId }
        saveFrames(remaining)
        if (preferences.getSelectedPhoneFrameId() == frameId) {
            preferences.setSelectedPhoneFrameId(remaining.firstOrNull()?.id.orEmpty())
        }
    }

    /**
     * The limit is applied after filtering, so it keeps the most recently used visible frames.
     */
    fun panelFrames(limit: Int = 6): List<PhoneFrameTemplate> = listFrames()
        .filter { it.showInPanel }
        .take(limit)

    private fun saveFrames(frames: List<PhoneFrameTemplate>) {
        // distinctBy keeps the first entry for each id.
        preferences.setPhoneFrameLibraryJson(gson.toJson(frames.distinctBy { it.id }))
    }

    private fun storedFrames(): List<PhoneFrameTemplate> = runCatching {
        // A blank preference is read as an empty array, and JSON that fails to parse gives an
        // empty list.
        gson.fromJson<List<PhoneFrameTemplate>>(preferences.getPhoneFrameLibraryJson().ifBlank { "[]" }, frameListType)
    }.getOrDefault(emptyList())

    // Copies the bundled default frame on first use and keeps its library entry up to date.
    private fun ensureDefaultFrameInstalled() {
        if (defaultFrameChecked) return
        defaultFrameChecked = true
        runCatching {
            val target = File(getFramesDir(), DefaultFrameFileName)
            if (!target.exists()) {
                appContext.assets.open(DefaultFrameAssetPath).use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
            }
            // If decoding or detection fails, the method returns and leaves the library unchanged.
            val bitmap = BitmapFactory.decodeFile(target.absolutePath) ?: return@runCatching
            val detected = PhoneFrameAnalyzer.detectScreenBounds(bitmap) ?: return@runCatching
            val existing = storedFrames()
            val existingDefault = existing.firstOrNull { it.id == DefaultFrameId }
            // The stored selection counts only if it is non-blank and present in the stored
            // entries, whether or not its file exists.
            val hasSelection = preferences.getSelectedPhoneFrameId().isNotBlank() &&
                existing.any { it.id == preferences.getSelectedPhoneFrameId() }
            val shouldSelectDefault = !hasSelection
            // The entry is rebuilt from the current image so its size and bounds are refreshed,
            // while the user's tuning and panel visibility are kept. Its timestamp is set to now
            // only when it becomes the selection.
            val nextDefault = PhoneFrameTemplate(
                id = DefaultFrameId,
                name = "三星 S23 Ultra 带阴影",
                fileName = DefaultFrameFileName,
                imageWidth = bitmap.width,
                imageHeight = bitmap.height,
                screenBounds = detected,
                screenTuning = existingDefault?.screenTuning,
                showInPanel = existingDefault?.showInPanel ?: true,
                0L,
                lastUsedAtMillis = if (shouldSelectDefault) System.currentTimeMillis() else existingDefault?.lastUsedAtMillis ?: 0L
            )
            saveFrames(existing.filterNot { it.id == DefaultFrameId } + nextDefault)
            if (shouldSelectDefault) {
                preferences.setSelectedPhoneFrameId(DefaultFrameId)
                preferences.setLastFrameName(nextDefault.name)
            }
        }
    }

    /**
     * Returns null when the stream cannot be opened or the bytes are not a decodable image.
     */
    private fun decodeBitmap(uri: Uri): Bitmap? = appContext.contentResolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input)
    }

    /**
     * Returns an empty string when there is no cursor, no display-name column or no row.
     */
    private fun displayName(uri: Uri): String {
        var result: String? = null
        appContext.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameIndex >= 0 && cursor.moveToFirst()) {
                result = cursor.getString(nameIndex)
            }
        }
        return result.orEmpty()
    }

    companion object {
        @Volatile
        private var instance: PhoneFrameRepository? = null

        fun getInstance(context: Context): PhoneFrameRepository =
            instance ?: synchronized(this) {
                instance ?: PhoneFrameRepository(context.applicationContext).also { instance = it }
            }

        /**
         * Any exception from grantUriPermission is swallowed, and the empty let makes the result
         * Unit.
         */
        fun grantRead(context: Context, uri: Uri): Unit = runCatching {
            context.applicationContext.grantUriPermission(
                "com.obvimex.icylivex",
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }.let { }

        fun grantFrameRead(context: Context, uri: Uri) = grantRead(context, uri)

        private const val FrameDirectoryName = "phone_frames"
        private const val DefaultFrameId = "default_samsung_s23_ultra_shadow"
        private const val DefaultFrameFileName = "default_samsung_s23_ultra_shadow.png"
        private const val DefaultFrameAssetPath = "phone_frames/default_samsung_s23_ultra_shadow.png"
    }
}
