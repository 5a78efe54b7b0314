/*
 * Samples device status for a status board: CPU and GPU clock, memory use, a board temperature and
 * the battery temperature. Each value becomes display text, or "--" when it cannot be read.
 * readSnapshot calls each reader once and packs the results into an IcyStatusBoardSnapshot. The
 * sysfs readers all go through readTextOrNull, which returns null for missing, unreadable, blank
 * or failing files, so a bad file only leads to "--" instead of a crash. A failed GPU lookup is
 * kept in a volatile flag, so later snapshots skip the candidate paths for the lifetime of the
 * object.
 */
package com.obvimex.box.feature.statusboard

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

object IcyStatusBoard {
    /**
     * These are substrings matched against each zone's lowercased type. The first zone in listing
     * order whose type contains any of them supplies the preferred board reading.
     */
    private val thermalTypeHints = listOf("soc", "cpu", "ap", "board", "skin", "xo", "quiet")
    /**
     * The paths are tried in order. The first one that parses as a number is used, after
     * normalizeFrequencyKhz has decided whether it is in Hz or kHz.
     */
    private val gpuFrequencyCandidates = listOf(
        "/sys/class/kgsl/kgsl-3d0/gpuclk",
        "/sys/class/kgsl/kgsl-3d0/devfreq/cur_freq",
        "/sys/class/devfreq/gpufreq/cur_freq",
        "/sys/class/devfreq/1c50000.mali/cur_freq",
        "/sys/class/devfreq/13000000.mali/cur_freq",
    )

    /**
     * Once this is set it is never reset, so the GPU shows "--" until the process restarts.
     */
    @Volatile
    private var gpuFrequencyUnavailable = false

    fun readSnapshot(context: Context): IcyStatusBoardSnapshot {
        val memoryInfo = readMemory(context)
        return IcyStatusBoardSnapshot(
            cpuFrequencyText = readCpuFrequencyText(),
            gpuFrequencyText = readGpuFrequencyText(),
            memoryText = memoryInfo.first,
            memoryUsedPercent = memoryInfo.second,
            boardTemperatureText = readBoardTemperatureText(),
            batteryTemperatureText = readBatteryTemperatureText(context),
        )
    }

    private fun readCpuFrequencyText(): String {
        val cpuRoot = File("/sys/devices/system/cpu")
        // Only entries such as cpu0 or cpu7 match, so siblings like cpufreq and cpuidle are
        // skipped. A null listing becomes an empty array.
        val cpuDirs = cpuRoot.listFiles { file -> file.name.matches(Regex("cpu\\d+")) }.orEmpty()
        val frequencies = buildList {
            for (cpuDir in cpuDirs) {
                // scaling_cur_freq is tried first, and cpuinfo_cur_freq is used only if it yields
                // no number.
                val current = readLongFromFirst(
                    File(cpuDir, "cpufreq/scaling_cur_freq"),
                    File(cpuDir, "cpufreq/cpuinfo_cur_freq"),
                )?.let(::normalizeFrequencyKhz)
                if (current != null) {
                    add(current)
                }
            }
        }.filter { it > 0L }
        if (frequencies.isEmpty()) {
            return "--"
        }
        // The list is known to be non-empty at this point, so the "--" fallback is never taken
        // here.
        val min = frequencies.minOrNull() ?: return "--"
        val max = frequencies.maxOrNull() ?: min
        // For example, cores at 300000 and 2841600 kHz give "300 MHz - 2.84 GHz", and identical
        // cores give a single value.
        return if (min == max) {
            formatFrequencyKhz(max)
        } else {
            "${formatFrequencyKhz(min)} - ${formatFrequencyKhz(max)}"
        }
    }

    private fun readGpuFrequencyText(): String {
        if (gpuFrequencyUnavailable) {
            return "--"
        }
        val raw = gpuFrequencyCandidates.firstNotNullOfOrNull { readLong(File(it)) }
        if (raw == null) {
            gpuFrequencyUnavailable = true
            return "--"
        }
        // For example, a raw 585000000 is taken as Hz, which is 585000 kHz and shows as "585 MHz".
        return formatFrequencyKhz(normalizeFrequencyKhz(raw))
    }

