/*
 * Shows a modal dialog that collects a phone number and a six-digit SMS code, asks authRepository
 * to send the code, then binds the phone using bindTicket and reports success through
 * onBoundAndLoggedIn. Local Compose state drives the whole flow: sending, binding and
 * captchaVerifying together make up the busy flag that blocks dismissal and buttons, and
 * cooldownSeconds counts down once per second through a keyed effect. When captcha is configured,
 * pressing send only bumps captchaSession. The captcha host reacts to that, and its success
 * callback passes the token to sendCode. rememberDialogKeyboardOverlapPx measures the keyboard
 * from the dialog window's own layout, so the card can sit above it when inset reporting falls
 * short.
 */
package com.evvofen.lovekaifa.ui.auth

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.evvofen.lovekaifa.core.AppConfig
import com.evvofen.lovekaifa.data.AuthException
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.data.LoginRole
import com.evvofen.lovekaifa.ui.theme.LoginColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * The dialog never removes itself: the caller must stop composing it in response to onDismiss or
 * onBoundAndLoggedIn. Every dismiss path (back press, outside tap, close button) is ignored while
 * busy is true.
 */
@Composable
fun WeChatBindPhoneDialog(
    authRepository: AuthRepository,
    role: LoginRole,
    bindTicket: String,
    nickname: String?,
    onDismiss: () -> Unit,
    onBoundAndLoggedIn: () -> Unit,
) {
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var binding by remember { mutableStateOf(false) }
    // Zero means a new code may be requested. A positive value is shown on the send button as a
    // countdown and is decremented by the LaunchedEffect below.
    var cooldownSeconds by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // Test code text returned by the server, already prefixed for display. It is cleared on every
    // send tap.
    var debugCode by remember { mutableStateOf<String?>(null) }
    // Its value has no meaning beyond changing: each increment is passed as triggerNonce to the
    // captcha host to prompt a new verification.
    var captchaSession by remember { mutableIntStateOf(0) }
    // Set through the captcha host's onReadyChange. While captcha is enabled, the send button
    // stays disabled until this is true.
    var captchaReady by remember { mutableStateOf(false) }
    var captchaVerifying by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Captcha is used only when both the scene id and the prefix are configured.
    val captchaEnabled =
        AppConfig.captchaSceneId().isNotBlank() &&
            AppConfig.captchaPrefix().isNotBlank()

    // Accepts exactly 11 digits starting with 1. A 1 followed by ten digits passes, while a
    // leading 2 or only 10 digits fails, which keeps both send and bind disabled.
    val phoneValid = Regex("^1\\d{10}$").matches(phone)
    val codeValid = Regex("^\\d{6}$").matches(code)
    // True during a code request, a bind request or a captcha check. It gates dismissal, the close
    // button and the bind button.
    val busy = sending || binding || captchaVerifying
    val canBind = phoneValid && codeValid && !busy
    val dialogTitle = "绑定手机号"
    // The nickname is used only when it is non-null and non-blank; otherwise the generic
    // first-login text is shown.
    val subtitle = when {
        !nickname.isNullOrBlank() -> "微信账号「$nickname」请绑定手机号"
        else -> "首次微信登录需绑定手机号"
    }

    // param is the captcha token, or null when captcha is off. captchaVerifying is cleared here
    // because the captcha path sets it before the token arrives. The request reads the current
    // phone state, and the finally block clears sending whether the call returns or throws.
    fun sendCode(param: String?) {
        scope.launch {
            sending = true
            captchaVerifying = false
            error = null
            try {
                val response = authRepository.sendWechatBindPhoneCode(
                    role = role,
                    bindTicket = bindTicket,
                    phone = phone,
                    captchaVerifyParam = param,
                )
                // The server's retry delay sets the countdown, with a floor of 1 second. For
                // example, null gives 60 and 0 gives 1, so the button always shows at least one
                // tick before re-enabling.
                cooldownSeconds = (response.retryAfterSeconds ?: 60).coerceAtLeast(1)
                debugCode = response.debugCode?.let { "测试码 $it" }
            } catch (e: Exception) {
                // The message is chosen in this order: the AuthException's message, then any
                // exception message, then the fixed send-failed text.
                error = (e as? AuthException)?.message ?: e.message ?: "发送失败"
                // The fallback 60-second cooldown applies only to requests sent without a captcha
                // token. A failed captcha-backed request leaves cooldownSeconds as it was, so the
                // user can verify and try again.
                if (param.isNullOrBlank()) {
                    cooldownSeconds = 60
                }
            } finally {
                sending = false
            }
        }
    }

    // Keyed on cooldownSeconds, so each decrement changes the key and relaunches the effect. This
    // produces 60, 59, … 0 one second apart, and the effect stops once the value reaches 0.
    LaunchedEffect(cooldownSeconds) {
        if (cooldownSeconds > 0) {
            delay(1000)
            cooldownSeconds -= 1
        }
    }

    // usePlatformDefaultWidth is false, so the content spans the window and sets its own 24dp side
    // margins.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = !busy,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = true,
        ),
    ) {
        val density = LocalDensity.current
        // The IME bottom inset as Compose reports it inside the dialog window. This can be smaller
        // than the real keyboard, so the layout-based measurement below is used as well.
        val imeHeightBottom = WindowInsets.ime.getBottom(density)
        val dialogWindowKeyboardOverlap = rememberDialogKeyboardOverlapPx()
        val effectiveImeHeight = max(imeHeightBottom, dialogWindowKeyboardOverlap)
        // Overlaps of 40dp or less (110px at density 2.75) count as no keyboard, so a small bottom
        // gap such as a navigation bar does not move the card.
        val keyboardVisible = effectiveImeHeight > density.run { 40.dp.roundToPx() }
        // Adds padding only for the part of the keyboard that imePadding does not already cover.
        // For example, an overlap of 900px with an inset of 0 pads 900px (converted to dp), while
        // 900px with 900px pads nothing.
        val dialogKeyboardInset = if (keyboardVisible && dialogWindowKeyboardOverlap > imeHeightBottom) {
            with(density) {
                (dialogWindowKeyboardOverlap - imeHeightBottom).coerceAtLeast(0).toDp()
            }
        } else {
            0.dp
        }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // With the keyboard up, the card is anchored to the bottom of the space left above it;
            // otherwise it is centered.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .imePadding()
                        .padding(bottom = dialogKeyboardInset)
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                contentAlignment = if (keyboardVisible) Alignment.BottomCenter else Alignment.Center,
            ) {
                // Lets the card scroll when the keyboard leaves less height than its content
                // needs.
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(LoginColors.Background)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 22.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                            Text(
                                text = dialogTitle,
                                color = LoginColors.Title,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                text = subtitle,
                                color = LoginColors.Subtitle,
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                            )
                        }
                        // Close button with no ripple. It is disabled while busy, matching the
                        // guards on the dialog's own dismiss paths.
                        Box(
                            modifier =
                                Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(LoginColors.FieldBg)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        enabled = !busy,
                                    ) { onDismiss() },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = "关闭",
                                tint = LoginColors.Label,
                                modifier = Modifier.size(18.dp),
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    Text(
                        text = "手机号",
                        color = LoginColors.Label,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Input longer than 11 characters is rejected whole and the previous value is
                    // kept; otherwise non-digits are stripped. For example, pasting a 13-character
                    // dashed number is ignored, but "138 0" becomes "1380".
                    DialogSoftInput(
                        value = phone,
                        onValueChange = { input ->
                            if (input.length <= 11) {
                                phone = input.filter(Char::isDigit)
                            }
                        },
                        placeholder = "请输入 11 位手机号",
                        keyboardType = KeyboardType.Phone,
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    Text(
                        text = "短信验证码",
                        color = LoginColors.Label,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Same rule as the phone field, with a limit of 6 characters.
                        DialogSoftInput(
                            modifier = Modifier.weight(1f),
                            value = code,
                            onValueChange = { input ->
                                if (input.length <= 6) {
                                    code = input.filter(Char::isDigit)
                                }
                            },
                            placeholder = "6 位验证码",
                            keyboardType = KeyboardType.Number,
                        )
                        // Sending requires a valid phone, a finished cooldown, no request or check
                        // in flight and, when captcha is configured, a ready captcha.
                        val sendEnabled =
                            phoneValid &&
                                cooldownSeconds == 0 &&
                                !sending &&
                                !captchaVerifying &&
                                !binding &&
                                (!captchaEnabled || captchaReady)
                        Box(
                            modifier =
                                Modifier
                                    .height(48.dp)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(LoginColors.FieldBg)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        enabled = sendEnabled,
                                    ) {
                                        // Clears earlier messages. With captcha enabled, the tap
                                        // only starts verification by bumping captchaSession, and
                                        // the code request waits for onCaptchaSuccess. Without
                                        // captcha, it sends immediately with a null param.
                                        error = null
                                        debugCode = null
                                        if (captchaEnabled) {
                                            captchaVerifying = true
                                            captchaSession++
                                        } else {
                                            sendCode(null)
                                        }
                                    }
                                    .padding(horizontal = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Label priority is sending, then verifying, then the countdown, then
                            // the idle text.
                            Text(
                                text =
                                    when {
                                        sending -> "发送中"
                                        captchaVerifying -> "验证中"
                                        cooldownSeconds > 0 -> "${cooldownSeconds}s"
                                        else -> "获取验证码"
                                    },
                                color =
                                    if (sendEnabled) LoginColors.Title else LoginColors.FieldPlaceholder,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                            )
                        }
                    }

                    // This line appears only when the last send response carried a test code.
                    debugCode?.let {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = it,
                            color = LoginColors.Title,
                            fontSize = 13.sp,
                        )
                    }

                    error?.let {
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(text = it, color = LoginColors.Error, fontSize = 13.sp)
                    }

                    Spacer(modifier = Modifier.height(22.dp))

                    // Enabled only when canBind holds, so a valid phone and code are required and
                    // no other request may be running.
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .clip(RoundedCornerShape(999.dp))
                                .background(
                                    if (canBind) LoginColors.WeChatGreen else LoginColors.ButtonDisabled,
                                )
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    enabled = canBind,
                                ) {
                                    error = null
                                    // onBoundAndLoggedIn runs inside the try, so an exception from
                                    // the callback is also shown as a bind error. binding is reset
                                    // in finally in every case.
                                    scope.launch {
                                        binding = true
                                        try {
                                            authRepository.wechatBindPhone(
                                                role = role,
                                                bindTicket = bindTicket,
                                                phone = phone,
                                                code = code,
                                            )
                                            onBoundAndLoggedIn()
                                        } catch (e: Exception) {
                                            error = (e as? AuthException)?.message ?: e.message ?: "绑定失败"
                                        } finally {
                                            binding = false
                                        }
                                    }
                                },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = if (binding) "绑定中..." else "完成绑定并登录",
                            color = LoginColors.ButtonTextOnDark,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    Text(
                        text = "绑定后该微信将关联此手机账号，下次可一键登录",
                        color = LoginColors.Footer,
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp,
                    )
                }
            }

            // Drawn after the card and sized to the full dialog, so the captcha UI sits above it.
            // Every outcome callback clears captchaVerifying: success forwards the token to
            // sendCode, while an error or the user closing the slider leaves a message and sends
            // nothing.
            if (captchaEnabled) {
                AliyunCaptchaHost(
                    triggerNonce = captchaSession,
                    onReadyChange = { captchaReady = it },
                    onVerifyStart = { captchaVerifying = true },
                    onCaptchaSuccess = { token ->
                        captchaVerifying = false
                        sendCode(token)
                    },
                    onCaptchaError = { message ->
                        captchaVerifying = false
                        error = message
                    },
                    onUserDismissSlider = {
                        captchaVerifying = false
                        error = "已取消验证"
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

// Pixels by which the soft keyboard overlaps the dialog window; falls back to the
// visible display frame when the IME insets are not reported.
@Composable
private fun rememberDialogKeyboardOverlapPx(): Int {
    // The dialog's own view, whose window and root are measured instead of the activity's.
    val view = LocalView.current
    val density = LocalDensity.current
    // Written by the layout listener and read on each recomposition, so the caller recomposes
    // whenever the overlap changes.
    var overlap by remember { mutableIntStateOf(0) }

    // Keyed on the view: the listener is added for this view and removed when the effect leaves
    // composition or the view changes.
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val insets = ViewCompat.getRootWindowInsets(view)
            val ime = insets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
            val nav = insets?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
            val visibleFrame = Rect()
            view.getWindowVisibleDisplayFrame(visibleFrame)
            // The height of the root view below the visible frame. For example, a root height of
            // 2400 with a visible bottom of 1500 gives 900. The value is clamped so it never goes
            // negative.
            val decorBottomOverlap = (view.rootView.height - visibleFrame.bottom).coerceAtLeast(0)
            val effectiveIme = max(ime, decorBottomOverlap)
            val threshold = density.run { 40.dp.roundToPx() }
            overlap =
                when {
                    // With a threshold of 110px, an inset of 0, a frame overlap of 900 and a
                    // navigation bar of 130, the result is 770: the bar is subtracted because the
                    // remainder still exceeds the threshold. With a frame overlap of 200, the
                    // remainder of 70 is too small, so 200 is kept. When the IME inset is at least
                    // the frame overlap, the inset is used unchanged.
                    effectiveIme <= threshold -> 0
                    decorBottomOverlap > ime -> {
                        val withoutNav = (decorBottomOverlap - nav).coerceAtLeast(0)
                        if (withoutNav > threshold) withoutNav else decorBottomOverlap
                    }
                    else -> effectiveIme
                }
        }

        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Runs once right away so the first composition gets a value without waiting for the next
        // layout pass.
        listener.onGlobalLayout()
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    return overlap
}

/**
 * A single-line field that displays value exactly as given. The caller's onValueChange alone
 * decides which edits stick, which is how the length and digit rules above are enforced.
 */
@Composable
private fun DialogSoftInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .height(48.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(LoginColors.FieldBg)
                .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is drawn before the text field in the same Box, so the field stacks on
        // top of it, and it disappears once any character is entered.
        if (value.isEmpty()) {
            Text(
                text = placeholder,
                color = LoginColors.FieldPlaceholder,
                fontSize = 16.sp,
            )
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle =
                TextStyle(
                    color = LoginColors.Title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(LoginColors.Title),
        )
    }
}
