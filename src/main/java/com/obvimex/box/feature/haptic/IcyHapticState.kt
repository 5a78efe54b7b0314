/*
 * Immutable snapshot of scanning and connection status, the connected device's name, address and
 * rssi, found devices, a status text and the last command.
 */
package com.obvimex.box.feature.haptic

data class IcyHapticState(
    val isScanning: Boolean = false,
    val isConnected: Boolean = false,
    val isConnecting: Boolean = false,
    val connectedName: String? = null,
    val connectedAddress: String? = null,
    val rssi: Int? = null,
    val statusText: String = "未连接",
    val devices: List<IcyHapticDevice> = emptyList(),
    val lastCommand: String = "暂无"
)
