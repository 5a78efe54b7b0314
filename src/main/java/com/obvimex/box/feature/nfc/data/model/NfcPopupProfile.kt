package com.obvimex.box.feature.nfc.data.model

import java.util.UUID

/**
 * NFC 弹窗配置实体
 * @property id 唯一标识
 * @property tagContent NFC 标签内容，格式如 icyliveX1, icyliveX2...
 * @property title 弹窗标题
 * @property customImageUri 自定义图片 URI（可选）
 * @property wallpaperUri 触发壁纸 URI（可选）
 * @property createdAt 创建时间戳
 */
data class NfcPopupProfile(
    val id: String = UUID.randomUUID().toString(),
    val tagContent: String,
    val title: String = DEFAULT_TITLE,
    val customImageUri: String? = null,
    val wallpaperUri: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
) {
    companion object {
        const val DEFAULT_TITLE = "ICYliveX识别到适配外设"
        /**
         * Upper bound of tag numbers; once 1 to 100 are all in use, nextTagContent returns null.
         */
        const val MAX_PROFILE_COUNT = 100
        /**
         * Also a prefix of "icyliveXBG"; stripping it from "icyliveXBG3" leaves "BG3", which
         * parses to no number.
         */
        const val TAG_PREFIX = "icyliveX"
    }
}
