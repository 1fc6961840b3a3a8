/*
 * Suspends until the pager finishes its animated scroll to the target page.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.pager.PagerState

/** 以动画滚动到目标分页。 */
suspend fun scrollPagerToPage(pagerState: PagerState, targetPage: Int) {
    pagerState.animateScrollToPage(targetPage)
}
