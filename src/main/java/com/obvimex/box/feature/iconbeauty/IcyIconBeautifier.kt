/*
 * Finds launchable apps and installed icon packs, records which icon source each app should use,
 * and renders masked icon bitmaps from those choices. An icon source string is either an icon
 * pack's package name, whose appfilter.xml asset maps components to drawable names, or a prefixed
 * file name pointing at a PNG imported into app-private storage. Global settings (enabled flag,
 * pack, mask, background) and a JSON map of per-app overrides live in SharedPreferencesManager.
 * Every mutating call reads the map through appOverrides, changes it and writes it back with
 * saveOverrides. Nothing is cached, so each lookup re-reads preferences and re-parses the pack's
 * XML.
 */
package com.obvimex.box.feature.iconbeauty

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.Xml
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.iconBeautyAppOverridesJson
import com.obvimex.box.core.common.iconBeautyBackgroundColor
import com.obvimex.box.core.common.iconBeautyEnabled
import com.obvimex.box.core.common.iconBeautyMask
import com.obvimex.box.core.common.iconBeautyPackPackage
import com.obvimex.box.core.common.getApplicationInfoCompat
import com.obvimex.box.core.common.getInstalledPackagesCompat
import com.obvimex.box.core.common.queryIntentActivitiesCompat
import java.io.File
import java.lang.reflect.Type
import org.xmlpull.v1.XmlPullParser

object IcyIconBeautifier {
    const val MASK_ROUNDED = "rounded"
    const val MASK_SQUIRCLE = "squircle"
    const val MASK_CIRCLE = "circle"
    const val MASK_NONE = "none"

    /**
     * Override values equal to this marker are dropped by appOverrides, so such entries act as if
     * absent and vanish on the next save.
     */
    private const val LEGACY_ICON_SOURCE_ORIGINAL = "__icybox_original_icon__"
    /**
     * Override values starting with this prefix name a file in CUSTOM_ICON_DIRECTORY instead of an
     * icon pack package.
     */
    private const val CUSTOM_ICON_SOURCE_PREFIX = "__icybox_custom_icon__:"
    private const val CUSTOM_ICON_DIRECTORY = "icon_beauty_custom"
    /**
     * Imported images are center-cropped and scaled to a square with this edge length before
     * saving.
     */
    private const val CUSTOM_ICON_SIZE_PX = 512
    /**
     * Intent actions answered by icon pack activities; any package that answers one becomes a
     * candidate in installedIconPacks, alongside packages found only by their appfilter asset.
     */
    private val iconPackActions = listOf(
        "com.novalauncher.THEME",
        "org.adw.launcher.THEMES",
        "com.anddoes.launcher.THEME",
        "com.gau.go.launcherex.theme",
        "com.teslacoilsw.launcher.THEME"
    )
    private val gson = Gson()
    /**
     * Captures the generic Map<String, String> type so Gson can deserialize the overrides JSON.
     */
    private val overridesType: Type = object : TypeToken<Map<String, String>>() {}.type
    /**
     * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, the window queried for both usage
     * events and usage stats.
     */
    private const val RECENT_APPS_LOOKBACK_MS = 7L * 24L * 60L * 60L * 1000L

    /**
     * Queries launcher-category activities and keeps one entry per package, where the first
     * activity returned wins. The result is sorted by label, ignoring case.
     */
    fun launchableApps(context: Context): List<IcyLaunchableApp> {
        val packageManager = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return packageManager.queryIntentActivitiesCompat(intent)
            .mapNotNull { it.toLaunchableApp(packageManager) }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }

    /**
     * Puts recently used apps first, newest first, then pads with the alphabetical list;
     * distinctBy removes the duplicates created by the concatenation. With limit 6 and two recent
     * apps, the result is those two followed by the first four other apps by label. Without usage
     * access, the result is just the first apps alphabetically.
     */
    fun recentLaunchableApps(context: Context, limit: Int = 6): List<IcyLaunchableApp> {
        if (limit <= 0) return emptyList()
        val allApps = launchableApps(context)
        if (allApps.isEmpty()) return emptyList()

        val appByPackage = allApps.associateBy { it.packageName }
        val recentPackages = resolveRecentPackageNames(context)
        // Recent packages without a launcher activity are dropped here.
        val recentApps = recentPackages.mapNotNull { appByPackage[it] }

        return (recentApps + allApps)
            .distinctBy { it.packageName }
            .take(limit)
    }

