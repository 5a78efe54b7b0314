/*
 * Tracks which audio output routes the user has switched on, keeps those choices in private
 * SharedPreferences and publishes a runtime status flow. Devices come from the AudioManager's
 * media outputs plus its communication devices. They are filtered to supported sink types, sorted,
 * and collapsed to one device per route group key. Two stored string sets decide the enabled flag:
 * a disabled set that opts routes out, and an opt-in set that the earpiece relies on. Each toggle
 * rewrites both sets and then asks IcyMultiAudioService to refresh its routes, while updateStatus
 * re-reads the device list to count available and selected outputs.
 */
package com.obvimex.box.feature.multiaudio

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object IcyMultiAudioController {
    /**
     * Fixed group keys for the built-in routes, so every speaker or earpiece device maps to one
     * entry in the stored sets.
     */
    const val ROUTE_BUILTIN_SPEAKER = "built_in_speaker"
    const val ROUTE_BUILTIN_EARPIECE = "built_in_earpiece"

    private const val PREFS_NAME = "icy_multi_audio"
    private const val KEY_DISABLED_OUTPUTS = "disabled_outputs"
    /**
     * Keys in this set are opt-in; in the shown code only the earpiece key is ever added here.
     */
    private const val KEY_ENABLED_DEFAULT_OFF_OUTPUTS = "enabled_default_off_outputs"

    /**
     * One process-wide state; update and updateStatus replace the whole value, and readers only
     * get the read-only state view.
     */
    private val mutableState = MutableStateFlow(IcyMultiAudioRuntimeState())
    val state: StateFlow<IcyMultiAudioRuntimeState> = mutableState.asStateFlow()

    /**
     * Devices of any other type are dropped in supportedOutputDeviceInfos, so the lists built from
     * it only hold these types.
     */
    private val supportedOutputTypes = setOf(
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_HDMI,
        AudioDeviceInfo.TYPE_DOCK
    )

    fun isRunning(): Boolean = mutableState.value.running

    /**
     * Builds one entry per route group, with the enabled flag computed from both stored sets.
     */
    fun outputDevices(context: Context): List<IcyMultiAudioOutputDevice> {
        val disabled = disabledOutputKeys(context)
        val enabledDefaultOff = enabledDefaultOffOutputKeys(context)
        return supportedOutputDeviceInfos(context).map { device ->
            val key = routeGroupKeyFor(device)
            IcyMultiAudioOutputDevice(
                key = key,
                name = displayName(device),
                typeLabel = typeLabel(device.type),
                enabled = isOutputEnabled(device, key, disabled, enabledDefaultOff)
            )
        }
    }

    fun setOutputEnabled(context: Context, key: String, enabled: Boolean) {
        // Trimmed so a padded key still matches stored keys; a blank key returns without writing
        // anything.
        val routeKey = key.trim()
        if (routeKey.isBlank()) return
        val disabled = disabledOutputKeys(context).toMutableSet()
        val enabledDefaultOff = enabledDefaultOffOutputKeys(context).toMutableSet()
        val groupedDevices = supportedOutputDeviceInfos(context)
            .filter { device -> routeGroupKeyFor(device) == routeKey }
        // Per-device keys in the type|id|address|name form; isOutputEnabled checks them as well as
        // the group key, so both kinds must be added or removed together.
        val legacyKeys = groupedDevices.mapTo(linkedSetOf()) { device -> legacyKeyFor(device) }

        // Earpiece and speaker are mutually exclusive: enabling one turns the other off.
        if (routeKey == ROUTE_BUILTIN_EARPIECE) {
            if (enabled) {
                // Enabling the earpiece also disables the speaker by its group key and by each
                // speaker device's per-device key.
                enabledDefaultOff.add(routeKey)
                disabled.add(ROUTE_BUILTIN_SPEAKER)
                supportedOutputDeviceInfos(context)
                    .filter { device -> routeGroupKeyFor(device) == ROUTE_BUILTIN_SPEAKER }
                    .forEach { device -> disabled.add(legacyKeyFor(device)) }
            } else {
                enabledDefaultOff.remove(routeKey)
            }
        } else if (routeKey == ROUTE_BUILTIN_SPEAKER) {
            if (enabled) {
                disabled.remove(routeKey)
                disabled.removeAll(legacyKeys)
                // Enabling the speaker drops the earpiece opt-in, which sends the earpiece back to
                // off.
                enabledDefaultOff.remove(ROUTE_BUILTIN_EARPIECE)
            } else {
                disabled.add(routeKey)
                disabled.addAll(legacyKeys)
            }
        } else if (enabled) {
            disabled.remove(routeKey)
            disabled.removeAll(legacyKeys)
        } else {
            disabled.add(routeKey)
            disabled.addAll(legacyKeys)
        }
        // apply updates the in-memory preferences at once and writes to disk later, so the refresh
        // below already sees the new sets.
        prefs(context).edit()
            .putStringSet(KEY_DISABLED_OUTPUTS, disabled)
            .putStringSet(KEY_ENABLED_DEFAULT_OFF_OUTPUTS, enabledDefaultOff)
            .apply()
        IcyMultiAudioService.refreshRoutes()
    }

    /**
     * Same test as outputDevices, but it returns the raw AudioDeviceInfo objects for routing;
     * keyFor is the group key.
     */
    internal fun enabledOutputDeviceInfos(context: Context): List<AudioDeviceInfo> {
        val disabled = disabledOutputKeys(context)
        val enabledDefaultOff = enabledDefaultOffOutputKeys(context)
        return supportedOutputDeviceInfos(context).filter { device ->
            isOutputEnabled(device, keyFor(device), disabled, enabledDefaultOff)
        }
    }

    internal fun supportedOutputDeviceInfos(context: Context): List<AudioDeviceInfo> {
        // With no AudioManager the result is empty, and each query is wrapped so that a throwing
        // call contributes an empty list instead of failing.
        val audioManager = context.applicationContext.getSystemService(AudioManager::class.java) ?: return emptyList()
        val mediaOutputDevices = runCatching {
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        }.getOrElse { emptyList() }

        val communicationDevices = runCatching { audioManager.availableCommunicationDevices }
            .getOrElse { emptyList() }

        // Media outputs come first, then communication devices; one physical device can show up in
        // both.
        val allPhysicalDevices = sequence {
            yieldAll(mediaOutputDevices.asSequence())
            yieldAll(communicationDevices.asSequence())
        }

        // Sorting first makes distinctBy keep the preferred device of each route group.
        return allPhysicalDevices
            .filter { it.isSink }
            .filter { device -> device.type in supportedOutputTypes }
            .sortedWith(
                compareBy<AudioDeviceInfo> { sortRank(it.type) }
                    .thenBy { representationRank(it.type) }
                    .thenBy { displayName(it) }
                    .thenBy { it.id }
            )
            .distinctBy { device -> routeGroupKeyFor(device) }
            .toList()
    }

    /**
     * Searches only communication devices for the first sink in the given route group; returns
     * null if there is no AudioManager, no match, or the call throws.
     */
    internal fun communicationDeviceFor(context: Context, routeKey: String): AudioDeviceInfo? {
        val audioManager = context.applicationContext.getSystemService(AudioManager::class.java) ?: return null
        return runCatching {
            audioManager.availableCommunicationDevices.firstOrNull { device ->
                device.isSink && routeGroupKeyFor(device) == routeKey
            }
        }.getOrNull()
    }

    internal fun isBuiltInCommunicationRoute(device: AudioDeviceInfo): Boolean {
        return device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER || device.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
    }

    internal fun update(state: IcyMultiAudioRuntimeState) {
        mutableState.value = state
    }

    internal fun updateStatus(
        context: Context,
        running: Boolean,
        activeOutputCount: Int,
        levelPercent: Int,
        message: String
    ) {
        // The available and selected counts come from a fresh device scan and the stored sets
        // rather than from the caller.
        val outputs = outputDevices(context)
        mutableState.value = IcyMultiAudioRuntimeState(
            running = running,
            availableOutputCount = outputs.size,
            selectedOutputCount = outputs.count { it.enabled },
            activeOutputCount = activeOutputCount,
            levelPercent = levelPercent.coerceIn(0, 100),
            message = message
        )
    }

    internal fun keyFor(device: AudioDeviceInfo): String = routeGroupKeyFor(device)

    /**
     * The address is uppercased with Locale.ROOT so letter case cannot split one device into two
     * groups.
     */
    internal fun routeGroupKeyFor(device: AudioDeviceInfo): String {
        // A failure to read the address is treated as an empty address.
        val address = kotlin.runCatching {
            device.address
        }.getOrNull().orEmpty().trim().uppercase(Locale.ROOT)
        val name = device.productName?.toString().orEmpty().trim()
        return when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> ROUTE_BUILTIN_SPEAKER
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> ROUTE_BUILTIN_EARPIECE
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired|${address.ifBlank { name.ifBlank { "headset" } }}"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_HEARING_AID -> when {
                // Bluetooth types sharing one address merge into one group. Without an address the
                // device id is appended, so "Buds" with id 7 gives "bt|buds|id:7" and separate ids
                // never merge.
                address.isNotBlank() -> "bt|$address"
                name.isNotBlank() -> "bt|${name.lowercase(Locale.ROOT)}|id:${device.id}"
                else -> "bt|id:${device.id}"
            }
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE -> "usb|${address.ifBlank { name.ifBlank { "audio" } }}"
            AudioDeviceInfo.TYPE_HDMI -> "hdmi|${address.ifBlank { name.ifBlank { "audio" } }}"
            AudioDeviceInfo.TYPE_DOCK -> "dock|${address.ifBlank { name.ifBlank { "audio" } }}"
            else -> legacyKeyFor(device)
        }
    }

    /**
     * The earpiece is enabled only by its opt-in key. Every other route is enabled unless either
     * its group key or its per-device key is in the disabled set.
     */
    private fun isOutputEnabled(
        device: AudioDeviceInfo,
        routeKey: String,
        disabled: Set<String>,
        enabledDefaultOff: Set<String>
    ): Boolean {
        // The earpiece is off unless explicitly enabled.
        if (routeKey == ROUTE_BUILTIN_EARPIECE) {
            return routeKey in enabledDefaultOff
        }
        return routeKey !in disabled && legacyKeyFor(device) !in disabled
    }

    private fun disabledOutputKeys(context: Context): Set<String> {
        // orEmpty turns a null stored set into an empty one.
        return prefs(context).getStringSet(KEY_DISABLED_OUTPUTS, emptySet()).orEmpty()
    }

    private fun enabledDefaultOffOutputKeys(context: Context): Set<String> {
        return prefs(context).getStringSet(KEY_ENABLED_DEFAULT_OFF_OUTPUTS, emptySet()).orEmpty()
    }

    /**
     * Raw address and name, not trimmed or case-folded, joined after the type and device id.
     */
    private fun legacyKeyFor(device: AudioDeviceInfo): String {
        val address = kotlin.runCatching { device.address }.getOrNull().orEmpty()
        val name = device.productName?.toString().orEmpty()
        return "${device.type}|${device.id}|$address|$name"
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Built-in routes get fixed labels; other devices use a non-blank product name, or else their
     * type label.
     */
    private fun displayName(device: AudioDeviceInfo): String {
        return when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "手机扬声器"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "手机听筒"
            else -> device.productName?.toString()?.takeIf { it.isNotBlank() } ?: typeLabel(device.type)
        }
    }

    private fun typeLabel(type: Int): String {
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "手机外放（直达）"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "手机听筒（直达）"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "有线耳麦"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "有线耳机"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "蓝牙耳麦"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "蓝牙音频"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "LE 耳机"
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> "LE 音箱"
            AudioDeviceInfo.TYPE_HEARING_AID -> "助听器"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB 耳机"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB 音频"
            AudioDeviceInfo.TYPE_HDMI -> "HDMI"
            AudioDeviceInfo.TYPE_DOCK -> "底座音频"
            else -> "外放设备"
        }
    }

    /**
     * Only SCO ranks after other types that have the same sortRank, so another Bluetooth profile
     * wins its group when one is present.
     */
    private fun representationRank(type: Int): Int {
        return when (type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> 1
            else -> 0
        }
    }

    /**
     * Lower values sort first; HDMI and dock fall to 9 and come after the Bluetooth types.
     */
    private fun sortRank(type: Int): Int {
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> 0
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> 1
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> 2
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE -> 3
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_HEARING_AID -> 4
            else -> 9
        }
    }
}
