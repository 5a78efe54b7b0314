/*
 * Drives an infrared remote for TV and air-conditioner profiles. It merges built-in profiles with
 * stored custom ones, keeps the chosen profile for each device type and the active device type in
 * preferences, and sends a command's pulse pattern through ConsumerIrManager after checking the
 * pattern and the carrier frequency. Selection, import, deletion and transmission each record a
 * status message with a timestamp, and readState shows that message only while it is fresh.
 * Importing accepts a gzip stream, a tar archive or a single signal file, parses each entry into a
 * profile and adds it to the profile store.
 */
package com.obvimex.box.feature.remote

import android.content.Context
import android.content.SharedPreferences
import android.hardware.ConsumerIrManager
import android.net.Uri
import androidx.core.content.edit
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.remoteAcProfileId
import com.obvimex.box.core.common.remoteTvProfileId
import java.io.InputStream
import java.util.Locale
import java.util.zip.GZIPInputStream

object IcyRemoteControl {

    const val COMMAND_POWER = "power"
    const val COMMAND_POWER_OFF = "power_off"
    const val COMMAND_HOME = "home"
    const val COMMAND_BACK = "back"
    const val COMMAND_MENU = "menu"
    const val COMMAND_SETTINGS = "settings"
    const val COMMAND_INPUT = "input"
    const val COMMAND_MODE = "mode"
    const val COMMAND_VOLUME_UP = "volume_up"
    const val COMMAND_VOLUME_DOWN = "volume_down"
    const val COMMAND_CHANNEL_UP = "channel_up"
    const val COMMAND_CHANNEL_DOWN = "channel_down"
    const val COMMAND_MUTE = "mute"
    const val COMMAND_UP = "up"
    const val COMMAND_DOWN = "down"
    const val COMMAND_LEFT = "left"
    const val COMMAND_RIGHT = "right"
    const val COMMAND_OK = "ok"
    const val COMMAND_PLAY_PAUSE = "play_pause"
    const val COMMAND_TEMP_UP = "temp_up"
    const val COMMAND_TEMP_DOWN = "temp_down"
    const val COMMAND_COOL = "cool"
    const val COMMAND_HEAT = "heat"
    const val COMMAND_FAN = "fan"
    const val COMMAND_DRY = "dry"
    const val COMMAND_SWING = "swing"

    /**
     * Built once, when the object is first used.
     */
    val builtInProfiles: List<IcyRemoteProfile> = IcyRemoteBuiltInProfiles.getAll()

    fun profiles(context: Context, deviceType: IcyRemoteDeviceType): List<IcyRemoteProfile> {
        // Built-ins come first, so a stored profile that shares an id with a built-in is dropped
        // by distinctBy.
        return (builtInProfiles + IcyRemoteProfileStore.read(context))
            .filter { it.deviceType == deviceType }
            .distinctBy { it.id }
    }

    fun readState(context: Context): IcyRemoteState {
        val appContext = context.applicationContext
        val manager = SharedPreferencesManager.getInstance(appContext)
        val tvProfiles = profiles(appContext, IcyRemoteDeviceType.TV)
        val acProfiles = profiles(appContext, IcyRemoteDeviceType.AC)
        // A saved id that is missing or no longer listed falls back to the first profile. first()
        // throws NoSuchElementException if no profile of that type exists.
        val selectedTv = tvProfiles.firstOrNull { it.id == manager.remoteTvProfileId } ?: tvProfiles.first()
        val selectedAc = acProfiles.firstOrNull { it.id == manager.remoteAcProfileId } ?: acProfiles.first()
        // Writes the fallback back so the stored id always names a listed profile. The write
        // happens only when the id changed.
        if (manager.remoteTvProfileId != selectedTv.id) manager.remoteTvProfileId = selectedTv.id
        if (manager.remoteAcProfileId != selectedAc.id) manager.remoteAcProfileId = selectedAc.id

        val activeDeviceName = featurePrefs(appContext).getString(KEY_ACTIVE_DEVICE, IcyRemoteDeviceType.TV.name)
        // An unknown or absent stored name falls back to TV.
        val activeDeviceType = IcyRemoteDeviceType.entries.firstOrNull { it.name == activeDeviceName }
            ?: IcyRemoteDeviceType.TV

        val irManager = appContext.getSystemService(ConsumerIrManager::class.java)
        // A missing IR service and an exception from hasIrEmitter both count as having no emitter.
        val hasEmitter = runCatching { irManager?.hasIrEmitter() == true }.getOrDefault(false)
        val carrierSummary = carrierSummary(irManager)
        val savedStatus = featurePrefs(appContext).getString(KEY_LAST_STATUS, null)
        val savedStatusAt = featurePrefs(appContext).getLong(KEY_LAST_STATUS_AT, 0L)
        // A saved status is shown only while it is fresh (under 30 seconds old)
        val status = when {
            !hasEmitter -> "未检测到红外发射器"
            // Example: a status saved at time t and read at t + 30000 ms is stale, so the
            // availability summary is shown instead.
            savedStatus.isNullOrBlank() || System.currentTimeMillis() - savedStatusAt >= 30_000L -> "红外可用 · $carrierSummary"
            else -> savedStatus
        }
        return IcyRemoteState(
            hasIrEmitter = hasEmitter,
            carrierSummary = carrierSummary,
            activeDeviceType = activeDeviceType,
            selectedTv = selectedTv,
            selectedAc = selectedAc,
            statusText = status
        )
    }

