package com.evvofen.lovekaifa.ui.call

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** 按索引渲染参与者格子，每次都读取最新的通话状态。 */
private class GroupCallItemContent(
    private val items: List<Any>,
    private val state: State<GroupCallUi>,
    private val mediaReady: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every item must be a Tile; anything else throws ClassCastException.
        val tile = items[index] as Tile
        // Reading .value here subscribes this cell to call and media state changes.
        ParticipantTile(
            t = tile,
            state.value.isVideo,
            mediaReady.value,
            state.value.remoteVideoEpoch
        )
    }
}
