/*
 * Turns a Boolean flow into calls to loadMoreCases, starting one load for each value it receives.
 * The value itself is ignored, so any choice of which values should start a load has to be made
 * upstream, for example with TrueFilterFlow.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.DevelopmentCase

import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds the repository, context and Compose state holders, because emit receives only the Boolean
 * and needs them to reach loadMoreCases.
 */
internal class CasesLoadCollector(
    private val clientRepository: ClientRepository,
    private val context: Context,
    private val casesLoading: MutableState<Boolean>,
    private val casesLoadingMore: MutableState<Boolean>,
    private val casesHasMore: MutableState<Boolean>,
    private val isRefreshing: MutableState<Boolean>,
    private val casesLoadMoreError: MutableState<String>,
    private val casesPage: MutableIntState,
    private val cases: MutableState<List<DevelopmentCase>>,
    private val casesTotal: MutableIntState,
    private val casesError: MutableState<String>,
) : FlowCollector<Boolean> {
    /**
     * Suspends until loadMoreCases returns, so a flow collected with this collector takes its next
     * value only after the current load finishes.
     */
    override suspend fun emit(value: Boolean) {
        loadMoreCases(
            clientRepository,
            context,
            casesLoading,
            casesLoadingMore,
            casesHasMore,
            isRefreshing,
            casesLoadMoreError,
            casesPage,
            cases,
            casesTotal,
            casesError,
        )
    }
}
