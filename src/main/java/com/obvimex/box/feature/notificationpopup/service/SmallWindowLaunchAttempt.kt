/*
 * Pairs a label with an optional options Bundle for one launch attempt.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.os.Bundle

internal data class SmallWindowLaunchAttempt(
    val label: String,
    val optionsBundle: Bundle?
)
