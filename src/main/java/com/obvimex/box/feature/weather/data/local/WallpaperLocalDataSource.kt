/*
 * Finds, lists, imports and deletes weather wallpaper videos kept as mp4 files in a weather_videos
 * folder under the app's internal files directory. Every public method first calls
 * prepareVideoDirectory. That call creates the folder and, once per instance, renames files with
 * old time prefixes to the current ones, so lookups see the new names. A lookup for a time and
 * weather tries the exact file name, then any legacy-suffix file for that weather, then the single
 * distinct video set up for that time of day, and otherwise returns null. The slot listing builds
 * one entry per time and weather pair and marks when the video it shows is a legacy fallback.
 */
package com.obvimex.box.feature.weather.data.local

import android.content.Context
import android.net.Uri
import com.obvimex.box.core.media.LocalMediaImporter
import com.obvimex.box.feature.weather.data.model.TimeOfDay
import com.obvimex.box.feature.weather.data.model.TimeWeatherCondition
import com.obvimex.box.feature.weather.data.model.WallpaperItem
import com.obvimex.box.feature.weather.data.model.WeatherType
import com.obvimex.box.feature.weather.data.model.WeatherVideoSlot
import java.io.File

class WallpaperLocalDataSource(
    private val context: Context
) {
    /**
     * Set only after a migration pass finishes, so every new instance runs migration once more.
     */
    private var legacyMigrationCompleted = false

    /**
     * Lazy, so context.filesDir is read only on first use.
     */
    private val videoDirectory: File by lazy {
        File(context.filesDir, "weather_videos")
    }

    // ==================== 视频文件操作 ====================

    fun getWallpaperByTimeAndWeather(
        timeOfDay: TimeOfDay,
        weatherType: WeatherType
    ): WallpaperItem? {
        prepareVideoDirectory()
        // The returned item carries this resolved type, not the requested one.
        val resolvedWeatherType = weatherType.resolveForTimeOfDay(timeOfDay)

        // If neither the exact file nor a legacy file exists, any weather at this time reuses the
        // video when exactly one distinct video is set up for that time; with none or several, the
        // result is null.
        val videoFile = resolveConfiguredVideoFile(
            TimeWeatherCondition(timeOfDay, resolvedWeatherType)
        ) ?: resolveSingleConfiguredVideoForTime(timeOfDay)
        ?: return null

        return WallpaperItem(
            name = videoFile.name,
            videoUri = Uri.fromFile(videoFile),
            timeOfDay = timeOfDay,
            weatherType = resolvedWeatherType
        )
    }

    fun getAllWeatherVideoSlots(): List<WeatherVideoSlot> {
        prepareVideoDirectory()

        return TimeOfDay.entries.flatMap { timeOfDay ->
            WeatherType.entriesFor(timeOfDay).map { weatherType ->
                val condition = TimeWeatherCondition(timeOfDay, weatherType)
                val exact = getExactVideoFile(condition)
                // getLegacyFallbackFile returns only existing files, so a non-null fallback always
                // exists.
                val fallback = if (exact.exists()) null else getLegacyFallbackFile(condition)
                val display = exact.takeIf { it.exists() } ?: fallback?.takeIf { it.exists() }
                // fileName is always the exact expected name, while sourceFileName names the file
                // actually shown.
                WeatherVideoSlot(
                    condition = condition,
                    fileName = condition.videoFileName,
                    videoUri = display?.let(Uri::fromFile),
                    exists = display?.exists() == true,
                    isFallback = !exact.exists() && fallback?.exists() == true,
                    sourceFileName = when {
                        exact.exists() -> exact.name
                        fallback?.exists() == true -> fallback.name
                        else -> null
                    }
                )
            }
        }
    }

    suspend fun importWeatherVideo(
        condition: TimeWeatherCondition,
        sourceUri: Uri
    ): Boolean {
        prepareVideoDirectory()
        val targetFile = getExactVideoFile(condition)
        // Imports always write the exact name, so afterwards that file takes precedence over any
        // legacy fallback for the slot.
        return LocalMediaImporter.importToTargetFile(
            context = context,
            sourceUri = sourceUri,
            targetFile = targetFile
        ) != null
    }

    fun deleteWeatherVideo(condition: TimeWeatherCondition): Boolean {
        prepareVideoDirectory()
        val file = getExactVideoFile(condition)
        // Only the exact file is removed, so the slot can still show a legacy fallback afterwards;
        // returns false when there was no file.
        return file.exists() && file.delete()
    }

    private fun resolveConfiguredVideoFile(condition: TimeWeatherCondition): File? {
        val exact = getExactVideoFile(condition)
        if (exact.exists()) {
            return exact
        }
        return getLegacyFallbackFile(condition)
    }

    private fun resolveSingleConfiguredVideoForTime(timeOfDay: TimeOfDay): File? {
        // distinctBy matters when several weather types resolve to the same legacy file, so that
        // they count as one video.
        return WeatherType.entriesFor(timeOfDay)
            .mapNotNull { type ->
                resolveConfiguredVideoFile(TimeWeatherCondition(timeOfDay, type))
            }
            .distinctBy { it.absolutePath }
            .singleOrNull()
    }

    private fun getExactVideoFile(condition: TimeWeatherCondition): File {
        prepareVideoDirectory()
        return File(videoDirectory, condition.videoFileName)
    }

    private fun getLegacyFallbackFile(condition: TimeWeatherCondition): File? {
        // Suffixes are tried in order, and the first existing file wins.
        return condition.weatherType.legacyFileSuffixes
            .map { File(videoDirectory, "video_${condition.timeOfDay.filePrefix}_$it.mp4") }
            .firstOrNull { it.exists() }
    }

    private fun prepareVideoDirectory() {
        if (!videoDirectory.exists()) {
            videoDirectory.mkdirs()
        }
        if (legacyMigrationCompleted) {
            return
        }
        // The flag is set only after this call returns, so a pass that throws is retried on the
        // next call.
        migrateLegacyWeatherVideoFiles()
        legacyMigrationCompleted = true
    }

    private fun migrateLegacyWeatherVideoFiles() {
        // 将旧版时段前缀的文件迁移到新的时段前缀
        migrateLegacyPrefix("video_morning_", "video_day_")
        // Both morning and noon map to day: video_morning_x.mp4 becomes video_day_x.mp4, and
        // video_noon_x.mp4 is then deleted because the target already exists.
        migrateLegacyPrefix("video_noon_", "video_day_")
        migrateLegacyPrefix("video_evening_", "video_night_")
    }

    private fun migrateLegacyPrefix(legacyPrefix: String, newPrefix: String) {
        // listFiles gives null when the folder cannot be listed, and then nothing is migrated.
        videoDirectory.listFiles { _, name ->
            name.startsWith(legacyPrefix) && name.endsWith(".mp4")
        }?.forEach { legacyFile ->
            val targetFile = File(videoDirectory, legacyFile.name.replaceFirst(legacyPrefix, newPrefix))
            // A file already under the new name takes precedence, and the legacy copy is
            // discarded.
            if (targetFile.exists()) {
                legacyFile.delete()
            } else {
                legacyFile.renameTo(targetFile)
            }
        }
    }
}
