package com.obvimex.box.feature.livephoto

import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun loadVideoInfo(
    converter: LivePhotoConverter,
    uri: Uri,
    inputInfo: MutableState<LivePhotoInputInfo?>,
    statusMessage: MutableState<String>
) {
    // Any exception from readInputInfo leaves inputInfo null, so the fallback message is shown.
    inputInfo.value = runCatching { converter.readInputInfo(uri) }.getOrNull()
    statusMessage.value = inputInfo.value?.summary ?: "已选择视频，无法读取完整元数据"
}
