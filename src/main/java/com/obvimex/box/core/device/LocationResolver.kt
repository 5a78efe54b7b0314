/*
 * Resolves one current device location as a suspend call and returns either a location tagged with
 * its source or a failure message. Permission and the system location switch are checked first.
 * Sources are then tried in a fixed order: GPS for up to 3 s (only with fine permission), the
 * network provider for up to 5 s, the fused client for up to 5 s, and finally the newest cached
 * fix. Each helper turns a callback API into a cancellable coroutine, so a timeout or error yields
 * null and the next source is tried.
 */
package com.obvimex.box.core.device

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.obvimex.box.core.permission.PermissionUtils
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object LocationResolver {
    /**
     * The first non-null location returns at once, so slower sources run only when earlier ones
     * give nothing. For example, with a coarse-only grant GPS is skipped, and a network answer
     * within 5 s returns NETWORK without calling the fused client.
     */
    suspend fun resolveCurrentLocation(context: Context): LocationResolveResult {
        val hasLocationPermission = PermissionUtils.hasLocationPermission(context)
        if (!hasLocationPermission) {
            return LocationResolveResult.Failure("请先授予位置权限")
        }
        if (!isSystemLocationEnabled(context)) {
            return LocationResolveResult.Failure("系统定位服务未开启，请先在系统设置中打开定位")
        }

        // A null manager is allowed here because the helpers treat it as an unavailable provider
        // instead of throwing.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        val hasFineLocation = PermissionUtils.checkPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)

        if (hasFineLocation && isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER)) {
            awaitProviderLocation(context, locationManager, LocationManager.GPS_PROVIDER, hasLocationPermission, 3_000L)
                ?.let { return LocationResolveResult.Success(it, LocationSource.SATELLITE) }
        }

        if (isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER)) {
            awaitProviderLocation(context, locationManager, LocationManager.NETWORK_PROVIDER, hasLocationPermission, 5_000L)
                ?.let { return LocationResolveResult.Success(it, LocationSource.NETWORK) }
        }

        // A fix from the fused client gets the same NETWORK tag as the network provider.
        awaitCurrentLocation(fusedLocationClient, Priority.PRIORITY_BALANCED_POWER_ACCURACY, hasLocationPermission, 5_000L)
            ?.let { return LocationResolveResult.Success(it, LocationSource.NETWORK) }

        awaitLastKnownLocation(fusedLocationClient, locationManager, hasLocationPermission, hasFineLocation)
            ?.let { return LocationResolveResult.Success(it, LocationSource.LAST_KNOWN) }

        // Which message is chosen depends on fine permission, since GPS is never attempted without
        // it.
        return LocationResolveResult.Failure(
            if (hasFineLocation) {
                "卫星定位 3 秒内未返回结果，网络定位也未获取到位置，请确认室外信号、网络连接和定位精度服务正常"
            } else {
                "当前仅授予了大致位置权限，请在系统权限中开启精确定位后重试"
            },
        )
    }

    /**
     * This uses isLocationEnabled first. If that throws, it reports true when either GPS or
     * network is enabled, and false when that also throws or the service is missing.
     */
    fun isSystemLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return runCatching { locationManager.isLocationEnabled }.getOrElse {
            runCatching {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }.getOrDefault(false)
        }
    }

    private fun isProviderEnabled(locationManager: LocationManager?, provider: String): Boolean {
        if (locationManager == null) return false
        // Any exception from the manager, such as an unknown provider name, becomes false, so the
        // caller skips that source.
        return runCatching { locationManager.isProviderEnabled(provider) }.getOrDefault(false)
    }

    @Suppress("DEPRECATION")
    private suspend fun awaitProviderLocation(
        context: Context,
        locationManager: LocationManager?,
        provider: String,
        hasLocationPermission: Boolean,
        timeoutMs: Long,
    ): Location? {
        if (locationManager == null || !hasLocationPermission) return null
        // On timeout the inner coroutine is cancelled, and its cancellation handler cancels the
        // signal so the platform request stops. The result is then null.
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { continuation ->
                val cancellationSignal = CancellationSignal()
                continuation.invokeOnCancellation { cancellationSignal.cancel() }
                runCatching {
                    locationManager.getCurrentLocation(provider, cancellationSignal, ContextCompat.getMainExecutor(context)) { location ->
                        if (continuation.isCompleted) return@getCurrentLocation
                        // The callback may deliver null when the provider has no fix. The
                        // isCompleted check means a callback that arrives after the timeout has no
                        // effect.
                        continuation.resume(location)
                    }
                }.onFailure {
                    // If registering the request throws, this step resolves to null instead of
                    // propagating the error.
                    if (!continuation.isCompleted) continuation.resume(null)
                }
            }
        }
    }

    @Suppress("MissingPermission")
    private suspend fun awaitCurrentLocation(
        fusedLocationClient: FusedLocationProviderClient,
        priority: Int,
        hasLocationPermission: Boolean,
        timeoutMs: Long,
    ): Location? {
        if (!hasLocationPermission) return null
        // This follows the same pattern, with a fused cancellation token in place of a
        // CancellationSignal. A failure listener turns errors into null.
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Location?> { continuation ->
                val cancellationTokenSource = CancellationTokenSource()
                continuation.invokeOnCancellation { cancellationTokenSource.cancel() }
                fusedLocationClient.getCurrentLocation(priority, cancellationTokenSource.token)
                    .addOnSuccessListener { location ->
                        if (continuation.isCompleted) return@addOnSuccessListener
                        continuation.resume(location)
                    }
                    .addOnFailureListener {
                        if (continuation.isCompleted) return@addOnFailureListener
                        continuation.resume(null)
                    }
            }
        }
    }

    @Suppress("MissingPermission")
    private suspend fun awaitLastKnownLocation(
        fusedLocationClient: FusedLocationProviderClient,
        locationManager: LocationManager?,
        hasLocationPermission: Boolean,
        hasFineLocation: Boolean,
    ): Location? {
        if (!hasLocationPermission) return null
        val fusedLocation = suspendCancellableCoroutine<Location?> { continuation ->
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    if (continuation.isCompleted) return@addOnSuccessListener
                    continuation.resume(location)
                }
                .addOnFailureListener {
                    if (continuation.isCompleted) return@addOnFailureListener
                    continuation.resume(null)
                }
        }

        // The candidates are network and passive, plus GPS only with fine permission. Providers
        // that are missing or throw drop out, and the newest fix by time is kept. For example, a
        // network fix at time 1000 and a passive fix at 1500 keep the passive one.
        val providerLocation = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
            if (hasFineLocation) LocationManager.GPS_PROVIDER else null,
        ).filterNotNull()
            .mapNotNull { provider ->
                runCatching { locationManager?.getLastKnownLocation(provider) }.getOrNull()
            }
            .maxByOrNull { it.time }

        // The newest fix wins, whether it came from the fused client or a system provider.
        return listOfNotNull(fusedLocation, providerLocation).maxByOrNull { it.time }
    }
}
