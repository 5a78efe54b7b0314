/*
 * Holds display strings for a device panel; imageUri is the only nullable field.
 */
package com.obvimex.box.core.device

data class ResolvedDevicePanelInfo(
    val imageUri: String?,
    val deviceName: String,
    val model: String,
    val systemVersion: String,
    val androidVersion: String,
    val processor: String,
    val memory: String
)
