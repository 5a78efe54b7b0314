/*
 * Describes the account server's HTTP API for Retrofit: sign-in, registration, password reset and
 * logout, session checks, profile reads and updates, membership orders, the latest app release and
 * usage-log upload. Retrofit builds the implementation from these annotations.
 * AuthRemoteDataSource creates that implementation and wraps every call, turning exceptions and
 * status codes into results.
 */
package com.obvimex.box.feature.auth.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Auth server endpoints, relative to the data source's base URL. Calls on behalf of a signed-in
 * user send "Bearer <accessToken>" in the Authorization header.
 */
internal interface AuthApiService {
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): SessionResponse

    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): SessionResponse

    /**
     * Calls declared with Response<Unit> hand back non-2xx answers as a value. The others throw
     * HttpException for such answers, which the caller has to catch.
     */
    @POST("auth/password/reset")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<Unit>

    /**
     * Sent without an Authorization header; only the refresh token goes in the body.
     */
    @POST("auth/logout")
    suspend fun logout(@Body request: LogoutRequest): Response<Unit>

    @GET("auth/session")
    suspend fun validateSession(@Header("Authorization") authorization: String): SessionResponse

    @GET("account/profile")
    suspend fun fetchProfile(@Header("Authorization") authorization: String): UserProfileResponse

    @PATCH("account/profile")
    suspend fun updateProfile(
        @Header("Authorization") authorization: String,
        @Body request: UserProfileUpdateRequest,
    ): UserProfileResponse

    @POST("membership/orders")
    suspend fun createMembershipOrder(
        @Header("Authorization") authorization: String,
        @Body request: CreatePaymentOrderRequest,
    ): PaymentOrderResponse

    @GET("membership/orders/{orderId}")
    suspend fun refreshMembershipOrder(
        @Header("Authorization") authorization: String,
        @Path("orderId") orderId: String,
    ): PaymentOrderResponse

    /**
     * No Authorization header, so this works before any sign-in.
     */
    @GET("app/releases/latest")
    suspend fun fetchLatestAppRelease(): PublicAppRelease

    @POST("telemetry/usage-logs")
    suspend fun uploadUsageLogs(
        @Header("Authorization") authorization: String,
        @Body request: UsageLogUploadRequest,
    ): Response<Unit>
}
