/*
 * Reads, saves and deletes popup profiles through the local data source, and picks the profile
 * that matches a device. Every lookup reloads the full list and scans it in order. A match by
 * address wins over a match by name.
 */
package com.obvimex.box.feature.bluetooth.data.repository

import com.obvimex.box.feature.bluetooth.data.local.BluetoothPopupLocalDataSource
import com.obvimex.box.feature.bluetooth.data.model.BluetoothPopupProfile

class BluetoothPopupRepository(
    private val localDataSource: BluetoothPopupLocalDataSource,
) {
    fun getAllProfiles(): List<BluetoothPopupProfile> {
        return localDataSource.getAllProfiles()
    }

    fun getProfileByDeviceAddress(deviceAddress: String): BluetoothPopupProfile? {
        val normalizedAddress = deviceAddress.trim().uppercase()
        // An address of only spaces trims to blank and returns null without reading storage.
        if (normalizedAddress.isBlank()) {
            return null
        }
        // Case is ignored, so "aa:bb" finds a stored "AA:BB"; if several profiles match, the first
        // in data source order wins.
        return getAllProfiles().firstOrNull {
            it.deviceAddress.equals(normalizedAddress, ignoreCase = true)
        }
    }

    fun saveProfile(profile: BluetoothPopupProfile): Boolean {
        return localDataSource.saveProfile(profile)
    }

    fun deleteProfile(profileId: String): Boolean {
        return localDataSource.deleteProfile(profileId)
    }

    fun canAddProfile(): Boolean {
        // With 99 stored profiles this is true; with 100 it is false.
        return getAllProfiles().size < BluetoothPopupProfile.MAX_PROFILE_COUNT
    }

    /**
     * Looks up a profile by device address first, then falls back to the device name.
     */
    fun findMatch(
        deviceAddress: String?,
        deviceName: String? = null,
    ): BluetoothPopupProfile? {
        val normalizedAddress = deviceAddress?.trim()?.uppercase().orEmpty()
        if (normalizedAddress.isNotBlank()) {
            getProfileByDeviceAddress(normalizedAddress)?.let { return it }
        }

        val normalizedName = deviceName?.trim().orEmpty()
        if (normalizedName.isBlank()) {
            return null
        }
        // Runs only when no address matched; profiles with a null name never match.
        return getAllProfiles().firstOrNull { profile ->
            profile.deviceName?.equals(normalizedName, ignoreCase = true) == true
        }
    }
}