    private fun readMemory(context: Context): Pair<String, Int> {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return "--" to 0
        val info = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(info)
        // If the total is zero or negative, the result is "--" with a percentage of 0.
        val total = info.totalMem.takeIf { it > 0L } ?: return "--" to 0
        val used = (total - info.availMem).coerceAtLeast(0L)
        // For example, 6 GiB used out of 8 GiB gives 75. The clamp keeps the value within 0 to
        // 100.
        val percent = (used * 100.0 / total).roundToInt().coerceIn(0, 100)
        return "${formatBytes(used)} / ${formatBytes(total)}" to percent
    }

    private fun readBoardTemperatureText(): String {
        val thermalDirs = File("/sys/class/thermal")
            .listFiles { file -> file.name.startsWith("thermal_zone") }
            .orEmpty()
        // A zone with no readable type gets an empty string. It never matches a hint but still
        // counts toward the fallback.
        val readings = thermalDirs.mapNotNull { zone ->
            val type = readTextOrNull(File(zone, "type"))?.lowercase(Locale.US).orEmpty()
            val temp = readTemperatureCelsius(File(zone, "temp"))
            if (temp == null) null else type to temp
        }
        val preferred = readings.firstOrNull { (type, _) ->
            thermalTypeHints.any { hint -> type.contains(hint) }
        }?.second
        // The fallback is used only when no hinted zone has a reading. It takes the hottest zone
        // within 5 to 115 degrees, while the preferred value is checked only against the wider
        // range in readTemperatureCelsius.
        val fallback = readings.map { it.second }
            .filter { it in 5.0f..115.0f }
            .maxOrNull()
        return (preferred ?: fallback)?.let(::formatTemperature) ?: "--"
    }

    private fun readBatteryTemperatureText(context: Context): String {
        // With a null receiver this returns the current sticky battery intent. Any exception
        // thrown by the call gives null.
        val intent = runCatching {
            context.applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        // Int.MIN_VALUE marks a missing intent or a missing extra.
        val rawTemperature = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?: Int.MIN_VALUE
        if (rawTemperature == Int.MIN_VALUE) {
            return "--"
        }
        // The battery extra is reported in tenths of a degree.
        return formatTemperature(rawTemperature / 10.0f)
    }

    private fun readLongFromFirst(vararg files: File): Long? {
        // Blank or non-numeric files fall through to the next file.
        return files.firstNotNullOfOrNull(::readLong)
    }

    private fun readLong(file: File): Long? {
        return readTextOrNull(file)?.trim()?.toLongOrNull()
    }

    private fun readTextOrNull(file: File): String? {
        // The return null here exits readTextOrNull itself, because runCatching is inline.
        // Exceptions thrown while reading also end up as null.
        return runCatching {
            if (!file.exists() || !file.canRead()) {
                return null
            }
            file.readText().trim().takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    private fun readTemperatureCelsius(file: File): Float? {
        val raw = readLong(file) ?: return null
        // Thermal zones report either millidegrees or whole degrees.
        val celsius = when {
            // For example, 45000 gives 45.0 and 45 gives 45.0. A value of exactly 1000 stays
            // 1000.0 and is then rejected by the range check.
            raw > 1000L -> raw / 1000.0f
            raw > 0L -> raw.toFloat()
            else -> null
        } ?: return null
        return celsius.takeIf { it in -20.0f..140.0f }
    }

    private fun normalizeFrequencyKhz(raw: Long): Long {
        // Values that are too large for kHz are taken to be in Hz.
        return when {
            // For example, 10000001 becomes 10000 kHz, while 2841600 is kept as kHz.
            raw > 10_000_000L -> raw / 1000L
            raw > 0L -> raw
            else -> 0L
        }
    }

    private fun formatFrequencyKhz(khz: Long): String {
        if (khz <= 0L) {
            return "--"
        }
        val mhz = khz / 1000.0f
        // For example, 1500000 kHz shows as "1.50 GHz". 999999 kHz is 999.999 MHz, which rounds to
        // "1000 MHz".
        if (mhz >= 1000.0f) {
            return String.format("%.2f GHz", mhz / 1000.0f)
        }
        return String.format("%.0f MHz", mhz)
    }

    private fun formatBytes(bytes: Long): String {
        // The divisor is 1024 cubed, so 3221225472 bytes shows as "3.0 GB".
        val gib = bytes / 1073741824f
        return String.format("%.1f GB", gib)
    }

    private fun formatTemperature(celsius: Float): String {
        return String.format("%.1f℃", celsius)
    }
}
