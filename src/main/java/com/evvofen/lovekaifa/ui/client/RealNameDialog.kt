/*
 * Shows a modal real-name verification flow in three stages: a form for name and ID number, a
 * QR-code scan step, and a success screen. All state lives in remembered variables in
 * RealNameDialog. The stage composables only render that state and call back into it.
 * submitRealName sends the form and writes its results back through setter lambdas, either
 * finishing at once or handing over a request id and QR URL for the scan stage. During the scan
 * stage a polling effect and a manual check button both query the status by that request id, and
 * "verified" moves to Success and calls onVerified.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.evvofen.lovekaifa.data.AuthException
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.ui.theme.LoginColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

private val DialogBg = Color(0xFFF8F8FA)
private val FieldBg = Color(0xFFFFFFFF)
private val FieldBorder = Color(0xFFE8E8EC)
private val PrimaryBlue = Color(0xFF5B7CFF)
private val PrimaryBlueDisabled = Color(0xFFB8C5FF)
private val HintGray = Color(0xFFA3A3A3)
private val IconMuted = Color(0xFF737373)

// 18 位大陆身份证号基本格式校验。
private val IdRegex = Regex("^[1-9]\\d{5}(?:19|20)\\d{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx]$")

/**
 * onVerified fires as soon as the server reports verification. onDismiss is called only when the
 * user closes the dialog or taps done on the success screen, so a caller can receive both.
 */
