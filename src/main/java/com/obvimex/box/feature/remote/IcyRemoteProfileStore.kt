/*
 * Keeps user-added remote profiles as one JSON list in the app's files directory, and every public
 * call is synchronized on this object. Read parses the file and normalizes each entry. It then
 * drops repeated ids and keeps at most 30. Add and delete rewrite the whole list. A missing, blank
 * or malformed file reads as an empty list.
 */
package com.obvimex.box.feature.remote

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

object IcyRemoteProfileStore {
    private const val DIRECTORY_NAME = "icy_remote"
    private const val FILE_NAME = "custom_profiles.json"
    private const val MAX_CUSTOM_PROFILES = 30
    private const val MAX_COMMANDS_PER_PROFILE = 80
    private const val MAX_PATTERN_ITEMS = 4096

    private val gson = Gson()
    private val listType = object : TypeToken<List<IcyRemoteProfile>>() {}.type

    @Synchronized
    fun read(context: Context): List<IcyRemoteProfile> {
        val file = dataFile(context)
        if (!file.isFile) return emptyList()
        val raw = runCatching { file.readText(Charsets.UTF_8) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: return emptyList()
        // Any parse failure, or a null result for JSON "null", becomes an empty list.
        val parsed = runCatching { gson.fromJson<List<IcyRemoteProfile>>(raw, listType) }
            .getOrNull()
            .orEmpty()
        // Dedup runs after normalization, so ids differing only by outer spaces collapse, and the
        // first one in the file wins.
        return parsed
            .mapNotNull { normalize(it) }
            .distinctBy { it.id }
            .take(MAX_CUSTOM_PROFILES)
    }

    @Synchronized
    fun add(context: Context, profile: IcyRemoteProfile): IcyRemoteProfile {
        // This throws IllegalStateException when no command survives normalization, and nothing is
        // written.
        val saved = normalize(profile.copy(isCustom = true))
            ?: error("自定义码组没有有效按键")
        val remotes = read(context).filterNot { it.id == saved.id }
        // A profile with the same id is replaced and the new one goes last. takeLast then drops
        // the oldest, so with 30 stored, adding a 31st removes the first.
        write(context, (remotes + saved).takeLast(MAX_CUSTOM_PROFILES))
        return saved
    }

    @Synchronized
    fun delete(context: Context, profileId: String): Boolean {
        val remotes = read(context)
        val next = remotes.filterNot { it.id == profileId }
        // The raw id is compared with stored ids, which are already trimmed. An unmatched id
        // returns false without writing.
        if (next.size == remotes.size) return false
        write(context, next)
        return true
    }

    private fun write(context: Context, profiles: List<IcyRemoteProfile>) {
        val file = dataFile(context)
        // The directory may not exist before the first save.
        file.parentFile?.mkdirs()
        file.writeText(gson.toJson(profiles), Charsets.UTF_8)
    }

    private fun normalize(profile: IcyRemoteProfile): IcyRemoteProfile? {
        val id = profile.id.trim().take(80)
        if (id.isBlank()) return null
        val commands = profile.commands.mapNotNull { command ->
            val commandId = command.id.trim().take(64)
            val pattern = command.pattern
                .take(MAX_PATTERN_ITEMS)
                .toIntArray()
            val label = command.label.trim().take(24).ifBlank { commandId }
            // A command is kept only if its id is non-blank, its frequency is between 20000 and
            // 60000 inclusive, and its pattern has at least two items, all positive. For example,
            // 38000 with [9000, 4500] passes, and [9000, 0] fails.
            if (commandId.isBlank() || command.frequency !in 20_000..60_000 || pattern.size < 2) {
                null
            } else if (pattern.any { it <= 0 }) {
                null
            } else {
                command.copy(
                    id = commandId,
                    label = label,
                    pattern = pattern
                )
            }
        }.distinctBy { it.id }
            .take(MAX_COMMANDS_PER_PROFILE)
        if (commands.isEmpty()) return null
        return profile.copy(
            id = id,
            brand = profile.brand.trim().take(24).ifBlank { "自定义" },
            model = profile.model.trim().take(48).ifBlank { "导入码组" },
            commands = commands,
            isCustom = true
        )
    }

    private fun dataFile(context: Context): File {
        return File(File(context.applicationContext.filesDir, DIRECTORY_NAME), FILE_NAME)
    }
}
