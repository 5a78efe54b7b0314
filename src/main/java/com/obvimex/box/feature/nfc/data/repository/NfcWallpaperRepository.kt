/*
 * Wraps a local data source for wallpaper-switch profiles, forwarding lookups, saves and deletes
 * unchanged. It also builds the next unused tag by reading the numbers after the icyliveXBG prefix
 * of the saved profiles.
 */
package com.obvimex.box.feature.nfc.data.repository

import com.obvimex.box.feature.nfc.data.local.NfcWallpaperLocalDataSource
import com.obvimex.box.feature.nfc.data.model.NfcWallpaperProfile

/**
 * NFC 触发切换壁纸配置仓库
 * 封装配置数据访问
 */
class NfcWallpaperRepository(
    private val localDataSource: NfcWallpaperLocalDataSource,
) {

    fun getAllProfiles(): List<NfcWallpaperProfile> {
        return localDataSource.getAllProfiles()
    }

    fun getProfileByTagContent(tagContent: String): NfcWallpaperProfile? {
        return localDataSource.getProfileByTagContent(tagContent)
    }

    fun saveProfile(profile: NfcWallpaperProfile): Boolean {
        return localDataSource.saveProfile(profile)
    }

    fun deleteProfile(profileId: String): Boolean {
        return localDataSource.deleteProfile(profileId)
    }

    /**
     * 获取下一个可用的标签编号
     * @return 下一个标签编号，如果已达上限 100 则返回 null
     */
    fun nextTagContent(): String? {
        val existingProfiles = getAllProfiles()
        // removePrefix leaves a tag that lacks the prefix unchanged, so a bare numeric tag like 7
        // still counts as used, while non-numeric leftovers drop out.
        val usedNumbers = existingProfiles
            .mapNotNull { profile ->
                profile.tagContent.removePrefix(NfcWallpaperProfile.TAG_PREFIX).toIntOrNull()
            }
            .toSet()

        // Numbers above 100 never block a slot. With tags icyliveXBG1 and icyliveXBG2, the result
        // is icyliveXBG3.
        val nextNumber = (1..NfcWallpaperProfile.MAX_PROFILE_COUNT)
            .firstOrNull { it !in usedNumbers }

        return nextNumber?.let { "${NfcWallpaperProfile.TAG_PREFIX}$it" }
    }
}
