// Stand-in for the sign-in / membership server that AuthRemoteDataSource talks to (the real one is
// not part of this project). A plain JDK HttpServer on 127.0.0.1 with an ephemeral port: it keeps
// accounts, sessions, orders and uploaded usage logs in memory, answers every endpoint the data
// source calls from what it is sent, refuses wrong passwords and unknown sessions, and leaves every
// membership order UNPAID (no payment is ever taken, so no membership becomes active here).
package stubs.auth

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Routes every request through one context: handle answers register, login, password reset, logout
 * and the release query without a token, and passes all other paths to authorized only when the
 * Authorization bearer value is a stored access token. Accounts are keyed by trimmed, lower-cased
 * email and sessions by access token. A session stays valid until a logout with its refresh token
 * or a password reset, because accessExpiresAt is only reported and is not compared with the clock
 * here. Any exception in a handler becomes a 500 carrying its message, and every reply body is
 * JSON.
 */
class AuthStandInServer {
    private class Account(
        val id: String,
        val email: String,
        var password: String,
        val displayName: String?,
        var acceptedTermsVersion: String?,
        var telemetryUploadEnabled: Boolean = true,
        var usageLogCollectionRequestedAt: Long? = null,
        val usageLogs: MutableList<JsonObject> = mutableListOf(),
    )

    private class Session(val accountId: String, val accessToken: String, val refreshToken: String, val accessExpiresAt: Long)

