/*
 * Keeps Bluetooth popup profiles as one JSON array in the app's files directory, and reads or
 * rewrites the whole file on every call. Reads parse with Gson, normalize each profile, and sort
 * newest first by createdAt. A file that fails to parse is copied aside, deleted, and then reads
 * as empty. saveProfile and deleteProfile load the list, change it in memory, and hand it to
 * writeProfiles, which writes a temp file and swaps it in. Both return false instead of throwing.
 */
package com.obvimex.box.feature.bluetooth.data.local

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvimex.box.feature.bluetooth.data.model.BluetoothPopupProfile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.Locale

class BluetoothPopupLocalDataSource(context: Context) {
    private val gson = Gson()
    private val profilesFile = File(context.filesDir, "bluetooth_popup_profiles.json")

    fun getAllProfiles(): List<BluetoothPopupProfile> {
        return try {
            readProfiles()
        } catch (e: IOException) {
            Log.e(TAG, "Error reading bluetooth popup profiles", e)
            emptyList()
        }
    }

    private fun readProfiles(): List<BluetoothPopupProfile> {
        return if (!profilesFile.exists()) {
            emptyList()
        } else {
            try {
                InputStreamReader(FileInputStream(profilesFile), StandardCharsets.UTF_8).use { reader ->
                    val type = object : TypeToken<List<BluetoothPopupProfile>>() {}.type
                    // Gson yields null for an empty file, and orEmpty turns that into an empty
                    // list.
                    gson.fromJson<List<BluetoothPopupProfile>>(reader, type)
                        ?.map(::normalizeProfile)
                        ?.sortedByDescending { it.createdAt }
                        .orEmpty()
                }
            } catch (e: IOException) {
                // I/O errors are rethrown so that only parse failures lead to quarantining the
                // file.
                throw e
            } catch (e: Exception) {
                handleCorruptedProfilesFile(e)
                emptyList()
            }
        }
    }

    fun saveProfile(profile: BluetoothPopupProfile): Boolean {
        return try {
            // readProfiles is used instead of getAllProfiles so a read error aborts the save
            // rather than overwriting the file with just this profile.
            val profiles = readProfiles().toMutableList()
            val normalizedProfile = normalizeProfile(profile)
            // An id match or an address match replaces the first such entry, so an existing
            // "AA:BB" entry with another id is overwritten.
            val index = profiles.indexOfFirst {
                it.id == normalizedProfile.id ||
                    it.deviceAddress.equals(normalizedProfile.deviceAddress, ignoreCase = true)
            }
            if (index >= 0) {
                profiles[index] = normalizedProfile
            } else {
                profiles.add(normalizedProfile)
            }
            writeProfiles(profiles)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error saving bluetooth popup profile", e)
            false
        }
    }

    fun deleteProfile(profileId: String): Boolean {
        return try {
            // If the read fails, the list is empty, nothing is removed or written, and the result
            // is false.
            val profiles = getAllProfiles().toMutableList()
            val removed = profiles.removeIf { it.id == profileId }
            if (removed) {
                writeProfiles(profiles)
            }
            removed
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting bluetooth popup profile", e)
            false
        }
    }

    private fun writeProfiles(profiles: List<BluetoothPopupProfile>) {
        // The temp file sits in the same directory, and FileOutputStream overwrites any leftover
        // from an earlier failed write.
        val tempFile = File(profilesFile.parentFile, "${profilesFile.name}.tmp")

        try {
            // Write to a temporary file first, then swap it in for the profiles file.
            OutputStreamWriter(FileOutputStream(tempFile), StandardCharsets.UTF_8).use { writer ->
                gson.toJson(profiles.sortedByDescending { it.createdAt }, writer)
            }

            // Between this delete and the rename, no profiles file exists, and a concurrent read
            // would return an empty list.
            if (profilesFile.exists() && !profilesFile.delete()) {
                throw IOException("Unable to replace bluetooth popup profiles file")
            }

            // If the rename fails, the temp file is copied instead; if that also fails, the temp
            // file is kept and the IOException propagates, so callers return false.
            if (!tempFile.renameTo(profilesFile)) {
                runCatching { tempFile.copyTo(profilesFile, overwrite = true) }
                    .onFailure { throw IOException("Unable to finalize bluetooth popup profiles file", it) }
                tempFile.delete()
            }
        } catch (e: IOException) {
            Log.e(TAG, "Error writing bluetooth popup profiles", e)
            throw e
        }
    }

    /**
     * For example, " aa:bb " becomes "AA:BB", and a blank name becomes null.
     */
    private fun normalizeProfile(profile: BluetoothPopupProfile): BluetoothPopupProfile {
        return profile.copy(
            deviceAddress = profile.deviceAddress.trim().uppercase(Locale.ROOT),
            deviceName = profile.deviceName?.trim()?.takeIf { it.isNotBlank() }
        )
    }

    private fun handleCorruptedProfilesFile(error: Exception) {
        Log.e(TAG, "Bluetooth popup profile data is corrupted, resetting local cache", error)
        // This produces a name such as bluetooth_popup_profiles_corrupt_<millis>.json beside the
        // original file.
        val corruptedFile = File(
            profilesFile.parentFile,
            "${profilesFile.nameWithoutExtension}_corrupt_${System.currentTimeMillis()}.json"
        )

        runCatching {
            // If the copy throws, the delete is skipped, so the same file fails again on the next
            // read.
            profilesFile.copyTo(corruptedFile, overwrite = true)
            profilesFile.delete()
        }.onFailure { copyError ->
            Log.e(TAG, "Failed to quarantine corrupted bluetooth popup profiles", copyError)
        }
    }

    companion object {
        private const val TAG = "BluetoothPopupLocalDataSource"
    }
}
