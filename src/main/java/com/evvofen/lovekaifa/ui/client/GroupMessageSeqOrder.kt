/*
 * Orders group messages by ascending seq, treating a missing seq as 0.
 */
package com.evvofen.lovekaifa.ui.client

internal class GroupMessageSeqOrder : Comparator<GroupUiMessage> {
    override fun compare(a: GroupUiMessage, b: GroupUiMessage): Int {
        return (a.seq ?: 0L).compareTo(b.seq ?: 0L)
    }
}
