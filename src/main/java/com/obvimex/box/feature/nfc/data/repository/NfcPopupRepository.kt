/*
 * Wraps a local data source for popup profiles, passing reads, saves and deletes straight through.
 * It also derives the next free tag string by scanning the numeric suffixes of the stored
 * profiles.
 */
package com.obvimex.box.feature.nfc.data.repository

import com.obvimex.box.feature.nfc.data.local.NfcPopupLocalDataSource
import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile

/**
 * NFC 弹窗配置仓库
 * 封装配置数据访问
 */
class NfcPopupRepository(
    private val localDataSource: NfcPopupLocalDataSource,
) {

    fun getAllProfiles(): List<NfcPopupProfile> {
        return localDataSource.getAllProfiles()
    }

    fun getProfileByTagContent(tagContent: String): NfcPopupProfile? {
        return localDataSource.getProfileByTagContent(tagContent)
    }

    fun saveProfile(profile: NfcPopupProfile): Boolean {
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
        // A tag whose text after the prefix is not an integer, such as icyliveXBG2 leaving BG2,
        // yields null here and is skipped.
        val usedNumbers = existingProfiles
            .mapNotNull { profile ->
                profile.tagContent.removePrefix(NfcPopupProfile.TAG_PREFIX).toIntOrNull()
            }
            .toSet()

        // The lowest gap wins: used numbers {1, 3} give 2, so the result is icyliveX2. When all of
        // 1..100 are taken, this is null.
        val nextNumber = (1..NfcPopupProfile.MAX_PROFILE_COUNT)
            .firstOrNull { it !in usedNumbers }

        return nextNumber?.let { "${NfcPopupProfile.TAG_PREFIX}$it" }
    }
}
