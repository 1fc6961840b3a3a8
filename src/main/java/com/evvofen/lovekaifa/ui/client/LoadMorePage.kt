/*
 * Makes the same loadMore call as LoadMoreCollector but as a direct suspend call with no scroll
 * snapshot, letting a caller request the next page itself.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.DevelopmentCase

/** 加载下一页案例。 */
internal suspend fun loadMorePage(
    clientRepository: ClientRepository,
    tag: String,
    context: Context,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    loadMoreError: MutableState<String?>,
    page: MutableIntState,
    cases: MutableState<List<DevelopmentCase>>,
    total: MutableIntState
) {
    // The state holders are passed as received, so the caller must supply the same instances the
    // screen reads.
    loadMore(
        clientRepository, tag, context, loading, loadingMore, hasMore, loadMoreError, page, cases, total
    )
}
