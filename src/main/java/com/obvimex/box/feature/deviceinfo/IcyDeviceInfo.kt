/*
 * Builds a one-shot hardware and software snapshot for display from Build fields, the detected
 * panel info, system services and system properties read by reflection. readSnapshot calls one
 * reader per field, and each reader catches its own failures and falls back to "--" instead of
 * throwing. The screen, touch, battery and storage-chip vendors share one pipeline. Candidate
 * strings are gathered from properties, fixed files and bounded directory walks. resolveComponent
 * then compacts and de-duplicates them, matches them against ordered token rules and picks one
 * candidate as evidence. Nothing is cached, so each call re-reads files and services.
 */
package com.obvimex.box.feature.deviceinfo

import android.app.ActivityManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.Display
import com.obvimex.box.core.device.DevicePanelInfoResolver
import java.io.File
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Values longer than maxLength are cut to maxLength - 1 characters plus an ellipsis, so the result
 * never exceeds maxLength; a 15-character value with the default 12 keeps 11 characters and then
 * the ellipsis. Blank input becomes "--".
 */
internal fun String.shortPanelValue(maxLength: Int = 12): String {
    val trimmed = trim().ifBlank { "--" }
    return if (trimmed.length <= maxLength) trimmed else trimmed.take(maxLength - 1) + "…"
}

/**
 * Null, empty and whitespace-only values all become "--"; other values are trimmed.
 */
internal fun String?.cleanDash(): String {
    return this?.trim()?.takeIf { it.isNotBlank() } ?: "--"
}

/**
 * Trims, drops null or blank entries and removes case-insensitive duplicates, keeping the first
 * spelling; [" abc", null, "ABC", "xyz"] gives [abc, xyz].
 */
internal fun List<String?>.distinctNonBlank(): List<String> {
    return this
        .mapNotNull { value -> value?.trim()?.takeIf { it.isNotBlank() } }
        .distinctBy { it.lowercase(Locale.US) }
}

object IcyDeviceInfo {

    /**
     * Each field is read independently. A field with no usable source becomes "--", or a
     * placeholder vendor label for components.
     */
    fun readSnapshot(context: Context): IcyDeviceInfoSnapshot {
        val appContext = context.applicationContext
        val panelInfo = DevicePanelInfoResolver.resolveDetected(appContext)
        return IcyDeviceInfoSnapshot(
            deviceName = panelInfo.deviceName.cleanDash(),
            manufacturer = Build.MANUFACTURER.cleanDash(),
            brand = Build.BRAND.cleanDash(),
            model = panelInfo.model.cleanDash(),
            deviceCodeName = listOf(Build.DEVICE, Build.PRODUCT).distinctNonBlank().joinToString(" / ").ifBlank { "--" },
            systemVersion = panelInfo.systemVersion.cleanDash(),
            androidVersion = panelInfo.androidVersion.cleanDash(),
            securityPatch = Build.VERSION.SECURITY_PATCH.cleanDash(),
            processor = resolveProcessor(panelInfo.processor),
            board = listOfNotNull(
                systemProperty("ro.board.platform"),
                Build.BOARD,
                Build.HARDWARE
            ).distinctNonBlank().joinToString(" / ").ifBlank { "--" },
            memory = readRamSummary(appContext),
            storage = readStorageSummary(),
            displaySpec = readDisplaySpec(appContext),
            cameraSummary = readCameraSummary(appContext),
            sensorVendorSummary = readSensorVendorSummary(appContext),
            screenPanel = resolveScreenPanel(),
            touchPanel = resolveTouchPanel(),
            battery = resolveBattery(),
            storageChip = resolveStorageChip()
        )
    }

