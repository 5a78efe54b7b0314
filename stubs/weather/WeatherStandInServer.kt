// Stand-in for the OpenWeather current-weather server that WeatherRemoteDataSource talks to (the
// real one cannot be reached here). A plain JDK HttpServer on 127.0.0.1 with an ephemeral port: it
// answers GET weather?lat=&lon=&appid=&units= from the API keys and the places with their weather
// that a run gives it, in OpenWeather's response shape. A key it was not given gets 401, a point
// farther than 0.5° from every given place gets 404, and temperatures come back in the requested
// units (metric, imperial, or Kelvin when units is absent), as the real server does.
package stubs.weather

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.obvimex.box.core.common.SharedPreferencesManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

class WeatherStandInServer {
    /**
     * The weather at one place, temperatures in °C. conditionId, main and description follow
     * OpenWeather's condition table (e.g. 500 "Rain" "light rain", 800 "Clear" "clear sky").
     */
    data class Place(
        val lat: Double,
        val lon: Double,
        val name: String,
        val conditionId: Int,
        val main: String,
        val description: String,
        val temperatureC: Double,
        val feelsLikeC: Double,
        val timezoneSeconds: Int = 0,
    )

    private val gson = Gson()
    private val apiKeys = ConcurrentHashMap.newKeySet<String>()
    private val places = CopyOnWriteArrayList<Place>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** http://127.0.0.1:<port>/ once started; the value for the weather_base_url setting. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): WeatherStandInServer {
        server.createContext("/") { exchange ->
            val (status, body) = runCatching { handle(exchange) }
                .getOrElse { 500 to mapOf("cod" to 500, "message" to (it.message ?: "internal error")) }
            val bytes = gson.toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    fun addApiKey(key: String): WeatherStandInServer = apply { apiKeys += key }

    fun putPlace(place: Place): WeatherStandInServer = apply {
        places.removeAll { it.lat == place.lat && it.lon == place.lon }
        places += place
    }

    private fun handle(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path.trimEnd('/')
        if (exchange.requestMethod != "GET" || !path.endsWith("/weather")) {
            return 404 to mapOf("cod" to "404", "message" to "Internal error")
        }
        val query = parseQuery(exchange.requestURI.rawQuery)
        val key = query["appid"]
        if (key.isNullOrBlank() || key !in apiKeys) {
            return 401 to mapOf(
                "cod" to 401,
                "message" to "Invalid API key.",
            )
        }
        val lat = query["lat"]?.toDoubleOrNull()
        val lon = query["lon"]?.toDoubleOrNull()
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            return 400 to mapOf("cod" to "400", "message" to "wrong latitude or longitude")
        }
        val place = places
            .filter { abs(it.lat - lat) <= 0.5 && abs(it.lon - lon) <= 0.5 }
            .minByOrNull { abs(it.lat - lat) + abs(it.lon - lon) }
            ?: return 404 to mapOf("cod" to "404", "message" to "city not found")
        val toUnits: (Double) -> Double = when (query["units"]) {
            "metric" -> { c -> c }
            "imperial" -> { c -> c * 9 / 5 + 32 }
            else -> { c -> c + 273.15 }
        }
        return 200 to mapOf(
            "coord" to mapOf("lon" to lon, "lat" to lat),
            "weather" to listOf(
                mapOf(
                    "id" to place.conditionId,
                    "main" to place.main,
                    "description" to place.description,
                    "icon" to iconFor(place.conditionId),
                ),
            ),
            "main" to mapOf(
                "temp" to toUnits(place.temperatureC),
                "feels_like" to toUnits(place.feelsLikeC),
                "temp_min" to toUnits(place.temperatureC),
                "temp_max" to toUnits(place.temperatureC),
                "pressure" to 1013,
                "humidity" to 60,
            ),
            "name" to place.name,
            "timezone" to place.timezoneSeconds,
            "cod" to 200,
        )
    }

    // OpenWeather's icon codes by condition group; the day/night suffix is always "d" here.
    private fun iconFor(conditionId: Int): String = when (conditionId) {
        in 200..299 -> "11d"
        in 300..399 -> "09d"
        in 500..504 -> "10d"
        in 505..599 -> "09d"
        in 600..699 -> "13d"
        in 700..799 -> "50d"
        800 -> "01d"
        801 -> "02d"
        802 -> "03d"
        else -> "04d"
    }

    private fun parseQuery(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    companion object {
        /**
         * For the start command (StartApp): starts a stand-in that accepts apiKey and knows the given
         * places, points the app's weather_base_url setting at it, and saves apiKey as the app's
         * OpenWeather key, as a user would on the weather page.
         */
        fun startForApp(context: Context, apiKey: String, vararg knownPlaces: Place): WeatherStandInServer {
            val server = WeatherStandInServer().start().addApiKey(apiKey)
            knownPlaces.forEach { server.putPlace(it) }
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("weather_base_url", server.baseUrl)
                .commit()
            SharedPreferencesManager(context).setOpenWeatherApiKey(apiKey)
            return server
        }
    }
}