    private val gson = Gson()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val orders = ConcurrentHashMap<String, JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** http://127.0.0.1:<port>/ once started; the value for the auth_base_url setting. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): AuthStandInServer {
        server.createContext("/") { exchange ->
            val (status, body) = runCatching { handle(exchange) }
                .getOrElse { 500 to error("服务器内部错误: ${it.message}") }
            val bytes = gson.toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Operator action on the server side: asks the account's app to upload its usage logs. */
    fun requestUsageLogCollection(email: String) {
        accounts[email.lowercase()]?.usageLogCollectionRequestedAt = System.currentTimeMillis()
    }

    /** Event names the account's app has uploaded so far. */
    fun uploadedEventNames(email: String): List<String> =
        accounts[email.lowercase()]?.usageLogs?.map { it.get("eventName").asString }.orEmpty()

    private fun handle(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path.trimEnd('/')
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().decodeToString()
            .takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        return when {
            method == "POST" && path == "/auth/register" -> register(body)
            method == "POST" && path == "/auth/login" -> login(body)
            method == "POST" && path == "/auth/password/reset" -> resetPassword(body)
            method == "POST" && path == "/auth/logout" -> {
                sessions.values.removeIf { it.refreshToken == body.str("refreshToken") }
                200 to JsonObject()
            }
            method == "GET" && path == "/app/releases/latest" -> 200 to mapOf(
                "versionName" to "3.0.0",
                "versionCode" to 300000,
                "announcementTitle" to "本地测试服务",
                "announcementBody" to "当前连接的是本机的替身登录服务。",
                "downloadUrl" to "${baseUrl}download",
            )
            else -> {
                val session = sessions[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
                    ?: return 401 to error("登录状态已失效，请重新登录")
                val account = accounts.values.first { it.id == session.accountId }
                authorized(method, path, body, session, account)
            }
        }
    }

    private fun authorized(method: String, path: String, body: JsonObject, session: Session, account: Account): Pair<Int, Any> {
        return when {
            method == "GET" && path == "/auth/session" ->
                200 to mapOf("user" to userJson(account), "accessTokenExpiresAtEpochMillis" to session.accessExpiresAt)
            method == "GET" && path == "/account/profile" -> 200 to mapOf("user" to userJson(account))
            method == "PATCH" && path == "/account/profile" -> {
                body.str("acceptedTermsVersion")?.let { account.acceptedTermsVersion = it }
                body.get("telemetryUploadEnabled")?.takeIf { !it.isJsonNull }?.let { account.telemetryUploadEnabled = it.asBoolean }
                200 to mapOf("user" to userJson(account))
            }
            method == "POST" && path == "/membership/orders" -> {
                val provider = body.str("provider") ?: return 400 to error("缺少支付方式")
                val order = JsonObject().apply {
                    addProperty("id", UUID.randomUUID().toString())
                    addProperty("accountId", account.id)
                    addProperty("provider", provider)
                    addProperty("plan", body.str("plan") ?: "FULL_MEMBER")
                    addProperty("status", "UNPAID")
                    addProperty("amountCents", 0)
                    addProperty("createdAtEpochMillis", System.currentTimeMillis())
                }
                orders[order.str("id")!!] = order
                200 to orderJson(order, account)
            }
            method == "GET" && path.startsWith("/membership/orders/") -> {
                val order = orders[path.substringAfterLast('/')]?.takeIf { it.str("accountId") == account.id }
                    ?: return 404 to error("订单不存在")
                200 to orderJson(order, account)
            }
            method == "POST" && path == "/telemetry/usage-logs" -> {
                body.getAsJsonArray("logs")?.forEach { account.usageLogs += it.asJsonObject }
                200 to JsonObject()
            }
            else -> 404 to error("接口不存在: $method $path")
        }
    }

    private fun register(body: JsonObject): Pair<Int, Any> {
        val email = body.str("email")?.trim()?.lowercase()
        val password = body.str("password")
        if (email.isNullOrBlank() || !email.contains('@') || password.isNullOrEmpty()) return 400 to error("请输入有效的邮箱和密码")
        if (accounts.containsKey(email)) return 409 to error("该邮箱已注册")
        val account = Account(UUID.randomUUID().toString(), email, password, body.str("displayName"), body.str("acceptedTermsVersion"))
        accounts[email] = account
        return 200 to newSession(account)
    }

    private fun login(body: JsonObject): Pair<Int, Any> {
        val account = accounts[body.str("email")?.trim()?.lowercase()]
        if (account == null || account.password != body.str("password")) return 401 to error("邮箱或密码错误")
        body.str("acceptedTermsVersion")?.let { account.acceptedTermsVersion = it }
        return 200 to newSession(account)
    }

    private fun resetPassword(body: JsonObject): Pair<Int, Any> {
        val account = accounts[body.str("email")?.trim()?.lowercase()] ?: return 404 to error("该邮箱尚未注册")
        val newPassword = body.str("newPassword")
        if (newPassword.isNullOrEmpty()) return 400 to error("请输入新密码")
        account.password = newPassword
        // Every session of the account ends with the old password.
        sessions.values.removeIf { it.accountId == account.id }
        return 200 to JsonObject()
    }

    private fun newSession(account: Account): Map<String, Any> {
        val now = System.currentTimeMillis()
        val session = Session(account.id, UUID.randomUUID().toString(), UUID.randomUUID().toString(), now + 3_600_000L)
        sessions[session.accessToken] = session
        return mapOf(
            "user" to userJson(account),
            "accessToken" to session.accessToken,
            "refreshToken" to session.refreshToken,
            "accessTokenExpiresAtEpochMillis" to session.accessExpiresAt,
            "refreshTokenExpiresAtEpochMillis" to now + 30L * 86_400_000L,
        )
    }

    // Membership stays INACTIVE: orders are never paid here.
    private fun userJson(account: Account): Map<String, Any?> = mapOf(
        "id" to account.id,
        "email" to account.email,
        "displayName" to account.displayName,
        "membershipStatus" to "INACTIVE",
        "membershipTier" to "NONE",
        "hasAcceptedTerms" to (account.acceptedTermsVersion != null),
        "telemetryUploadEnabled" to account.telemetryUploadEnabled,
        "pendingUsageLogCollection" to (account.usageLogCollectionRequestedAt != null),
        "usageLogCollectionRequestedAtEpochMillis" to account.usageLogCollectionRequestedAt,
    )

    private fun orderJson(order: JsonObject, account: Account): JsonObject =
        order.deepCopy().apply {
            remove("accountId")
            add("user", gson.toJsonTree(userJson(account)))
        }

    private fun error(message: String) = mapOf("message" to message)

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString
}
