/*
 * Renders a requirement intake screen with two modes: a Simple mode with one free-text box, a
 * typewriter-animated placeholder and suggestion chips fetched from the server, and a Detailed
 * mode that edits a RequirementFormState and manages locally stored drafts. SupportIntakeScreen
 * holds all the screen state and passes values and callbacks down to RequirementModeTabs,
 * SimpleIntakeBody and the detailed form and sticky bar, so the children keep no state beyond
 * remembered interaction sources. Both modes end in submit, which trims the text, may upsert the
 * current draft, asks ClientRepository for a pending session and hands its id and the text to
 * onCreated. Errors and short-lived draft messages come from the shared error and draftStatus
 * state, and draftStatus clears itself on a timer.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvofen.lovekaifa.core.RequirementDraftStore
import com.evvofen.lovekaifa.core.RequirementFormState
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.ui.theme.LoginColors

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Phrases cycled by the typewriter effect in SupportIntakeScreen. The first entry also seeds the
 * initial placeholder, and the loop indexes with modulo the list size, so the list must not be
 * empty.
 */
private val PLACEHOLDERS = listOf(
    "输入您的需求",
    "我需要一个电商网站",
    "帮我做一个餐厅点餐系统",
    "想开发一个企业官网，要求支持多语言",
    "搭建一个数据分析后台",
)

/**
 * Chip icons chosen by a suggestion's position modulo this list's size. With five icons, the
 * suggestion at index 5 gets the first icon again. An empty list would make the modulo throw.
 */
private val SUGGESTION_ICONS = listOf(
    Icons.Default.ShoppingBag,
    Icons.Default.BarChart,
    Icons.Default.Lightbulb,
    Icons.Default.Restaurant,
    Icons.Default.AutoAwesome,
)

/**
 * Owns every piece of intake state. onCreated runs only after createPending returns a non-blank
 * pendingId, and it receives the trimmed text that was sent.
 */
