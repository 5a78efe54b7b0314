/*
 * Outcome of a location lookup: a Location tagged with its source, or a failure message.
 */
package com.obvimex.box.core.device

import android.location.Location

sealed interface LocationResolveResult {
    data class Success(val location: Location, val source: LocationSource) : LocationResolveResult
    data class Failure(val message: String) : LocationResolveResult
}
