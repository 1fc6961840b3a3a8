/*
 * Hosts the app's single Compose screen, which switches between the login flow and the client
 * shell and can lay an update prompt over either. On start it checks for an app update, listens
 * for forced re-login signals from the session manager, and picks the first route from the stored
 * client tokens and a profile fetch. Deep-link extras from the launching intent or a later one are
 * copied into observable fields, so the client shell recomposes with the message, pending or group
 * target. Every path into the home route first connects the realtime client and refreshes both
 * call managers' configs.
 */
package com.evvofen.lovekaifa

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.evvofen.lovekaifa.core.AppUpdateManager
import com.evvofen.lovekaifa.core.SessionManager
import com.evvofen.lovekaifa.core.WebRtcCallManager
import com.evvofen.lovekaifa.core.WebRtcGroupCallManager
import com.evvofen.lovekaifa.data.AppVersionLatest
import com.evvofen.lovekaifa.data.LoginRole
import com.evvofen.lovekaifa.data.SessionExpiredException
import com.evvofen.lovekaifa.ui.auth.LoginScreen
import com.evvofen.lovekaifa.ui.client.ClientShell
import com.evvofen.lovekaifa.ui.components.AppUpdateDialog
import com.evvofen.lovekaifa.ui.theme.LoginColors
import com.evvofen.lovekaifa.ui.theme.LoveKaifaTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a deep link applied in onNewIntent while the activity is running
     * recomposes ClientShell with the new targets.
     */
    private var deepLinkOpenMessages by mutableStateOf(false)
    private var deepLinkPendingId by mutableStateOf<String?>(null)
    private var deepLinkGroupId by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContent so that the first composition already sees the launch intent's
        // extras.
        applyDeepLink(intent)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
        )
        val app = application as LoveKaifaApp
        setContent {
            LoveKaifaTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.White,
                    contentColor = LoginColors.Title
                ) {
                    // Stays null until the startup check picks a route; while null, no route
                    // content is drawn, only the update dialog if one is pending.
                    val route = remember { mutableStateOf<AppRoute?>(null) }
                    val scope = rememberCoroutineScope()
                    val pendingUpdate = remember { mutableStateOf<AppVersionLatest?>(null) }
                    LaunchedEffect(Unit) {
                        // Any failure of the update check is swallowed and shows nothing; the
                        // dialog appears only when a result arrives with shouldPrompt set.
                        val latest = runCatching { AppUpdateManager.checkForUpdate() }.getOrNull()
                        if (latest != null && latest.shouldPrompt) pendingUpdate.value = latest
                    }
                    LaunchedEffect(Unit) {
                        // Collected for the life of the composition. Each emission ends any
                        // one-to-one or group call and drops the realtime connection before
                        // routing to login. Hang-up errors are ignored so the disconnect and route
                        // change still run. Tokens are not cleared on this path.
                        app.sessionManager.requireLogin.collect {
                            if (WebRtcCallManager.isInCall()) runCatching { WebRtcCallManager.hangup() }
                            if (WebRtcGroupCallManager.isInCall()) runCatching { WebRtcGroupCallManager.hangupOrLeave() }
                            app.realtimeClient.disconnect()
                            route.value = AppRoute.Login
                        }
                    }
                    LaunchedEffect(Unit) {
                        val token = app.tokenStore.getAccess(LoginRole.Client)
                        val refresh = app.tokenStore.getRefresh(LoginRole.Client)
                        // The network is skipped only when both tokens are null or blank; with
                        // only a refresh token left, the profile call is still attempted.
                        if (token.isNullOrBlank() && refresh.isNullOrBlank()) {
                            route.value = AppRoute.Login
                            return@LaunchedEffect
                        }
                        try {
                            // The profile result is discarded; the call serves only to prove the
                            // session works before the socket is opened.
                            app.clientRepository.profile()
                            app.realtimeClient.connect()
                            WebRtcCallManager.refreshConfig()
                            WebRtcGroupCallManager.refreshConfig()
                            route.value = AppRoute.Home
                        } catch (err: Exception) {
                            val message = err.message
                            // The session counts as expired either by exception type or when
                            // SessionManager judges the message to look unauthorized; any other
                            // error falls through to the branch that still enters the app.
                            val sessionExpired =
                                err is SessionExpiredException ||
                                    SessionManager.looksLikeUnauthorized(message = message)
                            if (sessionExpired) {
                                // Clearing the tokens makes the next launch take the early return
                                // to login above without a network call.
                                app.tokenStore.clear()
                                app.realtimeClient.disconnect()
                                route.value = AppRoute.Login
                            } else {
                                // Profile check failed for a reason other than auth: still enter the app
                                app.realtimeClient.connect()
                                WebRtcCallManager.refreshConfig()
                                WebRtcGroupCallManager.refreshConfig()
                                route.value = AppRoute.Home
                            }
                        }
                    }
                    Box(modifier = Modifier.fillMaxSize()) {
                        val destination = route.value
                        if (destination != null) {
                            // Keyed on the route value, so going Login to Home or back fades the
                            // new screen in over 280 ms, scaling up from 98%, while the old one
                            // fades out over 200 ms.
                            AnimatedContent(
                                targetState = destination,
                                modifier = Modifier.fillMaxSize(),
                                transitionSpec = {
                                    (
                                        fadeIn(animationSpec = tween(280)) +
                                            scaleIn(animationSpec = tween(280), initialScale = 0.98f)
                                    ) togetherWith fadeOut(animationSpec = tween(200))
                                },
                                label = "appRoute"
                            ) { dest ->
                                when (dest) {
                                    // On success, disconnect then connect restarts any realtime
                                    // connection left from before login, then call configs refresh
                                    // before the route moves to Home.
                                    AppRoute.Login -> LoginScreen(
                                        authRepository = app.authRepository,
                                        onLoginSuccess = {
                                            app.realtimeClient.disconnect()
                                            app.realtimeClient.connect()
                                            WebRtcCallManager.refreshConfig()
                                            WebRtcGroupCallManager.refreshConfig()
                                            route.value = AppRoute.Home
                                        }
                                    )
                                    // openMessages is true when the flag is set or a pending id is
                                    // present; a group id has already forced the flag on in
                                    // applyDeepLink.
                                    AppRoute.Home -> ClientShell(
                                        clientRepository = app.clientRepository,
                                        authRepository = app.authRepository,
                                        realtimeClient = app.realtimeClient,
                                        onLoggedOut = {
                                            scope.launch {
                                                // Order matters: calls end while the connection is
                                                // still up, then the socket closes, then tokens are
                                                // cleared, and only then does the route switch to
                                                // login.
                                                if (WebRtcCallManager.isInCall()) runCatching { WebRtcCallManager.hangup() }
                                                if (WebRtcGroupCallManager.isInCall()) runCatching { WebRtcGroupCallManager.hangupOrLeave() }
                                                app.realtimeClient.disconnect()
                                                app.tokenStore.clear()
                                                route.value = AppRoute.Login
                                            }
                                        },
                                        openMessages = deepLinkOpenMessages || !deepLinkPendingId.isNullOrBlank(),
                                        openPendingId = deepLinkPendingId,
                                        openGroupId = deepLinkGroupId
                                    )
                                }
                            }
                        }
                        // Drawn after the route content inside the same Box, so the dialog sits on
                        // top of whichever screen is showing.
                        val upd = pendingUpdate.value
                        if (upd != null) {
                            // For a forced update onDismiss does nothing, so the dialog cannot be
                            // closed and keeps blocking the app.
                            AppUpdateDialog(
                                info = upd,
                                onDismiss = {
                                    if (!upd.isForce) pendingUpdate.value = null
                                },
                                forceBlocking = upd.isForce
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this one rather than the
        // launch intent.
        setIntent(intent)
        applyDeepLink(intent)
    }

    /**
     * Each call overwrites all three fields, so an intent without these extras resets them to
     * false and null. Example: an intent carrying only group_id "g1" leaves the pending id null
     * but sets openMessages true.
     */
    private fun applyDeepLink(intent: Intent?) {
        if (intent == null) return
        deepLinkOpenMessages = intent.getBooleanExtra("open_messages", false)
        deepLinkPendingId = intent.getStringExtra("pending_id")
        deepLinkGroupId = intent.getStringExtra("group_id")
        if (!deepLinkGroupId.isNullOrBlank()) {
            deepLinkOpenMessages = true
        }
        if (!deepLinkPendingId.isNullOrBlank()) {
            deepLinkOpenMessages = true
        }
    }
}
