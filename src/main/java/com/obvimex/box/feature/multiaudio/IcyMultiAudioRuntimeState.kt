/*
 * Immutable multi-output audio status snapshot; defaults mean not running, with all counts and
 * level zero.
 */
package com.obvimex.box.feature.multiaudio

data class IcyMultiAudioRuntimeState(
    val running: Boolean = false,
    val availableOutputCount: Int = 0,
    val selectedOutputCount: Int = 0,
    val activeOutputCount: Int = 0,
    val levelPercent: Int = 0,
    val message: String = "已停止"
)