@Composable
fun RealNameDialog(
    clientRepository: ClientRepository,
    onDismiss: () -> Unit,
    onVerified: () -> Unit,
) {
    // Decides which of the three screens is shown; it starts at the form, and every stage change
    // is a write to this variable.
    var stage by remember { mutableStateOf(RealNameStage.Form) }

    // 表单字段
    var name by remember { mutableStateOf("") }
    // onIdChange cleans the value before storing it, so it holds at most 18 uppercase letters or
    // digits.
    var idNumber by remember { mutableStateOf("") }
    // All stages share this message: submit failures, rejected statuses and query errors all land
    // here, and each new submit or manual check clears it first.
    var error by remember { mutableStateOf<String?>(null) }
    // True while submitRealName runs; it feeds canSubmit so the button can't start a second
    // submission.
    var submitting by remember { mutableStateOf(false) }

    // 扫码阶段
    var requestId by remember { mutableStateOf("") }
    // Stays empty until a non-verified submit response arrives; while it is blank the scan stage
    // shows loading text instead of an image.
    var qrUrl by remember { mutableStateOf("") }
    // True only while a manual status check from the scan stage is running, which disables its
    // confirm button.
    var checking by remember { mutableStateOf(false) }

    // Coroutines launched here survive recomposition but are cancelled when the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Length is counted after trimming, so "  A  " counts as 1 character and fails, while a
    // 16-character name passes.
    val nameOk = name.trim().length in 2..16
    // The regex requires a nonzero first digit, five more digits, a year starting with 19 or 20,
    // month 01–12, and day 01–31 without checking it against the month. Three digits and then a
    // digit or X follow. onIdChange has already stripped other characters and capped the length at
    // 18, so this checks structure only; day 31 in month 02 still passes.
    val idOk = IdRegex.matches(idNumber.trim())
    // Including !submitting keeps the button disabled while a request is running.
    val canSubmit = nameOk && idOk && !submitting

    // 扫码阶段每 2 秒轮询一次认证状态，达到 verified 自动完成。
    LaunchedEffect(stage, requestId) {
        // Keyed on stage and requestId, the effect restarts whenever either changes and does
        // nothing unless the scan stage is showing with a request id.
        if (stage != RealNameStage.Scan || requestId.isBlank()) return@LaunchedEffect
        while (true) {
            // The first query runs only after the first 2-second wait, not on entry to the scan
            // stage.
            delay(2000)
            // Ends the loop if the stage is no longer Scan when it wakes.
            if (stage != RealNameStage.Scan) return@LaunchedEffect
            // Query failures are swallowed, so an error just means another try 2 seconds later;
            // any status other than verified or rejected also keeps the loop going.
            runCatching { clientRepository.realNameStatus(requestId) }
                .onSuccess { response ->
                    when (response.status) {
                        "verified" -> {
                            stage = RealNameStage.Success
                            // Setting stage to Success also changes a key of this effect, so the
                            // loop would end even without the return.
                            onVerified()
                            return@LaunchedEffect
                        }
                        "rejected" -> {
                            // A null or blank reason falls back to the fixed message. The stage
                            // stays Scan, so the user sees the error above the buttons.
                            error = response.rejectedReason?.takeIf { it.isNotBlank() }
                                ?: "实名认证未通过，请核对信息后重新提交。"
                            // Polling stops after a rejection and starts again only when stage or
                            // requestId changes, for example by going back and resubmitting.
                            return@LaunchedEffect
                        }
                    }
                }
        }
    }

    // Tapping outside or pressing back calls onDismiss at any stage.
    Dialog(
        onDismissRequest = { onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // With the platform default width turned off, this 92% width sets how wide the dialog is.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(24.dp))
                .background(DialogBg)
                .padding(22.dp),
        ) {
            when (stage) {
                // Each ID edit is cleaned before it is stored: anything but letters and digits is
                // dropped, the rest is uppercased and cut to 18. For example "12 34-x" becomes
                // "1234X".
                RealNameStage.Form -> FormContent(
                    name = name,
                    onNameChange = { name = it },
                    idNumber = idNumber,
                    onIdChange = { id -> idNumber = id.filter { it.isLetterOrDigit() }.uppercase().take(18) },
                    nameOk = nameOk,
                    idOk = idOk,
                    canSubmit = canSubmit,
                    submitting = submitting,
                    error = error,
                    onSubmit = {
                        scope.launch {
                            // Passes the name and ID as typed; submitRealName trims and normalises
                            // them and reports back only through these setters.
                            submitRealName(
                                repository = clientRepository,
                                realName = name,
                                idNumber = idNumber,
                                onVerified = onVerified,
                                setSubmitting = { submitting = it },
                                setError = { error = it },
                                setStage = { stage = it },
                                setRequestId = { requestId = it },
                                setQrCodeUrl = { qrUrl = it },
                                setExpiresAt = {},
                            )
                        }
                    },
                )

                // The trimmed values are for display only. Going back keeps name, ID and requestId
                // and clears only the error.
                RealNameStage.Scan -> ScanContent(
                    name = name.trim(),
                    idNumber = idNumber.trim(),
                    qrUrl = qrUrl,
                    checking = checking,
                    error = error,
                    onCheck = {
                        if (requestId.isBlank()) return@ScanContent
                        scope.launch {
                            // Clears any earlier error so a stale rejection message disappears
                            // while the new query runs.
                            checking = true
                            error = null
                            // Unlike the polling loop, a manual query reports failures. It prefers
                            // an AuthException's message, then any exception message, then a fixed
                            // fallback.
                            runCatching { clientRepository.realNameStatus(requestId) }
                                .onSuccess { response ->
                                    when (response.status) {
                                        "verified" -> {
                                            // This write also changes the LaunchedEffect key,
                                            // which cancels the polling loop.
                                            stage = RealNameStage.Success
                                            onVerified()
                                        }
                                        "rejected" -> {
                                            error = response.rejectedReason?.takeIf { it.isNotBlank() }
                                                ?: "实名认证未通过，请核对信息后重新提交。"
                                        }
                                    }
                                }
                                .onFailure { err ->
                                    error = (err as? AuthException)?.message ?: err.message ?: "认证状态查询失败"
                                }
                            // Runs after success and failure alike, re-enabling the confirm
                            // button.
                            checking = false
                        }
                    },
                    onBack = {
                        stage = RealNameStage.Form
                        error = null
                    },
                )

                // The done button only closes the dialog; onVerified was already called when the
                // flow reached success.
                RealNameStage.Success -> SuccessContent(name = name.trim(), onDone = onDismiss)
            }
        }
    }
}

/**
 * Takes every value and validity flag from RealNameDialog and sends edits and the submit tap back
 * through callbacks; it holds no state of its own.
 */
