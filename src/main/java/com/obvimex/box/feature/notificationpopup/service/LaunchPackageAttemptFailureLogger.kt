/*
 * Logs each failed small-window launch strategy for one package as a warning, keeping the error's
 * stack trace.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.util.Log

internal class LaunchPackageAttemptFailureLogger(
    private val packageName: String,
) : (String, Throwable) -> Unit {
    override fun invoke(strategy: String, error: Throwable) {
        Log.w("NotificationPopupListener", "Small-window launch attempt $strategy failed for $packageName", error)
    }
}
