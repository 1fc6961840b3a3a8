/*
 * Maps a grid index to the span that the supplied function picks for the item there, so span rules
 * are written per case rather than per position.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.evvofen.lovekaifa.data.DevelopmentCase

/** 按索引取条目的 span。 */
private class CaseItemSpan(
    private val span: (DevelopmentCase) -> StaggeredGridItemSpan,
    private val items: List<DevelopmentCase>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
