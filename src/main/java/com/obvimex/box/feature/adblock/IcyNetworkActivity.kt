/*
 * Records one network request, its attributed app if known, status, time and whether it was
 * blocked.
 */
package com.obvimex.box.feature.adblock

data class IcyNetworkActivity(
    val id: String,
    val host: String,
    val url: String,
    val appPackage: String?,
    val appLabel: String?,
    val status: String,
    val timestampMillis: Long,
    val blocked: Boolean
)
