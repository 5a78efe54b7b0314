/*
 * Callback that opens the code picker, offering plain text, binary and any-type files.
 */
package com.obvimex.box.feature.remote

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class PickCodeAction(
    private val codePicker: ManagedActivityResultLauncher<Array<String>, Uri>
) : () -> Unit {
    override fun invoke() {
        codePicker.launch(arrayOf("text/plain", "application/octet-stream", "*/*"))
    }
}
