/*
 * Describes a remote profile by device type, brand, model and command list; title joins brand and
 * model, trimmed at the ends.
 */
package com.obvimex.box.feature.remote

data class IcyRemoteProfile(
    val id: String,
    val deviceType: IcyRemoteDeviceType,
    val brand: String,
    val model: String,
    val commands: List<IcyRemoteCommand>,
    val isCustom: Boolean = false
) {
    val title: String
        get() = "$brand $model".trim()
}
