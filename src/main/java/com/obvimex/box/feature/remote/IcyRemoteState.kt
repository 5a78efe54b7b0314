package com.obvimex.box.feature.remote

data class IcyRemoteState(
    val hasIrEmitter: Boolean,
    val carrierSummary: String,
    val activeDeviceType: IcyRemoteDeviceType,
    val selectedTv: IcyRemoteProfile,
    val selectedAc: IcyRemoteProfile,
    val statusText: String
) {
    /**
     * Any device type other than TV resolves to selectedAc.
     */
    val activeProfile: IcyRemoteProfile
        get() = if (activeDeviceType == IcyRemoteDeviceType.TV) selectedTv else selectedAc

    val activeProfileId: String
        get() = activeProfile.id
}
