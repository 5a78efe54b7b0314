/*
 * Wraps an already registered picker launcher as a no-argument action. The chosen Uri, which may
 * be null, goes to the launcher's registered callback, not here.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** 触发图片选择器，只显示图片类型。 */
internal class LaunchPhotoPicker(
    private val photoPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        photoPicker.launch(arrayOf("image/*"))
    }
}
