/*
 * Where a resolved location came from, with a display label.
 */
package com.obvimex.box.core.device

enum class LocationSource(val displayName: String) {
    SATELLITE("卫星定位"),
    NETWORK("网络辅助定位"),
    LAST_KNOWN("最近一次定位")
}
