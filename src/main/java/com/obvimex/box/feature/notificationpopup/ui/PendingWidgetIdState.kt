/*
 * Supplies a new Compose int state that starts at AppWidgetManager.INVALID_APPWIDGET_ID, so no
 * widget id counts as pending until one is set.
 */
package com.obvimex.box.feature.notificationpopup.ui

import android.appwidget.AppWidgetManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal class PendingWidgetIdState : Function0<MutableIntState> {
    override fun invoke(): MutableIntState = mutableIntStateOf(AppWidgetManager.INVALID_APPWIDGET_ID)
}
