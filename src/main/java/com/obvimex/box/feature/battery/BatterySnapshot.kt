/*
 * Holds one battery reading with its sample time and derives display strings from it; a negative
 * level shows "--%" and a missing voltage shows "--V".
 */
package com.obvimex.box.feature.battery

data class BatterySnapshot(
    val levelPercent: Int,
    val status: String,
    val voltageVolts: Float?,
    val currentMilliamps: Float?,
    val powerWatts: Float?,
    val sampledAtMillis: Long = System.currentTimeMillis()
) {
    val levelText: String
        get() = if (levelPercent >= 0) "$levelPercent%" else "--%"

    val voltageText: String
        get() = voltageVolts?.let { String.format("%.2fV", it) } ?: "--V"

    val currentText: String
        get() = currentMilliamps.formatSigned("mA", threshold = 0.5f)

    val powerText: String
        get() = powerWatts.formatSigned("W", threshold = 0.01f)
}
