/*
 * Keeps one process-wide AppWidgetHost so the popup can allocate widget ids, build host views for
 * them, report their size and look up their labels. The host is created lazily from the
 * application context, and listening is started at most once. Allocation and view creation call
 * ensureListening first, so callers need no separate setup step. Failures to start listening or to
 * delete an id are logged instead of thrown.
 */
package com.obvimex.box.feature.notificationpopup.widget

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.os.Bundle
import android.util.Log

internal object NotificationPopupWidgetHost {
    private const val HOST_ID = 7301
    private const val DEFAULT_CELL_WIDTH_DP = 72
    private const val DEFAULT_CELL_HEIGHT_DP = 72
    private const val DEFAULT_WIDGET_COLUMNS = 4
    private const val DEFAULT_WIDGET_ROWS = 3
    @Volatile
    private var host: AppWidgetHost? = null
    @Volatile
    private var listening = false

    /**
     * Double-checked creation: the unlocked read of the volatile field skips the lock once the
     * host exists, and the second check inside synchronized stops two threads from creating two
     * hosts. The application context keeps the host from holding on to a short-lived context.
     */
    private fun getHost(context: Context): AppWidgetHost {
        return host
            ?: synchronized(this) {
                host ?: AppWidgetHost(context.applicationContext, HOST_ID).also { host = it }
            }
    }

    fun ensureListening(context: Context) {
        // The check and the start share one lock, so startListening runs at most once at a time;
        // if it throws, listening stays false and the next call tries again.
        synchronized(this) {
            if (listening) return
            runCatching {
                getHost(context).startListening()
            }.onSuccess {
                listening = true
            }.onFailure {
                Log.w(TAG, "Unable to start widget host listening", it)
            }
        }
    }

    fun allocateAppWidgetId(context: Context): Int {
        ensureListening(context)
        return getHost(context).allocateAppWidgetId()
    }

    fun deleteAppWidgetId(context: Context, appWidgetId: Int) {
        // The invalid-id sentinel means nothing was allocated, so there is nothing to delete.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        runCatching {
            getHost(context).deleteAppWidgetId(appWidgetId)
        }.onFailure {
            Log.w(TAG, "Unable to delete widget id $appWidgetId", it)
        }
    }

    fun createView(
        context: Context,
        appWidgetId: Int,
        info: AppWidgetProviderInfo
    ): AppWidgetHostView {
        ensureListening(context)
        return getHost(context).createView(context, appWidgetId, info)
    }

    fun updateDefaultWidgetOptions(
        context: Context,
        appWidgetId: Int,
        widthPx: Int? = null,
        heightPx: Int? = null
    ) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        val density = context.resources.displayMetrics.density
        // The default size is 4 × 72 by 3 × 72 dp, which is 288 × 216 dp; at density 2.0 that is
        // 576 × 432 px.
        val defaultWidthPx = (DEFAULT_WIDGET_COLUMNS * DEFAULT_CELL_WIDTH_DP * density).toInt()
        val defaultHeightPx = (DEFAULT_WIDGET_ROWS * DEFAULT_CELL_HEIGHT_DP * density).toInt()
        // A null or smaller request falls back to the default, so a larger request wins; for
        // example, 700 px at density 2.0 becomes 350 dp.
        val requestedWidthPx = maxOf(widthPx ?: 0, defaultWidthPx)
        val requestedHeightPx = maxOf(heightPx ?: 0, defaultHeightPx)
        // Converting back to dp truncates, so coerceAtLeast keeps the rounded value from dropping
        // below the 288 or 216 dp floor.
        val minWidthDp = (requestedWidthPx / density).toInt().coerceAtLeast(
            DEFAULT_WIDGET_COLUMNS * DEFAULT_CELL_WIDTH_DP
        )
        val minHeightDp = (requestedHeightPx / density).toInt().coerceAtLeast(
            DEFAULT_WIDGET_ROWS * DEFAULT_CELL_HEIGHT_DP
        )

        AppWidgetManager.getInstance(context).updateAppWidgetOptions(
            appWidgetId,
            Bundle().apply {
                // Minimum and maximum are set equal, which reports a single fixed size to the
                // provider.
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidthDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeightDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minHeightDp)
                putInt(
                    AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
                    AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN
                )
            }
        )
    }

    fun resolveWidgetLabel(
        context: Context,
        appWidgetId: Int?
    ): String? {
        if (appWidgetId == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return null
        }
        val info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId)
            ?: return null
        // Falls back to the provider's package name when the label is missing or blank, and
        // returns null if both are missing.
        return info.loadLabel(context.packageManager)?.toString()?.takeIf { it.isNotBlank() }
            ?: info.provider?.packageName
    }

    private const val TAG = "PopupWidgetHost"
}
