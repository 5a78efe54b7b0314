package com.obvimex.box.feature.speaker

/**
 * Defaults describe the idle state: not running, level 0, default microphone.
 */
data class IcySpeakerRuntimeState(
    val running: Boolean = false,
    val levelPercent: Int = 0,
    val message: String = "已停止",
    val inputDeviceName: String = "默认麦克风",
    val outputDeviceName: String = "手机外放",
) {
    /** levelPercent as a 0..1 fraction for the level bar. */
    val level: Float
        get() = levelPercent / 100f
}
