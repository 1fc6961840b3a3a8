/*
 * Adds group-call controls to the group chat, both backed by WebRtcGroupCallManager: a call button
 * whose menu starts a voice or video call, and a banner for a call already running in the group.
 * The banner collects the manager's activeCalls and uiState flows and asks it to refresh the
 * group's active call whenever groupId changes. Joining and starting are handed straight to the
 * manager with the current context.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvofen.lovekaifa.core.WebRtcGroupCallManager
import com.evvofen.lovekaifa.ui.theme.LoginColors

/** The group chat's call button: a voice or a video call with the group's members. */
@Composable
internal fun GroupCallButton(groupId: String) {
    val context = LocalContext.current
    // Local open state of the menu; each item closes the menu before starting the call.
    var menu by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { menu = true }, modifier = Modifier.testTag("group_call_start")) {
            Icon(Icons.Default.Call, contentDescription = "群通话", tint = LoginColors.Title)
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Each label is paired with the isVideo flag passed to start: false for voice, true
            // for video.
            listOf("语音通话" to false, "视频通话" to true).forEach { (label, isVideo) ->
                DropdownMenuItem(text = { Text(label) }, onClick = {
                    menu = false
                    WebRtcGroupCallManager.start(context, groupId, isVideo)
                })
            }
        }
    }
}

/** The call going on in the group, which this user can join; nothing while there is none or this user is in it. */
@Composable
internal fun GroupCallBanner(groupId: String) {
    val context = LocalContext.current
    val calls by WebRtcGroupCallManager.activeCalls.collectAsState()
    val ui by WebRtcGroupCallManager.uiState.collectAsState()
    // Refreshed once per groupId; the effect restarts only when the group changes.
    LaunchedEffect(groupId) { WebRtcGroupCallManager.refreshActive(groupId) }
    // Shown when the user is in no call, or in one with a different callId; being in this very
    // call hides the banner.
    val call = calls[groupId]?.takeIf { !WebRtcGroupCallManager.isInCall() || ui.callId != it.callId }
    if (call != null) {
        Row(
            modifier = Modifier.fillMaxWidth().background(Color(0xFFE8F5E9)).padding(horizontal = 16.dp, vertical = 6.dp).testTag("group_call_banner"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${if (call.callType == "video") "群视频通话" else "群语音通话"}进行中 · ${call.joinedCount} 人",
                color = LoginColors.Title,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            TextButton(
                onClick = { WebRtcGroupCallManager.join(context, groupId) },
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.testTag("group_call_join"),
            ) { Text("加入", fontSize = 13.sp) }
        }
    }
}
