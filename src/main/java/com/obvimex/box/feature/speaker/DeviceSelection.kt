/*
 * Turns a selection toggle into a key callback: only a true selection reports the device's key to
 * onSelected.
 */
package com.obvimex.box.feature.speaker

internal class DeviceSelection(
    private val onSelected: (String) -> Unit,
    private val device: IcySpeakerAudioDevice,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        if (selected) {
            onSelected(device.key)
        }
    }
}
