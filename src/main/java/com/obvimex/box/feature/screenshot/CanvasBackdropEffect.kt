/*
 * Lists the six effects CanvasBackdropRenderer can layer over its base gradient.
 */
package com.obvimex.box.feature.screenshot

enum class CanvasBackdropEffect {
    CLEAN_GRADIENT,
    SOFT_AURA,
    DIAGONAL_SHEEN,
    STUDIO_SPOTLIGHT,
    MESH_AURA,
    FROSTED_GRID
}
