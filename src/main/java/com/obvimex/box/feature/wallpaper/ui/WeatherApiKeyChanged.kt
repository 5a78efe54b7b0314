/*
 * Copies each edit of the API key field into apiKeyInput, which WeatherApiKeySave later writes to
 * prefs.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

@Suppress("ktlint:standard:function-naming")
internal fun WeatherApiKeyChanged(
    apiKeyInput: MutableState<String>,
    it: String,
) {
    apiKeyInput.value = it
}
