/*
 * Turns the account server's HTTP API into results the UI can act on. Each public call runs
 * through a wrapper. Sign-in and session calls go through gatewayCall into AuthGatewayResult,
 * order calls through paymentCall into MembershipPaymentResult, and body-less calls through
 * unitCall into Result. The release and log calls catch errors inline. Every wrapper maps errors
 * through describeFailure, which chooses the message and decides whether the stored session must
 * be dropped. Answers are converted into the app's models here, keeping values from the session
 * the call was made with wherever the answer leaves them out.
 */
package com.obvimex.box.feature.auth.data.remote

import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.gson.JsonParser
import com.obvimex.box.BuildConfig
import com.obvimex.box.core.telemetry.UsageLogEntry
import com.obvimex.box.feature.auth.data.model.AuthSession
import com.obvimex.box.feature.auth.data.model.AuthUser
import com.obvimex.box.feature.auth.data.model.MembershipPaymentOrder
import com.obvimex.box.feature.auth.data.model.MembershipPaymentProvider
import com.obvimex.box.feature.auth.data.model.MembershipPurchasePlan
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AuthRemoteDataSource(context: Context) {
    companion object {
        private const val TAG = "AuthRemoteDataSource"

        /** Default-preferences key that points the data source at another server (runs and tests). */
        const val KEY_AUTH_BASE_URL = "auth_base_url"

        /** Sent as acceptedTermsVersion when the user agrees to the terms. */
        const val TERMS_VERSION = "1"

        private const val NETWORK_ERROR_MESSAGE = "无法连接账号服务，请检查网络后重试。"
        private const val SESSION_EXPIRED_MESSAGE = "登录状态已失效，请重新登录。"
    }

    /**
     * Read once per instance: a non-blank override in default preferences wins, otherwise the
     * build-time URL is used. Retrofit's builder throws if the URL has a path that does not end in
     * "/", so an override must keep that form.
     */
    private val baseUrl = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        .getString(KEY_AUTH_BASE_URL, null)
        ?.takeIf { it.isNotBlank() }
        ?: BuildConfig.AUTH_BASE_URL

    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private val authApiService = retrofit.create(AuthApiService::class.java)

    /**
     * With no session passed, a 401 here is a plain refusal. toSession(null) requires the answer
     * to carry both tokens.
     */
    suspend fun login(email: String, password: String): AuthGatewayResult = gatewayCall(null) {
        authApiService.login(LoginRequest(email = email.trim(), password = password)).toSession(null)
    }

    /**
     * A blank or whitespace-only display name becomes null, which the default Gson setup leaves
     * out of the JSON.
     */
    suspend fun register(email: String, password: String, displayName: String?): AuthGatewayResult =
        gatewayCall(null) {
            authApiService.register(
                RegisterRequest(
                    email = email.trim(),
                    password = password,
                    displayName = displayName?.trim()?.takeIf { it.isNotBlank() },
                ),
            ).toSession(null)
        }

    /**
     * No session comes back: the user signs in with the new password afterwards.
     */
    suspend fun resetPassword(email: String, newPassword: String): Result<Unit> = unitCall {
        authApiService.resetPassword(ResetPasswordRequest(email = email.trim(), newPassword = newPassword))
    }

    /**
     * A failure is returned rather than thrown, so callers can go on to clear the local session
     * regardless.
     */
    suspend fun logout(session: AuthSession): Result<Unit> = unitCall {
        authApiService.logout(LogoutRequest(refreshToken = session.refreshToken))
    }

    /**
     * Tokens and expiries the answer leaves out are kept from the checked session, so a bare
     * confirmation keeps the current tokens with the user from the answer.
     */
    suspend fun validateSession(session: AuthSession): AuthGatewayResult = gatewayCall(session) {
        authApiService.validateSession(session.bearer()).toSession(session)
    }

    /**
     * Only the user is replaced; tokens and expiries are copied from the session passed in.
     */
    suspend fun fetchProfile(session: AuthSession): AuthGatewayResult = gatewayCall(session) {
        session.copy(user = authApiService.fetchProfile(session.bearer()).user.toAuthUser())
    }

    /**
     * Only the fields passed are changed on the server: agreedToTerms sends the current terms
     * version, telemetryUploadEnabled the upload switch.
     */
    suspend fun updateProfile(
        session: AuthSession,
        agreedToTerms: Boolean = false,
        telemetryUploadEnabled: Boolean? = null,
    ): AuthGatewayResult = gatewayCall(session) {
        // A false agreedToTerms sends null, not a withdrawal. Default Gson omits null fields, so
        // the server sees only what was passed.
        val request = UserProfileUpdateRequest(
            acceptedTermsVersion = TERMS_VERSION.takeIf { agreedToTerms },
            telemetryUploadEnabled = telemetryUploadEnabled,
        )
        session.copy(user = authApiService.updateProfile(session.bearer(), request).user.toAuthUser())
    }

    suspend fun createMembershipOrder(
        session: AuthSession,
        provider: MembershipPaymentProvider,
        plan: MembershipPurchasePlan,
    ): MembershipPaymentResult = paymentCall(session) {
        authApiService.createMembershipOrder(
            session.bearer(),
            CreatePaymentOrderRequest(provider = provider.name, plan = plan.name),
        ).toPaymentResult(session, provider)
    }

    suspend fun refreshMembershipOrder(session: AuthSession, orderId: String): MembershipPaymentResult =
        paymentCall(session) {
            // No provider was requested, so an answer naming no known provider falls back to
            // WECHAT in toPaymentResult.
            authApiService.refreshMembershipOrder(session.bearer(), orderId).toPaymentResult(session, null)
        }

    /**
     * Needs no session. Any exception, HTTP errors included, comes back as a failure holding the
     * original exception.
     */
    suspend fun fetchLatestAppRelease(): Result<PublicAppRelease> {
        return try {
            Result.success(authApiService.fetchLatestAppRelease())
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching latest release", e)
            Result.failure(e)
        }
    }

    /**
     * true only when the server accepted the whole batch.
     */
    suspend fun uploadUsageLogs(session: AuthSession, logs: List<UsageLogEntry>): Boolean {
        val request = UsageLogUploadRequest(
            logs = logs.map {
                UsageLogPayload(
                    id = it.id,
                    eventName = it.eventName,
                    payload = it.payload,
                    createdAtEpochMillis = it.createdAtEpochMillis,
                )
            },
        )
        return try {
            // Non-2xx answers give false without throwing. Network and other errors are logged and
            // also give false.
            authApiService.uploadUsageLogs(session.bearer(), request).isSuccessful
        } catch (e: Exception) {
            Log.e(TAG, "Error uploading usage logs", e)
            false
        }
    }

    private fun AuthSession.bearer(): String = "Bearer $accessToken"

    /**
     * Sign-in answers must carry both tokens; a session check keeps the current tokens and expiries
     * where the answer leaves them out. requiresReauth turns into a failure that requires login.
     */
    private fun SessionResponse.toSession(current: AuthSession?): AuthSession {
        // This check runs before any token is read. A reauth answer without tokens therefore ends
        // as session-expired, not as a missing-token error.
        if (requiresReauth) throw ReauthRequired()
        // With neither the answer nor a current session holding a token, error() throws
        // IllegalStateException, which describeFailure reports with its text and without requiring
        // login. An absent access expiry falls to 0, while an absent refresh expiry stays null.
        // Example: a check answer carrying only a user keeps both old tokens and both old
        // expiries.
        return AuthSession(
            accessToken = accessToken ?: current?.accessToken ?: error("No access token in the answer"),
            refreshToken = refreshToken ?: current?.refreshToken ?: error("No refresh token in the answer"),
            accessTokenExpiresAtEpochMillis = accessTokenExpiresAtEpochMillis
                ?: current?.accessTokenExpiresAtEpochMillis ?: 0L,
            refreshTokenExpiresAtEpochMillis = refreshTokenExpiresAtEpochMillis
                ?: current?.refreshTokenExpiresAtEpochMillis,
            user = user.toAuthUser(),
        )
    }

    // Gson does not run constructors, so missing strings arrive as null despite the defaults.
    private fun AuthUserPayload.toAuthUser(): AuthUser = AuthUser(
        id = id,
        email = email,
        displayName = displayName,
        membershipStatus = membershipStatus ?: "INACTIVE",
        membershipTier = membershipTier ?: "NONE",
        membershipExpiresAtEpochMillis = membershipExpiresAtEpochMillis,
        hasAcceptedTerms = hasAcceptedTerms,
        telemetryUploadEnabled = telemetryUploadEnabled,
        hasCloudWeatherApiKey = hasCloudWeatherApiKey,
        pendingUsageLogCollection = pendingUsageLogCollection,
        usageLogCollectionRequestedAtEpochMillis = usageLogCollectionRequestedAtEpochMillis,
    )

    private fun PaymentOrderResponse.toPaymentResult(
        session: AuthSession,
        requestedProvider: MembershipPaymentProvider?,
    ): MembershipPaymentResult {
        // The provider match is exact and case-sensitive, unlike the plan lookup. An answer of
        // "wechat" does not match "WECHAT", so it falls to the requested provider, or to WECHAT
        // when refreshing.
        val order = MembershipPaymentOrder(
            id = id,
            provider = MembershipPaymentProvider.entries.firstOrNull { it.name == provider }
                ?: requestedProvider ?: MembershipPaymentProvider.WECHAT,
            plan = MembershipPurchasePlan.fromName(plan),
            status = status,
            amountCents = amountCents,
            createdAtEpochMillis = createdAtEpochMillis,
            paidAtEpochMillis = paidAtEpochMillis,
            paymentUrl = paymentUrl,
            providerPayload = providerPayload,
            message = message,
        )
        // An answer without a user leaves the session as it was.
        val updatedSession = user?.let { session.copy(user = it.toAuthUser()) } ?: session
        // Every answer that parses becomes Success, even for a failed or closed order; the status
        // is left for the caller to interpret.
        return MembershipPaymentResult.Success(session = updatedSession, order = order)
    }

    /**
     * Private marker, so only toSession's reauth signal maps to the expired-session message.
     */
    private class ReauthRequired : Exception()

    /**
     * The session given only decides how a 401 is judged; the session returned by block becomes
     * the Success value unchanged.
     */
    private suspend fun gatewayCall(session: AuthSession?, block: suspend () -> AuthSession): AuthGatewayResult {
        return try {
            AuthGatewayResult.Success(block())
        } catch (e: Exception) {
            Log.e(TAG, "Auth request failed", e)
            val (message, requiresLogin) = describeFailure(e, session)
            AuthGatewayResult.Failure(message = message, requiresLogin = requiresLogin)
        }
    }

    /**
     * The session is never null here, so every 401 on an order call asks the caller to sign in
     * again.
     */
    private suspend fun paymentCall(
        session: AuthSession,
        block: suspend () -> MembershipPaymentResult,
    ): MembershipPaymentResult {
        return try {
            block()
        } catch (e: Exception) {
            Log.e(TAG, "Membership request failed", e)
            val (message, requiresLogin) = describeFailure(e, session)
            MembershipPaymentResult.Failure(message = message, requiresLogin = requiresLogin)
        }
    }

    /**
     * Because the call returns Response, non-2xx statuses arrive without an exception and become a
     * failure with the server's message. Thrown errors go through describeFailure with no session,
     * so a 401 never demands a new sign-in here.
     */
    private suspend fun unitCall(block: suspend () -> retrofit2.Response<Unit>): Result<Unit> {
        return try {
            val response = block()
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException(serverMessage(response.errorBody()?.string(), response.code())))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Auth request failed", e)
            Result.failure(IllegalStateException(describeFailure(e, null).first, e))
        }
    }

    /**
     * The server's own message wins. A 401 on a call made with a session means that session is no
     * longer valid, so the caller must sign in again; a 401 on sign-in is just a refused password.
     */
    private fun describeFailure(error: Exception, session: AuthSession?): Pair<String, Boolean> {
        // The branch order puts the private reauth marker first. Example: a 401 on validateSession
        // gives the server message with true, the same 401 on login gives it with false, and a
        // timeout gives the network message with false.
        return when (error) {
            is ReauthRequired -> SESSION_EXPIRED_MESSAGE to true
            is HttpException -> {
                val message = serverMessage(error.response()?.errorBody()?.string(), error.code())
                message to (session != null && error.code() == 401)
            }
            is java.io.IOException -> NETWORK_ERROR_MESSAGE to false
            else -> (error.localizedMessage ?: "Unknown error") to false
        }
    }

    /**
     * Only a top-level string "message" counts; anything else falls back to the status. Example:
     * {"message":"Email taken"} gives that text. An empty body, non-JSON text or {"message":""}
     * with code 409 gives "HTTP 409".
     */
    private fun serverMessage(errorBody: String?, code: Int): String {
        val message = runCatching {
            JsonParser.parseString(errorBody.orEmpty()).asJsonObject.get("message")?.asString
        }.getOrNull()
        return message?.takeIf { it.isNotBlank() } ?: "HTTP $code"
    }
}
