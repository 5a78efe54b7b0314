package com.obvimex.box.feature.haptic

/**
 * Defaults describe an idle, disconnected link with no scan results.
 */
data class IcyHapticState(
    val scanning: Boolean = false,
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val deviceName: String? = null,
    val deviceAddress: String? = null,
    val rssi: Int? = null,
    val status: String = "未连接",
    val devices: List<IcyHapticDevice> = emptyList(),
    val lastCommand: String = "暂无"
)
