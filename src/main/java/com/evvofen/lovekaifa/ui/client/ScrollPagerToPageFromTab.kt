/*
 * Animates the pager to the target page and suspends until the scroll completes.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToPageTab(pagerState: PagerState, targetPage: Int) {
    pagerState.animateScrollToPage(targetPage)
}
