/*
 * Binds shareExported to a () -> Unit; it passes the exportedImageUri holder, so the Uri is read
 * when invoked, not when built.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ShareExportedAction(
    private val context: Context,
    private val exportedImageUri: MutableState<String?>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        shareExported(context, exportedImageUri, message)
    }
}
