/*
 * A single-line caption field used inside an AnimatedVisibilityScope. The caller owns the text and
 * receives every edit through onCaptionSubtitleChange.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 标题文字输入内容。
 */
@Composable
fun AnimatedVisibilityScope.ScreenshotCaptionSubtitleContent(
    captionSubtitle: String,
    onCaptionSubtitleChange: (String) -> Unit
) {
    // This is a controlled field, so it keeps showing captionSubtitle until the caller passes the
    // edit back. The placeholder tells the user that a blank caption is not displayed.
    OutlinedTextField(
        value = captionSubtitle,
        onValueChange = onCaptionSubtitleChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("标题文字") },
        placeholder = { Text("不填则不显示") },
        singleLine = true
    )
}
