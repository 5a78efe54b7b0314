/*
 * Immutable value holding six detected device details, all as strings.
 */
package com.obvimex.box.core.device

data class DetectedDevicePanelInfo(
    val deviceName: String,
    val model: String,
    val systemVersion: String,
    val androidVersion: String,
    val processor: String,
    val memory: String
)
