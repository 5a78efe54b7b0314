/*
 * Checks usage-log upload over HTTP in two cases: a requested collection sent through
 * UsageLogCollectionCoordinator, and a flush during which a new event is recorded. signIn must run
 * first in each test. It points the auth base URL at the AuthStandInServer, registers an account
 * there, clears the queue and collection timestamps left in the process-wide stores, and stores
 * the new session. The second test then repoints the base URL at its own server, which answers
 * only the usage-log path.
 */
package com.obvimex.box.core.telemetry

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.auth.data.remote.AuthGatewayResult
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.auth.AuthStandInServer

@RunWith(RobolectricTestRunner::class)
class UsageLogCollectionCoordinatorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Built with each test instance, so every test gets a running server of its own, stopped again
     * in stopServer.
     */
    private val server = AuthStandInServer().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun requestedCollectionUploadsQueuedLogs() = runBlocking {
        signIn()
        AppUsageLogger(context).record(eventName = "terms_accepted")
        // The server marks a collection request for the signed-in account, which syncInBackground
        // must pick up before uploading the queue.
        server.requestUsageLogCollection("cat@example.com")

        assertTrue(UsageLogCollectionCoordinator(context).syncInBackground())

        assertEquals(listOf("terms_accepted"), server.uploadedEventNames("cat@example.com"))
        assertTrue(SharedPreferencesManager(context).getUsageLogQueue().isEmpty())
    }

    @Test
    fun anEventRecordedWhileTheUploadRunsStaysQueued() = runBlocking {
        signIn()
        val logger = AppUsageLogger(context)
        logger.record(eventName = "terms_accepted")
        // An upload endpoint that answers only after another thread has recorded a new event.
        val uploadServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/telemetry/usage-logs") { exchange ->
                logger.record(eventName = "tool_opened")
                // Content length 2 matches the two bytes of the empty JSON object written next.
                exchange.sendResponseHeaders(200, 2)
                exchange.responseBody.use { it.write("{}".toByteArray()) }
            }
            start()
        }
        try {
            // commit() writes synchronously, so the flush that follows reads the new base URL.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AuthRemoteDataSource.KEY_AUTH_BASE_URL, "http://127.0.0.1:${uploadServer.address.port}/").commit()

            assertTrue(AppUsageLogger(context).flush())

            // Only the event recorded during the upload remains: the sent event is removed and the
            // new one is kept.
            assertEquals(listOf("tool_opened"), SharedPreferencesManager(context).getUsageLogQueue().map { it.eventName })
        } finally {
            uploadServer.stop(0)
        }
    }

    private suspend fun signIn() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(AuthRemoteDataSource.KEY_AUTH_BASE_URL, server.baseUrl).commit()
        val login = AuthRemoteDataSource(context).register("cat@example.com", "secret", null)
        SharedPreferencesManager(context).apply {
            // The stores are cached for the process: clear what earlier tests in this JVM left.
            setUsageLogQueue(emptyList())
            setLastUsageLogCollectionSyncAtEpochMillis(null)
            setLastUsageLogCollectionRequestAtEpochMillis(null)
            setAuthSession((login as AuthGatewayResult.Success).session)
        }
    }
}