    /**
     * Builds a single app from the package's launch intent. Returns null for a blank name, for a
     * package with no launch intent, or for an intent that resolves to no component. The label
     * falls back to the package name when the lookup throws.
     */
    fun launchableAppForPackage(context: Context, packageName: String): IcyLaunchableApp? {
        if (packageName.isBlank()) return null
        val packageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        val component = intent.component ?: intent.resolveActivity(packageManager) ?: return null
        val label = runCatching {
            packageManager.getApplicationLabel(
                packageManager.getApplicationInfoCompat(component.packageName)
            ).toString()
        }.getOrNull() ?: component.packageName
        return IcyLaunchableApp(
            label = label,
            packageName = component.packageName,
            activityName = component.className
        )
    }

    /**
     * Gathers candidates from the icon pack intent actions and from every installed package that
     * ships an appfilter asset; a set removes duplicates. A candidate is kept only if its map
     * parses and is non-empty. iconCount is the map size, where one item can contribute both a
     * package key and a component key. Packs with the most entries come first.
     */
    fun installedIconPacks(context: Context): List<IcyIconPack> {
        val packageManager = context.packageManager
        val candidates = iconPackActions
            .flatMap { action ->
                packageManager.queryIntentActivitiesCompat(Intent(action))
                    .mapNotNull { it.activityInfo?.packageName }
            }
            .toMutableSet()

        // Opens a package context for each installed package, so this pass grows with the number
        // of installed apps.
        packageManager.getInstalledPackagesCompat()
            .map { it.packageName }
            .filter { hasAppFilter(context, it) }
            .forEach { candidates += it }

        return candidates.mapNotNull { packageName ->
            val iconMap = loadIconMap(context, packageName)
            if (iconMap.isEmpty()) null else {
                IcyIconPack(
                    label = resolvePackageLabel(context, packageName),
                    packageName = packageName,
                    iconCount = iconMap.size
                )
            }
        }.sortedByDescending { it.iconCount }
    }

    /**
     * A blank source means no icon. Custom sources count only if the stored file exists; pack
     * sources count if appfilter maps the component or the package.
     */
    fun hasIconForApp(context: Context, iconPackPackage: String, app: IcyLaunchableApp): Boolean {
        if (iconPackPackage.isBlank()) return false
        return if (isCustomIconSource(iconPackPackage)) {
            resolveCustomIconFile(context, iconPackPackage)?.isFile == true
        } else {
            resolveDrawableName(context, iconPackPackage, app) != null
        }
    }

    fun canReplaceAppIcon(context: Context, app: IcyLaunchableApp, iconPackPackage: String): Boolean {
        if (iconPackPackage.isBlank()) return false
        return hasIconForApp(context, iconPackPackage, app)
    }

    /**
     * Checks the pack against installedIconPacks, so a package without a parsable, non-empty
     * appfilter is rejected before anything is saved. On success it stores the pack and turns the
     * global switch on. Every path returns a user-facing message.
     */
    fun applyGlobalIconPack(context: Context, iconPackPackage: String): String {
        if (iconPackPackage.isBlank()) return "请先选择图标包"
        installedIconPacks(context).firstOrNull { it.packageName == iconPackPackage }
            ?: return "未找到可用图标包，请先安装或导入图标包 APK"
        SharedPreferencesManager.getInstance(context).apply {
            this.setIconBeautyPackPackage(iconPackPackage)
            this.setIconBeautyEnabled(true)
        }
        return "已应用全局图标包：${resolvePackageLabel(context, iconPackPackage)}"
    }

    /**
     * Only clears the enabled flag. The chosen pack stays stored and applies again once
     * re-enabled, and per-app overrides keep working because effectiveIconPackForApp checks them
     * before the flag.
     */
    fun disableGlobalIconPack(context: Context): String {
        SharedPreferencesManager.getInstance(context).setIconBeautyEnabled(false)
        return "已关闭全局图标包"
    }

