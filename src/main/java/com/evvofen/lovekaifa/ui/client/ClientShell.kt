/*
 * Holds the signed-in client's navigation in local Compose state: the selected tab, an open chat
 * pane, and overlay flags for case pages and orders. Tab callbacks and the deep-link parameters
 * write to these states. One Box draws them in a fixed order so that later layers cover earlier
 * ones: tab content, the floating bar, the case pages, the chat pane, and finally the orders.
 * Here, back presses are intercepted only while a chat pane is shown. FloatingNav draws one item
 * per ClientTab entry and reports the chosen one back into tab.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvofen.lovekaifa.core.ProjectCategoryStore
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.DevelopmentCase
import com.evvofen.lovekaifa.ui.theme.LoginColors

/** The room at the bottom that the tab screens keep free for the floating navigation bar. */
val LocalFloatingNavContentPadding = compositionLocalOf<Dp> { 0.dp }

/**
 * The declaration order is the left-to-right order of the bottom bar, and each label is shown
 * under its icon.
 */
private enum class ClientTab(val label: String, val icon: ImageVector) {
    Home("首页", Icons.Filled.Home),
    Intake("提需求", Icons.Filled.EditNote),
    Messages("消息", Icons.Filled.Chat),
    Me("我的", Icons.Filled.Person),
}

/**
 * The signed-in client's home: the four tabs under a floating bottom navigation. A deep link
 * (openMessages, openPendingId, openGroupId) opens the messages tab.
 */