    fun setActiveDeviceType(context: Context, deviceType: IcyRemoteDeviceType): IcyRemoteState {
        featurePrefs(context).edit { putString(KEY_ACTIVE_DEVICE, deviceType.name) }
        return readState(context)
    }

    fun selectProfile(context: Context, deviceType: IcyRemoteDeviceType, profileId: String): IcyRemoteState {
        // An id not listed for this device type leaves the selection unchanged and records no
        // status.
        val profile = profiles(context, deviceType).firstOrNull { it.id == profileId } ?: return readState(context)
        val manager = SharedPreferencesManager.getInstance(context)
        when (deviceType) {
            IcyRemoteDeviceType.TV -> manager.remoteTvProfileId = profile.id
            IcyRemoteDeviceType.AC -> manager.remoteAcProfileId = profile.id
        }
        setStatus(context, "已选择 ${profile.title}")
        return readState(context)
    }

    fun currentProfileId(context: Context, deviceType: IcyRemoteDeviceType): String {
        val manager = SharedPreferencesManager.getInstance(context)
        return when (deviceType) {
            IcyRemoteDeviceType.TV -> manager.remoteTvProfileId
            IcyRemoteDeviceType.AC -> manager.remoteAcProfileId
        }
    }

    /**
     * Imports a code library: a tar archive (optionally gzip-compressed) of signal files, one
     * profile per file, or a single signal file. Files that hold no usable signal are skipped;
     * throws when nothing at all could be imported.
     */
    fun importProfiles(context: Context, deviceType: IcyRemoteDeviceType, uri: Uri): List<IcyRemoteProfile> {
        val appContext = context.applicationContext
        // Falls through to the single-file importer when the stream cannot be opened or the
        // content is neither gzip nor tar.
        val files = appContext.contentResolver.openInputStream(uri)?.buffered()?.use { raw ->
            raw.mark(2)
            val gzip = raw.read() == 0x1F && raw.read() == 0x8B
            raw.reset()
            val stream = if (gzip) GZIPInputStream(raw).buffered() else raw
            // The first 512-byte block is read for the ustar magic at offset 257 and then reset,
            // so readTarFiles starts at the header.
            stream.mark(TAR_BLOCK)
            val header = ByteArray(TAR_BLOCK)
            val isTar = readFully(stream, header) == TAR_BLOCK &&
                String(header, 257, 5, Charsets.US_ASCII) == "ustar"
            stream.reset()
            when {
                isTar -> readTarFiles(stream)
                // A gzip stream that is not a tar archive is treated as one signal file, capped at
                // MAX_IMPORT_FILE_BYTES.
                gzip -> listOf("导入码组" to String(readLimited(stream), Charsets.UTF_8))
                else -> null
            }
        } ?: return listOf(IcyRemoteCodeImporter.importProfile(appContext, uri, deviceType).getOrThrow())
        // Entries that fail to parse are dropped. At most MAX_IMPORTED_PROFILES parsed profiles
        // are kept.
        val imported = files.mapNotNull { (name, text) ->
            IcyRemoteCodeImporter.parseProfile(text, name, deviceType).getOrNull()
        }.take(MAX_IMPORTED_PROFILES)
        require(imported.isNotEmpty()) { "码库中没有支持的红外信号" }
        // The values returned by the store's add are the ones returned and counted in the status.
        return imported.map { IcyRemoteProfileStore.add(appContext, it) }
            .also { setStatus(appContext, "已导入 ${it.size} 个码组") }
    }