    /**
     * Keys are either a package name or "package/activity"; values are icon sources. Unparsable
     * JSON yields an empty map. Blank keys, blank values and the legacy marker are filtered out.
     */
    fun appOverrides(context: Context): Map<String, String> {
        val json = SharedPreferencesManager.getInstance(context).iconBeautyAppOverridesJson
        if (json.isBlank()) return emptyMap()
        return (runCatching<Map<String, String>?> { gson.fromJson(json, overridesType) }
            .getOrNull() ?: emptyMap())
            .filterKeys { it.isNotBlank() }
            .filterValues { it.isNotBlank() && it != LEGACY_ICON_SOURCE_ORIGINAL }
    }

    /**
     * Counts apps rather than keys: "com.a" and "com.a/com.a.Main" both reduce to "com.a" and are
     * counted once.
     */
    fun overrideCount(context: Context): Int {
        return appOverrides(context).keys
            .map { it.substringBefore("/") }
            .filter { it.isNotBlank() }
            .distinct()
            .count()
    }

    fun replaceAppIcon(context: Context, app: IcyLaunchableApp, iconPackPackage: String): String {
        if (iconPackPackage.isBlank()) return "请先选择图标包"
        if (!hasIconForApp(context, iconPackPackage, app)) {
            return "当前图标包没有匹配 ${app.label} 的图标"
        }
        // The previous source is read before writing so that a replaced custom image can be
        // deleted afterwards.
        val oldOverrides = appOverrides(context)
        val oldSource = oldOverrides[app.packageName] ?: oldOverrides[getComponentKey(app)]
        val overrides = oldOverrides + (app.packageName to iconPackPackage)
        // The new override is keyed by package only, and any component-keyed entry for this app is
        // removed, so one entry per app remains.
        saveOverrides(context, overrides - getComponentKey(app))
        // The old file is deleted only when the source changed and was a custom image;
        // deleteCustomIconSource ignores pack sources.
        if (oldSource != iconPackPackage) {
            deleteCustomIconSource(context, oldSource)
        }
        return "已单独替换 ${app.label} 的图标"
    }

    /**
     * Decodes and crops the image, writes it as PNG to a temp file and moves it over the target.
     * Only then does it record the override, so a failed save leaves the previous setting
     * untouched.
     */
    fun importCustomAppIcon(context: Context, app: IcyLaunchableApp, uri: Uri): String {
        val bitmap = decodeImportedIcon(context, uri)
            ?: return "无法读取所选图片，请换一张图片重试"
        val directory = File(context.filesDir, CUSTOM_ICON_DIRECTORY)
        if (!directory.exists() && !directory.mkdirs()) {
            bitmap.recycle()
            return "无法创建自定义图标目录"
        }

        // The name comes from the hash of "package/activity", so re-importing for the same app
        // reuses the same name. In that case oldSource equals source and the new file is kept.
        val fileName = "custom_${Integer.toHexString(getComponentKey(app).hashCode())}.png"
        val targetFile = File(directory, fileName)
        val tempFile = File(directory, "$fileName.tmp")
        // compress reports whether encoding succeeded; an exception while opening or writing also
        // counts as false.
        val saved = runCatching {
            tempFile.outputStream().use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
        }.getOrDefault(false)
        // The bitmap is no longer needed after encoding, so it is freed on both the success and
        // the failure path.
        bitmap.recycle()
        if (!saved) {
            runCatching { tempFile.delete() }
            return "保存自定义图标失败"
        }
        // The rename can fail, for example when the target cannot be deleted; the copy below is
        // the fallback.
        val replaced = runCatching {
            if (targetFile.exists()) targetFile.delete()
            tempFile.renameTo(targetFile)
        }.getOrDefault(false)
        if (!replaced) {
            val copied = runCatching {
                tempFile.copyTo(targetFile, overwrite = true)
                true
            }.getOrDefault(false)
            runCatching { tempFile.delete() }
            if (!copied) {
                return "保存自定义图标失败"
            }
        }
        // Confirms the target exists as a file before an override is pointed at it.
        if (!targetFile.isFile) {
            runCatching { tempFile.delete() }
            return "保存自定义图标失败"
        }

        val source = "$CUSTOM_ICON_SOURCE_PREFIX$fileName"
        val oldOverrides = appOverrides(context)
        val oldSource = oldOverrides[app.packageName] ?: oldOverrides[getComponentKey(app)]
        val replacementOverrides = oldOverrides + (app.packageName to source)
        saveOverrides(context, replacementOverrides - getComponentKey(app))
        if (oldSource != source) {
            deleteCustomIconSource(context, oldSource)
        }
        return "已导入图片并替换 ${app.label} 的图标"
    }

