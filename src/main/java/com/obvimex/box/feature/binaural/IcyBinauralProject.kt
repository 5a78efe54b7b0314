/*
 * Pairs optional left and right sources; it can play or export once at least one side is set.
 */
package com.obvimex.box.feature.binaural

data class IcyBinauralProject(
    val left: IcyBinauralSource? = null,
    val right: IcyBinauralSource? = null
) {
    val canPlayOrExport: Boolean
        get() = left != null || right != null
}
