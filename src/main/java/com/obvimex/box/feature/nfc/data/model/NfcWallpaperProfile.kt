package com.obvimex.box.feature.nfc.data.model

import java.util.UUID

/**
 * NFC 触发切换壁纸配置实体
 * @property id 唯一标识
 * @property tagContent NFC 标签内容，格式如 icyliveXBG1, icyliveXBG2...
 * @property wallpaperUri 壁纸 URI
 * @property previewImageUri 列表缩略图 URI（可选，默认使用壁纸）
 * @property createdAt 创建时间戳
 */
data class NfcWallpaperProfile(
    val id: String = UUID.randomUUID().toString(),
    val tagContent: String,
    val wallpaperUri: String,
    val previewImageUri: String? = wallpaperUri,
    val createdAt: Long = System.currentTimeMillis(),
) {
    companion object {
        const val MAX_PROFILE_COUNT = 100
        /**
         * The number is appended directly, e.g. 7 gives "icyliveXBG7"; the repository parses the
         * text after this prefix back to that number.
         */
        const val TAG_PREFIX = "icyliveXBG"
    }
}