    /**
     * Removes both key forms for the app and deletes any custom files they referenced. The app
     * then falls back to the global pack if one is enabled.
     */
    fun clearAppReplacement(context: Context, app: IcyLaunchableApp): String {
        val overrides = appOverrides(context).toMutableMap()
        val oldSources = listOfNotNull(
            overrides.remove(app.packageName),
            overrides.remove(getComponentKey(app))
        )
        saveOverrides(context, overrides)
        oldSources.forEach { source ->
            deleteCustomIconSource(context, source)
        }
        return "已恢复 ${app.label} 的全局图标设置"
    }

    fun isAppReplaced(context: Context, app: IcyLaunchableApp): Boolean {
        val overrides = appOverrides(context)
        return overrides.containsKey(app.packageName) || overrides.containsKey(getComponentKey(app))
    }

    /**
     * Resolution order is the package override, then the component override, then the global pack
     * when it is enabled. An empty string means no source applies.
     */
    fun effectiveIconPackForApp(context: Context, app: IcyLaunchableApp): String {
        val overrides = appOverrides(context)
        overrides[app.packageName]?.let { return it }
        overrides[getComponentKey(app)]?.let { return it }
        val prefs = SharedPreferencesManager.getInstance(context)
        return if (prefs.iconBeautyEnabled) prefs.iconBeautyPackPackage else ""
    }

    fun hasEffectiveIconForApp(context: Context, app: IcyLaunchableApp): Boolean {
        return hasIconForApp(context, effectiveIconPackForApp(context, app), app)
    }

    /**
     * Returns null only when the package has no launch entry or no source applies. Otherwise it
     * always yields a bitmap, because renderIconBitmap falls back to the system icon when the pack
     * lacks one.
     */
    fun resolveBeautifiedIconDrawable(context: Context, packageName: String): Drawable? {
        val app = launchableAppForPackage(context, packageName) ?: return null
        val iconPackPackage = effectiveIconPackForApp(context, app)
        if (iconPackPackage.isBlank()) return null

        val prefs = SharedPreferencesManager.getInstance(context)
        return BitmapDrawable(
            context.resources,
            renderIconBitmap(
                context = context,
                app = app,
                iconPackPackage = iconPackPackage,
                mask = prefs.iconBeautyMask,
                backgroundColor = prefs.iconBeautyBackgroundColor
            )
        )
    }

    /**
     * Draw order matters: clip to the mask, fill the background, draw the icon inset inside it,
     * restore, then stroke the outline. At the default 192 px the inset is (192 × 0.16).toInt() =
     * 30, so the icon spans 30..162, and the outline is 2.304 px wide at alpha 28. With MASK_NONE
     * there is no clip, fill, inset or outline, and the icon fills the whole bitmap.
     */
    fun renderIconBitmap(
        context: Context,
        app: IcyLaunchableApp,
        iconPackPackage: String,
        mask: String,
        backgroundColor: Int,
        sizePx: Int = 192
    ): Bitmap {
        // Fallback chain: the icon pack or custom image first, then the target app's activity
        // icon, then this application's own icon.
        val sourceDrawable = resolveIconPackDrawable(context, iconPackPackage, app)
            ?: runCatching { context.packageManager.getActivityIcon(app.componentName) }.getOrNull()
            ?: context.applicationInfo.loadIcon(context.packageManager)

        val output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val bounds = RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat())
        val path = iconMaskPath(mask, bounds, sizePx)

        canvas.save()
        if (mask != MASK_NONE) {
            canvas.clipPath(path)
            paint.color = backgroundColor
            canvas.drawRect(bounds, paint)
        }

        val inset = if (mask == MASK_NONE) 0 else (sizePx * 0.16f).toInt()
        sourceDrawable.setBounds(inset, inset, sizePx - inset, sizePx - inset)
        sourceDrawable.draw(canvas)
        // Restoring before stroking means the outline is drawn without the clip.
        canvas.restore()

