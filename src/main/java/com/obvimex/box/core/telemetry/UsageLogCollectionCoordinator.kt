/*
 * Refreshes the stored session from the server at most once every five minutes, then lets
 * AppUsageLogger upload if the refreshed profile asks for collection.
 */
package com.obvimex.box.core.telemetry

import android.content.Context
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.auth.data.remote.AuthGatewayResult
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource

class UsageLogCollectionCoordinator(context: Context) {
    private val appContext = context.applicationContext
    private val preferencesManager = SharedPreferencesManager(appContext)
    private val authRemoteDataSource = AuthRemoteDataSource(appContext)
    private val usageLogger = AppUsageLogger(appContext)

    suspend fun syncInBackground(): Boolean {
        val cachedSession = preferencesManager.getAuthSession() ?: return false
        val now = System.currentTimeMillis()
        val lastSyncedAt = preferencesManager.getLastUsageLogCollectionSyncAtEpochMillis() ?: 0L
        // With no stored time, lastSyncedAt is 0, so the first call passes. A call four minutes
        // after the last stamp returns false.
        if (now - lastSyncedAt < COLLECTION_SYNC_THROTTLE_MS) return false

        return when (val profileResult = authRemoteDataSource.fetchProfile(cachedSession)) {
            is AuthGatewayResult.Success -> {
                // This is saved before the flush because flushIfCollectionRequested reads the
                // session from preferences and needs the fresh request time.
                preferencesManager.setAuthSession(profileResult.session)
                val uploaded = usageLogger.flushIfCollectionRequested()
                // Stamping now holds off the next attempt for the throttle window.
                preferencesManager.setLastUsageLogCollectionSyncAtEpochMillis(now)
                uploaded
            }

            is AuthGatewayResult.Failure -> {
                // Other failures keep the session and set no stamp, so the next call can retry
                // without waiting.
                if (profileResult.requiresLogin) {
                    preferencesManager.clearAuthSession()
                }
                false
            }
        }
    }

    companion object {
        /**
         * Five minutes, which is 300000 ms.
         */
        private const val COLLECTION_SYNC_THROTTLE_MS = 5 * 60 * 1000L
    }
}
