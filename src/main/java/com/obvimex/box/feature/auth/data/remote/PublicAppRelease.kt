/*
 * Describes a published app release: its version, announcement text and download link, with
 * optional update time and notes.
 */
package com.obvimex.box.feature.auth.data.remote

data class PublicAppRelease(
    val versionName: String,
    val versionCode: Int,
    val announcementTitle: String,
    val announcementBody: String,
    val downloadUrl: String,
    val updatedAtEpochMillis: Long? = null,
    val releaseNotes: String? = null
)
