/*
 * Queues usage events in shared preferences and uploads them in batches once the signed-in user
 * allows it or a collection request is pending. record appends entries under a lock shared by all
 * instances and keeps only the newest 200. flush sends the oldest 50 or fewer and then drops the
 * sent ids under the same lock. flushIfCollectionRequested forces a flush when the session's
 * request time is newer than the last one handled, and stores that time only after a successful
 * upload, so a failed upload is tried again.
 */
package com.obvimex.box.core.telemetry

import android.content.Context
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.auth.data.model.isLogMember
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppUsageLogger(context: Context) {

    private val appContext = context.applicationContext
    private val preferencesManager = SharedPreferencesManager(appContext)
    private val authRemoteDataSource = AuthRemoteDataSource(appContext)

    fun record(
        eventName: String,
        payload: Map<String, String> = emptyMap(),
    ) {
        // The stored queue is read, changed and written back, so without this lock two concurrent
        // calls could each write a list that is missing the other's entry.
        synchronized(QUEUE_LOCK) {
            val currentQueue = preferencesManager.getUsageLogQueue()
            // takeLast drops the oldest entries: with 200 queued, adding one leaves entries 2 to
            // 201.
            preferencesManager.setUsageLogQueue(
                    (currentQueue + UsageLogEntry(
                        id = UUID.randomUUID().toString(),
                        eventName = eventName,
                        payload = payload,
                        createdAtEpochMillis = System.currentTimeMillis(),
                    )).takeLast(MAX_QUEUE_SIZE),
            )
        }
    }

    suspend fun flushIfCollectionRequested(): Boolean = withContext(Dispatchers.IO) {
        val session = preferencesManager.getAuthSession() ?: return@withContext false
        // Collection goes ahead for log members even when their own telemetry upload is switched
        // off.
        if (!session.user.isLogMember() && !session.user.telemetryUploadEnabled) return@withContext false
        val requestedAt = session.user.usageLogCollectionRequestedAtEpochMillis ?: return@withContext false
        val lastSyncedAt = preferencesManager.getLastUsageLogCollectionRequestAtEpochMillis() ?: 0L
        // For example, a request at 1000 with 1000 already stored is skipped because it has been
        // handled.
        if (requestedAt <= lastSyncedAt) return@withContext false

        // force skips flush's check on telemetryUploadEnabled, which would otherwise block log
        // members who have uploads off.
        val uploaded = flush(force = true)
        if (uploaded) {
            preferencesManager.setLastUsageLogCollectionRequestAtEpochMillis(requestedAt)
        }
        uploaded
    }

    suspend fun flush(force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        val session = preferencesManager.getAuthSession() ?: return@withContext false
        if (!force && !session.user.telemetryUploadEnabled) return@withContext false
        val queue = preferencesManager.getUsageLogQueue()
        // An empty queue counts as uploaded, so a pending request is still marked as handled.
        if (queue.isEmpty()) return@withContext true

        // Each call sends one batch, and the remaining entries wait for later calls.
        val batch = queue.take(BATCH_SIZE)
        val uploaded = authRemoteDataSource.uploadUsageLogs(session, batch)
        if (uploaded) {
            // The queue is read again, so entries recorded during the upload stay queued.
            synchronized(QUEUE_LOCK) {
                val sentIds = batch.map { it.id }.toSet()
                preferencesManager.setUsageLogQueue(preferencesManager.getUsageLogQueue().filterNot { it.id in sentIds })
            }
        }
        uploaded
    }

    private companion object {
        const val MAX_QUEUE_SIZE = 200
        const val BATCH_SIZE = 50
        val QUEUE_LOCK = Any()
    }
}