    private fun readTarFiles(stream: InputStream): List<Pair<String, String>> {
        val files = mutableListOf<Pair<String, String>>()
        val header = ByteArray(TAR_BLOCK)
        // An all-zero block marks the end of the archive.
        while (readFully(stream, header) == TAR_BLOCK && header.any { it != 0.toByte() }) {
            // The name field is 100 bytes, cut at the first NUL.
            val name = String(header, 0, 100, Charsets.UTF_8).substringBefore('\u0000')
            // The size field is 12 octal ASCII digits padded with NULs or spaces. For example,
            // "00000001750" gives 1000. An unparsable field gives 0, so the entry is skipped.
            val size = String(header, 124, 12, Charsets.US_ASCII)
                .trim { it == '\u0000' || it.isWhitespace() }
                .toLongOrNull(8) ?: 0L
            val typeFlag = header[156].toInt().toChar()
            // Entry data fills whole 512-byte blocks. A size of 1000 gives 1024, so 24 padding
            // bytes are skipped after the data.
            val padded = (size + TAR_BLOCK - 1) / TAR_BLOCK * TAR_BLOCK
            // Only regular-file entries ('0' or NUL type flag) of 1 to MAX_IMPORT_FILE_BYTES bytes
            // are read. Directories, links, empty and oversized entries are skipped with their
            // padding.
            if ((typeFlag == '0' || typeFlag == '\u0000') && size in 1..MAX_IMPORT_FILE_BYTES) {
                val data = ByteArray(size.toInt())
                readFully(stream, data)
                skipFully(stream, padded - size)
                // Keeps only the part after the last slash, dropping directory paths.
                files += name.substringAfterLast('/') to String(data, Charsets.UTF_8)
            } else {
                skipFully(stream, padded)
            }
        }
        return files
    }

    /**
     * Reads at most MAX_IMPORT_FILE_BYTES and ignores the rest. copyOf trims the buffer to the
     * bytes actually read.
     */
    private fun readLimited(stream: InputStream): ByteArray {
        val data = ByteArray(MAX_IMPORT_FILE_BYTES.toInt())
        return data.copyOf(readFully(stream, data))
    }

    /**
     * Loops because read may return fewer bytes than asked. The result is smaller than the buffer
     * only at end of stream.
     */
    private fun readFully(stream: InputStream, buffer: ByteArray): Int {
        var total = 0
        while (total < buffer.size) {
            val read = stream.read(buffer, total, buffer.size - total)
            if (read < 0) break
            total += read
        }
        return total
    }

    /**
     * skip may return 0 before the end of the stream, so one byte is read instead. The method
     * returns quietly at end of stream.
     */
    private fun skipFully(stream: InputStream, count: Long) {
        var left = count
        while (left > 0) {
            val skipped = stream.skip(left)
            if (skipped <= 0) {
                if (stream.read() < 0) return
                left--
            } else {
                left -= skipped
            }
        }
    }

    fun deleteCustomProfile(context: Context, profileId: String): Boolean {
        if (!IcyRemoteProfileStore.delete(context, profileId)) return false
        setStatus(context, "已删除自定义码组")
        // Re-validates the stored profile selection after the deletion
        readState(context)
        return true
    }

    fun transmit(context: Context, profileId: String, commandId: String): IcyRemoteTransmitResult {
        val appContext = context.applicationContext
        // Searches profiles of every device type, unlike profiles().
        val profile = (builtInProfiles + IcyRemoteProfileStore.read(appContext)).firstOrNull { it.id == profileId }
            ?: return failure(appContext, "码组不存在", profileId, commandId)
        val command = profile.commands.firstOrNull { it.id == commandId }
            ?: return failure(appContext, "当前码组没有这个按键", profileId, commandId)
        val manager = appContext.getSystemService(ConsumerIrManager::class.java)
            ?: return failure(appContext, "系统没有提供红外服务", profileId, commandId)
        val hasEmitter = runCatching { manager.hasIrEmitter() }.getOrDefault(false)
        if (!hasEmitter) return failure(appContext, "未检测到红外发射器", profileId, commandId)

        // validatePattern returns an error message, or null when the pattern is acceptable.
        validatePattern(command.pattern)?.let { error ->
            return failure(appContext, error, profileId, commandId)
        }
        val carrier = resolveCarrierFrequency(manager, command.frequency)
            ?: return failure(
                appContext,
                "设备不支持 ${command.frequency / 1000f} kHz 载波",
                profileId,
                commandId
            )

        // An exception from transmit becomes a failure result carrying its message, or a generic
        // message if that is blank.
        return runCatching {
            manager.transmit(carrier, command.pattern)
            IcyRemoteTransmitResult(
                success = true,
                message = "已发送 ${profile.brand} · ${command.label}",
                profileId = profileId,
                commandId = commandId
            ).also { setStatus(appContext, it.message) }
        }.getOrElse { error ->
            failure(appContext, error.localizedMessage?.takeIf { it.isNotBlank() } ?: "红外发射失败", profileId, commandId)
        }
    }

