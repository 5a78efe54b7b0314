/*
 * Launches a package's main activity either as a normal task or, when the device seems to support
 * it, in a small freeform window. In launchPackageInSmallWindow, the package's launch intent is
 * built, a callback decides whether to try a small window, and then option bundles are tried in
 * order until one launch call does not throw. The other helpers can be chained: Build fields
 * become a lowercase signature, the signature becomes a SmallWindowSystemFamily, and the family
 * plus the screen size become bounds for createSmallWindowOptionsBundle. The object keeps no
 * state, and callers supply the real launch and the failure handling as lambdas.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle

internal object NotificationPopupLaunchHelpers {

    fun launchRecentTask(
        packageName: String,
        packageManager: PackageManager,
        onLaunch: (Intent) -> Unit,
        onFailure: (Throwable) -> Unit,
    ): Boolean {
        // Returns false without calling either lambda when the package has no launch intent.
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            ?: return false
        // Any Throwable from onLaunch goes to onFailure and turns the result into false.
        return runCatching {
            onLaunch(launchIntent)
            true
        }.onFailure(onFailure).getOrDefault(false)
    }

    fun launchPackageInSmallWindow(
        packageName: String,
        packageManager: PackageManager,
        shouldAttemptSmallWindowLaunch: () -> Boolean,
        createSmallWindowOptionsBundle: (compatibilityMode: Boolean) -> Bundle?,
        onLaunch: (Intent, Bundle?) -> Unit,
        onFailure: (label: String, Throwable) -> Unit,
    ): Boolean {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            ?: return false

        // This path calls launchRecentTask, which builds its own intent without
        // FLAG_ACTIVITY_MULTIPLE_TASK. The intent built above is never used here, and a failure is
        // reported under the label "standard_fallback".
        if (!shouldAttemptSmallWindowLaunch()) {
            return launchRecentTask(
                packageName = packageName,
                packageManager = packageManager,
                onLaunch = { launchIntent -> onLaunch(launchIntent, null) },
                onFailure = { throwable -> onFailure("standard_fallback", throwable) },
            )
        }

        val attempts = buildSmallWindowLaunchAttempts(createSmallWindowOptionsBundle)

        for (attempt in attempts) {
            // Each attempt gets a fresh copy of the base intent, so adding
            // FLAG_ACTIVITY_LAUNCH_ADJACENT never changes launchIntent.
            val attemptIntent = Intent(launchIntent).apply {
                addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT)
            }
            val launched = runCatching {
                onLaunch(attemptIntent, attempt.optionsBundle)
                true
            }.onFailure { throwable ->
                onFailure(attempt.label, throwable)
            }.getOrDefault(false)
            // The first attempt whose onLaunch returns without throwing ends the loop. Later
            // attempts run only after a failure, and each failure is reported with its label.
            if (launched) {
                return true
            }
        }

        // Reached only when every attempt threw, because the list always ends with the standard
        // fallback.
        return false
    }

    /**
     * Produces 1 to 3 attempts in a fixed order: "freeform_compat" (compatibility true), then
     * "bounds_only" (false), then "standard_fallback". A null bundle from the factory drops that
     * attempt, while the fallback with no bundle is always added last.
     */
    private fun buildSmallWindowLaunchAttempts(
        createSmallWindowOptionsBundle: (compatibilityMode: Boolean) -> Bundle?,
    ): List<SmallWindowLaunchAttempt> {
        val attempts = mutableListOf<SmallWindowLaunchAttempt>()

        listOf(true, false).forEach { compatibilityMode ->
            val bundle = createSmallWindowOptionsBundle(compatibilityMode)
            if (bundle != null) {
                attempts += SmallWindowLaunchAttempt(
                    label = if (compatibilityMode) "freeform_compat" else "bounds_only",
                    optionsBundle = bundle,
                )
            }
        }

        attempts += SmallWindowLaunchAttempt(
            label = "standard_fallback",
            optionsBundle = null,
        )
        return attempts
    }

    fun shouldAttemptSmallWindowLaunch(
        packageManager: PackageManager,
        isDeveloperFreeformEnabled: Boolean,
        systemFamily: SmallWindowSystemFamily,
    ): Boolean {
        // Any one signal is enough: the freeform system feature, a developer setting, or a
        // recognised vendor family.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT) ||
            isDeveloperFreeformEnabled ||
            systemFamily != SmallWindowSystemFamily.UNKNOWN
    }

    /**
     * Reads stop at the first key that equals 1. If any read throws, the whole check returns
     * false, even if a later key would have been 1.
     */
    fun isDeveloperFreeformEnabled(readGlobal: (String) -> Int): Boolean {
        return runCatching {
            readGlobal("enable_freeform_support") == 1 ||
                readGlobal("force_resizable_activities") == 1 ||
                readGlobal("development_force_resizable_activities") == 1
        }.getOrDefault(false)
    }

    /**
     * Matches substrings, so it expects lowercase input like buildDeviceSignature's output. The
     * branches are checked top to bottom, so a signature containing both "samsung" and "xiaomi"
     * yields SAMSUNG.
     */
    fun detectSmallWindowSystemFamily(signature: String): SmallWindowSystemFamily {
        return when {
            signature.contains("samsung") || signature.contains("one ui") -> SmallWindowSystemFamily.SAMSUNG
            listOf("xiaomi", "redmi", "poco", "miui", "hyperos").any { signature.contains(it) } -> SmallWindowSystemFamily.XIAOMI
            listOf("oppo", "oneplus", "realme", "coloros", "oplus").any { signature.contains(it) } -> SmallWindowSystemFamily.OPPO
            listOf("vivo", "iqoo", "originos", "funtouch").any { signature.contains(it) } -> SmallWindowSystemFamily.VIVO
            listOf("honor", "magicos").any { signature.contains(it) } -> SmallWindowSystemFamily.HONOR
            listOf("nubia", "zte", "myos", "nebulaaios", "nebula os", "nebulaos").any { signature.contains(it) } -> SmallWindowSystemFamily.NUBIA
            listOf("meizu", "flyme").any { signature.contains(it) } -> SmallWindowSystemFamily.MEIZU
            listOf("huawei", "emui", "harmonyos").any { signature.contains(it) } -> SmallWindowSystemFamily.HUAWEI
            else -> SmallWindowSystemFamily.UNKNOWN
        }
    }

    fun resolveSmallWindowLaunchBounds(
        systemFamily: SmallWindowSystemFamily,
        widthPixels: Int,
        heightPixels: Int,
    ): Rect {
        val widthRatio = when (systemFamily) {
            SmallWindowSystemFamily.SAMSUNG -> 0.72f
            SmallWindowSystemFamily.XIAOMI -> 0.76f
            SmallWindowSystemFamily.OPPO -> 0.76f
            SmallWindowSystemFamily.VIVO -> 0.78f
            SmallWindowSystemFamily.HONOR -> 0.74f
            SmallWindowSystemFamily.NUBIA -> 0.74f
            SmallWindowSystemFamily.MEIZU -> 0.76f
            SmallWindowSystemFamily.HUAWEI -> 0.74f
            SmallWindowSystemFamily.UNKNOWN -> 0.72f
        }
        val heightRatio = when (systemFamily) {
            SmallWindowSystemFamily.SAMSUNG -> 0.56f
            SmallWindowSystemFamily.XIAOMI -> 0.6f
            SmallWindowSystemFamily.OPPO -> 0.6f
            SmallWindowSystemFamily.VIVO -> 0.62f
            SmallWindowSystemFamily.HONOR -> 0.58f
            SmallWindowSystemFamily.NUBIA -> 0.6f
            SmallWindowSystemFamily.MEIZU -> 0.58f
            SmallWindowSystemFamily.HUAWEI -> 0.58f
            SmallWindowSystemFamily.UNKNOWN -> 0.56f
        }
        val topRatio = when (systemFamily) {
            SmallWindowSystemFamily.SAMSUNG -> 0.16f
            SmallWindowSystemFamily.XIAOMI -> 0.15f
            SmallWindowSystemFamily.OPPO -> 0.15f
            SmallWindowSystemFamily.VIVO -> 0.14f
            SmallWindowSystemFamily.HONOR -> 0.15f
            SmallWindowSystemFamily.NUBIA -> 0.15f
            SmallWindowSystemFamily.MEIZU -> 0.15f
            SmallWindowSystemFamily.HUAWEI -> 0.15f
            SmallWindowSystemFamily.UNKNOWN -> 0.16f
        }
        // For XIAOMI on 1080x2400: width 1080*0.76 = 820, height 2400*0.6 = 1440, left
        // (1080-820)/2 = 130, top 2400*0.15 = 360, giving Rect(130, 360, 950, 1800).
        val launchWidth = (widthPixels * widthRatio).toInt()
        val launchHeight = (heightPixels * heightRatio).toInt()
        val left = ((widthPixels - launchWidth) / 2.0f).toInt()
        val top = (heightPixels * topRatio).toInt()
        return Rect(left, top, left + launchWidth, top + launchHeight)
    }

    fun createSmallWindowOptionsBundle(
        launchBounds: Rect,
        forceWindowingMode: Boolean,
    ): Bundle {
        // If ActivityOptions.toBundle gives null, an empty Bundle is used, so a Bundle is always
        // returned.
        val bundle = ActivityOptions.makeBasic().apply {
            setLaunchBounds(launchBounds)
        }.toBundle() ?: Bundle()
        // The bounds are also stored under a separate key, next to what ActivityOptions wrote. The
        // windowing-mode keys are added only when forceWindowingMode is true.
        bundle.putParcelable(SMALL_WINDOW_BUNDLE_KEY_LAUNCH_BOUNDS, launchBounds)
        if (forceWindowingMode) {
            bundle.putInt(SMALL_WINDOW_BUNDLE_KEY_WINDOWING_MODE, FREEFORM_WINDOWING_MODE)
            bundle.putInt(SMALL_WINDOW_BUNDLE_KEY_LAUNCH_WINDOWING_MODE, FREEFORM_WINDOWING_MODE)
        }
        return bundle
    }

    fun buildDeviceSignature(): String {
        // listOfNotNull skips null Build fields. The fields are joined with spaces and lowercased,
        // so the result fits the lowercase keywords in detectSmallWindowSystemFamily.
        return listOfNotNull(Build.BRAND, Build.MANUFACTURER, Build.DEVICE, Build.DISPLAY)
            .joinToString(" ")
            .lowercase()
    }
}