        if (mask != MASK_NONE) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = sizePx * 0.012f
            paint.color = Color.argb(28, 0, 0, 0)
            canvas.drawPath(path, paint)
        }

        return output
    }

    /**
     * Same as renderIconBitmap, with the source taken from effectiveIconPackForApp. With an empty
     * source it renders the system icon under the given mask.
     */
    fun renderAppliedIconBitmap(
        context: Context,
        app: IcyLaunchableApp,
        mask: String,
        backgroundColor: Int,
        sizePx: Int = 192
    ): Bitmap {
        return renderIconBitmap(
            context = context,
            app = app,
            iconPackPackage = effectiveIconPackForApp(context, app),
            mask = mask,
            backgroundColor = backgroundColor,
            sizePx = sizePx
        )
    }

    /**
     * Reads appfilter.xml from the pack's assets, trying the xml/ subfolder second. Each item maps
     * both its package and its normalized "package/activity" to the drawable name, and later items
     * overwrite earlier ones with the same key. A parse error discards the partial map and returns
     * empty, as does a missing package or asset.
     */
    fun loadIconMap(context: Context, iconPackPackage: String): Map<String, String> {
        val packageContext = runCatching {
            context.createPackageContext(iconPackPackage, Context.CONTEXT_IGNORE_SECURITY)
        }.getOrNull() ?: return emptyMap()

        val parserStream = runCatching { packageContext.assets.open("appfilter.xml") }
            .recoverCatching { packageContext.assets.open("xml/appfilter.xml") }
            .getOrNull()
            ?: return emptyMap()

        val map = linkedMapOf<String, String>()
        val parsed = runCatching { parserStream.use { stream ->
            val parser = Xml.newPullParser()
            parser.setInput(stream, "UTF-8")
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.name == "item") {
                    val component = parser.getAttributeValue(null, "component").orEmpty()
                    val drawable = parser.getAttributeValue(null, "drawable").orEmpty()
                    parsePackageFromComponent(component)?.let { packageName ->
                        if (drawable.isNotBlank()) map[packageName] = drawable
                    }
                    parseFullComponent(component)?.let { fullComponent ->
                        if (drawable.isNotBlank()) map[fullComponent] = drawable
                    }
                }
                event = parser.next()
            }
        } }
        return if (parsed.isSuccess) map else emptyMap()
    }

    /**
     * Uses the activity's loaded label, or the package name if that label is blank; entries
     * without activityInfo are skipped.
     */
    private fun ResolveInfo.toLaunchableApp(packageManager: PackageManager): IcyLaunchableApp? {
        val info = activityInfo ?: return null
        val label = loadLabel(packageManager)?.toString()?.takeIf { it.isNotBlank() } ?: info.packageName
        return IcyLaunchableApp(
            label = label,
            packageName = info.packageName,
            activityName = info.name
        )
    }

    /**
     * Returns package names ordered by most recent foreground use within the last seven days,
     * excluding this app. It needs the usage-stats app op; without that op or the service, the
     * list is empty.
     */
    private fun resolveRecentPackageNames(context: Context): List<String> {
        if (!hasUsageStatsAccess(context)) return emptyList()

        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            ?: return emptyList()
        val now = System.currentTimeMillis()
        val beginTime = now - RECENT_APPS_LOOKBACK_MS
        val lastUsedByPackage = linkedMapOf<String, Long>()

        runCatching { usageStatsManager.queryEvents(beginTime, now) }
            .getOrNull()
            ?.let { events ->
                val event = UsageEvents.Event()
                while (events.hasNextEvent()) {
                    events.getNextEvent(event)
                    val packageName = event.packageName
                    if (packageName == null || packageName == context.packageName) continue
                    if (!isForegroundUsageEvent(event.eventType)) continue
                    // Keeps the newest foreground timestamp seen for each package.
                    lastUsedByPackage[packageName] = maxOf(
                        lastUsedByPackage[packageName] ?: 0L,
                        event.timeStamp
                    )
                }
            }

        if (lastUsedByPackage.isNotEmpty()) {
            return lastUsedByPackage.entries
                .sortedByDescending { it.value }
                .map { it.key }
        }

        // Without usage events, fall back to aggregated daily usage stats.
        return runCatching {
            // One package can appear in several daily buckets, so the largest lastTimeUsed across
            // them is taken.
            usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, now)
        }.getOrNull().orEmpty()
            .filter { it.packageName != context.packageName && it.lastTimeUsed > 0L }
            .groupBy { it.packageName }
            .mapValues { (_, stats) -> stats.maxOf { it.lastTimeUsed } }
            .entries
            .sortedByDescending { it.value }
            .map { it.key }
    }

    /**
     * Only MODE_ALLOWED counts as access; MODE_DEFAULT or any other mode is treated as no access.
     */
    private fun hasUsageStatsAccess(context: Context): Boolean {
        val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
            ?: return false
        val mode = appOpsManager.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            context.packageName
        )
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Both event constants are accepted; the deprecated one needs the suppression.
     */
    @Suppress("DEPRECATION")
    private fun isForegroundUsageEvent(eventType: Int): Boolean {
        return eventType == UsageEvents.Event.ACTIVITY_RESUMED ||
            eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
    }

    /**
     * Probes the same two asset paths as loadIconMap, closing each stream immediately. A package
     * whose context can't be created counts as having no appfilter.
     */
    private fun hasAppFilter(context: Context, packageName: String): Boolean {
        val packageContext = runCatching {
            context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY)
        }.getOrNull() ?: return false
        return runCatching { packageContext.assets.open("appfilter.xml").close() }.isSuccess ||
            runCatching { packageContext.assets.open("xml/appfilter.xml").close() }.isSuccess
    }

    private fun resolvePackageLabel(context: Context, packageName: String): String {
        return runCatching {
            val packageManager = context.packageManager
            packageManager.getApplicationLabel(
                packageManager.getApplicationInfoCompat(packageName)
            ).toString()
        }.getOrDefault(packageName)
    }

    /**
     * Key form used for component-level entries in the overrides map. parseFullComponent produces
     * the same form for icon maps.
     */
    private fun getComponentKey(app: IcyLaunchableApp): String {
        return "${app.packageName}/${app.activityName}"
    }

    /**
     * Blank keys and values are dropped before serializing, so they never reach storage.
     */
    private fun saveOverrides(context: Context, overrides: Map<String, String>) {
        val clean = overrides
            .filterKeys { it.isNotBlank() }
            .filterValues { it.isNotBlank() }
        SharedPreferencesManager.getInstance(context).setIconBeautyAppOverridesJson(gson.toJson(clean))
    }

    /**
     * Decodes in two passes: the first reads only dimensions, and the second decodes with a
     * power-of-two sample size that brings the longer side to at most 2048 px. For a 5000 × 3000
     * image, 5000 and 2500 both exceed 2048, so sampleSize becomes 4 and the decode is about 1250
     * × 750. Any exception or null stream returns null.
     */
    private fun decodeImportedIcon(context: Context, uri: Uri): Bitmap? {
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, bounds)
            }
            // A failed bounds decode leaves non-positive dimensions, which this check rejects.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null

            var sampleSize = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 2048) {
                sampleSize *= 2
            }
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val decoded = context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, decodeOptions)
            } ?: return@runCatching null

            // Center-crop to a square and scale to the custom icon size.
            val edge = minOf(decoded.width, decoded.height)
            // In the 1250 × 750 case, edge is 750, left is 250 and top is 0, which selects the
            // centered square.
            val left = (decoded.width - edge) / 2
            val top = (decoded.height - edge) / 2
            val square = Bitmap.createBitmap(
                CUSTOM_ICON_SIZE_PX,
                CUSTOM_ICON_SIZE_PX,
                Bitmap.Config.ARGB_8888
            )
            Canvas(square).drawBitmap(
                decoded,
                Rect(left, top, left + edge, top + edge),
                Rect(0, 0, CUSTOM_ICON_SIZE_PX, CUSTOM_ICON_SIZE_PX),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            )
            // The decoded source is freed, and only the 512 px square is returned.
            decoded.recycle()
            square
        }.getOrNull()
    }

    private fun isCustomIconSource(source: String?): Boolean {
        return source?.startsWith(CUSTOM_ICON_SOURCE_PREFIX) == true
    }

    /**
     * Accepts only a bare file name: "a/b.png" or "../x.png" have a name that differs from the
     * full string and are rejected, so the result stays inside the custom icon directory.
     */
    private fun resolveCustomIconFile(context: Context, source: String): File? {
        if (!isCustomIconSource(source)) return null
        val fileName = source.removePrefix(CUSTOM_ICON_SOURCE_PREFIX)
        if (fileName.isBlank() || File(fileName).name != fileName) return null
        return File(File(context.filesDir, CUSTOM_ICON_DIRECTORY), fileName)
    }

    /**
     * Non-custom sources and null are ignored, so callers can pass any old override value.
     * Deletion failures are swallowed.
     */
    private fun deleteCustomIconSource(context: Context, source: String?) {
        if (!isCustomIconSource(source)) return
        resolveCustomIconFile(context, source!!)?.let { file ->
            runCatching { file.delete() }
        }
    }

    /**
     * The component key is tried before the package key, so an activity-specific mapping wins.
     */
    private fun resolveDrawableName(context: Context, iconPackPackage: String, app: IcyLaunchableApp): String? {
        val map = loadIconMap(context, iconPackPackage)
        return map["${app.packageName}/${app.activityName}"] ?: map[app.packageName]
    }

    /**
     * Custom sources load the PNG from disk. Pack sources look up the mapped name as a drawable,
     * then as a mipmap, in the pack's resources. A missing name, a missing id or a load failure
     * returns null, so renderIconBitmap falls back.
     */
    private fun resolveIconPackDrawable(
        context: Context,
        iconPackPackage: String,
        app: IcyLaunchableApp
    ): Drawable? {
        if (iconPackPackage.isBlank()) return null
        if (isCustomIconSource(iconPackPackage)) {
            return resolveCustomIconFile(context, iconPackPackage)
                ?.takeIf { it.isFile }
                ?.let { Drawable.createFromPath(it.absolutePath) }
        }

        val drawableName = resolveDrawableName(context, iconPackPackage, app) ?: return null
        val packageContext = runCatching {
            context.createPackageContext(iconPackPackage, Context.CONTEXT_IGNORE_SECURITY)
        }.getOrNull() ?: return null

        val resources = packageContext.resources
        val id = resources.getIdentifier(drawableName, "drawable", iconPackPackage)
            .takeIf { it != 0 }
            ?: resources.getIdentifier(drawableName, "mipmap", iconPackPackage)
                .takeIf { it != 0 }
            ?: return null

        return runCatching {
            // On API 33 and above, the themed overload is used with the pack's own theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                resources.getDrawable(id, packageContext.theme)
            } else {
                @Suppress("DEPRECATION")
                resources.getDrawable(id)
            }
        }.getOrNull()?.let { normalizeAdaptiveIcon(it) }
    }

    /**
     * Adaptive icons are rasterized into a 192 px bitmap, so later setBounds calls scale a flat
     * image rather than the layered drawable. Other drawables pass through unchanged.
     */
    private fun normalizeAdaptiveIcon(drawable: Drawable): Drawable {
        if (drawable !is AdaptiveIconDrawable) return drawable
        val bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(canvas)
        return BitmapDrawable(null, bitmap)
    }

    /**
     * Corner radii scale with size: at 192 px the squircle uses 53.76 and the default rounded
     * shape 34.56. Unknown mask names fall to the rounded shape. renderIconBitmap builds the
     * MASK_NONE rectangle but never clips to it or strokes it.
     */
    private fun iconMaskPath(mask: String, rect: RectF, sizePx: Int): Path {
        val path = Path()
        when (mask) {
            MASK_SQUIRCLE -> path.addRoundRect(rect, sizePx * 0.28f, sizePx * 0.28f, Path.Direction.CW)
            MASK_CIRCLE -> path.addOval(rect, Path.Direction.CW)
            MASK_NONE -> path.addRect(rect, Path.Direction.CW)
            else -> path.addRoundRect(rect, sizePx * 0.18f, sizePx * 0.18f, Path.Direction.CW)
        }
        return path
    }

    /**
     * Extracts "com.foo" from "ComponentInfo{com.foo/com.foo.Main}". Without "{" or "/" the value
     * is empty, and any result without a dot is rejected.
     */
    private fun parsePackageFromComponent(component: String): String? {
        val value = component.substringAfter("{", "").substringBefore("/", "")
        return value.takeIf { it.contains('.') }
    }

    /**
     * Returns the text between the braces, with a leading-dot activity expanded: "{com.foo/.Main}"
     * becomes "com.foo/com.foo.Main". Without a closing brace or a slash, it returns null.
     */
    private fun parseFullComponent(component: String): String? {
        val value = component.substringAfter("{", "").substringBefore("}", "")
        if (!value.contains('/')) return null
        val packageName = value.substringBefore("/")
        val activityName = value.substringAfter("/")
        val normalizedActivity = if (activityName.startsWith(".")) "$packageName$activityName" else activityName
        return "$packageName/$normalizedActivity"
    }
}
