/*
 * Stores the speaker feature's settings (gain and the chosen input and output device) in
 * SharedPreferences, and lists the audio devices a user can pick from. Device lists come from
 * AudioManager. They are filtered to supported types, sorted by a per-type rank and then by
 * display name, and preceded by an automatic entry keyed AUTO_DEVICE_KEY. A selection is saved as
 * a string key from keyFor and turned back into a live AudioDeviceInfo by matching that key
 * against the current device list, where null means the automatic route. Setters write the
 * preference first and then notify IcySpeakerService, and runtime state sits in a StateFlow that
 * only update replaces.
 */
package com.obvimex.box.feature.speaker

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object IcySpeakerController {
    /**
     * Gain is clamped to MIN_GAIN..MAX_GAIN both when read and when written, so a stored 9.0 reads
     * back as 5.0.
     */
    const val MIN_GAIN = 1f
    const val MAX_GAIN = 5f
    const val DEFAULT_GAIN = 1.5f
    /**
     * keyFor always puts '|' separators into its keys, so this sentinel, which has none, can never
     * equal a real device key.
     */
    const val AUTO_DEVICE_KEY = "AUTO"

    private const val PREFS_NAME = "icy_speaker"
    private const val KEY_GAIN = "gain"
    private const val KEY_INPUT_DEVICE = "input_device"
    private const val KEY_OUTPUT_DEVICE = "output_device"

    /**
     * Only device types in this set are listed, and an input must also report isSource.
     */
    private val supportedInputTypes = setOf(
        AudioDeviceInfo.TYPE_BUILTIN_MIC,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
    )
    private val supportedOutputTypes = setOf(
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_HDMI,
        AudioDeviceInfo.TYPE_DOCK,
    )

    /**
     * Holds the runtime state; only update writes it, while isRunning and collectors of state read
     * it.
     */
    private val mutableState = MutableStateFlow(IcySpeakerRuntimeState())
    val state: StateFlow<IcySpeakerRuntimeState> = mutableState.asStateFlow()

    /**
     * Returns DEFAULT_GAIN (1.5) when nothing has been stored yet.
     */
    fun gain(context: Context): Float {
        return prefs(context).getFloat(KEY_GAIN, DEFAULT_GAIN).coerceIn(MIN_GAIN, MAX_GAIN)
    }

    /**
     * The same clamped value is stored and passed to the service, so the persisted gain and the
     * live gain cannot differ.
     */
    fun setGain(context: Context, gain: Float) {
        val coercedGain = gain.coerceIn(MIN_GAIN, MAX_GAIN)
        prefs(context).edit().putFloat(KEY_GAIN, coercedGain).apply()
        IcySpeakerService.updateGain(coercedGain)
    }

    /**
     * Names that occur more than once get an ID suffix; for example, two inputs named "USB Audio"
     * with ids 12 and 15 become "USB Audio · ID 12" and "USB Audio · ID 15".
     */
    fun inputDevices(context: Context): List<IcySpeakerAudioDevice> {
        val devices = supportedInputDeviceInfos(context)
        val duplicateNames = duplicateDisplayNames(devices, input = true)
        return listOf(
            IcySpeakerAudioDevice(AUTO_DEVICE_KEY, "系统默认麦克风", "自动输入", automatic = true)
        ) + devices.map { device ->
            IcySpeakerAudioDevice(
                key = keyFor(device),
                name = withDeviceIdSuffix(displayName(device, input = true), device, duplicateNames),
                typeLabel = inputTypeLabel(device.type),
            )
        }
    }

    fun outputDevices(context: Context): List<IcySpeakerAudioDevice> {
        val devices = supportedOutputDeviceInfos(context)
        val duplicateNames = duplicateDisplayNames(devices, input = false)
        return listOf(
            IcySpeakerAudioDevice(AUTO_DEVICE_KEY, "系统默认播放器", "自动输出", automatic = true)
        ) + devices.map { device ->
            IcySpeakerAudioDevice(
                key = keyFor(device),
                name = withDeviceIdSuffix(displayName(device, input = false), device, duplicateNames),
                typeLabel = outputTypeLabel(device.type),
            )
        }
    }

    fun selectedInputKey(context: Context): String {
        // orEmpty turns a null from getString into an empty string, and ifBlank then maps that to
        // AUTO_DEVICE_KEY.
        return prefs(context).getString(KEY_INPUT_DEVICE, AUTO_DEVICE_KEY).orEmpty()
            .ifBlank { AUTO_DEVICE_KEY }
    }

    /**
     * A blank stored key counts as no choice. The fallback key is computed each call rather than
     * saved, so it follows whichever built-in speaker is present.
     */
    fun selectedOutputKey(context: Context): String {
        val preferences = prefs(context)
        val storedKey = preferences.getString(KEY_OUTPUT_DEVICE, null)
        // keyFor includes the device id, so if the id changes the stored key stops matching and
        // selectedOutputDeviceInfo returns null.
        if (!storedKey.isNullOrBlank()) return storedKey
        // Without a stored choice, prefer the built-in speaker over the automatic route.
        return supportedOutputDeviceInfos(context)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            ?.let(::keyFor)
            ?: AUTO_DEVICE_KEY
    }

    fun setInputDevice(context: Context, key: String) {
        // The preference is written before refreshRoute so the route refresh reads the new key;
        // apply updates the in-memory value at once.
        prefs(context).edit().putString(KEY_INPUT_DEVICE, key.ifBlank { AUTO_DEVICE_KEY }).apply()
        IcySpeakerService.refreshRoute(context)
    }

    fun setOutputDevice(context: Context, key: String) {
        prefs(context).edit().putString(KEY_OUTPUT_DEVICE, key.ifBlank { AUTO_DEVICE_KEY }).apply()
        IcySpeakerService.refreshRoute(context)
    }

    fun selectedInputDeviceName(context: Context): String {
        // Falls back to the automatic label when no device is selected or the stored device is no
        // longer present.
        return selectedInputDeviceInfo(context)?.let { displayName(it, input = true) } ?: "系统默认麦克风"
    }

    fun selectedOutputDeviceName(context: Context): String {
        return selectedOutputDeviceInfo(context)?.let { displayName(it, input = false) } ?: "系统默认播放器"
    }

    fun isRunning(): Boolean = mutableState.value.running

    internal fun update(state: IcySpeakerRuntimeState) {
        mutableState.value = state
    }

    internal fun selectedInputDeviceInfo(context: Context): AudioDeviceInfo? {
        val selectedKey = selectedInputKey(context)
        // Returns null both for AUTO and for a stored key that matches no current device, such as
        // an unplugged headset, so callers treat both as the automatic route.
        if (selectedKey == AUTO_DEVICE_KEY) return null
        return supportedInputDeviceInfos(context).firstOrNull { keyFor(it) == selectedKey }
    }

    internal fun selectedOutputDeviceInfo(context: Context): AudioDeviceInfo? {
        val selectedKey = selectedOutputKey(context)
        if (selectedKey == AUTO_DEVICE_KEY) return null
        return supportedOutputDeviceInfos(context).firstOrNull { keyFor(it) == selectedKey }
    }

    /**
     * Sorting happens before distinctBy, which keeps the first item of each group. Of devices in
     * the same route group, the one with the lowest rank and then the first name survives; two
     * built-in mic entries leave only one.
     */
    internal fun supportedInputDeviceInfos(context: Context): List<AudioDeviceInfo> {
        val manager = audioManager(context) ?: return emptyList()
        return manager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .orEmpty()
            .asSequence()
            .filter { it.isSource }
            .filter { it.type in supportedInputTypes }
            .sortedWith(
                compareBy<AudioDeviceInfo> { inputSortRank(it.type) }
                    .thenBy { displayName(it, input = true) }
            )
            .distinctBy(::inputRouteGroupKeyFor)
            .toList()
    }

    /**
     * Outputs are deduplicated by full keyFor before sorting, so only entries with identical type,
     * id, address and name are merged.
     */
    internal fun supportedOutputDeviceInfos(context: Context): List<AudioDeviceInfo> {
        val manager = audioManager(context) ?: return emptyList()
        return manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .orEmpty()
            .asSequence()
            .filter { it.isSink }
            .filter { it.type in supportedOutputTypes }
            .distinctBy(::keyFor)
            .sortedWith(
                compareBy<AudioDeviceInfo> { outputSortRank(it.type) }
                    .thenBy { displayName(it, input = false) }
            )
            .toList()
    }

    /**
     * For example, type 3, id 7, an empty address and product name " Mic " give "3|7||Mic". An
     * exception while reading the address yields an empty address instead of failing.
     */
    internal fun keyFor(device: AudioDeviceInfo): String {
        val address = runCatching { device.address }.getOrNull().orEmpty()
        val name = device.productName?.toString().orEmpty().trim()
        return "${device.type}|${device.id}|$address|$name"
    }

    /**
     * A null or blank product name falls back to the type label.
     */
    internal fun displayName(device: AudioDeviceInfo, input: Boolean): String {
        val rawName = device.productName?.toString()
            ?.takeIf { it.isNotBlank() }
        return rawName ?: if (input) inputTypeLabel(device.type) else outputTypeLabel(device.type)
    }

    // Collapses inputs that share one physical route (built-in, USB, Bluetooth) into a single entry.
    private fun inputRouteGroupKeyFor(device: AudioDeviceInfo): String {
        // Any failure to read the address leaves it empty, which selects the id-based fallbacks
        // below.
        val address = runCatching { device.address }.getOrNull().orEmpty()
        return when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "built_in_mic"
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET -> "usb|${address.ifBlank { "id:${device.id}" }}"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET -> {
                val name = device.productName?.toString().orEmpty().trim()
                when {
                    // Bluetooth entries sharing an address collapse into one, for example an SCO
                    // and an LE entry from the same headset. Without an address, the id keeps them
                    // apart.
                    address.isNotBlank() -> "bt|$address"
                    name.isNotBlank() -> "bt|$name|id:${device.id}"
                    else -> "bt|id:${device.id}"
                }
            }
            else -> keyFor(device)
        }
    }

    /**
     * Returns only display names that occur at least twice in the given list.
     */
    private fun duplicateDisplayNames(
        devices: List<AudioDeviceInfo>,
        input: Boolean,
    ): Set<String> {
        return devices
            .map { displayName(it, input) }
            .groupingBy { it }
            .eachCount()
            .filterValues { it > 1 }
            .keys
    }

    /**
     * The id is appended only to names in duplicateNames; unique names pass through unchanged.
     */
    private fun withDeviceIdSuffix(
        displayName: String,
        device: AudioDeviceInfo,
        duplicateNames: Set<String>,
    ): String {
        return if (displayName in duplicateNames) {
            "$displayName · ID ${device.id}"
        } else {
            displayName
        }
    }

    private fun prefs(context: Context): SharedPreferences {
        // Uses applicationContext, so no Activity is kept, and every call reads the same private
        // preferences file.
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun audioManager(context: Context): AudioManager? {
        // A null manager makes both device lists empty, leaving only the automatic entry.
        return context.applicationContext.getSystemService(AudioManager::class.java)
    }

    /**
     * Serves as the typeLabel for input entries and as the name fallback when a device has no
     * product name.
     */
    private fun inputTypeLabel(type: Int): String {
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "手机麦克风"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "有线耳机麦克风"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB 麦克风"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB 耳机麦克风"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "蓝牙耳机麦克风"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "LE 耳机麦克风"
            AudioDeviceInfo.TYPE_TELEPHONY -> "通话输入"
            else -> "外部麦克风"
        }
    }

    private fun outputTypeLabel(type: Int): String {
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "手机听筒"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "手机外放"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "有线耳麦"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "有线耳机"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "蓝牙耳机"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "蓝牙音频"
            AudioDeviceInfo.TYPE_HDMI -> "HDMI"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB 耳机"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB 音频"
            AudioDeviceInfo.TYPE_DOCK -> "底座音频"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "LE 耳机"
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> "LE 音箱"
            AudioDeviceInfo.TYPE_HEARING_AID -> "助听器"
            else -> "外放设备"
        }
    }

    /**
     * A lower rank sorts earlier, and types not named here get 9 and sort last.
     */
    private fun inputSortRank(type: Int): Int {
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> 0
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> 1
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE -> 2
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET -> 3
            else -> 9
        }
    }

    /**
     * Puts the built-in speaker first, then the earpiece, wired, USB and wireless devices; other
     * types get 9.
     */
    private fun outputSortRank(type: Int): Int {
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
