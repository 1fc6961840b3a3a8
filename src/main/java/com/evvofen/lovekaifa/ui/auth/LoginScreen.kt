/*
 * Renders the Client login form and runs every sign-in path from one set of remembered Compose
 * states. The form's mode picks the fields, the validity rule and the action that submit hands to
 * perform; actions other than a password reset need the agreement box ticked, or they wait in
 * pendingAction until the dialog's confirm runs them. Repository calls run on the composition's
 * coroutine scope and report back only through the shared flags and the error and notice texts.
 * WeChat answers arrive through WeChatAuthManager.results and end in exchangeWechatCode, and a
 * lifecycle observer clears stuck flags on resume. A global layout listener turns the keyboard's
 * overlap into bottom padding.
 */
package com.evvofen.lovekaifa.ui.auth

import android.content.Context
import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.evvofen.lovekaifa.core.AppConfig
import com.evvofen.lovekaifa.core.PhoneOneClickAuth
import com.evvofen.lovekaifa.core.WeChatAuthManager
import com.evvofen.lovekaifa.data.AuthException
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.data.LoginRole
import com.evvofen.lovekaifa.ui.components.LegalDocumentSheet
import com.evvofen.lovekaifa.ui.theme.LoginColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * SMS code login (after the captcha, when it is configured), password login (when the server
 * allows it), password reset, WeChat login (with binding a phone on the first one) and phone
 * one-click login, for the Client role. Logging in needs the terms and privacy policy accepted; an
 * attempt without it waits as a PendingAuthAction until the user agrees.
 */
