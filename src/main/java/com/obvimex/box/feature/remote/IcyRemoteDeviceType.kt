/*
 * Device types a remote profile targets, each with a display label.
 */
package com.obvimex.box.feature.remote

enum class IcyRemoteDeviceType(val displayName: String) {
    TV("电视"),
    AC("空调")
}
