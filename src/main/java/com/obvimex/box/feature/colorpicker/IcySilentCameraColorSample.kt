/*
 * Pairs a color-pick result with its preview bitmap.
 */
package com.obvimex.box.feature.colorpicker

import android.graphics.Bitmap

data class IcySilentCameraColorSample(
    val result: IcyColorPickResult,
    val previewBitmap: Bitmap,
)
