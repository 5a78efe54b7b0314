/*
 * Supplies composable icon lambdas for the remote config section: an upload icon for importing an
 * infrared code library and a delete icon for removing a custom code group.
 */
package com.obvimex.box.feature.remote

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object IcyRemoteConfigSectionIcons {
    internal val ImportCodeLibraryIcon: @Composable () -> Unit = {
        Icon(Icons.Default.FileUpload, "导入红外码库")
    }
    internal val DeleteCustomProfileIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, "删除自定义码组")
    }
}
