/*
 * Renders the account drawer panel as the body of an animated-visibility block: invoke receives
 * the visibility scope, composer and change flags and draws one Card. The card's content is an
 * AccountDrawerOverlayCardContent built from the same eleven constructor values. Nothing is
 * computed here, and every field is forwarded unchanged, so the card content sees exactly what
 * this object was built with.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.obvimex.box.feature.auth.data.model.AuthSession

/**
 * All fields are private vals read only at invoke time, so showing different values means creating
 * a new instance.
 */
private class AccountDrawerOverlayContent(
    private val membershipStatus: String,
    private val onRefreshProfile: () -> Unit,
    private val dirty: Int,
    private val logUploadStatus: String,
    private val versionLabel: String,
    private val message: String?,
    private val session: AuthSession,
    private val membershipExpiryText: String,
    private val telemetryEnabled: Boolean,
    private val isTelemetryLocked: Boolean,
    private val onTelemetryToggle: (Boolean) -> Unit,
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {

    /**
     * Called whenever the animated content composes, and it builds a fresh card content object
     * from the current field values on every call.
     */
    override fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
        composer: Composer,
        changed: Int,
    ) {
        // The card takes the full height and 84% of the available width, so on a 400 dp wide
        // screen it is 336 dp wide. Only the end-side corners are rounded, by 34 dp, while the
        // start side stays square.
        Card(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.84f)
                // Disabled clickable keeps taps on the panel from reaching what lies behind it
                .clickable(enabled = false) { },
            shape = RoundedCornerShape(
                topStart = 0.dp,
                topEnd = 34.dp,
                bottomEnd = 34.dp,
                bottomStart = 0.dp,
            ),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFFF8F8F6),
            ),
            content = AccountDrawerOverlayCardContent(
                membershipStatus = membershipStatus,
                onRefreshProfile = onRefreshProfile,
                dirty = dirty,
                logUploadStatus = logUploadStatus,
                versionLabel = versionLabel,
                message = message,
                session = session,
                membershipExpiryText = membershipExpiryText,
                telemetryEnabled = telemetryEnabled,
                isTelemetryLocked = isTelemetryLocked,
                onTelemetryToggle = onTelemetryToggle,
            ),
        )
    }
}
