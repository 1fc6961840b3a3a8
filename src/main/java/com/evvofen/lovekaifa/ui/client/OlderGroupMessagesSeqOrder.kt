/*
 * Orders messages by ascending seq, and a null seq sorts as 0.
 */
package com.evvofen.lovekaifa.ui.client

internal class OlderGroupMessagesSeqOrder : Comparator<GroupUiMessage> {
    override fun compare(a: GroupUiMessage, b: GroupUiMessage): Int {
        return (a.seq ?: 0L).compareTo(b.seq ?: 0L)
    }
}
