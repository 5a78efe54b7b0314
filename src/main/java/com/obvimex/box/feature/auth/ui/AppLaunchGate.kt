/*
 * Drives the path from first start to the main app as one state machine kept in Compose state. The
 * current LaunchStage picks what is shown. Button handlers and coroutines call the remote data
 * source, then write the shared MutableState holders that move the stage on. The top-level helpers
 * below take those holders as parameters. routeAuthenticatedSession decides where a valid session
 * goes, resetToAuthStage undoes everything back to sign-in, and the pending-payment helpers set or
 * clear the four order fields as a group. The stored session and the poster flag in
 * SharedPreferencesManager carry state across launches.
 */
package com.obvimex.box.feature.auth.ui

import android.content.Context
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvimex.box.R
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.telemetry.AppUsageLogger
import com.obvimex.box.feature.auth.data.model.AuthSession
import com.obvimex.box.feature.auth.data.model.MembershipPaymentOrder
import com.obvimex.box.feature.auth.data.model.MembershipPaymentProvider
import com.obvimex.box.feature.auth.data.model.MembershipPurchasePlan
import com.obvimex.box.feature.auth.data.model.isMembershipActive
import com.obvimex.box.feature.auth.data.remote.AuthGatewayResult
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shown in list order. The index state walks this list, and its last entry turns the forward
 * button into the finish button.
 */
private val launchPosters = listOf(
    PosterPage(R.drawable.launch_poster_1),
    PosterPage(R.drawable.launch_poster_2),
    PosterPage(R.drawable.launch_poster_3)
)

/**
 * 启动门控：海报（只看一次）→ 会话校验 → 登录/注册/重置密码 → 条款 → 会员 → 应用。
 * content 只在 APP 阶段组合；它拿到的两个回调分别用于退出登录和会员失效时回到会员页。
 */
