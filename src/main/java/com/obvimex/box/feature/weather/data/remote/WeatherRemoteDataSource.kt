/*
 * Fetches current weather over Retrofit and turns the reply into a WeatherApiResult.
 * fetchCurrentWeather reads the API key, calls the service, maps the first condition entry to a
 * WeatherType and copies temperatures, place name and timezone into a WeatherSnapshot.
 * getCurrentWeather calls it, keeps only the WeatherType and logs the other outcomes. The base URL
 * is read from preferences once, when the instance is built, so a changed URL setting takes effect
 * only in a new instance.
 */
package com.obvimex.box.feature.weather.data.remote

import android.util.Log
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.openWeatherApiKey
import com.obvimex.box.feature.weather.data.model.WeatherType
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WeatherRemoteDataSource(private val preferencesManager: SharedPreferencesManager) {
    companion object {
        private const val TAG = "WeatherRemoteDataSource"
    }
    /**
     * A null URL setting falls back to the public endpoint; Retrofit rejects a base URL that does
     * not end in a slash.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(preferencesManager.getWeatherBaseUrl() ?: "https://api.openweathermap.org/data/2.5/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val weatherApiService = retrofit.create(WeatherApiService::class.java)

    /**
     * Returns null for both a missing key and a failed call, so callers cannot tell them apart;
     * use fetchCurrentWeather when the reason matters.
     */
    suspend fun getCurrentWeather(lat: Double, lon: Double): WeatherType? {
        return when (val result = fetchCurrentWeather(lat, lon)) {
            is WeatherApiResult.Success -> result.snapshot.weatherType
            WeatherApiResult.MissingApiKey -> {
                Log.w(TAG, "OpenWeather API key is missing")
                null
            }
            is WeatherApiResult.Failure -> {
                Log.e(TAG, "Error fetching weather data: ${result.message}")
                null
            }
        }
    }

    suspend fun fetchCurrentWeather(lat: Double, lon: Double): WeatherApiResult {
        // The key is read on every call, so a key saved later is used without rebuilding this
        // instance.
        val apiKey = preferencesManager.openWeatherApiKey
        // Blank covers both empty and whitespace-only keys, and no request is sent in that case.
        if (apiKey.isBlank()) {
            return WeatherApiResult.MissingApiKey
        }

        // Any exception thrown by the request or the mapping becomes a Failure instead of reaching
        // the caller.
        return try {
            val response = weatherApiService.getCurrentWeather(lat, lon, apiKey)
            val weatherType = mapWeatherToWeatherType(response)
            // An empty condition list leaves main and description as empty strings while the type
            // falls back to SUNNY.
            val primaryWeather = response.weather.firstOrNull()

            WeatherApiResult.Success(
                WeatherSnapshot(
                    weatherType = weatherType,
                    weatherMain = primaryWeather?.main.orEmpty(),
                    weatherDescription = primaryWeather?.description.orEmpty(),
                    temperatureC = response.main.temp,
                    feelsLikeC = response.main.feels_like,
                    locationName = response.name.orEmpty(),
                    timezoneOffsetSeconds = response.timezone,
                ),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching weather data", e)
            WeatherApiResult.Failure(extractErrorMessage(e))
        }
    }

    // Maps OpenWeather condition codes first, then falls back to the condition group name.
    private fun mapWeatherToWeatherType(response: WeatherResponse): WeatherType {
        // No condition entry at all maps to SUNNY.
        val primaryWeather = response.weather.firstOrNull() ?: return WeatherType.SUNNY
        val id = primaryWeather.id
        val main = primaryWeather.main.lowercase()

        // Code checks come first: id 502 gives HEAVY_RAIN and id 801 gives LIGHT_CLOUD without the
        // group name being read.
        return when {
            id in 200..232 -> WeatherType.THUNDER_RAIN
            id in 300..321 -> WeatherType.LIGHT_RAIN
            id in 500..501 || id in 520..521 -> WeatherType.LIGHT_RAIN
            id in 502..504 || id == 511 || id == 522 || id == 531 -> WeatherType.HEAVY_RAIN
            id in 600..601 || id in 611..621 -> WeatherType.LIGHT_SNOW
            id == 602 || id == 622 -> WeatherType.HEAVY_SNOW
            id == 701 || id == 741 -> WeatherType.FOG
            id == 711 || id == 721 -> WeatherType.HAZE
            id == 731 || id == 751 || id == 761 || id == 762 || id == 771 || id == 781 -> WeatherType.DUST
            id == 800 -> WeatherType.SUNNY
            id == 801 -> WeatherType.LIGHT_CLOUD
            id == 802 || id == 803 -> WeatherType.CLOUDY
            id == 804 -> WeatherType.OVERCAST
            // Reached only for ids outside every listed code; the group name is matched by
            // substring, and anything unmatched ends as OVERCAST.
            main.contains("thunderstorm") -> WeatherType.THUNDER_RAIN
            main.contains("drizzle") -> WeatherType.LIGHT_RAIN
            main.contains("rain") -> WeatherType.LIGHT_RAIN
            main.contains("snow") -> WeatherType.LIGHT_SNOW
            main.contains("clear") -> WeatherType.SUNNY
            main.contains("cloud") -> WeatherType.CLOUDY
            else -> WeatherType.OVERCAST
        }
    }

    private fun extractErrorMessage(error: Exception): String {
        if (error is HttpException) {
            // Code 404 with status text "Not Found" gives "HTTP 404 Not Found"; blank status text
            // gives just "HTTP 404".
            val statusMessage = error.message().takeIf { it.isNotBlank() }.orEmpty()
            return "HTTP ${error.code()}${if (statusMessage.isBlank()) "" else " $statusMessage"}"
        }

        // Other errors use their localized message, or a fixed text when it is null.
        return error.localizedMessage ?: "Unknown error"
    }
}