@Composable
fun ClientShell(
    clientRepository: ClientRepository,
    authRepository: AuthRepository,
    realtimeClient: RealtimeClient,
    onLoggedOut: () -> Unit,
    openMessages: Boolean,
    openPendingId: String?,
    openGroupId: String? = null,
) {
    // The selected tab is saveable, so it survives recreation. Its first value comes from
    // openMessages.
    var tab by rememberSaveable { mutableStateOf(if (openMessages) ClientTab.Messages else ClientTab.Home) }
    // Keyed on all three deep-link values, so a new pending or group id arriving with openMessages
    // true selects the messages tab again, even after the user has switched away.
    LaunchedEffect(openMessages, openPendingId, openGroupId) {
        if (openMessages) tab = ClientTab.Messages
    }
    // The project categories load once the shell is up (the requirement form and spec cards).
    LaunchedEffect(Unit) { ProjectCategoryStore.preload(clientRepository) }
    // The chat a tab asked to open; the chats render it once they exist.
    var pane by remember { mutableStateOf<MainPane>(MainPane.MainTabs) }
    // The list tab is saveable, while pane above uses plain remember, so an open chat is not
    // restored after the activity is recreated.
    var listTab by rememberSaveable { mutableStateOf(MessageListTab.Cs) }
    // A notification's chat opens over the tabs.
    LaunchedEffect(openPendingId, openGroupId) {
        // A pending id opens its chat with no intent. When both ids are given, the group
        // assignment runs second and wins, and the message list also switches to its group tab.
        if (!openPendingId.isNullOrBlank()) pane = MainPane.PendingChat(openPendingId, null)
        if (!openGroupId.isNullOrBlank()) {
            listTab = MessageListTab.Group
            pane = MainPane.GroupChat(openGroupId, null)
        }
    }
    // A tag's cases and a case's detail open over the tabs and the bottom bar.
    val openCasesTag = remember { mutableStateOf<String?>(null) }
    // The case shown in detail; it can come from the dashboard or from the tag drawer.
    var openCase by remember { mutableStateOf<DevelopmentCase?>(null) }
    // The orders list (from the me tab) and an order's detail open over the tabs too.
    var ordersOpen by remember { mutableStateOf(false) }
    var openOrderId by remember { mutableStateOf<String?>(null) }
    Box(modifier = Modifier.fillMaxSize().background(LoginColors.Background)) {
        // Tab screens read 96dp as their bottom room. That covers the bar's 64dp height plus its
        // 12dp padding above and below (88dp), with 8dp to spare.
        CompositionLocalProvider(LocalFloatingNavContentPadding provides 96.dp) {
            // The tag comes from the enum name; for example, the messages tab gives
            // "tab_Messages".
            Box(modifier = Modifier.fillMaxSize().testTag("tab_${tab.name}")) {
                when (tab) {
                    ClientTab.Home -> DashboardScreen(
                        repository = clientRepository,
                        onOpenPending = { id, intent -> pane = MainPane.PendingChat(id, intent) },
                        onOpenGroup = { id, name -> pane = MainPane.GroupChat(id, name) },
                        onOpenCase = { openCase = it },
                        onOpenTag = remember { OpenCasesTagSetter(openCasesTag) },
                    )
                    ClientTab.Intake -> SupportIntakeScreen(
                        clientRepository = clientRepository,
                        onCreated = { pendingId, initialMessage -> pane = MainPane.PendingChat(pendingId, initialMessage) },
                    )
                    ClientTab.Messages -> MessagesScreen(
                        clientRepository = clientRepository,
                        realtimeClient = realtimeClient,
                        listTab = listTab,
                        onListTabChanged = { listTab = it },
                        onOpenPending = { id, intent -> pane = MainPane.PendingChat(id, intent) },
                        onOpenGroup = { id, name -> pane = MainPane.GroupChat(id, name) },
                    )
                    ClientTab.Me -> MeScreen(
                        clientRepository = clientRepository,
                        authRepository = authRepository,
                        onOpenOrders = { ordersOpen = true },
                        onLoggedOut = onLoggedOut,
                    )
                    else -> Unit
                }
            }
        }
        FloatingNav(
            selected = tab,
            onSelect = { tab = it },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
        // The case detail is drawn after the tag drawer, so a case opened from the drawer covers
        // it. Closing the detail returns to the drawer, which is still open.
        if (openCasesTag.value != null || openCase != null) {
            // The empty pointerInput keeps taps on the open page from reaching the tabs beneath.
            Box(modifier = Modifier.fillMaxSize().pointerInput(Unit) {}) {
                openCasesTag.value?.let { tag ->
                    CasesTagDrawerScreen(clientRepository, tag, onBack = { openCasesTag.value = null }, onOpenCase = { openCase = it })
                }
                openCase?.let { dc ->
                    DevCaseDetailScreen(clientRepository, dc.id, preview = dc, onBack = { openCase = null })
                }
            }
        }
        // p captures pane so the branches can smart-cast. The chat pane is drawn after the case
        // pages, so it sits above them.
        when (val p = pane) {
            is MainPane.PendingChat -> {
                // System back closes the pending chat and returns to the tabs.
                BackHandler { pane = MainPane.MainTabs }
                PendingChatScreen(
                    clientRepository = clientRepository,
                    realtimeClient = realtimeClient,
                    pendingId = p.id,
                    intent = p.intent,
                    onBack = { pane = MainPane.MainTabs },
                    // An order to pay opens over the chat.
                    onOpenPayment = { openOrderId = it },
                )
            }
            is MainPane.GroupChat -> {
                // The group's info page opens over its chat, from the chat's more icon.
                var infoOpen by remember(p.id) { mutableStateOf(false) }
                // Back first closes the info page, then the chat. remember(p.id) resets infoOpen
                // when a different group opens.
                BackHandler { if (infoOpen) infoOpen = false else pane = MainPane.MainTabs }
                GroupChatScreen(
                    clientRepository = clientRepository,
                    realtimeClient = realtimeClient,
                    groupId = p.id,
                    name = p.name,
                    onBack = { pane = MainPane.MainTabs },
                    onOpenInfo = { infoOpen = true },
                )
                // Drawn after the chat, so it covers it.
                if (infoOpen) GroupChatInfoScreen(clientRepository, realtimeClient, p.id, onBack = { infoOpen = false })
            }
            else -> Unit
        }
        // Orders are the last layer, so an order opened from a pending chat's payment action
        // covers the chat. Clearing openOrderId reveals the chat again, or the list if the list is
        // open.
        if (ordersOpen || openOrderId != null) {
            Box(modifier = Modifier.fillMaxSize().pointerInput(Unit) {}) {
                if (ordersOpen) {
                    // Choosing an order stores its paymentOrderId. detailOpen tells the list
                    // whether the detail is drawn above it.
                    OrderListScreen(clientRepository, onBack = { ordersOpen = false }, onOpenOrder = { openOrderId = it.paymentOrderId }, detailOpen = openOrderId != null)
                }
                openOrderId?.let { id ->
                    // Once paid, the detail closes onto the list or chat it came from.
                    OrderDetailScreen(clientRepository, id, onBack = { openOrderId = null }, onPaid = { openOrderId = null })
                }
            }
        }
    }
}

/**
 * A pill-shaped bar lifted above the system navigation inset. The shadow is applied before the
 * clip, so it is drawn outside the rounded shape rather than cut off.
 */
@Composable
private fun FloatingNav(selected: ClientTab, onSelect: (ClientTab) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .fillMaxWidth()
            .height(64.dp)
            .shadow(12.dp, RoundedCornerShape(32.dp))
            .clip(RoundedCornerShape(32.dp))
            .background(LoginColors.Background),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selected entry uses the enabled colour for both its icon and label; the others use
        // the placeholder colour.
        ClientTab.entries.forEach { item ->
            val color = if (item == selected) LoginColors.ButtonEnabled else LoginColors.FieldPlaceholder
            Column(
                modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable { onSelect(item) }.padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(item.icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
                Text(item.label, color = color, fontSize = 11.sp)
            }
        }
    }
}