@Composable
private fun FormContent(
    name: String,
    onNameChange: (String) -> Unit,
    idNumber: String,
    onIdChange: (String) -> Unit,
    nameOk: Boolean,
    idOk: Boolean,
    canSubmit: Boolean,
    submitting: Boolean,
    error: String?,
    onSubmit: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Color(0xFF171717)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Shield, null, modifier = Modifier.size(20.dp), tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text("实名认证", color = LoginColors.Title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text("按监管要求，首次进入项目前需完成实名认证", color = HintGray, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }

    Spacer(Modifier.height(22.dp))
    FieldLabel(Icons.Default.Person, "真实姓名")
    Spacer(Modifier.height(8.dp))
    SoftField(
        value = name,
        onValueChange = onNameChange,
        placeholder = "例：张三",
        keyboardType = KeyboardType.Text,
    )
    Spacer(Modifier.height(6.dp))
    // The error hint appears only for a non-empty invalid name, so an empty field shows the
    // neutral hint.
    Text(
        text = if (!nameOk && name.isNotEmpty()) "请输入 2–16 个字符的真实姓名" else "请按身份证上的姓名填写",
        color = if (!nameOk && name.isNotEmpty()) LoginColors.Error else HintGray,
        fontSize = 11.sp,
    )

    Spacer(Modifier.height(16.dp))
    FieldLabel(Icons.Default.Badge, "身份证号")
    Spacer(Modifier.height(8.dp))
    SoftField(
        value = idNumber,
        onValueChange = onIdChange,
        placeholder = "18 位身份证号码",
        keyboardType = KeyboardType.Ascii,
        highlighted = true,
    )
    Spacer(Modifier.height(6.dp))
    // Uses the same rule as the name hint: an empty ID shows the neutral note.
    Text(
        text = if (!idOk && idNumber.isNotEmpty()) "身份证号格式不正确" else "全部仅用于身份核验，加密存储",
        color = if (!idOk && idNumber.isNotEmpty()) LoginColors.Error else HintGray,
        fontSize = 11.sp,
    )

    Spacer(Modifier.height(20.dp))
    // The pill button has no ripple and ignores taps while canSubmit is false; its colour follows
    // the same flag.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(if (canSubmit) PrimaryBlue else PrimaryBlueDisabled)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = canSubmit,
                onClick = onSubmit,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // submitting is part of canSubmit, so the spinner always appears on a button that is
        // already disabled.
        if (submitting) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text("提交中...", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        } else {
            Text("提交认证", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(6.dp))
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(18.dp), tint = Color.White)
        }
    }

    // Shown only when error is non-null; onBack clears the error, so a scan-stage message does not
    // follow the user back to the form.
    if (error != null) {
        Spacer(Modifier.height(10.dp))
        Text(
            text = error,
            color = LoginColors.Error,
            fontSize = 12.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFFFE4E6))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }

    Spacer(Modifier.height(14.dp))
    Text(
        text = buildAnnotatedString {
            withStyle(SpanStyle(color = HintGray, fontSize = 11.sp)) { append("我们仅在认证流程中获取你的姓名与身份证号，符合") }
            withStyle(SpanStyle(color = HintGray, fontSize = 11.sp, textDecoration = TextDecoration.Underline)) { append("《个人信息保护法》") }
            withStyle(SpanStyle(color = HintGray, fontSize = 11.sp)) { append("。") }
        },
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        lineHeight = 16.sp,
    )
}

/**
 * Takes all its state from RealNameDialog. Its confirm button triggers a one-off status query
 * while polling continues in the background.
 */
