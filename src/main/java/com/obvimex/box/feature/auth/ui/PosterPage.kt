/*
 * Holds one poster page, identified only by the drawable resource id of its image.
 */
package com.obvimex.box.feature.auth.ui

import androidx.annotation.DrawableRes

internal data class PosterPage(
    @param:DrawableRes val imageResId: Int
)
