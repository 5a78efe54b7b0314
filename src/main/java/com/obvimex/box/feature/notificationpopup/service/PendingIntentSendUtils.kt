/*
 * Sends a PendingIntent, optionally merging a fill-in intent, and reports whether the dispatch
 * went out. send builds launch options first, then sends with a callback that logs the finished
 * result. Any thrown exception is logged and turned into false. describeType supplies the intent
 * kind for both log lines.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log

object PendingIntentSendUtils {
    private const val TAG = "PendingIntentSendUtils"

    fun send(
        context: Context,
        pendingIntent: PendingIntent,
        fillInIntent: Intent? = null,
        callerTag: String
    ): Boolean {
        // Options are built before sending so that activity intents on Android 14 and later may
        // start from the background.
        val launchOptions = buildBackgroundLaunchOptions(pendingIntent)
        return runCatching {
            pendingIntent.send(
                context,
                0,
                fillInIntent,
                PendingIntent.OnFinished { finishedPendingIntent, _, resultCode, _, _ ->
                    Log.d(
                        TAG,
                        "$callerTag finished, type=${describeType(finishedPendingIntent)}, creator=${finishedPendingIntent.creatorPackage}, resultCode=$resultCode"
                    )
                },
                null,
                null,
                launchOptions
            )
            // True only means send returned without throwing; the outcome arrives later in the
            // OnFinished log.
            true
        }.onFailure { throwable ->
            Log.e(
                TAG,
                "$callerTag failed, type=${describeType(pendingIntent)}, creator=${pendingIntent.creatorPackage}",
                throwable
            )
        }.getOrDefault(false)
    }

    /**
     * Only a non-null, mutable intent can take fill-in extras, so null or immutable intents give
     * false.
     */
    fun canUseRemoteInput(pendingIntent: PendingIntent?): Boolean {
        return pendingIntent != null && !pendingIntent.isImmutable
    }

    private fun buildBackgroundLaunchOptions(pendingIntent: PendingIntent): Bundle? {
        // Below API 34, or for non-activity intents, null leaves the send on default options.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null
        if (!pendingIntent.isActivity) return null
        return ActivityOptions.makeBasic()
            .setPendingIntentBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
            )
            .toBundle()
    }

    private fun describeType(pendingIntent: PendingIntent): String {
        // Checks run in order, so the first matching kind wins and anything else gets the
        // catch-all label.
        return when {
            pendingIntent.isActivity -> "activity"
            pendingIntent.isBroadcast -> "broadcast"
            pendingIntent.isForegroundService -> "foreground_service"
            else -> "service_or_other"
        }
    }
}
