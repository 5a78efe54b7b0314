package com.obvimex.box.feature.livephoto

import android.net.Uri

internal suspend fun loadVideoInfo(
    converter: LivePhotoConverter,
    uri: Uri,
    onInputInfo: (LivePhotoInputInfo?) -> Unit,
    onStatus: (String) -> Unit
) {
    // Any exception from readInputInfo gives null, so the fallback message is shown.
    val inputInfo = runCatching { converter.readInputInfo(uri) }.getOrNull()
    onInputInfo(inputInfo)
    onStatus(inputInfo?.summary ?: "已选择视频，无法读取完整元数据")
}