@Composable
fun SupportIntakeScreen(
    clientRepository: ClientRepository,
    onCreated: (pendingId: String, initialMessage: String) -> Unit,
) {
    // The screen always opens in Simple mode. These values are held with remember, so they survive
    // recomposition but are rebuilt when the composable leaves composition.
    var mode by remember { mutableStateOf(RequirementMode.Simple) }
    var input by remember { mutableStateOf("") }
    var placeholder by remember { mutableStateOf(PLACEHOLDERS[0]) }
    var submitting by remember { mutableStateOf(false) }
    // One error slot serves both modes. It is cleared on a mode switch, on a successful draft
    // save, when a draft is opened or the form is reset, and at the start of each submit.
    var error by remember { mutableStateOf<String?>(null) }
    // Transient draft feedback. The LaunchedEffect keyed on this value sets it back to null after
    // a delay.
    var draftStatus by remember { mutableStateOf<String?>(null) }
    // Stays empty until the keyword fetch finishes, and SimpleIntakeBody hides the chip area while
    // it is empty.
    var suggestions by remember { mutableStateOf<List<String>>(emptyList()) }

    // Created once and mutated in place by switchMode, saveDraft, submit and the draft callbacks,
    // rather than being replaced.
    val detailForm = remember { RequirementFormState() }
    val context = LocalContext.current
    // Built on the application context, so the remembered store keeps no reference to the
    // Activity.
    val draftStore = remember { RequirementDraftStore(context.applicationContext) }
    // collectAsState with no initial value needs a StateFlow, so drafts always has a current list
    // to show.
    val drafts by draftStore.drafts.collectAsState()
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Remembered per focus manager and keyboard controller, so the same lambda is passed down
    // across recompositions. force = true clears focus even if the focused node would keep it, and
    // the controller can be null, hence the safe call.
    val hideKeyboard: () -> Unit = remember(focusManager, keyboardController) {
        {
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
        }
    }

    // Runs once per composition. runCatching turns any failure into an empty list, so a failed
    // fetch just shows no chips and sets no error.
    LaunchedEffect(Unit) {
        suggestions = runCatching { clientRepository.siteKeywords() }.getOrDefault(emptyList())
    }

    // Keyed on draftStatus, so each new message cancels the pending delay and restarts it: a
    // message stays 2200 ms after the latest change. Setting it to null re-runs the effect, which
    // then returns at once.
    LaunchedEffect(draftStatus) {
        if (draftStatus.isNullOrBlank()) return@LaunchedEffect
        delay(2200)
        draftStatus = null
    }

    // Typewriter effect: type each placeholder out, pause, erase it, then move on to the next one.
    LaunchedEffect(Unit) {
        // The loop's position lives in plain locals, not Compose state, so only the writes to
        // placeholder trigger recomposition. The loop ends only when the effect is cancelled at
        // one of its delays.
        var phraseIndex = 0
        var charIndex = 0
        var deleting = false
        while (true) {
            val phrase = PLACEHOLDERS[phraseIndex]
            if (!deleting) {
                // Typing adds one character every 70 ms. For a 6-character phrase, charIndex goes
                // 1 through 6, and at 6 the loop holds for 1600 + 40 ms before it starts deleting.
                charIndex++
                placeholder = phrase.take(charIndex)
                if (charIndex >= phrase.length) {
                    delay(1600)
                    delay(40)
                    deleting = true
                } else {
                    delay(70)
                }
            } else {
                // Deleting removes one character every 28 ms. take throws on a negative count, so
                // coerceAtLeast(0) keeps the argument at zero or above.
                charIndex--
                placeholder = phrase.take(charIndex.coerceAtLeast(0))
                if (charIndex <= 0) {
                    delay(280)
                    // Wraps from the last phrase (index 4 of 5) back to index 0. charIndex is
                    // reset so the next phrase types in from its first character.
                    phraseIndex = (phraseIndex + 1) % PLACEHOLDERS.size
                    charIndex = 0
                    deleting = false
                    delay(60)
                } else {
                    delay(28)
                }
            }
        }
    }

    // Copies the simple input into the form summary only when the summary is blank, so moving
    // between tabs never overwrites a summary the user has edited. Nothing is copied back when
    // returning to Simple.
    fun switchMode(newMode: RequirementMode) {
        hideKeyboard()
        if (newMode == RequirementMode.Detailed && detailForm.summary.isBlank() && input.isNotBlank()) {
            detailForm.summary = input.trim()
        }
        mode = newMode
        // Clearing here keeps an error raised in one mode from showing in the other.
        error = null
    }

    // Rejects a form with nothing meaningful by setting an error instead of saving. The returned
    // id is kept in editingDraftId, which the delete callback compares against.
    fun saveDraft() {
        val draft = detailForm.toDraft()
        if (!draft.isMeaningful) {
            error = "请先填写一些需求内容"
            return
        }
        val saved = draftStore.upsert(draft)
        detailForm.editingDraftId = saved.id
        error = null
        // This message is cleared after 2200 ms by the draftStatus effect.
        draftStatus = "草稿已保存"
    }

    // Sends the trimmed text. Blank text, or a call made while a submit is already running,
    // returns without doing anything.
    fun submit(text: String, saveDraftFirst: Boolean) {
        val trimmed = text.trim()
        if (trimmed.isEmpty() || submitting) return
        scope.launch {
            submitting = true
            error = null
            try {
                // Only the Detailed path asks for a draft save, and only a meaningful form is
                // stored. The save happens before the network call, so the draft is kept even if
                // createPending fails.
                if (saveDraftFirst && detailForm.toDraft().isMeaningful) {
                    val saved = draftStore.upsert(detailForm.toDraft())
                    detailForm.editingDraftId = saved.id
                }
                val session = clientRepository.createPending(trimmed)
                val pendingId = session.pendingId
                // A null or blank id is thrown as an exception, so it reaches the same catch and
                // shows up as an error like any other failure. Exceptions with no message fall
                // back to a fixed text.
                if (pendingId.isNullOrBlank()) throw Exception("未返回会话 ID")
                onCreated(pendingId, trimmed)
            } catch (e: Exception) {
                error = e.message ?: "创建对接失败"
            } finally {
                // Runs after both success and failure, so the submit controls are enabled again.
                // On success this happens after onCreated has already run.
                submitting = false
            }
        }
    }

    // Simple mode uses a white background and Detailed mode a light grey one.
    val screenBg = if (mode == RequirementMode.Simple) Color.White else Color(0xFFF7F7F8)

    // imePadding lifts the content above the soft keyboard. A tap on empty space anywhere in the
    // screen hides the keyboard through hideKeyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(screenBg)
            .statusBarsPadding()
            .imePadding()
            .pointerInput(Unit) { detectTapGestures { hideKeyboard() } },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 8.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "需求",
                color = Color(0xFF171717),
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
            RequirementModeTabs(mode = mode, onModeChange = ::switchMode)
        }

        when (mode) {
            RequirementMode.Simple -> {
                // The Simple path submits the raw input without saving a draft.
                SimpleIntakeBody(
                    input = input,
                    onInputChange = { input = it },
                    placeholder = placeholder,
                    suggestions = suggestions,
                    submitting = submitting,
                    error = error,
                    onSubmit = { submit(input, saveDraftFirst = false) },
                    onDetailed = { switchMode(RequirementMode.Detailed) },
                    onHideKeyboard = hideKeyboard,
                )
            }

            RequirementMode.Detailed -> {
                // A Box lets the sticky bar overlay the bottom of the scrolling form.
                Box(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp)
                            .padding(top = 4.dp, bottom = 160.dp + LocalFloatingNavContentPadding.current),
                    ) {
                        SupportDetailedForm(
                            form = detailForm,
                            drafts = drafts,
                            onSaveDraft = ::saveDraft,
                            onOpenDraft = { draft ->
                                detailForm.load(draft)
                                error = null
                                draftStatus = "已打开草稿"
                            },
                            onDeleteDraft = { draft ->
                                draftStore.delete(draft.id)
                                if (detailForm.editingDraftId == draft.id) detailForm.reset()
                                draftStatus = "草稿已删除"
                            },
                            onReset = {
                                detailForm.reset()
                                error = null
                                draftStatus = null
                            },
                        )
                    }

                    // Saving needs only a meaningful form, but submitting also needs a non-blank
                    // summary. The text sent is the draft's formattedText, not the raw fields.
                    DetailedStickyBar(
                        canManage = detailForm.toDraft().isMeaningful,
                        canSubmit = detailForm.summary.isNotBlank() && !submitting,
                        submitting = submitting,
                        draftStatus = draftStatus,
                        error = error,
                        onSaveDraft = ::saveDraft,
                        onSubmit = { submit(detailForm.toDraft().formattedText(), saveDraftFirst = true) },
                        modifier = Modifier.align(Alignment.BottomCenter),
                    )
                }
            }
        }
    }
}

