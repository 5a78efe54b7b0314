/*
 * Holds an infrared command's id, label, frequency and timing pattern.
 */
package com.obvimex.box.feature.remote

data class IcyRemoteCommand(
    val id: String,
    val label: String,
    val frequency: Int,
    val pattern: IntArray
)
