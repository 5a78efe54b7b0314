/*
 * Holds one sample of device details and turns it into labelled field lists for display and
 * sharing. coreFields and hardwareFields give the detailed set, and toShareText joins them in that
 * order. panelValues gives a shorter set, with each value passed through shortPanelValue. Each
 * component's vendor becomes a field value and its evidence text becomes the subtitle.
 */
package com.obvimex.box.feature.deviceinfo

/**
 * sampledAtMillis defaults to the construction time and counts in the data class equals, so two
 * snapshots with identical readings taken at different moments are unequal.
 */
data class IcyDeviceInfoSnapshot(
    val deviceName: String,
    val manufacturer: String,
    val brand: String,
    val model: String,
    val deviceCodeName: String,
    val systemVersion: String,
    val androidVersion: String,
    val securityPatch: String,
    val processor: String,
    val board: String,
    val memory: String,
    val storage: String,
    val displaySpec: String,
    val cameraSummary: String,
    val sensorVendorSummary: String,
    val screenPanel: IcyDeviceComponentInfo,
    val touchPanel: IcyDeviceComponentInfo,
    val battery: IcyDeviceComponentInfo,
    val storageChip: IcyDeviceComponentInfo,
    val sampledAtMillis: Long = System.currentTimeMillis(),
) {
    fun coreFields(): List<IcyDeviceInfoField> = listOf(
        IcyDeviceInfoField("设备名称", deviceName),
        IcyDeviceInfoField(
            title = "品牌 / 厂商",
            value = listOf(brand, manufacturer).distinctNonBlank().joinToString(" / ").ifBlank { "--" },
        ),
        IcyDeviceInfoField(
            title = "机型",
            value = model,
            subtitle = "代号：$deviceCodeName",
        ),
        IcyDeviceInfoField(
            title = "系统版本",
            value = systemVersion,
            subtitle = "Android $androidVersion · 安全补丁 $securityPatch",
        ),
        IcyDeviceInfoField(
            title = "处理器",
            value = processor,
            subtitle = "主板：$board",
        ),
        IcyDeviceInfoField("内存 / 存储", "$memory / $storage"),
    )

    fun hardwareFields(): List<IcyDeviceInfoField> = listOf(
        IcyDeviceInfoField("屏幕规格", displaySpec),
        IcyDeviceInfoField("摄像头", cameraSummary),
        IcyDeviceInfoField("传感器厂商", sensorVendorSummary),
        componentField("屏幕厂商", screenPanel),
        componentField("触控厂商", touchPanel),
        componentField("电池厂商", battery),
        componentField("存储芯片", storageChip),
    )

    fun panelValues(): List<IcyDeviceInfoField> = listOf(
        IcyDeviceInfoField("机型", model.shortPanelValue()),
        IcyDeviceInfoField("芯片", processor.shortPanelValue()),
        IcyDeviceInfoField("内存", memory.shortPanelValue()),
        IcyDeviceInfoField("存储", storage.shortPanelValue()),
        IcyDeviceInfoField("屏幕", screenPanel.vendor.shortPanelValue()),
        IcyDeviceInfoField("电池", battery.vendor.shortPanelValue()),
    )

    /**
     * The output is a header line, then one "title：value" line per field; the final trim drops the
     * newline left by the last appendLine.
     */
    fun toShareText(): String {
        return buildString {
            appendLine("冰云设备信息")
            (coreFields() + hardwareFields()).forEach { field ->
                appendLine("${field.title}：${field.value}")
                // Each coreFields subtitle contains literal text, such as the code-name prefix, so
                // it is never blank and is always printed; only component evidence text can be
                // skipped here.
                field.subtitle?.takeIf { it.isNotBlank() }?.let { subtitle ->
                    appendLine("  $subtitle")
                }
            }
        }.trim()
    }

    private fun componentField(
        title: String,
        info: IcyDeviceComponentInfo,
    ): IcyDeviceInfoField {
        return IcyDeviceInfoField(
            title = title,
            value = info.vendor,
            subtitle = info.evidenceText,
        )
    }
}
