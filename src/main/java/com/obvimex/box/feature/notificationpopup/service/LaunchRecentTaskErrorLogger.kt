/*
 * Logs a failure to launch a recent task for one package at error level, with the stack trace.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.util.Log

internal class LaunchRecentTaskErrorLogger(private val packageName: String) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.e("NotificationPopupListener", "Unable to launch recent task $packageName", error)
    }
}