@Composable
fun LoginScreen(authRepository: AuthRepository, onLoginSuccess: () -> Unit) {
    // Fixed to Client; every repository call below passes this role.
    val role = LoginRole.Client
    val scope = rememberCoroutineScope()
    var mode by remember { mutableStateOf(LoginFormMode.Sms) }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var cooldownSeconds by remember { mutableIntStateOf(0) }
    // Kept as a MutableState object as well as a delegate so the WeChat collector and
    // exchangeWechatCode can write error.value into the same state that the form reads.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var notice by remember { mutableStateOf<String?>(null) }
    // Starts false, so the SMS mode's password link stays hidden until the server check below
    // answers.
    var passwordLoginEnabled by remember { mutableStateOf(false) }
    var legalDocument by remember { mutableStateOf<String?>(null) }
    var pendingAction by remember { mutableStateOf<PendingAuthAction?>(null) }
    var showCaptcha by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // These flags stay MutableState objects, not delegates, because they are handed to top-level
    // functions that set .value from outside this composable.
    val wechatAwaitingApp = remember { mutableStateOf(false) }
    val wechatExchanging = remember { mutableStateOf(false) }
    val wechatLoggingIn = remember { mutableStateOf(false) }
    // Holds the coroutine launched on each resume; exchangeWechatCode cancels it before an
    // exchange starts.
    val wechatResumeClearJob = remember { mutableStateOf<Job?>(null) }
    val wechatBindTicket = remember { mutableStateOf<String?>(null) }
    val wechatNickname = remember { mutableStateOf<String?>(null) }
    val oneClickAwaitingPage = remember { mutableStateOf(false) }
    val oneClickLoggingIn = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the screen enters composition; its answer decides
    // whether the SMS mode offers "密码登录".
    LaunchedEffect(Unit) { passwordLoginEnabled = authRepository.isPasswordLoginEnabled(role) }
    // WXEntryActivity hands WeChat's answer to WeChatAuthManager, whose results arrive here.
    LaunchedEffect(Unit) {
        // collect suspends for as long as the screen is composed, and leaving composition cancels
        // the LaunchedEffect and with it the collection.
        WeChatAuthManager.results.collect(
            LoginScreenWechatCollector(
                scope, wechatAwaitingApp, wechatResumeClearJob, authRepository, role, wechatExchanging,
                wechatLoggingIn, errorState, { onLoginSuccess() }, context, wechatBindTicket, wechatNickname,
            ),
        )
    }
    // Back from WeChat or the carrier's page without an answer: clears the stuck flags.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Each resume cancels the previous job before launching a new one, so only the
                // latest resume's job is kept in the state.
                wechatResumeClearJob.value?.cancel()
                wechatResumeClearJob.value = scope.launch {
                    clearStuckLoginOnResume(
                        wechatAwaitingApp, wechatExchanging, oneClickAwaitingPage, oneClickLoggingIn,
                        wechatAwaitingApp, wechatLoggingIn, context, oneClickAwaitingPage, oneClickLoggingIn,
                    )
                }
            }
        }
        // The observer is added here; the returned disposable is given the owner, the observer and
        // the job state.
        lifecycleOwner.lifecycle.addObserver(observer)
        WechatResumeClearJobDisposable(lifecycleOwner, observer, wechatResumeClearJob)
    }
    // Keyed on the count itself: each decrement restarts the effect, which waits one second and
    // decrements again, stopping at 0. A cooldown of 60 thus takes 60 restarts. Setting a new
    // value mid-count restarts the wait from a full second.
    LaunchedEffect(cooldownSeconds) {
        if (cooldownSeconds > 0) {
            delay(1000)
            cooldownSeconds -= 1
        }
    }

    // Lifts the form above the soft keyboard: the part of the window it hides becomes bottom padding.
    val view = LocalView.current
    var keyboardOverlapPx by remember { mutableIntStateOf(0) }
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val frame = Rect()
            view.getWindowVisibleDisplayFrame(frame)
            // Root height minus the visible frame's bottom is the hidden strip; e.g. a root of
            // 2400 px with a frame ending at 1500 px gives 900 px. coerceAtLeast(0) keeps the
            // padding from going negative when the frame reaches past the root's bottom.
            keyboardOverlapPx = (view.rootView.height - frame.bottom).coerceAtLeast(0)
        }
        // The listener fires on every global layout pass, so the padding follows the keyboard as
        // it opens and closes.
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        KeyboardOverlapListenerDisposable(view, listener)
    }

    // Exactly 11 digits starting with 1: "13800138000" passes, "23800138000" and a 10-digit number
    // fail. Password mode ignores this, since its account may be a user name.
    val phoneValid = Regex("^1\\d{10}$").matches(phone)
    // Any in-flight request disables sending a code, submitting and both option buttons. The
    // WeChat case is covered by wechatLoggingIn, which startWechat sets before WeChat opens.
    val busy = sending || submitting || wechatLoggingIn.value || oneClickLoggingIn.value
    // SMS needs a valid phone and a full 6-digit code; password needs only a non-blank account and
    // a non-empty password; reset needs both SMS conditions plus a new password.
    val canSubmit = !busy && when (mode) {
        LoginFormMode.Sms -> phoneValid && code.length == 6
        LoginFormMode.Password -> phone.isNotBlank() && password.isNotEmpty()
        LoginFormMode.ResetPassword -> phoneValid && code.length == 6 && newPassword.isNotEmpty()
    }

    // Clears both messages so a message from one mode never shows in another; the typed phone,
    // code and passwords are kept.
    fun switchTo(next: LoginFormMode) {
        mode = next
        error = null
        notice = null
    }

    // captchaVerifyParam is the captcha dialog's result, or null when no captcha is configured.
    fun sendCode(captchaVerifyParam: String?) {
        error = null
        scope.launch {
            sending = true
            try {
                // The scene is read from the mode when the coroutine runs, so reset mode asks for
                // a "reset_password" code and the other modes for a "login" code.
                val scene = if (mode == LoginFormMode.ResetPassword) "reset_password" else "login"
                val response = authRepository.sendSmsCode(role, phone, captchaVerifyParam, scene)
                // Without a server hint the cooldown is 60 s; a hint of 0 or less still yields 1
                // s, so the button always counts down at least once.
                cooldownSeconds = (response.retryAfterSeconds ?: 60).coerceAtLeast(1)
                // A debug code, when the server sends one, is shown as the notice; a null code
                // clears any earlier notice.
                notice = response.debugCode?.let { "测试码 $it" }
            } catch (e: Exception) {
                // Message order: the AuthException's text, then any exception's message, then a
                // fixed fallback.
                error = (e as? AuthException)?.message ?: e.message ?: "验证码发送失败"
            } finally {
                sending = false
            }
        }
    }

    // Sets both flags synchronously before handing off, so busy turns true at once and blocks a
    // second tap while WeChat opens.
    fun startWechat() {
        wechatLoggingIn.value = true
        wechatAwaitingApp.value = true
        // A failure to open WeChat comes back through results, which clears the flags.
        WeChatAuthManager.requestLogin()
    }

    // Unlike WeChat, this path runs entirely in one coroutine, so its result, success or failure,
    // is handled here.
    fun startOneClick() {
        error = null
        oneClickLoggingIn.value = true
        oneClickAwaitingPage.value = true
        scope.launch {
            try {
                val token = PhoneOneClickAuth.getLoginToken(context)
                // The awaiting flag covers only the carrier page that produces the token;
                // oneClickLoggingIn stays set through the server call that follows.
                oneClickAwaitingPage.value = false
                authRepository.phoneOneClickLogin(role, token)
                onLoginSuccess()
            } catch (e: Exception) {
                error = (e as? AuthException)?.message ?: e.message ?: "一键登录失败"
            } finally {
                // Both flags are cleared on every outcome, so the buttons come back after a
                // failure or a cancelled page.
                oneClickAwaitingPage.value = false
                oneClickLoggingIn.value = false
            }
        }
    }

    // Runs an action whose agreement check has already passed; submit and the agreement dialog
    // both end here.
    fun perform(action: PendingAuthAction) {
        error = null
        // WeChat needs no coroutine here, so it leaves early; the Wechat branch inside the when
        // below only keeps that when exhaustive.
        if (action == PendingAuthAction.Wechat) return startWechat()
        scope.launch {
            submitting = true
            try {
                when (action) {
                    // Phone, code and passwords are read when the coroutine runs, not when the
                    // action was chosen.
                    PendingAuthAction.Sms -> authRepository.smsLogin(role, phone, code)
                    PendingAuthAction.Password -> authRepository.passwordLogin(role, phone, password)
                    PendingAuthAction.ResetPassword -> authRepository.resetPassword(role, phone, code, newPassword)
                    PendingAuthAction.Wechat -> return@launch
                }
                // A reset does not log in: it empties the old password, moves to password mode
                // with the phone kept, then posts the notice. The notice must come after switchTo,
                // which clears it.
                if (action == PendingAuthAction.ResetPassword) {
                    password = ""
                    switchTo(LoginFormMode.Password)
                    notice = "密码已重置，请用新密码登录"
                } else {
                    onLoginSuccess()
                }
            } catch (e: Exception) {
                error = (e as? AuthException)?.message ?: e.message ?: "登录失败"
            } finally {
                submitting = false
            }
        }
    }

    // Maps the current mode to its action; password reset skips the agreement check, the others
    // open the agreement dialog when it is unticked.
    fun submit() {
        val action = when (mode) {
            LoginFormMode.Sms -> PendingAuthAction.Sms
            LoginFormMode.Password -> PendingAuthAction.Password
            LoginFormMode.ResetPassword -> PendingAuthAction.ResetPassword
        }
        if (action != PendingAuthAction.ResetPassword && !agreed) pendingAction = action else perform(action)
    }

    // Background box behind a scrolling column, so the form can scroll when the keyboard padding
    // shrinks it.
    Box(modifier = Modifier.fillMaxSize().background(LoginColors.Background)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp)
                .padding(bottom = with(LocalDensity.current) { keyboardOverlapPx.toDp() }),
        ) {
            Spacer(modifier = Modifier.height(72.dp))
            Text(
                text = if (mode == LoginFormMode.ResetPassword) "重置密码" else "欢迎登录爱开发",
                color = LoginColors.Title,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(36.dp))

            // Password mode trims the account; the other modes keep digits only, up to 11, so
            // pasting "138-0013-8000" gives "13800138000". The filter runs only on edits, so text
            // kept across a mode switch stays as typed until it changes.
            LoginInput(
                value = phone,
                onValueChange = { input ->
                    phone = if (mode == LoginFormMode.Password) input.trim() else input.filter(Char::isDigit).take(11)
                },
                placeholder = if (mode == LoginFormMode.Password) "手机号 / 账号" else "请输入 11 位手机号",
                keyboardType = if (mode == LoginFormMode.Password) KeyboardType.Text else KeyboardType.Phone,
                tag = "login_phone",
            )
            Spacer(modifier = Modifier.height(14.dp))
            if (mode == LoginFormMode.Password) {
                LoginInput(password, { password = it }, "请输入密码", KeyboardType.Password, "login_password", secret = true)
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Non-digits are dropped and input stops at 6 characters, matching the length
                    // canSubmit checks.
                    LoginInput(
                        value = code,
                        onValueChange = { code = it.filter(Char::isDigit).take(6) },
                        placeholder = "6 位验证码",
                        keyboardType = KeyboardType.Number,
                        tag = "login_code",
                        modifier = Modifier.weight(1f),
                    )
                    // A code can be requested only for a valid phone, with no cooldown running and
                    // nothing in flight.
                    val sendEnabled = phoneValid && cooldownSeconds == 0 && !busy
                    Box(
                        modifier = Modifier
                            .height(50.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(LoginColors.FieldBg)
                            .clickable(enabled = sendEnabled) {
                                // The captcha's result goes with the request; without a captcha setting none is sent.
                                if (AppConfig.captchaEnabled()) showCaptcha = true else sendCode(null)
                            }
                            .padding(horizontal = 14.dp)
                            .testTag("login_send_code"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Sending wins over the countdown, so the label reads "发送中" until the
                        // request returns and the new cooldown starts.
                        Text(
                            text = when {
                                sending -> "发送中"
                                cooldownSeconds > 0 -> "${cooldownSeconds}s"
                                else -> "获取验证码"
                            },
                            color = if (sendEnabled) LoginColors.Title else LoginColors.FieldPlaceholder,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                // Reset mode adds the new password field below the code row.
                if (mode == LoginFormMode.ResetPassword) {
                    Spacer(modifier = Modifier.height(14.dp))
                    LoginInput(newPassword, { newPassword = it }, "请输入新密码", KeyboardType.Password, "login_new_password", secret = true)
                }
            }

            // Notice and error can both show, notice first.
            notice?.let {
                Spacer(modifier = Modifier.height(10.dp))
                Text(text = it, color = LoginColors.Label, fontSize = 13.sp)
            }
            error?.let {
                Spacer(modifier = Modifier.height(10.dp))
                Text(text = it, color = LoginColors.Error, fontSize = 13.sp, modifier = Modifier.testTag("login_error"))
            }
            Spacer(modifier = Modifier.height(24.dp))

            // Clickable only while canSubmit holds; the colour follows the same flag.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (canSubmit) LoginColors.ButtonEnabled else LoginColors.ButtonDisabled)
                    .clickable(enabled = canSubmit) { submit() }
                    .testTag("login_submit"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = when {
                        // Only submitting switches this label; the one-click and WeChat flows
                        // leave it unchanged.
                        submitting -> "请稍候..."
                        mode == LoginFormMode.ResetPassword -> "确认重置"
                        else -> "登录"
                    },
                    color = LoginColors.ButtonTextOnDark,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(modifier = Modifier.height(16.dp))

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // SMS mode offers password login only when the server allows it; password mode
                // links to SMS and to reset; reset returns to password mode.
                when (mode) {
                    LoginFormMode.Sms -> if (passwordLoginEnabled) LoginLink("密码登录") { switchTo(LoginFormMode.Password) }
                    LoginFormMode.Password -> {
                        LoginLink("验证码登录") { switchTo(LoginFormMode.Sms) }
                        LoginLink("忘记密码") { switchTo(LoginFormMode.ResetPassword) }
                    }
                    LoginFormMode.ResetPassword -> LoginLink("返回登录") { switchTo(LoginFormMode.Password) }
                }
            }
            Spacer(modifier = Modifier.height(28.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Ticking the box lets later attempts skip the dialog; the dialog's confirm ticks
                // it too.
                Checkbox(
                    checked = agreed,
                    onCheckedChange = { agreed = it },
                    colors = CheckboxDefaults.colors(checkedColor = LoginColors.ButtonEnabled, uncheckedColor = LoginColors.FieldPlaceholder),
                    modifier = Modifier.testTag("login_agree"),
                )
                Text(text = "我已阅读并同意", color = LoginColors.Footer, fontSize = 12.sp)
                // Either link sets legalDocument, which opens the LegalDocumentSheet at the end of
                // this composable.
                LoginLink("《服务条款》", fontSize = 12) { legalDocument = "terms" }
                Text(text = "和", color = LoginColors.Footer, fontSize = 12.sp)
                LoginLink("《隐私政策》", fontSize = 12) { legalDocument = "privacy" }
            }
            Spacer(modifier = Modifier.height(16.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // This button skips submit, so it makes the agreement check itself.
                LoginOption("微信登录", "login_wechat", !busy, Modifier.weight(1f)) {
                    if (agreed) perform(PendingAuthAction.Wechat) else pendingAction = PendingAuthAction.Wechat
                }
                // Calls startOneClick directly, with no agreement step.
                LoginOption("本机号码一键登录", "login_one_click", !busy, Modifier.weight(1f)) { startOneClick() }
            }
            Spacer(modifier = Modifier.height(28.dp))
        }
    }

    // The action is captured by let, so pendingAction can be cleared before perform runs it.
    // Confirm ticks the box, then performs; cancel or dismissal drops the action.
    pendingAction?.let { action ->
        AlertDialog(
            onDismissRequest = { pendingAction = null },
            containerColor = LoginColors.Background,
            text = { Text("请先阅读并同意《服务条款》和《隐私政策》", color = LoginColors.Title) },
            confirmButton = {
                TextButton(onClick = {
                    agreed = true
                    pendingAction = null
                    perform(action)
                }) { Text("同意", color = LoginColors.Title) }
            },
            dismissButton = {
                TextButton(onClick = { pendingAction = null }) { Text("取消", color = LoginColors.Subtitle) }
            },
        )
    }
    // On success the dialog closes before the code is requested with the captcha's parameter.
    if (showCaptcha) {
        AliyunCaptchaDialog(
            onDismiss = { showCaptcha = false },
            onCaptchaSuccess = { param ->
                showCaptcha = false
                sendCode(param)
            },
        )
    }
    // Shown while a bind ticket is set, which exchangeWechatCode does when the WeChat account has
    // no phone. Dismissing drops the ticket; a finished bind counts as a login.
    wechatBindTicket.value?.let { ticket ->
        WeChatBindPhoneDialog(
            authRepository = authRepository,
            role = role,
            bindTicket = ticket,
            nickname = wechatNickname.value,
            onDismiss = { wechatBindTicket.value = null },
            onBoundAndLoggedIn = {
                wechatBindTicket.value = null
                onLoginSuccess()
            },
        )
    }
    // The type is "terms" or "privacy", as the two links set it.
    legalDocument?.let { type ->
        LegalDocumentSheet(documentType = type, authRepository = authRepository, onDismiss = { legalDocument = null })
    }
}

/**
 * The size is an Int and becomes sp here, so callers pass plain numbers such as 12.
 */
@Composable
private fun LoginLink(text: String, fontSize: Int = 14, onClick: () -> Unit) {
    Text(
        text = text,
        color = LoginColors.Link,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * A disabled option dims its label and ignores clicks; the caller passes !busy.
 */
@Composable
private fun LoginOption(text: String, tag: String, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .height(46.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(LoginColors.FieldBg)
            .clickable(enabled = enabled, onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = if (enabled) LoginColors.Title else LoginColors.FieldPlaceholder, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * A single-line field drawn over its own placeholder inside a rounded box.
 */
@Composable
private fun LoginInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    tag: String,
    modifier: Modifier = Modifier,
    secret: Boolean = false,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(LoginColors.FieldBg)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder sits under the field in the same Box and is drawn only while the value
        // is empty.
        if (value.isEmpty()) Text(text = placeholder, color = LoginColors.FieldPlaceholder, fontSize = 16.sp)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().testTag(tag),
            textStyle = TextStyle(color = LoginColors.Title, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            singleLine = true,
            cursorBrush = SolidColor(LoginColors.Title),
        )
    }
}

/**
 * A short toast, used by exchangeWechatCode to surface a failure even when the form is not in
 * view.
 */
internal fun Context.toastWechat(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/**
 * Trades a WeChat authorization code for a session. An account without a phone gets a bind
 * ticket (and the WeChat nickname) instead, which opens the bind-phone step.
 */
internal fun exchangeWechatCode(
    scope: CoroutineScope,
    wechatAwaitingApp: MutableState<Boolean>,
    wechatResumeClearJob: MutableState<Job?>,
    authRepository: AuthRepository,
    role: LoginRole,
    wechatExchanging: MutableState<Boolean>,
    wechatLoggingIn: MutableState<Boolean>,
    error: MutableState<String?>,
    onLoggedIn: (LoginRole) -> Unit,
    context: Context,
    wechatBindTicket: MutableState<String?>,
    wechatNickname: MutableState<String?>,
    code: String,
) {
    // WeChat has answered, so the resume clear is cancelled, the awaiting flag drops, and the
    // exchanging flag covers the network call.
    wechatResumeClearJob.value?.cancel()
    wechatAwaitingApp.value = false
    wechatExchanging.value = true
    scope.launch {
        try {
            val result = authRepository.wechatLogin(role, code)
            // The bind case does not log in; the ticket opens the bind-phone dialog, and the
            // nickname is null when the result carries no WeChat profile.
            if (result.needBindPhone) {
                wechatBindTicket.value = result.bindTicket
                wechatNickname.value = result.wechat?.nickname
            } else {
                onLoggedIn(role)
            }
        } catch (e: Exception) {
            // The same message goes into the shared error state and a toast.
            val message = (e as? AuthException)?.message ?: e.message ?: "微信登录失败"
            error.value = message
            context.toastWechat(message)
        } finally {
            // Cleared on every outcome, bind case included, so the form's buttons come back while
            // the bind dialog is open.
            wechatExchanging.value = false
            wechatLoggingIn.value = false
        }
    }
}