    /**
     * The vendor is the first non-blank value from the manufacturer property and
     * Build.SOC_MANUFACTURER. The model is the first non-blank value from the detected name,
     * Build.SOC_MODEL, two properties and Build.HARDWARE. runCatching covers Build.SOC_* fields on
     * API levels below 31, where they do not exist.
     */
    private fun resolveProcessor(detectedProcessor: String?): String {
        val socManufacturer = runCatching { Build.SOC_MANUFACTURER }.getOrNull()
        val vendor = listOfNotNull(systemProperty("ro.soc.manufacturer"), socManufacturer)
            .distinctNonBlank()
            .firstOrNull()
        val model = listOfNotNull(
            detectedProcessor,
            runCatching { Build.SOC_MODEL }.getOrNull(),
            systemProperty("ro.soc.model"),
            systemProperty("ro.board.platform"),
            Build.HARDWARE
        ).distinctNonBlank().firstOrNull()

        // Passing vendor and model through distinctNonBlank drops a vendor equal to the model
        // ignoring case, so it is not printed twice. Vendor "X" with model "Y1" gives "X Y1", and
        // both missing gives "--".
        val rawText = listOfNotNull(vendor, model.orEmpty())
            .distinctNonBlank()
            .joinToString(" ")
        return rawText.ifBlank { "--" }
    }

    private fun readRamSummary(context: Context): String {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return "--"
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // A non-positive total is reported as "--" instead of being rounded up to 1GB.
        if (memoryInfo.totalMem <= 0L) return "--"
        return formatCapacityGb(
            bytes = memoryInfo.totalMem,
            commonCapacitiesGb = listOf(2L, 3L, 4L, 6L, 8L, 12L, 16L, 18L, 24L, 32L)
        )
    }

    private fun readStorageSummary(): String {
        // StatFs can throw for the data path; that failure and a non-positive size both give "--".
        val totalBytes = runCatching {
            StatFs(Environment.getDataDirectory().absolutePath).totalBytes
        }.getOrNull() ?: return "--"
        if (totalBytes <= 0L) return "--"
        return formatCapacityGb(
            bytes = totalBytes,
            commonCapacitiesGb = listOf(32L, 64L, 128L, 256L, 512L, 1024L, 2048L)
        )
    }

