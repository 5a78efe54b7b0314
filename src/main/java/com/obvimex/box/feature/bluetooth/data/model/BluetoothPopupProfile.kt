/*
 * Holds one saved popup profile for a Bluetooth device, with a random id and the creation time
 * filled in when not given.
 */
package com.obvimex.box.feature.bluetooth.data.model

import java.util.UUID

data class BluetoothPopupProfile(
    val id: String = UUID.randomUUID().toString(),
    val deviceAddress: String,
    val deviceName: String? = null,
    val title: String = DEFAULT_TITLE,
    val customImageUri: String? = null,
    val wallpaperUri: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
) {
    companion object {
        /**
         * Limit checked by the repository's canAddProfile.
         */
        const val MAX_PROFILE_COUNT = 100
        const val DEFAULT_TITLE = "ICYliveX识别到适配外设"
    }
}
