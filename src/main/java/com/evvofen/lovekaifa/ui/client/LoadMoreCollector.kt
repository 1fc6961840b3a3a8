/*
 * Turns each scroll snapshot it receives into one loadMore call, handing over the repository, tag,
 * context and every paging state holder it was built with.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.DevelopmentCase
import kotlinx.coroutines.flow.FlowCollector

/** 每收到一次滚动状态就加载下一页案例。 */
internal class LoadMoreCollector(
    private val clientRepository: ClientRepository,
    private val tag: String,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val loadMoreError: MutableState<String?>,
    private val page: MutableIntState,
    private val cases: MutableState<List<DevelopmentCase>>,
    private val total: MutableIntState
) : FlowCollector<Triple<Int, Int, Boolean>> {
    /**
     * The snapshot's values are ignored and each emission triggers a load, so deciding when to
     * load must happen upstream, as FilteredFlow does. Flow collection is sequential, so the
     * upstream emitter waits until this call returns.
     */
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        loadMore(
            clientRepository, tag, context, loading, loadingMore, hasMore, loadMoreError, page, cases, total
        )
    }
}
