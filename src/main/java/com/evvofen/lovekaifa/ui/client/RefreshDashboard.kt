/*
 * Runs loadDashboard with its final argument fixed to true, so callers of refreshDashboard never
 * supply that flag themselves. Every other argument is forwarded unchanged and in order: the
 * Compose state holders, the repository, the context and the onHomeTemplateLoaded callback.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.evvofen.lovekaifa.data.ClientGroup
import com.evvofen.lovekaifa.data.ClientProfile
import com.evvofen.lovekaifa.data.ClientProject
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.DevelopmentCase
import com.evvofen.lovekaifa.data.PendingSession

internal suspend fun refreshDashboard(
    isRefreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    casesLoading: MutableState<Boolean>,
    error: MutableState<String>,
    casesError: MutableState<String>,
    casesLoadMoreError: MutableState<String>,
    onHomeTemplateLoaded: (Boolean) -> Unit,
    repository: ClientRepository,
    latestPending: MutableState<PendingSession?>,
    latestGroup: MutableState<ClientGroup?>,
    activityLoading: MutableState<Boolean>,
    profile: MutableState<ClientProfile?>,
    inProgress: MutableState<Int>,
    latestProject: MutableState<ClientProject?>,
    context: Context,
    cases: MutableState<List<DevelopmentCase>>,
    casesPage: MutableIntState,
    casesTotal: MutableIntState,
    casesHasMore: MutableState<Boolean>,
) {
    // Many parameters share a type, such as the MutableState<Boolean> and MutableState<String>
    // holders, so the compiler cannot catch two of them swapped; keep this list in the exact order
    // loadDashboard declares.
    loadDashboard(
        isRefreshing,
        loading,
        casesLoading,
        error,
        casesError,
        casesLoadMoreError,
        onHomeTemplateLoaded,
        repository,
        latestPending,
        latestGroup,
        activityLoading,
        profile,
        inProgress,
        latestProject,
        context,
        cases,
        casesPage,
        casesTotal,
        casesHasMore,
        true,
    )
}
