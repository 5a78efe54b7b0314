/*
 * Defines the weather types the app can show, each with a label, a family, a current file suffix,
 * older suffixes and the times of day it supports. Companion lookups turn a file suffix or a
 * stored name back into a type, trying current values before legacy ones. They also group the
 * types available at a given time by family.
 */
package com.obvimex.box.feature.weather.data.model

enum class WeatherType(
    val displayName: String,
    val family: WeatherFamily,
    val fileSuffix: String,
    val legacyFileSuffixes: List<String>,
    val supportedTimes: Set<TimeOfDay>,
) {
    SUNNY("晴天", WeatherFamily.SKY, "sunny", listOf("owm_800"), AllTimes),
    HEAVY_SNOW("暴雪", WeatherFamily.PRECIPITATION, "snow_heavy", listOf("owm_602", "owm_622"), AllTimes),
    LIGHT_SNOW("小雪", WeatherFamily.PRECIPITATION, "snow_light", listOf("owm_600", "owm_601", "owm_611", "owm_612", "owm_613", "owm_615", "owm_616", "owm_620", "owm_621"), AllTimes),
    HEAVY_RAIN("大雨", WeatherFamily.PRECIPITATION, "rain_heavy", listOf("owm_502", "owm_503", "owm_504", "owm_511", "owm_522", "owm_531"), AllTimes),
    LIGHT_RAIN("小雨", WeatherFamily.PRECIPITATION, "rain_light", listOf("owm_300", "owm_301", "owm_302", "owm_310", "owm_311", "owm_312", "owm_313", "owm_314", "owm_321", "owm_500", "owm_501", "owm_520", "owm_521"), AllTimes),
    THUNDER_RAIN("雷雨", WeatherFamily.PRECIPITATION, "rain_thunder", listOf("thunder", "owm_200", "owm_201", "owm_202", "owm_210", "owm_211", "owm_212", "owm_221", "owm_230", "owm_231", "owm_232"), AllTimes),
    CLOUDY("多云", WeatherFamily.SKY, "cloudy", listOf("cloud", "cloudy", "owm_802"), AllTimes),
    LIGHT_CLOUD("少云", WeatherFamily.SKY, "light_cloud", listOf("owm_801"), AllTimes),
    OVERCAST("阴天", WeatherFamily.SKY, "overcast", listOf("overcast", "owm_803", "owm_804"), AllTimes),
    FOG("雾", WeatherFamily.ATMOSPHERE, "fog", listOf("foggy", "fog", "owm_701", "owm_741"), DaylightTimes),
    HAZE("霾", WeatherFamily.ATMOSPHERE, "haze", listOf("owm_711", "owm_721"), DaylightTimes),
    DUST("沙尘", WeatherFamily.ATMOSPHERE, "dust", listOf("owm_731", "owm_751", "owm_761", "owm_762", "owm_771", "owm_781"), DaylightTimes),
    ;

    fun supports(timeOfDay: TimeOfDay): Boolean = timeOfDay in supportedTimes

    /**
     * Returns this when the time is supported; otherwise FOG, HAZE and DUST fall back to OVERCAST
     * and any other type is returned unchanged.
     */
    fun resolveForTimeOfDay(timeOfDay: TimeOfDay): WeatherType = when {
        supports(timeOfDay) -> this
        this == FOG || this == HAZE || this == DUST -> OVERCAST
        else -> this
    }

    companion object {
        private val byFileSuffix = entries.associateBy { it.fileSuffix }
        /**
         * Flattens every type's legacy suffixes into one suffix-to-type map; if two types listed
         * the same suffix, toMap would keep the later one.
         */
        private val byLegacyFileSuffix = entries.flatMap { type ->
            type.legacyFileSuffixes.map { it to type }
        }.toMap()
        private val legacyStoredMapping = mapOf(
            "SUNNY" to SUNNY,
            "CLOUDY" to CLOUDY,
            "OVERCAST" to OVERCAST,
            "RAIN_LIGHT" to LIGHT_RAIN,
            "RAIN_HEAVY" to HEAVY_RAIN,
            "SNOW_LIGHT" to LIGHT_SNOW,
            "SNOW_HEAVY" to HEAVY_SNOW,
            "THUNDER" to THUNDER_RAIN,
            "FOG" to FOG,
            "CLEAR_SKY_800" to SUNNY,
            "FEW_CLOUDS_801" to LIGHT_CLOUD,
            "SCATTERED_CLOUDS_802" to CLOUDY,
            "BROKEN_CLOUDS_803" to OVERCAST,
            "OVERCAST_CLOUDS_804" to OVERCAST,
        )

        /**
         * Current suffixes are checked first, so "cloudy", which is both CLOUDY's suffix and one
         * of its legacy suffixes, resolves through byFileSuffix; unknown suffixes give null.
         */
        fun fromFileSuffix(suffix: String): WeatherType? = byFileSuffix[suffix] ?: byLegacyFileSuffix[suffix]

        fun fromStoredName(value: String?): WeatherType? {
            // Lookup order is exact enum name, then the fixed legacy table, then the keyword
            // rules; null or blank input stops here with null.
            if (value.isNullOrBlank()) return null
            return entries.firstOrNull { it.name == value }
                ?: legacyStoredMapping[value]
                ?: deriveFromLegacyStoredName(value)
        }

        fun entriesFor(timeOfDay: TimeOfDay): List<WeatherType> {
            return entries.filter { it.supports(timeOfDay) }
        }

        fun familySectionsFor(timeOfDay: TimeOfDay): List<Pair<WeatherFamily, List<WeatherType>>> {
            // Walks WeatherFamily in declaration order and drops any family with no type supported
            // at that time; each kept list stays in enum order.
            return WeatherFamily.entries.mapNotNull { family ->
                val weatherTypes = entriesFor(timeOfDay).filter { it.family == family }
                if (weatherTypes.isEmpty()) null else family to weatherTypes
            }
        }

        // Maps older, more detailed stored condition names onto the current types by keyword.
        private fun deriveFromLegacyStoredName(value: String): WeatherType? {
            return when {
                // Thunderstorm prefixes are checked before the RAIN rules, so
                // THUNDERSTORM_WITH_RAIN gives THUNDER_RAIN rather than a rain type.
                value.startsWith("THUNDERSTORM_") ||
                    value.startsWith("LIGHT_THUNDERSTORM_") ||
                    value.startsWith("HEAVY_THUNDERSTORM_") ||
                    value.startsWith("RAGGED_THUNDERSTORM_") -> THUNDER_RAIN
                value.contains("DRIZZLE") -> LIGHT_RAIN
                // Must run before the plain RAIN branch: LIGHT_RAIN_AND_SNOW yields LIGHT_SNOW.
                value.contains("RAIN") && value.contains("SNOW") -> LIGHT_SNOW
                value.contains("RAIN") -> {
                    // HEAVY_INTENSITY_RAIN contains HEAVY and gives HEAVY_RAIN, FREEZING_RAIN also
                    // counts as heavy, and MODERATE_RAIN falls to LIGHT_RAIN.
                    if (
                        value.contains("HEAVY") ||
                        value.contains("EXTREME") ||
                        value.contains("VERY_HEAVY") ||
                        value.contains("FREEZING")
                    ) {
                        HEAVY_RAIN
                    } else {
                        LIGHT_RAIN
                    }
                }
                value.contains("SNOW") || value.contains("SLEET") -> {
                    if (value.contains("HEAVY")) HEAVY_SNOW else LIGHT_SNOW
                }
                // These rules match prefixes only, so HEAVY_FOG matches none of them and returns
                // null.
                value.startsWith("MIST_") || value.startsWith("FOG_") -> FOG
                value.startsWith("SMOKE_") || value.startsWith("HAZE_") -> HAZE
                value.startsWith("SAND_") ||
                    value.startsWith("DUST_") ||
                    value.startsWith("VOLCANIC_") ||
                    value.startsWith("SQUALLS_") ||
                    value.startsWith("TORNADO_") -> DUST
                else -> null
            }
        }
    }
}
