/*
 * Shows one bonded device as a full-width card in a lazy list. It picks the device by index and
 * finds its saved profile by normalized address. The device, the profile and the shared editor
 * state holders then go to the card content.
 */
package com.obvimex.box.feature.bluetooth.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.obvimex.box.feature.bluetooth.data.model.BluetoothPopupProfile
import com.obvimex.box.feature.bluetooth.data.repository.BluetoothPopupRepository
import java.util.Locale

/**
 * Call it inside a LazyItemScope; index must be valid for items, or items[index] throws
 * IndexOutOfBoundsException.
 */
@Composable
internal fun LazyItemScope.bluetoothPopupDeviceItem(
    /**
     * 已配对设备列表。
     */
    items: List<BondedDeviceUi>,
    /**
     * 以设备地址（去空白、大写）为键的已保存配置映射。
     */
    profileByAddress: Map<String, BluetoothPopupProfile>,
    /**
     * 蓝牙弹窗配置仓库。
     */
    repository: BluetoothPopupRepository,
    /**
     * 传给卡片内容的 Context。
     */
    context: Context,
    /**
     * 编辑面板是否可见。
     */
    isEditorVisibleState: MutableState<Boolean>,
    /**
     * 正在编辑的配置 ID。
     */
    editingProfileIdState: MutableState<String?>,
    /**
     * 编辑面板绑定的设备地址。
     */
    editingDeviceAddressState: MutableState<String>,
    /**
     * 编辑面板绑定的设备名称。
     */
    editingDeviceNameState: MutableState<String>,
    /**
     * 编辑面板标题输入值。
     */
    editingTitleState: MutableState<String>,
    /**
     * 编辑面板前置图片 URI。
     */
    editingImageUriState: MutableState<String?>,
    /**
     * 编辑面板背景图 URI。
     */
    editingWallpaperUriState: MutableState<String?>,
    /**
     * 编辑面板提示文案。
     */
    helperMessageState: MutableState<String?>,
    /**
     * 是否正在导入前置图片。
     */
    isImportingImageState: MutableState<Boolean>,
    /**
     * 是否正在导入背景图片。
     */
    isImportingWallpaperState: MutableState<Boolean>,
    /**
     * 已保存配置列表。
     */
    profilesState: MutableState<List<BluetoothPopupProfile>>,
    /**
     * 当前条目在 items 中的索引。
     */
    index: Int,
) {
    val device = items[index]
    // Trimming and upper-casing with Locale.ROOT makes the key match the map's keys, whatever the
    // spacing, case or device locale; e.g. " aa:bb:01 " becomes "AA:BB:01".
    val normalizedAddress = device.address.trim().uppercase(Locale.ROOT)
    // Null when the device has no saved profile; null is passed on as is.
    val savedProfile = profileByAddress[normalizedAddress]
    // Opaque light grey container.
    Card(
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFEDEDED),
        ),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The state holders are forwarded untouched, so the card's edits are shared with every
        // other holder of the same states.
        bluetoothPopupCardContent(device, savedProfile, repository, context, isEditorVisibleState, editingProfileIdState, editingDeviceAddressState, editingDeviceNameState, editingTitleState, editingImageUriState, editingWallpaperUriState, helperMessageState, isImportingImageState, isImportingWallpaperState, profilesState)
    }
}
