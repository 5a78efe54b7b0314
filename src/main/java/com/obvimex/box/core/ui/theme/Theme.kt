/*
 * Wraps content in MaterialTheme with the single light color scheme, whatever the system dark-mode
 * setting.
 */
package com.obvimex.box.core.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// 应用使用浅色配色，与浅色系统栏一致。
private val LightColorScheme = lightColorScheme(
    primary = PrimaryLight,
    onPrimary = OnPrimaryLight,
    secondary = SecondaryLight,
    onSecondary = OnSecondaryLight,
    tertiary = TertiaryLight,
    onTertiary = OnTertiaryLight,
    background = BackgroundLight,
    onBackground = OnBackgroundLight,
    surface = SurfaceLight,
    onSurface = OnSurfaceLight,
    error = ErrorLight,
    onError = OnErrorLight
)

@Composable
fun VideoWallpaperTheme(content: @Composable () -> Unit) {
    // Only the color scheme is set, so typography and shapes stay at the Material defaults.
    MaterialTheme(colorScheme = LightColorScheme, content = content)
}
