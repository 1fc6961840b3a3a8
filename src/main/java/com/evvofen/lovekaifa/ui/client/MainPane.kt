/*
 * Sealed set of what the main area shows: the tabs, one pending chat, or one group chat.
 */
package com.evvofen.lovekaifa.ui.client

/** 主区域：tabs / pending / group。 */
sealed interface MainPane {
    data object MainTabs : MainPane
    data class PendingChat(val id: String, val intent: String?) : MainPane
    data class GroupChat(val id: String, val name: String?) : MainPane
}
