package com.obvimex.box.feature.deviceinfo

import java.util.Locale

private fun shortPanelValue(value: String, maxLength: Int = 12): String {
    val trimmed = value.trim().ifBlank { "--" }
    // The ellipsis counts toward maxLength, so 20 chars become 11 plus "…".
    return if (trimmed.length <= maxLength) trimmed else trimmed.take(maxLength - 1) + "…"
}

internal fun String?.cleanDash(): String {
    return this?.trim()?.takeIf { it.isNotBlank() } ?: "--"
}

internal fun List<String?>.distinctNonBlank(): List<String> {
    return this
        .mapNotNull { value -> value?.trim()?.takeIf { it.isNotBlank() } }
        .distinctBy { it.lowercase(Locale.US) }
}