@Composable
fun AppLaunchGate(
    content: @Composable (onLogoutRequested: () -> Unit, onMembershipRequired: (AuthSession) -> Unit) -> Unit
) {
    val context = LocalContext.current
    // May be null when the gate is not hosted in an activity; the pay-again button then does
    // nothing.
    val activity = LocalActivity.current
    // Work launched here resumes after network calls; Main.immediate keeps the state writes that
    // follow on the main thread even where the composition's own dispatcher does not (Compose UI
    // tests run effects on an unconfined test dispatcher, which resumes them on OkHttp threads).
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    // These helpers are created once per composition of the gate and shared by every stage.
    val preferencesManager = remember { SharedPreferencesManager(context) }
    val authRemoteDataSource = remember { AuthRemoteDataSource(context) }
    val usageLogger = remember { AppUsageLogger(context) }

    // The first stage is chosen once: after the poster intro has ever been finished, launches go
    // straight to the session check.
    val stageState = remember {
        mutableStateOf(
            if (preferencesManager.getHasCompletedPosterIntro()) LaunchStage.CHECKING_SESSION else LaunchStage.POSTERS
        )
    }
    // routeAuthenticatedSession writes this together with the stored copy, and resetToAuthStage
    // clears both.
    val currentSessionState = remember { mutableStateOf<AuthSession?>(null) }
    val authModeState = remember { mutableStateOf(AuthMode.LOGIN) }
    // Pre-filled with the last e-mail that signed in successfully; resetToAuthStage leaves it in
    // place.
    val emailState = remember { mutableStateOf(preferencesManager.getLastLoginEmail()) }
    val passwordState = remember { mutableStateOf("") }
    val confirmPasswordState = remember { mutableStateOf("") }
    val displayNameState = remember { mutableStateOf("") }
    val authMessageState = remember { mutableStateOf<String?>(null) }
    val membershipMessageState = remember { mutableStateOf<String?>(null) }
    // The latest unpaid order. rememberPendingPayment sets these four as a group and
    // clearPendingPayment clears them as a group.
    val latestOrderIdState = remember { mutableStateOf<String?>(null) }
    val latestPaymentProviderState = remember { mutableStateOf<String?>(null) }
    val latestPaymentUrlState = remember { mutableStateOf<String?>(null) }
    val latestAlipayOrderStringState = remember { mutableStateOf<String?>(null) }
    // Busy flags that disable their buttons while a request runs, so a second tap cannot start a
    // duplicate request.
    val isSubmittingAuthState = remember { mutableStateOf(false) }
    val isUpdatingTermsState = remember { mutableStateOf(false) }
    val isCreatingPaymentState = remember { mutableStateOf(false) }
    // Not persisted. The intro flag is only set on finishing, so leaving mid-intro restarts the
    // posters at the first page next launch.
    val posterIndexState = remember { mutableStateOf(0) }

    // Captures this composition's holders so any stage or callback can reset with just a message.
    val resetToAuth: (String?) -> Unit = { message ->
        resetToAuthStage(
            message = message,
            preferencesManager = preferencesManager,
            context = context,
            currentSessionState = currentSessionState,
            passwordState = passwordState,
            confirmPasswordState = confirmPasswordState,
            latestOrderIdState = latestOrderIdState,
            latestPaymentProviderState = latestPaymentProviderState,
            latestPaymentUrlState = latestPaymentUrlState,
            latestAlipayOrderStringState = latestAlipayOrderStringState,
            membershipMessageState = membershipMessageState,
            authMessageState = authMessageState,
            stageState = stageState
        )
    }
    val route: (AuthSession) -> Unit = { session ->
        routeAuthenticatedSession(
            session = session,
            preferencesManager = preferencesManager,
            context = context,
            currentSessionState = currentSessionState,
            latestOrderIdState = latestOrderIdState,
            latestPaymentProviderState = latestPaymentProviderState,
            latestPaymentUrlState = latestPaymentUrlState,
            latestAlipayOrderStringState = latestAlipayOrderStringState,
            stageState = stageState
        )
    }
    // Re-checks the session on the server; used at launch and by "直接校验会员状态".
    val validateAndRoute: suspend (AuthSession) -> Unit = { session ->
        when (val result = authRemoteDataSource.validateSession(session)) {
            is AuthGatewayResult.Success -> route(result.session)
            is AuthGatewayResult.Failure -> if (result.requiresLogin) {
                // The server rejected the session, so everything is cleared, the stored copy
                // included, and the sign-in form shows why.
                resetToAuth(result.message)
            } else if (stageState.value == LaunchStage.MEMBERSHIP) {
                // On the membership page the user stays put and sees the error instead of being
                // sent back to the form.
                membershipMessageState.value = result.message
            } else {
                // Offline or server error: the stored session is kept for the next launch, but
                // nothing past the gate opens without a server answer.
                authMessageState.value = result.message
                stageState.value = LaunchStage.AUTH
            }
        }
    }

    // Each branch composes only its own stage, so changing stageState removes the previous stage's
    // UI and effects.
    when (stageState.value) {
        LaunchStage.POSTERS -> {
            // Records the intro as done before leaving, so both skip and the last page's button
            // keep it from showing again.
            val finishPosters = {
                preferencesManager.setHasCompletedPosterIntro(true)
                stageState.value = LaunchStage.CHECKING_SESSION
            }
            // With three posters lastIndex is 2: indices 0 and 1 advance, and index 2 finishes.
            val isLast = posterIndexState.value >= launchPosters.lastIndex
            Box(modifier = Modifier.fillMaxSize()) {
                Image(
                    painter = painterResource(launchPosters[posterIndexState.value].imageResId),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .systemBarsPadding()
                        .padding(24.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = finishPosters) { Text("跳过", color = Color.White) }
                    Button(onClick = {
                        if (isLast) finishPosters() else posterIndexState.value += 1
                    }) {
                        Text(if (isLast) "开始使用" else "下一页")
                    }
                }
            }
        }

        LaunchStage.CHECKING_SESSION -> {
            // Keyed on Unit, so the check runs once each time this stage enters composition. It is
            // cancelled if the stage changes first.
            LaunchedEffect(Unit) {
                val storedSession = preferencesManager.getAuthSession()
                // With no stored session there is nothing to check, and the form opens without a
                // message.
                if (storedSession == null) {
                    stageState.value = LaunchStage.AUTH
                } else {
                    validateAndRoute(storedSession)
                }
            }
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text("正在校验登录状态…")
            }
        }

        LaunchStage.AUTH -> {
            // The mode decides the fields. Register adds display name and confirmation, reset
            // relabels the password as new and asks for confirmation, and login shows only e-mail
            // and password.
            val mode = authModeState.value
            GateColumn(title = mode.title, message = authMessageState.value) {
                OutlinedTextField(
                    value = emailState.value,
                    onValueChange = { emailState.value = it },
                    label = { Text("邮箱") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                if (mode == AuthMode.REGISTER) {
                    OutlinedTextField(
                        value = displayNameState.value,
                        onValueChange = { displayNameState.value = it },
                        label = { Text("昵称（可选）") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                OutlinedTextField(
                    value = passwordState.value,
                    onValueChange = { passwordState.value = it },
                    label = { Text(if (mode == AuthMode.RESET_PASSWORD) "新密码" else "密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
                if (mode != AuthMode.LOGIN) {
                    OutlinedTextField(
                        value = confirmPasswordState.value,
                        onValueChange = { confirmPasswordState.value = it },
                        label = { Text("确认密码") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Button(
                    enabled = !isSubmittingAuthState.value,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        val email = emailState.value.trim()
                        val password = passwordState.value
                        when {
                            // The e-mail is trimmed before the blank check and before sending; the
                            // password is taken exactly as typed.
                            email.isBlank() || password.isBlank() -> authMessageState.value = "请输入邮箱和密码"
                            // Only register and reset compare against the confirmation field; on
                            // login it is hidden and ignored.
                            mode != AuthMode.LOGIN && password != confirmPasswordState.value ->
                                authMessageState.value = "两次输入的密码不一致"
                            else -> {
                                // Flag and message are set before the coroutine starts, so the
                                // button is already disabled when the request goes out.
                                isSubmittingAuthState.value = true
                                authMessageState.value = null
                                scope.launch {
                                    // Reset creates no session. On success the form switches to
                                    // login with the password fields cleared and a prompt shown,
                                    // while the e-mail is kept.
                                    if (mode == AuthMode.RESET_PASSWORD) {
                                        authRemoteDataSource.resetPassword(email, password)
                                            .onSuccess {
                                                passwordState.value = ""
                                                confirmPasswordState.value = ""
                                                authModeState.value = AuthMode.LOGIN
                                                authMessageState.value = "密码已重置，请使用新密码登录"
                                            }
                                            .onFailure { authMessageState.value = it.message }
                                    } else {
                                        // The raw display name is passed; the data source trims it
                                        // and drops it when blank.
                                        val result = if (mode == AuthMode.REGISTER) {
                                            authRemoteDataSource.register(email, password, displayNameState.value)
                                        } else {
                                            authRemoteDataSource.login(email, password)
                                        }
                                        when (result) {
                                            is AuthGatewayResult.Success -> {
                                                // Only a successful sign-in or registration updates
                                                // the remembered e-mail and clears the typed
                                                // passwords before routing.
                                                preferencesManager.setLastLoginEmail(email)
                                                passwordState.value = ""
                                                confirmPasswordState.value = ""
                                                route(result.session)
                                            }
                                            is AuthGatewayResult.Failure -> authMessageState.value = result.message
                                        }
                                    }
                                    // Reached on every path, because both data source calls return
                                    // results instead of throwing.
                                    isSubmittingAuthState.value = false
                                }
                            }
                        }
                    }
                ) {
                    Text(mode.actionLabel)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Offers a link to each other mode. Switching clears the message but keeps
                    // whatever was typed.
                    AuthMode.entries.filter { it != mode }.forEach { other ->
                        TextButton(onClick = {
                            authModeState.value = other
                            authMessageState.value = null
                        }) {
                            Text(other.title)
                        }
                    }
                }
            }
        }

        LaunchStage.TERMS -> {
            // The terms page shows authMessageState, the same holder the sign-in form uses.
            GateColumn(title = "服务条款", message = authMessageState.value) {
                Text(
                    "继续使用前，请阅读并同意服务条款与隐私说明：应用会在本机保存登录状态，" +
                        "并按账号中的上传设置向服务器上报使用记录。"
                )
                // A tap with no current session does nothing. Otherwise acceptTermsAndRoute gets
                // the busy flag along with every holder it may update.
                Button(
                    enabled = !isUpdatingTermsState.value,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        val session = currentSessionState.value ?: return@Button
                        isUpdatingTermsState.value = true
                        scope.launch {
                            acceptTermsAndRoute(
                                authRemoteDataSource = authRemoteDataSource,
                                session = session,
                                usageLogger = usageLogger,
                                preferencesManager = preferencesManager,
                                context = context,
                                currentSessionState = currentSessionState,
                                latestOrderIdState = latestOrderIdState,
                                latestPaymentProviderState = latestPaymentProviderState,
                                latestPaymentUrlState = latestPaymentUrlState,
                                latestAlipayOrderStringState = latestAlipayOrderStringState,
                                stageState = stageState,
                                authMessageState = authMessageState,
                                passwordState = passwordState,
                                confirmPasswordState = confirmPasswordState,
                                membershipMessageState = membershipMessageState,
                                isUpdatingTermsState = isUpdatingTermsState
                            )
                        }
                    }
                ) {
                    Text("同意并继续")
                }
            }
        }

        LaunchStage.MEMBERSHIP -> {
            // Read from the in-memory session. When it is null, the order and check buttons are
            // disabled and the account lines stay empty.
            val session = currentSessionState.value
            GateColumn(title = "开通会员", message = membershipMessageState.value) {
                Text("当前账号：${session?.user?.email.orEmpty()}")
                Text("会员状态：${session?.user?.membershipStatus.orEmpty()}")
                // One button per payment provider, all ordering FULL_MEMBER. Any order creation in
                // progress disables every one of them.
                MembershipPaymentProvider.entries.forEach { provider ->
                    Button(
                        enabled = !isCreatingPaymentState.value && session != null,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            val current = session ?: return@Button
                            isCreatingPaymentState.value = true
                            scope.launch {
                                createMembershipPayment(
                                    provider = provider,
                                    plan = MembershipPurchasePlan.FULL_MEMBER,
                                    session = current,
                                    authRemoteDataSource = authRemoteDataSource,
                                    latestOrderIdState = latestOrderIdState,
                                    latestPaymentProviderState = latestPaymentProviderState,
                                    latestPaymentUrlState = latestPaymentUrlState,
                                    latestAlipayOrderStringState = latestAlipayOrderStringState,
                                    membershipMessageState = membershipMessageState,
                                    currentSessionState = currentSessionState,
                                    preferencesManager = preferencesManager,
                                    context = context,
                                    passwordState = passwordState,
                                    confirmPasswordState = confirmPasswordState,
                                    authMessageState = authMessageState,
                                    stageState = stageState,
                                    usageLogger = usageLogger,
                                    isCreatingPaymentState = isCreatingPaymentState
                                )
                            }
                        }
                    ) {
                        Text(provider.displayName)
                    }
                }
                val orderId = latestOrderIdState.value
                // The pay-again and refresh buttons exist only while a pending order id is held.
                // Routing to the app or a reset clears that id.
                if (orderId != null && session != null) {
                    OutlinedButton(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            if (activity != null) {
                                showMembershipUnavailable(
                                    activity = activity,
                                    latestPaymentProviderState = latestPaymentProviderState,
                                    latestAlipayOrderStringState = latestAlipayOrderStringState,
                                    latestPaymentUrlState = latestPaymentUrlState,
                                    context = context,
                                    membershipMessageState = membershipMessageState
                                )
                            }
                        }
                    ) {
                        Text("继续支付")
                    }
                    OutlinedButton(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            scope.launch {
                                // Uses the order id and session captured when this stage last
                                // composed.
                                refreshMembershipPayment(
                                    orderId = orderId,
                                    session = session,
                                    authRemoteDataSource = authRemoteDataSource,
                                    latestOrderIdState = latestOrderIdState,
                                    latestPaymentProviderState = latestPaymentProviderState,
                                    latestPaymentUrlState = latestPaymentUrlState,
                                    latestAlipayOrderStringState = latestAlipayOrderStringState,
                                    membershipMessageState = membershipMessageState,
                                    preferencesManager = preferencesManager,
                                    context = context,
                                    currentSessionState = currentSessionState,
                                    stageState = stageState
                                )
                            }
                        }
                    ) {
                        Text("刷新订单状态")
                    }
                }
                OutlinedButton(
                    enabled = session != null,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        val current = session ?: return@OutlinedButton
                        scope.launch {
                            // A placeholder message is set first, so the outcome can be read from
                            // it afterwards.
                            membershipMessageState.value = "正在校验会员状态…"
                            // Outcomes: success with terms accepted and an active membership moves
                            // to APP. A required login resets to AUTH. Any other failure replaces
                            // the placeholder with the server message. Only a success that routes
                            // back to MEMBERSHIP leaves the placeholder for the check below.
                            validateAndRoute(current)
                            // Still here after a successful check: the server has not activated it yet.
                            if (stageState.value == LaunchStage.MEMBERSHIP && membershipMessageState.value == "正在校验会员状态…") {
                                membershipMessageState.value = "会员尚未开通，请联系管理员开通后再校验。"
                            }
                        }
                    }
                ) {
                    Text("直接校验会员状态")
                }
                TextButton(onClick = {
                    scope.launch {
                        // The server logout result is ignored; the local reset below runs whether
                        // or not it succeeded.
                        session?.let { authRemoteDataSource.logout(it) }
                        resetToAuth(null)
                    }
                }) {
                    Text("退出登录")
                }
            }
        }

        // content is composed only in this stage. It receives two callbacks: sign out, and return
        // to the membership page with a given session.
        LaunchStage.APP -> content(
            {
                // Signs out on the server when a session is held; the local reset happens either way.
                scope.launch {
                    currentSessionState.value?.let { authRemoteDataSource.logout(it) }
                    resetToAuth(null)
                }
            },
            { session ->
                currentSessionState.value = session
                // Only the in-memory session is replaced here; the stored copy keeps whatever was
                // saved last.
                stageState.value = LaunchStage.MEMBERSHIP
            }
        )
    }
}

/**
 * Shared frame for the form stages. It scrolls so long forms fit small screens, keeps clear of the
 * system bars, and shows the message in the error color only when it is non-blank.
 */
@Composable
private fun GateColumn(title: String, message: String?, body: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(text = title, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        if (!message.isNullOrBlank()) {
            Text(text = message, color = MaterialTheme.colorScheme.error)
        }
        body()
    }
}

/**
 * Stores the session, then routes: terms first, then membership, then the app. Neither check can
 * be skipped; both read the user the server returned.
 */
internal fun routeAuthenticatedSession(
    session: AuthSession,
    preferencesManager: SharedPreferencesManager,
    context: Context,
    currentSessionState: MutableState<AuthSession?>,
    latestOrderIdState: MutableState<String?>,
    latestPaymentProviderState: MutableState<String?>,
    latestPaymentUrlState: MutableState<String?>,
    latestAlipayOrderStringState: MutableState<String?>,
    stageState: MutableState<LaunchStage>
) {
    currentSessionState.value = session
    // The session check reads this stored copy on the next launch, so every routed session
    // survives a restart.
    preferencesManager.setAuthSession(session)
    // Terms come before membership: a user with an active membership who has not accepted the
    // terms still goes to TERMS first.
    stageState.value = when {
        !session.user.hasAcceptedTerms -> LaunchStage.TERMS
        !session.user.isMembershipActive() -> LaunchStage.MEMBERSHIP
        else -> {
            // An active membership needs no pending order any more.
            clearPendingPayment(
                latestOrderIdState = latestOrderIdState,
                latestPaymentProviderState = latestPaymentProviderState,
                latestPaymentUrlState = latestPaymentUrlState,
                latestAlipayOrderStringState = latestAlipayOrderStringState
            )
            LaunchStage.APP
        }
    }
}

/**
 * Forgets the session (memory and preferences), the typed passwords and any pending order, and
 * shows the sign-in form with message. The last e-mail stays filled in.
 */
internal fun resetToAuthStage(
    message: String?,
    preferencesManager: SharedPreferencesManager,
    context: Context,
    currentSessionState: MutableState<AuthSession?>,
    passwordState: MutableState<String>,
    confirmPasswordState: MutableState<String>,
    latestOrderIdState: MutableState<String?>,
    latestPaymentProviderState: MutableState<String?>,
    latestPaymentUrlState: MutableState<String?>,
    latestAlipayOrderStringState: MutableState<String?>,
    membershipMessageState: MutableState<String?>,
    authMessageState: MutableState<String?>,
    stageState: MutableState<LaunchStage>
) {
    currentSessionState.value = null
    // With the stored session gone, the next launch's check finds nothing and opens the sign-in
    // form directly.
    preferencesManager.clearAuthSession()
    passwordState.value = ""
    confirmPasswordState.value = ""
    clearPendingPayment(
        latestOrderIdState = latestOrderIdState,
        latestPaymentProviderState = latestPaymentProviderState,
        latestPaymentUrlState = latestPaymentUrlState,
        latestAlipayOrderStringState = latestAlipayOrderStringState
    )
    membershipMessageState.value = null
    // A null message clears any earlier error; the e-mail field is left as it was.
    authMessageState.value = message
    stageState.value = LaunchStage.AUTH
}

/**
 * The provider is stored by its enum name. Payment URL and Alipay order string are copied as the
 * order carries them, nulls included.
 */
internal fun rememberPendingPayment(
    order: MembershipPaymentOrder,
    latestOrderIdState: MutableState<String?>,
    latestPaymentProviderState: MutableState<String?>,
    latestPaymentUrlState: MutableState<String?>,
    latestAlipayOrderStringState: MutableState<String?>
) {
    latestOrderIdState.value = order.id
    latestPaymentProviderState.value = order.provider.name
    latestPaymentUrlState.value = order.paymentUrl
    latestAlipayOrderStringState.value = order.alipayOrderString
}

/**
 * Nulling the order id is what hides the pay-again and refresh buttons on the membership page.
 */
internal fun clearPendingPayment(
    latestOrderIdState: MutableState<String?>,
    latestPaymentProviderState: MutableState<String?>,
    latestPaymentUrlState: MutableState<String?>,
    latestAlipayOrderStringState: MutableState<String?>
) {
    latestOrderIdState.value = null
    latestPaymentProviderState.value = null
    latestPaymentUrlState.value = null
    latestAlipayOrderStringState.value = null
}

/**
 * Order status as the server reports it (upper case), in words; unknown ones are shown as they are.
 */
internal fun buildPaymentStatusText(status: String): String {
    // uppercase() makes the match ignore case, so "paid" reads as paid. The fallback shows the
    // status with its original casing, so "refunded" appears as "refunded".
    return when (status.uppercase()) {
        "PAID" -> "订单已支付，正在同步会员状态。"
        "PENDING", "CREATED", "UNPAID" -> "订单尚未支付。"
        "CLOSED", "CANCELLED", "EXPIRED" -> "订单已关闭，请重新下单。"
        "FAILED" -> "支付失败，请重试。"
        else -> "订单状态：$status"
    }
}
