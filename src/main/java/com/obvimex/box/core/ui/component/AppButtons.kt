/*
 * Sets up a Material 3 Button with fixed black-and-white colors, plus a full-width variant for
 * previews. AppPreviewButton passes its work on to AppFilledButton and always gives it a no-op
 * click, so that copy never reacts to taps. The label uses labelLarge from the current
 * MaterialTheme, so its typography follows the theme while its colors stay fixed.
 */
package com.obvimex.box.core.ui.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private val AppButtonContainerColor = Color(0xFF000000)
private val AppButtonContentColor = Color(0xFFFFFFFF)
private val AppButtonDisabledContainerColor = Color(0xFF000000)
/**
 * When disabled, the container stays black and only the text dims: alpha byte B3 is 179 of 255,
 * about 70% opaque white.
 */
private val AppButtonDisabledContentColor = Color(0xB3FFFFFF)

@Composable
@Suppress("UnsafeDesignSystem")
fun AppFilledButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = AppButtonContainerColor,
            contentColor = AppButtonContentColor,
            disabledContainerColor = AppButtonDisabledContainerColor,
            disabledContentColor = AppButtonDisabledContentColor
        )
    ) {
        Text(text = text, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun AppPreviewButton(
    text: String,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first and fillMaxWidth is added after it, so the button always
    // spans the available width.
    AppFilledButton(
        text = text,
        onClick = {},
        modifier = modifier.fillMaxWidth(),
        enabled = true
    )
}
