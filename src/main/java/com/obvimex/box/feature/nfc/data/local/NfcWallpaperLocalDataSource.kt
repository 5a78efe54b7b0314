/*
 * Persists NFC wallpaper profiles as a JSON array in one file in the app's files directory, using
 * Gson. Every public call reloads the whole file, and the result is sorted by the shared
 * comparator; writes sort again and go through a temporary file. An unreadable file yields an
 * empty list for lookups, while a file that fails to parse is moved aside and treated as empty.
 * Saves and deletes report success as a Boolean instead of throwing.
 */
package com.obvimex.box.feature.nfc.data.local

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvimex.box.feature.nfc.data.model.NfcWallpaperProfile
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import kotlin.io.copyTo

class NfcWallpaperLocalDataSource(
    context: Context
) {
    private val gson = Gson()
    private val profilesFile = File(context.filesDir, "nfc_wallpaper_profiles.json")

    fun getAllProfiles(): List<NfcWallpaperProfile> = loadProfiles(rethrowIoErrors = false)

    /**
     * With rethrowIoErrors false an unreadable file looks like a missing one, so saveProfile
     * passes true rather than overwrite existing profiles with a list holding only the new one.
     */
    private fun loadProfiles(rethrowIoErrors: Boolean): List<NfcWallpaperProfile> {
        if (!profilesFile.exists()) {
            return emptyList()
        }

        return try {
            profilesFile.inputStream().reader(StandardCharsets.UTF_8).use { reader ->
                val type = object : TypeToken<List<NfcWallpaperProfile>>() {}.type
                // Gson gives null for an empty file, which orEmpty turns into an empty list.
                gson.fromJson<List<NfcWallpaperProfile>>(reader, type)
                    ?.sortedWith(profileComparator())
                    .orEmpty()
            }
        } catch (error: IOException) {
            Log.e(TAG, "Error reading wallpaper profiles", error)
            if (rethrowIoErrors) throw error
            emptyList()
        } catch (error: Exception) {
            handleCorruptedProfilesFile(error)
            emptyList()
        }
    }

    /**
     * Reads the file on every call; among profiles whose tags differ only in case, the first in
     * sorted order wins.
     */
    fun getProfileByTagContent(tagContent: String): NfcWallpaperProfile? {
        return getAllProfiles().firstOrNull {
            it.tagContent.equals(tagContent, ignoreCase = true)
        }
    }

    fun saveProfile(profile: NfcWallpaperProfile): Boolean {
        return try {
            // If the file was corrupted, it has just been quarantined, so this save writes a file
            // holding only this profile.
            val current = loadProfiles(rethrowIoErrors = true).toMutableList()
            val existingIndex = current.indexOfFirst {
                // Replaces the first profile with the same id or the same tag content ignoring
                // case, as lookups match, so a tag keeps a single entry.
                it.id == profile.id || it.tagContent.equals(profile.tagContent, ignoreCase = true)
            }
            if (existingIndex >= 0) {
                current[existingIndex] = profile
            } else {
                current.add(profile)
            }
            writeProfiles(current)
            true
        } catch (error: Exception) {
            Log.e(TAG, "Error saving wallpaper profile", error)
            false
        }
    }

    fun deleteProfile(profileId: String): Boolean {
        return try {
            // An unreadable file gives an empty list here, so nothing is removed or written and
            // false is returned.
            val current = getAllProfiles().toMutableList()
            val removed = current.removeIf { it.id == profileId }
            if (removed) {
                writeProfiles(current)
            }
            removed
        } catch (error: Exception) {
            Log.e(TAG, "Error deleting wallpaper profile", error)
            false
        }
    }

    // Writes to a temporary file first, then swaps it in place of the profiles file.
    private fun writeProfiles(profiles: List<NfcWallpaperProfile>) {
        val temporaryFile = File(profilesFile.parentFile, "${profilesFile.name}.tmp")
        try {
            temporaryFile.outputStream().writer(StandardCharsets.UTF_8).use { writer ->
                gson.toJson(profiles.sortedWith(profileComparator()), writer)
            }
            // The old file is removed before the rename, so if the rename and the copy both fail,
            // the profiles exist only in the .tmp file.
            if (profilesFile.exists() && !profilesFile.delete()) {
                throw IOException("Unable to replace wallpaper profiles file")
            }
            if (!temporaryFile.renameTo(profilesFile)) {
                // Falls back to copying; the temp file is kept if that also fails.
                runCatching { temporaryFile.copyTo(profilesFile, overwrite = true) }
                    .onFailure { throw IOException("Unable to finalize wallpaper profiles file", it) }
                temporaryFile.delete()
            }
        } catch (error: IOException) {
            Log.e(TAG, "Error writing wallpaper profiles", error)
            throw error
        }
    }

    /**
     * Copies the bad file to a name like nfc_wallpaper_profiles_corrupt_<millis>.json and then
     * deletes it; if the copy throws, the delete is skipped and the next load retries.
     */
    private fun handleCorruptedProfilesFile(error: Exception) {
        Log.e(TAG, "Wallpaper profile data is corrupted, resetting local cache", error)
        val quarantineFile = File(
            profilesFile.parentFile,
            "${profilesFile.nameWithoutExtension}_corrupt_${System.currentTimeMillis()}.json"
        )
        runCatching {
            profilesFile.copyTo(quarantineFile, overwrite = true)
            profilesFile.delete()
        }.onFailure { quarantineError ->
            Log.e(TAG, "Failed to quarantine corrupted wallpaper profiles", quarantineError)
        }
    }

    /**
     * Tags whose suffix is not a number get Int.MAX_VALUE and sort after all numeric ones;
     * suffixes 2 and 10 order as 2 then 10, unlike string order.
     */
    companion object {
        private const val TAG = "NfcWallpaperLocalDS"

        // Orders by the numeric suffix after the tag prefix, then by the raw tag content.
        private fun profileComparator(): Comparator<NfcWallpaperProfile> =
            compareBy<NfcWallpaperProfile>(
                { it.tagContent.removePrefix(NfcWallpaperProfile.TAG_PREFIX).toIntOrNull() ?: Int.MAX_VALUE },
                { it.tagContent }
            )
    }
}
