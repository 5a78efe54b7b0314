/*
 * An input for a custom canvas color, built from a text field with an error line under it. The
 * caller does the validation and passes the result in as customColorIsValid. This code only
 * decides when the error is shown. A blank entry never counts as an error, so clearing the field
 * hides the warning even while the flag is false.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 自定义颜色输入内容。
 */
@Composable
fun AnimatedVisibilityScope.ScreenshotCustomColorContent(
    customCanvasColor: String,
    customColorIsValid: Boolean,
    onCustomCanvasColorChange: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // The red outline uses the same condition as the message below it, so the two always
        // appear together.
        OutlinedTextField(
            value = customCanvasColor,
            onValueChange = onCustomCanvasColorChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("自定义颜色") },
            placeholder = { Text("#RRGGBB") },
            isError = customCanvasColor.isNotBlank() && !customColorIsValid,
            singleLine = true
        )
        // For example, "#12G" with the flag false shows the message, while "" or "   " shows
        // nothing whatever the flag says.
        if (customCanvasColor.isNotBlank() && !customColorIsValid) {
            // The color is a fixed red rather than a theme color. The text asks for the #RRGGBB
            // format.
            Text(
                text = "请输入 #RRGGBB 格式的色值",
                color = Color(0xFFB3261E),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
