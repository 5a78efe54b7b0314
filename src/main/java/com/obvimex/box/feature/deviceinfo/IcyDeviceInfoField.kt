package com.obvimex.box.feature.deviceinfo

/**
 * A single displayed row. The subtitle is optional and may be null.
 */
data class IcyDeviceInfoField(
    val title: String,
    val value: String,
    val subtitle: String? = null
)