    private fun readDisplaySpec(context: Context): String {
        val metrics = DisplayMetrics()
        val display = (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.getDisplay(Display.DEFAULT_DISPLAY)
        // getRealMetrics reports the full display size, while the resources metrics used as a
        // fallback can exclude system decoration areas.
        if (display != null) {
            @Suppress("DEPRECATION")
            display.getRealMetrics(metrics)
        } else {
            // The elvis return inside the argument exits readDisplaySpec with "--" when resources
            // give no metrics.
            metrics.setTo(context.resources.displayMetrics ?: return "--")
        }
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        if (width <= 0 || height <= 0) return "--"
        // Sides are ordered so the text does not depend on rotation: a portrait 1080×2400 reading
        // prints as 2400×1080.
        val shortSide = minOf(width, height)
        val longSide = maxOf(width, height)
        return "${longSide}×${shortSide} · ${metrics.densityDpi} dpi"
    }

    private fun readCameraSummary(context: Context): String {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            ?: return "--"
        // Any exception from the camera service, whether listing ids or reading characteristics,
        // turns the whole summary into "--".
        return runCatching {
            var back = 0
            var front = 0
            var external = 0
            cameraManager.cameraIdList.forEach { id ->
                val characteristics = cameraManager.getCameraCharacteristics(id)
                // Null or any other lens-facing value is ignored, so such cameras are left out of
                // the counts.
                when (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_BACK -> back++
                    CameraCharacteristics.LENS_FACING_FRONT -> front++
                    CameraCharacteristics.LENS_FACING_EXTERNAL -> external++
                }
            }
            // Three back cameras and one front camera give the back and front parts joined by " /
            // "; with no counted camera the result is "--".
            buildList {
                if (back > 0) add("后置 $back")
                if (front > 0) add("前置 $front")
                if (external > 0) add("外接 $external")
            }.joinToString(" / ").ifBlank { "--" }
        }.getOrDefault("--")
    }

    private fun readSensorVendorSummary(context: Context): String {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            ?: return "--"
        // A failing sensor query is treated like an empty list.
        val sensors = runCatching { sensorManager.getSensorList(Sensor.TYPE_ALL) }.getOrDefault(emptyList())
        if (sensors.isEmpty()) return "--"
        val vendors = sensors
            .mapNotNull { it.vendor?.trim()?.takeIf { value -> value.isNotBlank() } }
            .filterNot { it.equals("AOSP", ignoreCase = true) }
        val vendorText = vendors
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(3)
            .joinToString(" / ") { it.key }
        // When every vendor was blank or excluded, only the sensor total is shown.
        return if (vendorText.isBlank()) "${sensors.size} 个传感器" else "$vendorText · ${sensors.size} 个"
    }

    /**
     * Candidates are gathered in a fixed order: properties, then known files, then directory
     * walks. That order decides which matching candidate becomes the evidence.
     */
    private fun resolveScreenPanel(): IcyDeviceComponentInfo {
        val rawCandidates = mutableListOf<RawCandidate>()
        addSystemProperties(
            rawCandidates,
            "ro.vendor.display.panel",
            "ro.display.panel",
            "vendor.display.panel",
            "ro.boot.display_panel",
            "ro.boot.lcd",
            "ro.boot.panel",
            "ro.hardware.lcd"
        )
        addFiles(
            rawCandidates,
            "/proc/devinfo/lcd",
            "/proc/devinfo/lcm",
            "/proc/devinfo/display",
            "/proc/devinfo/panel",
            "/sys/class/graphics/fb0/msm_fb_panel_info",
            "/sys/class/graphics/fb0/panel_info",
            "/sys/devices/virtual/graphics/fb0/msm_fb_panel_info",
            "/sys/class/lcd/panel/lcd_type",
            "/sys/class/lcd/panel/device/lcd_type",
            "/sys/class/backlight/panel0-backlight/device/panel_name",
            "/sys/class/drm/card0-DSI-1/panel_name",
            "/sys/class/drm/card1-DSI-1/panel_name"
        )
        // A walk can re-read a file already listed above; resolveComponent drops such repeats
        // because source path and text both match.
        addDirectoryCandidates(
            rawCandidates,
            path = "/proc/devinfo",
            maxDepth = 1,
            fileNameHints = listOf("lcd", "lcm", "panel", "display"),
            maxFiles = 12
        )
        addDirectoryCandidates(
            rawCandidates,
            path = "/sys/class/drm",
            maxDepth = 2,
            fileNameHints = listOf("panel", "lcd", "name", "manufacturer", "vendor"),
            maxFiles = 32
        )
        addDirectoryCandidates(
            rawCandidates,
            path = "/sys/class/lcd",
            maxDepth = 3,
            fileNameHints = listOf("lcd", "panel", "type", "name", "vendor"),
            maxFiles = 24
        )
        addDirectoryCandidates(
            rawCandidates,
            path = "/sys/class/backlight",
            maxDepth = 3,
            fileNameHints = listOf("panel", "lcd", "name", "vendor"),
            maxFiles = 24
        )

        return resolveComponent(rawCandidates, screenVendorRules)
    }

    private fun resolveTouchPanel(): IcyDeviceComponentInfo {
        val rawCandidates = mutableListOf<RawCandidate>()
        addSystemProperties(
            rawCandidates,
            "ro.boot.touchpanel",
            "persist.vendor.touchpanel",
            "ro.vendor.touchpanel"
        )
        addFiles(
            rawCandidates,
            "/proc/touchpanel/tp_info",
            "/proc/touchpanel/manufacture",
            "/proc/touchpanel/vendor",
            "/proc/touchscreen/tp_info",
            "/proc/touchscreen/vendor",
            "/sys/class/touch/touch_dev/tp_info",
            "/sys/class/touchscreen/touchscreen_dev/vendor"
        )
        addDirectoryCandidates(
            rawCandidates,
            path = "/proc/touchpanel",
            maxDepth = 2,
            fileNameHints = listOf("info", "vendor", "manufacture", "name"),
            maxFiles = 12
        )
        addDirectoryCandidates(
            rawCandidates,
            path = "/proc/touchscreen",
            maxDepth = 2,
            fileNameHints = listOf("info", "vendor", "manufacture", "name"),
            maxFiles = 12
        )
        // Files under the input class are not narrowed to touch devices here; only the vendor
        // tokens decide whether any of their text counts.
        addDirectoryCandidates(
            rawCandidates,
            path = "/sys/class/input",
            maxDepth = 2,
            fileNameHints = listOf("name", "vendor", "manufacturer", "uevent"),
            maxFiles = 48
        )

        return resolveComponent(rawCandidates, touchVendorRules)
    }

    private fun resolveBattery(): IcyDeviceComponentInfo {
        val rawCandidates = mutableListOf<RawCandidate>()
        addSystemProperties(
            rawCandidates,
            "ro.vendor.battery.manufacturer",
            "persist.vendor.battery.manufacturer"
        )
        addFiles(
            rawCandidates,
            "/sys/class/power_supply/battery/manufacturer",
            "/sys/class/power_supply/battery/device/manufacturer",
            "/sys/class/power_supply/battery/model_name",
            "/sys/class/power_supply/battery/uevent",
            "/sys/class/power_supply/bms/uevent"
        )
        addDirectoryCandidates(
            rawCandidates,
            path = "/sys/class/power_supply/battery",
            maxDepth = 2,
            fileNameHints = listOf("manufacturer", "model", "vendor", "uevent"),
            maxFiles = 16
        )

        return resolveComponent(rawCandidates, batteryVendorRules)
    }

    private fun resolveStorageChip(): IcyDeviceComponentInfo {
        val rawCandidates = mutableListOf<RawCandidate>()
        // Covers the sda and mmcblk0 block devices; a device lacking either one simply contributes
        // no candidates from it.
        addFiles(
            rawCandidates,
            "/sys/block/sda/device/vendor",
            "/sys/block/sda/device/model",
            "/sys/block/sda/device/rev",
            "/sys/block/sda/device/uevent",
            "/sys/block/mmcblk0/device/name",
            "/sys/block/mmcblk0/device/manfid",
            "/sys/block/mmcblk0/device/oemid",
            "/sys/block/mmcblk0/device/cid",
            "/proc/scsi/scsi"
        )
        addDirectoryCandidates(
            rawCandidates,
            path = "/sys/block/sda/device",
            maxDepth = 1,
            fileNameHints = listOf("vendor", "model", "name", "uevent"),
            maxFiles = 12
        )
        addDirectoryCandidates(
            rawCandidates,
            path = "/sys/block/mmcblk0/device",
            maxDepth = 1,
            fileNameHints = listOf("name", "manfid", "oemid", "cid"),
            maxFiles = 12
        )

        return resolveComponent(rawCandidates, storageVendorRules)
    }

    private fun resolveComponent(
        rawCandidates: List<RawCandidate>,
        rules: List<VendorRule>
    ): IcyDeviceComponentInfo {
        // Each raw text is compacted and dropped if nothing is left, then exact repeats of source
        // plus text are removed.
        val candidates = rawCandidates
            .mapNotNull { candidate ->
                val raw = candidate.raw.compactEvidence() ?: return@mapNotNull null
                candidate.copy(raw = raw)
            }
            .distinctBy { "${it.source}${it.raw}" }

        // The vendor is detected over all candidates joined together, so tokens from different
        // files count at once. Rule order, not where a match occurs, decides between vendors.
        val vendor = detectVendor(candidates.map { it.raw }, rules)
        // Evidence is the first candidate that alone matches the same vendor. When no vendor was
        // found, or no single candidate matches alone because a token spans the join, the first
        // candidate is used.
        val evidence = candidates.firstOrNull { candidate ->
            vendor != null && detectVendor(listOf(candidate.raw), rules) == vendor
        } ?: candidates.firstOrNull()

        return IcyDeviceComponentInfo(
            vendor = vendor ?: if (candidates.isEmpty()) "未公开" else "未识别",
            evidence = evidence?.raw,
            source = evidence?.source
        )
    }

    private fun detectVendor(values: List<String>, rules: List<VendorRule>): String? {
        // Matching is case-insensitive substring search, so the token "abc" matches
        // "panel_ABC_v2".
        val haystack = values.joinToString(" ").lowercase(Locale.US)
        if (haystack.isBlank()) return null
        // The first rule in list order with any matching token wins, so text with tokens of two
        // rules resolves to the earlier rule.
        return rules.firstOrNull { rule ->
            rule.tokens.any { token -> haystack.contains(token.lowercase(Locale.US)) }
        }?.label
    }

    private fun addSystemProperties(
        target: MutableList<RawCandidate>,
        vararg keys: String
    ) {
        // Only present, non-blank properties become candidates, labelled with their key as the
        // source.
        keys.forEach { key ->
            systemProperty(key)?.let { value ->
                target += RawCandidate("属性 $key", value)
            }
        }
    }

    private fun addFiles(
        target: MutableList<RawCandidate>,
        vararg paths: String
    ) {
        paths.forEach { path ->
            readTextOrNull(File(path))?.let { value ->
                target += RawCandidate(path, value)
            }
        }
    }

    private fun addDirectoryCandidates(
        target: MutableList<RawCandidate>,
        path: String,
        maxDepth: Int,
        fileNameHints: List<String>,
        maxFiles: Int
    ) {
        val root = File(path)
        // A missing directory is skipped; an exception thrown during the walk stops it but keeps
        // the candidates already added.
        if (!root.exists() || !root.isDirectory) return
        val normalizedHints = fileNameHints.map { it.lowercase(Locale.US) }
        runCatching {
            root.walkTopDown()
                .maxDepth(maxDepth)
                .filter { it.isFile }
                .filter { file ->
                    val name = file.name.lowercase(Locale.US)
                    // Hints match anywhere in the lower-cased file name. maxFiles counts matching
                    // files, including those that later read as unreadable or blank.
                    normalizedHints.any { name.contains(it) }
                }
                .take(maxFiles)
                .forEach { file ->
                    readTextOrNull(file)?.let { value ->
                        target += RawCandidate(file.absolutePath, value)
                    }
                }
        }
    }

    private fun readTextOrNull(file: File): String? {
        return runCatching {
            // runCatching is inline, so this return exits readTextOrNull itself with null.
            if (!file.exists() || !file.canRead()) return null
            file.readText()
                .replace('\u0000', ' ')
                .trim()
                .take(2048)
                .takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    private fun String.compactEvidence(): String? {
        // Keeps the first five non-blank lines joined by " · ", collapses runs of whitespace and
        // caps the result at 220 characters; "A\n\n  B  C" becomes "A · B C".
        return lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .take(5)
            .joinToString(" · ")
            .replace(Regex("\\s+"), " ")
            .take(220)
            .takeIf { it.isNotBlank() }
    }

    private fun formatCapacityGb(bytes: Long, commonCapacitiesGb: List<Long>): String {
        // Sizes are in binary gigabytes, and the result snaps to the nearest listed size when
        // within 22% of it. 7.6 of RAM is 0.4 from 8, under 8 × 0.22 = 1.76, so it prints 8GB. 5.0
        // is 1 from both 4 and 6; the first of these, 4, allows only 0.88, so it prints 5GB.
        val rawGb = bytes / (1024.0 * 1024.0 * 1024.0)
        val nearest = commonCapacitiesGb.minByOrNull { kotlin.math.abs(it - rawGb) }
        val value = if (nearest != null && kotlin.math.abs(nearest - rawGb) <= nearest * 0.22) {
            nearest
        } else {
            // Values below one half round to 0, so the coercion keeps the result at least 1GB.
            rawGb.roundToLong().coerceAtLeast(1L)
        }
        return "${value}GB"
    }

    private fun systemProperty(key: String): String? {
        return runCatching {
            // SystemProperties is reached by reflection; any failure yields null, as does a blank
            // value.
            val systemProperties = Class.forName("android.os.SystemProperties")
            val get = systemProperties.getMethod("get", String::class.java)
            get.invoke(null, key) as? String
        }.getOrNull()?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * source is the property label or file path shown as the evidence origin; raw is the text read
     * from it.
     */
    private data class RawCandidate(
        val source: String,
        val raw: String
    )

    private data class VendorRule(
        val label: String,
        val tokens: List<String>
    ) {
        /**
         * Lets rule tables list their tokens as plain arguments.
         */
        constructor(label: String, vararg tokens: String) : this(label, tokens.toList())
    }

    /**
     * Each label is the vendor text shown when one of its tokens appears anywhere in the candidate
     * text.
     */
    private val screenVendorRules = listOf(
        VendorRule("三星", "samsung", "ss_dsi", "s6e", "ea80", "ams", "sdc"),
        VendorRule("京东方", "boe", "京东方"),
        VendorRule("天马", "tianma", "天马"),
        VendorRule("华星光电", "csot", "tcl", "华星"),
        VendorRule("维信诺", "visionox", "vxn", "维信诺"),
        VendorRule("LG Display", "lg display", "lgd", "lg_display"),
        VendorRule("JDI", "jdi", "japan display"),
        VendorRule("夏普", "sharp", "夏普"),
        VendorRule("群创", "innolux", "群创"),
        VendorRule("友达光电", "auo", "友达"),
        VendorRule("信利", "truly", "信利"),
        VendorRule("惠科", "hkc", "惠科"),
        VendorRule("Everdisplay", "everdisplay", "edp", "和辉")
    )

    private val touchVendorRules = listOf(
        VendorRule("汇顶", "goodix", "gt9", "gt1x", "汇顶"),
        VendorRule("Synaptics", "synaptics", "syna"),
        VendorRule("FocalTech", "focaltech", "fts", "ftm", "敦泰"),
        VendorRule("Novatek", "novatek", "nt36", "nt_"),
        VendorRule("Parade", "parade", "pt_"),
        VendorRule("Atmel", "atmel", "maxtouch"),
        VendorRule("Cypress", "cypress", "cyttsp"),
        VendorRule("Ilitek", "ilitek", "ili"),
        VendorRule("Silead", "silead"),
        VendorRule("Himax", "himax", "hx"),
        VendorRule("Melfas", "melfas")
    )

    private val batteryVendorRules = listOf(
        VendorRule("ATL 新能源", "atl", "新能源"),
        VendorRule("欣旺达", "sunwoda", "欣旺达"),
        VendorRule("德赛", "desay", "德赛"),
        VendorRule("比亚迪", "byd", "比亚迪"),
        VendorRule("力神", "lishen", "力神"),
        VendorRule("珠海冠宇", "cosmx", "冠宇"),
        VendorRule("飞毛腿", "scud", "飞毛腿"),
        VendorRule("三星 SDI", "samsung sdi", "sdi"),
        VendorRule("LG Energy", "lg", "lges"),
        VendorRule("Murata", "murata", "sony")
    )

    private val storageVendorRules = listOf(
        VendorRule("三星", "samsung"),
        VendorRule("SK hynix", "skhynix", "hynix"),
        VendorRule("Kioxia / Toshiba", "kioxia", "toshiba"),
        VendorRule("Micron", "micron"),
        VendorRule("SanDisk / WD", "sandisk", "western digital", "wdc"),
        VendorRule("Kingston", "kingston"),
        VendorRule("YMTC", "ymtc", "长江存储"),
        VendorRule("Foresee", "foresee", "江波龙")
    )
}
