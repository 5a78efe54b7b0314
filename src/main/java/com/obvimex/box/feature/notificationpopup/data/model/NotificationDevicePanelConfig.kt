/*
 * Holds an optional image Uri and six optional override strings, all defaulting to null, plus a
 * cleanup step.
 */
package com.obvimex.box.feature.notificationpopup.data.model

data class NotificationDevicePanelConfig(
    val imageUri: String? = null,
    val deviceNameOverride: String? = null,
    val modelOverride: String? = null,
    val systemVersionOverride: String? = null,
    val androidVersionOverride: String? = null,
    val processorOverride: String? = null,
    val memoryOverride: String? = null
) {
    /**
     * Trims each field and turns empty or whitespace-only results into null, so " 8 GB " becomes
     * "8 GB" and "   " becomes null; copy returns a new instance and leaves this one unchanged.
     */
    fun normalized(): NotificationDevicePanelConfig {
        return copy(
            imageUri = imageUri?.trim()?.takeIf { it.isNotBlank() },
            deviceNameOverride = deviceNameOverride?.trim()?.takeIf { it.isNotBlank() },
            modelOverride = modelOverride?.trim()?.takeIf { it.isNotBlank() },
            systemVersionOverride = systemVersionOverride?.trim()?.takeIf { it.isNotBlank() },
            androidVersionOverride = androidVersionOverride?.trim()?.takeIf { it.isNotBlank() },
            processorOverride = processorOverride?.trim()?.takeIf { it.isNotBlank() },
            memoryOverride = memoryOverride?.trim()?.takeIf { it.isNotBlank() }
        )
    }
}
