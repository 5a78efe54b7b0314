/*
 * Formats a nullable reading with two decimals, showing a sign only beyond the threshold; for
 * example, 0.003 with threshold 0.01 gives "0.00W".
 */
package com.obvimex.box.feature.battery

internal fun Float?.formatSigned(unit: String, threshold: Float): String {
    if (this == null) return "--$unit"
    val prefix = when {
        this > threshold -> "+"
        this < -threshold -> "-"
        else -> ""
    }
    return "$prefix${"%.2f".format(kotlin.math.abs(this))}$unit"
}
