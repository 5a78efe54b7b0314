package com.obvimex.box.feature.bluetooth.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.obvimex.box.R
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.feature.bluetooth.data.model.BluetoothPopupProfile
import com.obvimex.box.feature.bluetooth.data.repository.BluetoothPopupRepository

/**
 * Card for one bonded device. The MutableState parameters belong to the caller and are handed to
 * the click handlers by reference, so writes there show up in the caller's state. onConfigure opens
 * the page's editor for this device.
 */
internal class DeviceProfileContent(
    private val device: BondedDeviceUi,
    private val existing: BluetoothPopupProfile?,
    private val repository: BluetoothPopupRepository,
    private val context: Context,
    private val helperMessage: MutableState<String?>,
    private val profiles: MutableState<List<BluetoothPopupProfile>>,
    private val onConfigure: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A blank device name falls back to the localized unknown-device text.
            Text(
                text = device.name.ifBlank { stringResource(R.string.bluetooth_popup_device_unknown) },
                style = MaterialTheme.typography.titleMedium
            )
            Text(text = device.address, style = MaterialTheme.typography.bodyMedium)
            // The configured or not-configured status depends only on whether existing is null.
            Text(
                text = if (existing == null) stringResource(R.string.bluetooth_popup_not_configured) else stringResource(R.string.bluetooth_popup_configured),
                style = MaterialTheme.typography.bodySmall
            )

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The label reads configure when no profile exists and edit when one does.
                AppFilledButton(
                    text = if (existing == null) stringResource(R.string.bluetooth_popup_configure) else stringResource(R.string.nfc_popup_edit_group),
                    onClick = onConfigure,
                    modifier = Modifier.weight(1f)
                )

                // Delete is offered only when a profile exists, so existing is non-null inside
                // this block and can go to DeleteProfileAction directly.
                if (existing != null) {
                    // With equal weights, both buttons split the row evenly. When only the
                    // configure button is shown, it takes the full width.
                    AppFilledButton(
                        text = stringResource(R.string.nfc_popup_delete_group),
                        onClick = DeleteProfileAction(repository, existing, context, profiles, helperMessage),
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
