/*
 * Animates the pager to the given page and suspends until the scroll animation finishes.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollPagerToIndex2(
    pagerState: PagerState,
    index: Int,
) {
    pagerState.animateScrollToPage(index)
}