@Composable
private fun ScanContent(
    name: String,
    idNumber: String,
    qrUrl: String,
    checking: Boolean,
    error: String?,
    onCheck: () -> Unit,
    onBack: () -> Unit,
) {
    Text("扫码完成认证", color = LoginColors.Title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    // The ID is masked as the first four characters, eight stars and the last four;
    // "123456789012345678" shows as "1234********5678".
    Text(
        "请使用手机扫码完成人脸核验（$name · ${idNumber.take(4)}********${idNumber.takeLast(4)}）",
        color = HintGray,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(16.dp))

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.dp, FieldBorder, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // A response without a QR URL becomes an empty string in submitRealName, so the loading
        // text stays.
        if (qrUrl.isNotBlank()) {
            AsyncImage(
                model = qrUrl,
                contentDescription = "认证二维码",
                modifier = Modifier.size(150.dp),
            )
        } else {
            Text("二维码加载中…", color = HintGray, fontSize = 13.sp)
        }
    }

    Spacer(Modifier.height(14.dp))
    if (error != null) {
        Text(error, color = LoginColors.Error, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons take equal weight, so each gets half the row.
        SoftAction("返回修改", filled = false, modifier = Modifier.weight(1f), onClick = onBack)
        SoftAction(
            text = if (checking) "查询中..." else "我已完成",
            filled = true,
            modifier = Modifier.weight(1f),
            enabled = !checking,
            onClick = onCheck,
        )
    }
}

/**
 * Shows the trimmed name in the welcome text and routes its single button to onDone.
 */
@Composable
private fun SuccessContent(name: String, onDone: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(
            Icons.Default.CheckCircle,
            null,
            modifier = Modifier.size(52.dp),
            tint = Color(0xFF10B981),
        )
        Spacer(Modifier.height(12.dp))
        Text("认证成功", color = LoginColors.Title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text("欢迎 $name，可以开始使用爱开发", color = HintGray, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        SoftAction("完成", filled = true, modifier = Modifier.fillMaxWidth(), onClick = onDone)
    }
}

@Composable
private fun FieldLabel(icon: ImageVector, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, modifier = Modifier.size(16.dp), tint = IconMuted)
        Spacer(Modifier.width(6.dp))
        Text(label, color = LoginColors.Label, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * The placeholder sits underneath the text field in the same Box and appears only while value is
 * empty; highlighted only raises the text weight to Medium.
 */
@Composable
private fun SoftField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    highlighted: Boolean = false,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(FieldBg)
            .border(1.dp, FieldBorder, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Both children align CenterStart, so the placeholder starts where typed text will begin.
        if (value.isEmpty()) {
            Text(placeholder, color = Color(0xFFC4C4C4), fontSize = 15.sp)
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(
                color = LoginColors.Title,
                fontSize = 15.sp,
                fontWeight = if (highlighted) FontWeight.Medium else FontWeight.Normal,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            cursorBrush = SolidColor(PrimaryBlue),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * An unfilled button is transparent with a border whatever enabled is; a filled button turns pale
 * when disabled. enabled also switches the click handling on or off.
 */
@Composable
private fun SoftAction(
    text: String,
    filled: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val bg = when {
        !filled -> Color.Transparent
        enabled -> PrimaryBlue
        else -> PrimaryBlueDisabled
    }
    val textColor = if (filled) Color.White else LoginColors.Title
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .then(if (!filled) Modifier.border(1.dp, FieldBorder, RoundedCornerShape(999.dp)) else Modifier)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Runs one submission and writes every result through the setters, keeping no state of its own.
 */
private suspend fun submitRealName(
    repository: ClientRepository,
    realName: String,
    idNumber: String,
    onVerified: () -> Unit,
    setSubmitting: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setStage: (RealNameStage) -> Unit,
    setRequestId: (String) -> Unit,
    setQrCodeUrl: (String) -> Unit,
    setExpiresAt: (String) -> Unit,
) {
    // Set before the request so the button shows the spinner and can't be pressed again.
    setSubmitting(true)
    setError(null)
    try {
        val normalizedRealName = realName.trim()
        // Locale.ROOT makes the uppercasing of x to X independent of the device locale.
        val normalizedIdNumber = idNumber.trim().uppercase(Locale.ROOT)
        val response = repository.submitRealName(
            realName = normalizedRealName,
            idNumber = normalizedIdNumber,
        )
        // An already verified response skips the scan stage and goes straight to Success.
        if (response.status == "verified") {
            setStage(RealNameStage.Success)
            onVerified()
            return
        }
        // Missing fields become empty strings. An empty request id keeps the polling effect idle
        // and makes the manual check do nothing.
        setRequestId(response.requestId.orEmpty())
        setQrCodeUrl(response.qrCodeUrl.orEmpty())
        setExpiresAt(response.expiresAt.orEmpty())
        // The stage is switched last, after the request id and QR URL are stored.
        setStage(RealNameStage.Scan)
    } catch (throwable: Exception) {
        // On any failure the user stays on the form, with the message shown under the submit
        // button.
        setError((throwable as? AuthException)?.message ?: throwable.message ?: "实名认证提交失败")
    } finally {
        // Runs on every exit, including the early return on verified, so submitting is reset once
        // the request completes.
        setSubmitting(false)
    }
}