    fun findProfile(context: Context, id: String): IcyRemoteProfile? {
        return (builtInProfiles + IcyRemoteProfileStore.read(context)).firstOrNull { it.id == id }
    }

    /**
     * Under ConsumerIrManager, the pattern alternates on and off durations in microseconds. It
     * must hold at least one pair, at most MAX_PATTERN_ITEMS entries, and only positive values.
     */
    private fun validatePattern(pattern: IntArray): String? {
        if (pattern.size < 2) return "红外时序为空"
        if (pattern.size > MAX_PATTERN_ITEMS) return "红外时序过长"
        if (pattern.any { it <= 0 }) return "红外时序包含无效脉冲"
        // Summed as Long so many large durations cannot overflow Int.
        val duration = pattern.fold(0L) { acc, value -> acc + value }
        if (duration > MAX_PATTERN_DURATION_US) return "红外时序超过 2.5 秒"
        return null
    }

    /**
     * An empty or unreadable range list trusts the requested frequency. Otherwise the nearest
     * range endpoint within 5 kHz is used. Example: 38000 requested with a 30000–36000 range gives
     * 36000. With only a 56000–60000 range, the gap is 18000, so the result is null.
     */
    private fun resolveCarrierFrequency(manager: ConsumerIrManager, requested: Int): Int? {
        val ranges = runCatching { manager.carrierFrequencies?.toList() }.getOrNull().orEmpty()
        if (ranges.isEmpty()) return requested
        if (ranges.any { requested in it.minFrequency..it.maxFrequency }) return requested
        return ranges
            .flatMap { listOf(it.minFrequency, it.maxFrequency) }
            .minByOrNull { kotlin.math.abs(it - requested) }
            ?.takeIf { kotlin.math.abs(it - requested) <= 5_000 }
    }

    /**
     * Example: a 30000–60000 range gives "30-60 kHz", and a 38000–38000 range gives "38 kHz". %.0f
     * rounds to whole kHz.
     */
    private fun carrierSummary(manager: ConsumerIrManager?): String {
        val ranges = runCatching { manager?.carrierFrequencies?.toList() }.getOrNull().orEmpty()
        if (ranges.isEmpty()) return "载波范围由系统管理"
        return ranges.joinToString(" / ") { range ->
            val min = String.format(Locale.US, "%.0f", range.minFrequency / 1000f)
            val max = String.format(Locale.US, "%.0f", range.maxFrequency / 1000f)
            if (min == max) "$min kHz" else "$min-$max kHz"
        }
    }

    /**
     * Failures are recorded as the status too, so readState can show them while they are fresh.
     */
    private fun failure(context: Context, message: String, profileId: String, commandId: String): IcyRemoteTransmitResult {
        setStatus(context, message)
        return IcyRemoteTransmitResult(false, message, profileId, commandId)
    }

    /**
     * The timestamp drives the 30-second freshness check in readState.
     */
    private fun setStatus(context: Context, message: String) {
        featurePrefs(context).edit {
            putString(KEY_LAST_STATUS, message)
            putLong(KEY_LAST_STATUS_AT, System.currentTimeMillis())
        }
    }

    /**
     * Kept apart from SharedPreferencesManager, and holds the active device type and the last
     * status.
     */
    private fun featurePrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private const val PREFS_NAME = "icy_remote_control"
    private const val KEY_ACTIVE_DEVICE = "active_device"
    private const val KEY_LAST_STATUS = "last_status"
    private const val KEY_LAST_STATUS_AT = "last_status_at"
    private const val MAX_PATTERN_ITEMS = 4096
    /**
     * In microseconds, matching the pattern units, so 2.5 seconds.
     */
    private const val MAX_PATTERN_DURATION_US = 2_500_000L
    private const val TAR_BLOCK = 512
    private const val MAX_IMPORT_FILE_BYTES = 600_000L
    private const val MAX_IMPORTED_PROFILES = 30
}
