/*
 * Gives a direct suspend entry point to loadMoreCases that needs no flow, passing every argument
 * through unchanged and in the same order.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.DevelopmentCase

internal suspend fun loadMoreCasesNow(
    repository: ClientRepository,
    context: Context,
    casesLoading: MutableState<Boolean>,
    casesLoadingMore: MutableState<Boolean>,
    casesHasMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    casesLoadMoreError: MutableState<String>,
    casesPage: MutableIntState,
    cases: MutableState<List<DevelopmentCase>>,
    casesTotal: MutableIntState,
    casesError: MutableState<String>,
) {
    // Several parameters share a type, so two Boolean or String states swapped here would still
    // compile; keep this list in loadMoreCases' parameter order.
    loadMoreCases(
        repository,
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
