package com.obvimex.box.core.telemetry

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.auth.data.remote.AuthGatewayResult
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource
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
    private val server = AuthStandInServer().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun requestedCollectionUploadsQueuedLogs() = runBlocking {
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
        AppUsageLogger(context).record(eventName = "terms_accepted")
        server.requestUsageLogCollection("cat@example.com")

        assertTrue(UsageLogCollectionCoordinator(context).syncInBackground())

        assertEquals(listOf("terms_accepted"), server.uploadedEventNames("cat@example.com"))
        assertTrue(SharedPreferencesManager(context).getUsageLogQueue().isEmpty())
    }
}
