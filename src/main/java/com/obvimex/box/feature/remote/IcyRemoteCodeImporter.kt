/*
 * Turns a user-picked infrared code file into a stored custom remote profile. importProfile reads
 * the file with a size cap, and parseProfile picks a format by the first token: Pronto hex gives
 * one command, anything else is read as name/key/value signal records. Each record becomes a
 * timing pattern, either from raw data or by encoding a named protocol through
 * IcyIrProtocolPatterns. canonicalCommandId and displayLabel map button names to shared ids and
 * Chinese labels, and all failures come back as a failed Result.
 */
package com.obvimex.box.feature.remote

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object IcyRemoteCodeImporter {
    /**
     * Whatever IcyRemoteProfileStore.add returns is the Result value, so the caller gets the
     * profile as stored.
     */
    fun importProfile(
        context: Context,
        uri: Uri,
        deviceType: IcyRemoteDeviceType,
    ): Result<IcyRemoteProfile> = runCatching {
        val appContext = context.applicationContext
        // The fallback name is used when the provider has no display name or the query throws.
        val displayName = queryDisplayName(appContext, uri) ?: "自定义码组.ir"
        // Read one character past the limit so oversized files can be detected.
        val text = appContext.contentResolver.openInputStream(uri)?.bufferedReader()?.use {
            it.readText().take(MAX_IMPORT_CHARS + 1)
        } ?: error("无法读取码库文件")
        // A text of exactly 600000 characters passes, and 600001 characters fails here.
        require(text.length <= MAX_IMPORT_CHARS) { "码库文件超过 600KB" }

        // getOrThrow rethrows the parse failure into this runCatching, so nothing is stored for a
        // bad file.
        val profile = parseProfile(text, displayName, deviceType).getOrThrow()
        IcyRemoteProfileStore.add(appContext, profile)
    }

    fun parseProfile(
        text: String,
        displayName: String,
        deviceType: IcyRemoteDeviceType,
    ): Result<IcyRemoteProfile> = runCatching {
        val source = text.trim()
        require(source.isNotBlank()) { "码库文件为空" }
        // Only the first token of the first non-comment line decides the format, and a Pronto file
        // always yields exactly one command.
        val commands = if (source.looksLikePronto()) {
            listOf(parseProntoCommand(source, displayName))
        } else {
            parseFlipperSignals(source)
        }
        require(commands.isNotEmpty()) { "码库中没有支持的红外信号" }
        // The random UUID gives each import of the same file its own profile. For the model,
        // "tv.ir" becomes "tv", and a blank base name becomes the default.
        IcyRemoteProfile(
            id = "custom_${deviceType.name.lowercase()}_${UUID.randomUUID()}",
            deviceType = deviceType,
            brand = "自定义",
            model = displayName.substringBeforeLast('.').take(48).ifBlank { "导入码组" },
            commands = commands,
            isCustom = true,
        )
    }

    /**
     * Works as a line-driven state machine: a "name" line closes the open record and starts a new
     * one, and other keys fill the open record.
     */
    private fun parseFlipperSignals(text: String): List<IcyRemoteCommand> {
        val records = mutableListOf<SignalRecord>()
        var current: SignalRecord? = null
        text.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isBlank() || line.startsWith('#')) return@forEach
            val separator = line.indexOf(':')
            // Lines with no colon, or with a colon first, are skipped. Only the first colon
            // splits, so values may contain colons.
            if (separator <= 0) return@forEach
            val key = line.substring(0, separator).trim().lowercase(Locale.US)
            val value = line.substring(separator + 1).trim()
            if (key == "name") {
                current?.let(records::add)
                current = SignalRecord(name = value)
                return@forEach
            }
            // Keys seen before any name line go into a record with a default button name.
            val record = current ?: SignalRecord("导入按键").also { current = it }
            // Unknown keys are ignored, and a repeated key overwrites the earlier value. A
            // non-numeric frequency becomes null.
            when (key) {
                "type" -> record.type = value
                "protocol" -> record.protocol = value
                "address" -> record.address = value
                "command" -> record.command = value
                "frequency" -> record.frequency = value.toIntOrNull()
                "data" -> record.data = value
            }
        }
        // Flushes the last record, which no later name line closes.
        current?.let(records::add)

        val usedIds = mutableSetOf<String>()
        return records.mapNotNull { record ->
            val baseId = canonicalCommandId(record.name)
            // Append _2, _3, ... until the id is not taken yet.
            val commandId = generateSequence(baseId) { current ->
                val suffix = current.substringAfterLast('_').toIntOrNull()
                if (suffix == null) "${baseId}_2" else "${baseId}_${suffix + 1}"
            }.first { it !in usedIds }

            // The type is case-insensitive. A missing or unknown type, a null pattern, or a
            // pattern shorter than two entries drops the record.
            val pattern = when (record.type.trim().lowercase(Locale.US)) {
                "raw" -> IcyIrProtocolPatterns.raw(record.data)
                "parsed" -> parsedPattern(record)
                else -> null
            }?.takeIf { it.size >= 2 } ?: return@mapNotNull null

            // The id is reserved only after the pattern succeeds, so a dropped record does not use
            // up a suffix.
            usedIds += commandId
            IcyRemoteCommand(
                id = commandId,
                label = displayLabel(record.name, baseId),
                frequency = parsedFrequency(record),
                pattern = pattern,
            )
        }
    }

    /**
     * The protocol name is matched case-insensitively. A missing byte or an unknown protocol
     * returns null, so the record is dropped. Tokens after the first one or two are ignored.
     */
    private fun parsedPattern(record: SignalRecord): IntArray? {
        val address = parseHexBytes(record.address)
        val command = parseHexBytes(record.command)
        return when (record.protocol.trim().uppercase(Locale.US)) {
            "NEC" -> IcyIrProtocolPatterns.nec(
                address = address.firstOrNull() ?: return null,
                command = command.firstOrNull() ?: return null,
            )
            "NECEXT" -> {
                if (address.size < 2 || command.size < 2) return null
                IcyIrProtocolPatterns.necExtended(
                    addressLow = address[0],
                    addressHigh = address[1],
                    commandLow = command[0],
                    commandHigh = command[1],
                )
            }
            "SAMSUNG32" -> {
                if (address.isEmpty() || command.isEmpty()) return null
                IcyIrProtocolPatterns.samsung32(address[0], command[0])
            }
            "SIRC" -> IcyIrProtocolPatterns.sirc(address.firstOrNull() ?: return null, command.firstOrNull() ?: return null, bits = 12)
            "SIRC15" -> IcyIrProtocolPatterns.sirc(address.firstOrNull() ?: return null, command.firstOrNull() ?: return null, bits = 15)
            "SIRC20" -> IcyIrProtocolPatterns.sirc(
                address = (address.firstOrNull() ?: return null) or ((address.getOrElse(1) { 0 } and 0xFF) shl 8),
                command = command.firstOrNull() ?: return null,
                bits = 20,
            )
            else -> null
        }
    }

    /**
     * A missing frequency, or one outside 20000..60000, falls back to 40000 for any SIRC protocol
     * and to 38000 otherwise, raw records included.
     */
    private fun parsedFrequency(record: SignalRecord): Int = record.frequency?.takeIf { it in 20_000..60_000 }
        ?: if (record.protocol.trim().uppercase(Locale.US).startsWith("SIRC")) 40_000 else 38_000

    /**
     * Words are hex and '#' starts a comment. A non-hex word makes toInt throw, and parseProfile's
     * runCatching turns that into a failure.
     */
    private fun parseProntoCommand(text: String, displayName: String): IcyRemoteCommand {
        val tokens = text.lineSequence()
            .map { it.substringBefore('#') }
            .joinToString(" ")
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
        val values = tokens.map { it.toInt(16) }
        require(values.size >= 6 && values[0] == 0) { "仅支持 RAW Pronto Hex（0000）" }
        val carrierCode = values[1]
        require(carrierCode > 0) { "Pronto 载波参数无效" }
        // values[2] and values[3] are pair counts, so the pattern holds twice their sum. Words
        // beyond that length are dropped by take.
        val pairCount = values[2] + values[3]
        require(values.size >= 4 + pairCount * 2) { "Pronto Hex 数据不完整" }
        // Length of one carrier cycle in microseconds.
        val cycleMicros = carrierCode * 0.241246
        // Traced: carrier 0x006D gives a 26.2958 µs cycle, so code 0x0156 (342) becomes 8993 µs.
        // The coerce maps a zero code to 1.
        val pattern = values.drop(4).take(pairCount * 2).map { code ->
            (code * cycleMicros).roundToInt().coerceAtLeast(1)
        }.toIntArray()
        val baseId = canonicalCommandId(displayName.substringBeforeLast('.'))
        return IcyRemoteCommand(
            id = baseId,
            label = displayLabel(displayName.substringBeforeLast('.'), baseId),
            frequency = (1_000_000.0 / cycleMicros).roundToInt().coerceIn(20_000, 60_000),
            pattern = pattern,
        )
    }

    /**
     * Needs the exact word "0000" in any case, so "0" or "00000" is not treated as Pronto.
     */
    private fun String.looksLikePronto(): Boolean = lineSequence()
        .map { it.substringBefore('#').trim() }
        .firstOrNull { it.isNotBlank() }
        ?.split(Regex("\\s+"))
        ?.firstOrNull()
        ?.equals("0000", ignoreCase = true) == true

    /**
     * Tokens that are not hex are dropped silently and values are not limited to a byte, so "FFFF"
     * yields 65535. Blank text gives an empty array.
     */
    private fun parseHexBytes(text: String): IntArray = text.split(Regex("\\s+"))
        .mapNotNull { token -> token.toIntOrNull(16) }
        .toIntArray()

    internal fun canonicalCommandId(name: String): String {
        // Each run of characters other than lowercase letters, digits, '+' and '-' becomes one
        // underscore, so "Vol Up" normalizes to "vol_up" and maps to "volume_up".
        val normalized = name.lowercase(Locale.US).replace(Regex("[^a-z0-9+\\-]+"), "_").trim('_')
        return when (normalized) {
            "on", "on_off", "open", "power", "power_on", "onoff" -> "power"
            "off", "power_off" -> "power_off"
            "mode", "auto" -> "mode"
            "dry", "dh" -> "dry"
            "fan", "fan_sp", "fan_speed", "wind_max" -> "fan"
            "up", "nav_up" -> "up"
            "down", "nav_dn" -> "down"
            "left", "nav_lft" -> "left"
            "right", "nav_rgt" -> "right"
            "ok", "enter", "select", "nav_ok" -> "ok"
            "menu" -> "menu"
            "home" -> "home"
            "back", "return" -> "back"
            "settings", "setting", "nav_setting" -> "settings"
            "input", "source", "hdmi" -> "input"
            "mute" -> "mute"
            "temp_up", "temp+" -> "temp_up"
            "temp_down", "temp-" -> "temp_down"
            "volume_up", "vol_up", "volume+" -> "volume_up"
            "volume_down", "vol_dn", "vol_down", "volume-" -> "volume_down"
            "channel_up", "ch+", "ch_next" -> "channel_up"
            "channel_down", "ch-", "ch_prev" -> "channel_down"
            "swing", "sweep" -> "swing"
            "play_pause", "play/pause" -> "play_pause"
            else -> when {
                // Prefix matches catch temperature keys: "cool_24" and "Cool 18" both become
                // "cool". Unmatched names become "custom_<normalized>", and names made only of
                // symbols become "custom_command".
                normalized.startsWith("cool") -> "cool"
                normalized.startsWith("heat") -> "heat"
                else -> "custom_${normalized.ifBlank { "command" }}"
            }
        }
    }

    private fun displayLabel(name: String, id: String): String {
        // This searches the raw name, not the id, and needs two digits: "Heat_30" gives 制热30°,
        // while "heat" alone falls through to the id table.
        val temperature = Regex("(?i)(cool|heat)[_ -]?(\\d{2})").find(name)
        if (temperature != null) {
            val prefix = if (temperature.groupValues[1].equals("cool", true)) "制冷" else "制热"
            return "$prefix${temperature.groupValues[2]}°"
        }
        // Ids outside the table, such as custom ones, show the original name with underscores
        // turned to spaces, cut to 24 characters.
        return when (id) {
            "power" -> "电源"
            "power_off" -> "关机"
            "cool" -> "制冷"
            "dry" -> "除湿"
            "heat" -> "制热"
            "mode" -> "模式"
            "fan" -> "风速"
            "up" -> "上"
            "down" -> "下"
            "left" -> "左"
            "right" -> "右"
            "ok" -> "确定"
            "menu" -> "菜单"
            "home" -> "主页"
            "back" -> "返回"
            "settings" -> "设置"
            "input" -> "信号源"
            "mute" -> "静音"
            "temp_up" -> "温度+"
            "temp_down" -> "温度-"
            "volume_up" -> "音量+"
            "volume_down" -> "音量-"
            "channel_up" -> "频道+"
            "channel_down" -> "频道-"
            "swing" -> "扫风"
            "play_pause" -> "播放/暂停"
            else -> name.replace('_', ' ').trim().take(24).ifBlank { "自定义" }
        }
    }

    /**
     * An empty cursor or any thrown error yields null, and importProfile then uses its default
     * file name.
     */
    private fun queryDisplayName(context: Context, uri: Uri): String? = try {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
            }
    } catch (_: Throwable) {
        null
    }

    /**
     * The fields start empty and are mutated as lines arrive. A record that never gets a type line
     * keeps "" and is dropped later.
     */
    private data class SignalRecord(
        val name: String,
        var type: String = "",
        var protocol: String = "",
        var address: String = "",
        var command: String = "",
        var frequency: Int? = null,
        var data: String = "",
    )

    /**
     * The limit counts characters of the decoded text.
     */
    private const val MAX_IMPORT_CHARS = 600_000
}
