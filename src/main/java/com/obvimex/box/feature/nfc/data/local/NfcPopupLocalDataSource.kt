/*
 * Stores NFC popup profiles as a single JSON array in the app's files directory. Every lookup
 * loads the whole list, and every change rewrites it. Reads normalize each profile and sort by the
 * numeric part of its tag content. Writes go to a temp file that then replaces the main file.
 * Content that fails to parse is moved to a timestamped copy and read as empty, while read I/O
 * errors during a save abort the write.
 */
package com.obvimex.box.feature.nfc.data.local

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

class NfcPopupLocalDataSource(context: Context) {
    private val gson = Gson()
    private val profilesFile = File(context.filesDir, "nfc_popup_profiles.json")

    fun getAllProfiles(): List<NfcPopupProfile> = loadProfiles(rethrowIoErrors = false)

    /**
     * A missing file is always an empty list. The flag decides whether an I/O failure reaches the
     * caller or becomes an empty list.
     */
    private fun loadProfiles(rethrowIoErrors: Boolean): List<NfcPopupProfile> {
        if (!profilesFile.exists()) return emptyList()
        return try {
            InputStreamReader(FileInputStream(profilesFile), StandardCharsets.UTF_8).use { reader ->
                val type = object : TypeToken<List<NfcPopupProfile>>() {}.type
                // Gson returns null for an empty file, which falls through to emptyList.
                gson.fromJson<List<NfcPopupProfile>>(reader, type)?.map(::normalizeProfile)
                    ?.sortedWith(profileComparator) ?: emptyList()
            }
        } catch (e: IOException) {
            Log.e(TAG, "Error reading popup profiles", e)
            if (rethrowIoErrors) throw e
            emptyList()
        } catch (e: Exception) {
            // IOException is caught first, so only non-I/O failures such as parse errors
            // quarantine and delete the file.
            handleCorruptedProfilesFile(e)
            emptyList()
        }
    }

    fun getProfileByTagContent(tagContent: String): NfcPopupProfile? {
        // Matching ignores case, so "ABC" finds a profile saved as "abc"; the first match in
        // sorted order wins.
        return getAllProfiles().firstOrNull { it.tagContent.equals(tagContent, ignoreCase = true) }
    }

    fun saveProfile(profile: NfcPopupProfile): Boolean {
        return try {
            // Rethrowing here stops a failed read from being saved as a list containing only the
            // new profile.
            val profiles = loadProfiles(rethrowIoErrors = true).toMutableList()
            val index =
                profiles.indexOfFirst {
                    // Saving a new id with an existing tag content replaces that entry instead of
                    // adding a duplicate tag; only the first match is replaced.
                    it.id == profile.id || it.tagContent.equals(profile.tagContent, ignoreCase = true)
                }
            if (index >= 0) {
                // The profile is stored as given; normalization happens on the next read.
                profiles[index] = profile
            } else {
                profiles.add(profile)
            }
            writeProfiles(profiles)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error saving popup profile", e)
            false
        }
    }

    fun deleteProfile(profileId: String): Boolean {
        return try {
            // A read failure yields an empty list here, so nothing is removed and the file is not
            // rewritten.
            val profiles = getAllProfiles().toMutableList()
            val removed = profiles.removeIf { it.id == profileId }
            if (removed) {
                writeProfiles(profiles)
            }
            removed
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting popup profile", e)
            false
        }
    }

    private fun writeProfiles(profiles: List<NfcPopupProfile>) {
        // The temp file sits beside the target, so the rename stays within one directory.
        val tmpFile = File(profilesFile.parentFile, "${profilesFile.name}.tmp")
        try {
            OutputStreamWriter(FileOutputStream(tmpFile), StandardCharsets.UTF_8).use { writer ->
                gson.toJson(profiles.sortedWith(profileComparator), writer)
            }
            // The old file is deleted first because File.renameTo can fail when the destination
            // exists.
            if (profilesFile.exists() && !profilesFile.delete()) {
                throw IOException("Unable to replace popup profiles file")
            }
            if (!tmpFile.renameTo(profilesFile)) {
                // Falls back to copying; the temp file is kept if that also fails.
                runCatching { tmpFile.copyTo(profilesFile, overwrite = true) }
                    .onFailure { throw IOException("Unable to finalize popup profiles file", it) }
                tmpFile.delete()
            }
        } catch (e: IOException) {
            Log.e(TAG, "Error writing popup profiles", e)
            throw e
        }
    }

    private fun handleCorruptedProfilesFile(error: Exception) {
        Log.e(TAG, "Popup profile data is corrupted, resetting local cache", error)
        // The millisecond timestamp keeps earlier quarantined copies from being overwritten.
        val corruptedFile = File(
            profilesFile.parentFile,
            "${profilesFile.nameWithoutExtension}_corrupt_${System.currentTimeMillis()}.json"
        )
        runCatching {
            profilesFile.copyTo(corruptedFile, overwrite = true)
            // After deletion, the next read returns an empty list through the exists check instead
            // of failing again.
            profilesFile.delete()
        }.onFailure { failure ->
            Log.e(TAG, "Failed to quarantine corrupted popup profiles", failure)
        }
    }

    companion object {
        private const val TAG = "NfcPopupLocalDataSource"

        // Drops custom image URIs that point at the bundled sample image.
        private fun normalizeProfile(profile: NfcPopupProfile): NfcPopupProfile {
            val customImageUri = profile.customImageUri
            return profile.copy(
                customImageUri = customImageUri
                    ?.takeUnless { it.contains("sample_popup_device", ignoreCase = true) }
            )
        }

        /**
         * Suffixes after TAG_PREFIX sort numerically, so prefix+"2" comes before prefix+"10".
         * Non-numeric suffixes get Int.MAX_VALUE and go last, with ties ordered by full tag
         * content.
         */
        private val profileComparator =
            compareBy<NfcPopupProfile> { profile ->
                profile.tagContent.removePrefix(NfcPopupProfile.TAG_PREFIX).toIntOrNull() ?: Int.MAX_VALUE
            }.thenBy { profile -> profile.tagContent }
    }
}
