/*
 * Watches incoming socket events and, for each message broadcast, replaces the matching pending
 * session's or client group's preview by writing a patched copy of the list into its Compose
 * state.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.data.ClientGroup
import com.evvofen.lovekaifa.data.PendingSession
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class BroadcastCollector(
    private val pendings: MutableState<List<PendingSession>>,
    private val groups: MutableState<List<ClientGroup>>,
) : FlowCollector<JSONObject> {
    override suspend fun emit(j: JSONObject) {
        if (j.optString("type") != "message_broadcast") return
        val pl = j.optJSONObject("payload") ?: return
        val pid = pl.optString("pendingId").takeIf { it.isNotBlank() }
        val gid = pl.optString("groupId").takeIf { it.isNotBlank() }
        val content = wsPayloadContent(pl)
        // If no non-blank preview can be derived from the content, a fixed placeholder text is
        // shown instead.
        val preview = previewFromContentJson(content)?.takeIf { it.isNotBlank() } ?: "收到一条新消息"
        // createdAt takes priority, timestamp is used only when createdAt is blank, and null is
        // passed when both are blank.
        val ts = pl.optString("createdAt").ifBlank { pl.optString("timestamp") }.takeIf { it.isNotBlank() }
        when {
            // A pendingId wins over a groupId, so a payload carrying both patches only the pending
            // list, and a payload with neither changes nothing.
            pid != null -> pendings.value = patchPendingPreview(pendings.value, pid, preview, ts)
            gid != null -> groups.value = patchGroupPreview(groups.value, gid, preview, ts)
        }
    }
}
