package com.obvimex.box.feature.bluetooth.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Reloads the list of bonded devices once, e.g. when the section is first shown.
 */
private suspend fun refreshBondedDevicesOnce(
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    bondedDevices: MutableState<List<BondedDeviceUi>>,
    context: Context,
) {
    // All loading, error and list state is handled by refreshBondedDevices; this suspends until it
    // returns.
    refreshBondedDevices(
        isLoading = isLoading,
        loadError = loadError,
        bondedDevices = bondedDevices,
        context = context,
    )
}
