/*
 * Builds a click handler that opens the announcement link in an external activity. Any exception
 * thrown while parsing or starting the activity is swallowed.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope

internal fun ColumnScope.openCloudAnnouncementUrl(
    context: Context,
    moreUrl: String
): () -> Unit = {
    // Failures to open the link are ignored.
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(moreUrl))
        // This flag is added because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
