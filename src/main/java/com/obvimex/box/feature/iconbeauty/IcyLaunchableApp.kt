/*
 * Identifies a launchable activity; componentName is rebuilt from the package and activity names
 * on each access.
 */
package com.obvimex.box.feature.iconbeauty

import android.content.ComponentName

data class IcyLaunchableApp(
    val label: String,
    val packageName: String,
    val activityName: String
) {
    val componentName: ComponentName
        get() = ComponentName(packageName, activityName)
}
