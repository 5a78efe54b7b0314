/*
 * Provides the back button's label as a composable lambda with a RowScope receiver, for use as
 * button content.
 */
package com.obvimex.box.feature.weather.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object WeatherVideoConfigSectionContent {
    // Content of the "back" text button.
    val BackButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u8FD4\u56DE")
    }
}