/**
 * Draws one equal-width pill per RequirementMode entry, in declaration order. The selected pill
 * gets a white background, and tapping any pill, even the selected one, calls onModeChange.
 */
@Composable
private fun RequirementModeTabs(
    mode: RequirementMode,
    onModeChange: (RequirementMode) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFF2F2F7))
            .border(0.5.dp, Color(0x0A000000), RoundedCornerShape(999.dp))
            .padding(5.dp),
    ) {
        RequirementMode.entries.forEach { candidate ->
            val selected = mode == candidate
            // Any entry other than Simple gets the detailed label.
            val label = if (candidate == RequirementMode.Simple) "简单描述" else "详细描述"
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (selected) Color.White else Color.Transparent)
                    .clickable { onModeChange(candidate) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = if (selected) Color(0xFF2563EB) else Color(0xFF737373),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Stateless body for Simple mode. Everything it shows comes from parameters, and every change goes
 * back through the callbacks.
 */
@Composable
private fun SimpleIntakeBody(
    input: String,
    onInputChange: (String) -> Unit,
    placeholder: String,
    suggestions: List<String>,
    submitting: Boolean,
    error: String?,
    onSubmit: () -> Unit,
    onDetailed: () -> Unit,
    onHideKeyboard: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 12.dp, bottom = 24.dp + LocalFloatingNavContentPadding.current)
            .pointerInput(Unit) { detectTapGestures { onHideKeyboard() } },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Color(0xFFEEF2FF))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color(0xFF4F46E5),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "专属产品经理对接",
                color = Color(0xFF4F46E5),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        Spacer(Modifier.height(20.dp))

        Text(
            text = buildAnnotatedString {
                withStyle(
                    SpanStyle(
                        color = LoginColors.Title,
                        fontWeight = FontWeight.Bold,
                    ),
                ) { append("输入您的需求 ") }
                withStyle(
                    SpanStyle(
                        color = Color(0xFF2563EB),
                        fontWeight = FontWeight.Bold,
                    ),
                ) { append("专属产品经理") }
                withStyle(
                    SpanStyle(
                        color = LoginColors.Title,
                        fontWeight = FontWeight.Bold,
                    ),
                ) { append(" 帮您对接") }
            },
            modifier = Modifier.fillMaxWidth(),
            fontSize = 24.sp,
            textAlign = TextAlign.Center,
            lineHeight = 32.sp,
        )

        Spacer(Modifier.height(12.dp))

        Text(
            text = "一句话描述您的想法，客服会帮您梳理功能、确认预算和工期，并匹配高级工程师为您开发。",
            modifier = Modifier.padding(horizontal = 8.dp),
            color = LoginColors.Subtitle,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )

        Spacer(Modifier.height(10.dp))

        val detailedLabel = buildAnnotatedString {
            withStyle(SpanStyle(color = Color(0xFF737373), fontWeight = FontWeight.Medium)) {
                append("不知道怎么写？")
            }
            withStyle(SpanStyle(color = Color(0xFF2563EB), fontWeight = FontWeight.Medium)) {
                append("去表单模式填写需求")
            }
        }
        val detailedInteractionSource = remember { MutableInteractionSource() }
        // indication = null removes the ripple, so the link reads as inline text while still
        // switching to Detailed mode.
        Text(
            text = detailedLabel,
            modifier = Modifier
                .clickable(
                    interactionSource = detailedInteractionSource,
                    indication = null,
                    onClick = onDetailed,
                )
                .padding(vertical = 4.dp),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(28.dp))

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .border(1.dp, Color(0x1F000000), RoundedCornerShape(20.dp))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder is drawn under the text field in the same Box and only while the
                // input is empty. Input made only of spaces hides the placeholder but still leaves
                // submitting disabled.
                if (input.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = Color(0xFFA3A3A3),
                        fontSize = 16.sp,
                        lineHeight = 24.sp,
                    )
                }
                BasicTextField(
                    value = input,
                    onValueChange = onInputChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 92.dp, max = 200.dp),
                    textStyle = TextStyle(
                        color = LoginColors.Title,
                        fontSize = 16.sp,
                        lineHeight = 24.sp,
                    ),
                    cursorBrush = SolidColor(Color(0xFF2563EB)),
                )
            }

            Spacer(Modifier.height(16.dp))

            // Mirrors the guard in submit, so the button is disabled for blank input and while a
            // request runs.
            val canSubmit = input.isNotBlank() && !submitting
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (canSubmit) Color(0xFF171717) else Color(0xFFE5E5E5))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = canSubmit,
                        onClick = onSubmit,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // While a request runs, the spinner replaces the label, so a second tap has
                // nothing to press.
                if (submitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = "找专属项目经理梳理需求",
                        color = if (canSubmit) Color.White else Color(0xFFA3A3A3),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = error,
                    modifier = Modifier.fillMaxWidth(),
                    color = LoginColors.Error,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        if (suggestions.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // withIndex runs before chunked(2), so each chip keeps its index in the full list
                // for icon choice. Five suggestions make rows of 2, 2 and 1, and the fifth chip
                // (index 4) gets icon 4. Tapping a chip replaces the input with its text rather
                // than appending to it.
                suggestions.withIndex().chunked(2).forEach { rowItems ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp, alignment = Alignment.CenterHorizontally),
                    ) {
                        rowItems.forEach { item ->
                            SuggestionChip(
                                icon = SUGGESTION_ICONS[item.index % SUGGESTION_ICONS.size],
                                text = item.value,
                                onClick = { onInputChange(item.value) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Pill-shaped chip with a grey icon and label, where the whole chip is clickable with the default
 * ripple.
 */
@Composable
private fun SuggestionChip(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color.White)
            .border(1.dp, Color(0x14000000), RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color(0xFF737373),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = text,
            color = Color(0xFF525252),
            fontSize = 12.sp,
        )
    }
}
