/*
 * Loads the client dashboard by running several repository loads in parallel and writing each
 * result into Compose state that the caller owns. loadLatestCollaboration runs the pending-session
 * and group loads side by side. loadDashboard launches that load, the case list and the
 * home-template check as children of one coroutineScope, and loads the profile in the scope's own
 * body. All error strings and loading flags are reset before any child starts. Each child clears
 * its own loading flag when it finishes.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import coil.Coil
import com.evvofen.lovekaifa.core.DevCaseImageCache
import com.evvofen.lovekaifa.data.ClientGroup
import com.evvofen.lovekaifa.data.ClientProfile
import com.evvofen.lovekaifa.data.ClientProject
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.DevelopmentCase
import com.evvofen.lovekaifa.data.PendingSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * State is written only on success, so a failed load leaves the earlier value in place. A
 * pending-session failure is dropped silently, and only the group Result is returned.
 */
suspend fun CoroutineScope.loadLatestCollaboration(
    repository: ClientRepository,
    latestPending: MutableState<PendingSession?>,
    latestGroup: MutableState<ClientGroup?>,
): Result<ClientGroup?> {
    val pendingDeferred = async { loadPendingSession(repository) }
    val groupDeferred = async { loadClientGroup(repository) }
    pendingDeferred.await().onSuccess { latestPending.value = it }
    return groupDeferred.await().also { result ->
        result.onSuccess { latestGroup.value = it }
    }
}

/**
 * Loads the whole dashboard. The profile with its projects, the latest collaboration, the first
 * page of cases and the home-template flag load side by side, and this returns when all are done.
 * refresh marks a pull-to-refresh: the shown content stays and only isRefreshing is set. Errors are
 * empty strings when there is none; a failed group load is reported with the profile's error.
 */
suspend fun loadDashboard(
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
    refresh: Boolean,
) {
    if (refresh) isRefreshing.value = true else loading.value = true
    error.value = ""
    casesError.value = ""
    casesLoadMoreError.value = ""
    activityLoading.value = true
    casesLoading.value = true
    coroutineScope {
        launch { onHomeTemplateLoaded(loadAndroidHomeNormal(repository)) }
        launch {
            // The error is set only if it is still empty. The profile branch later overwrites it
            // unconditionally, so a profile error wins whichever finishes first.
            loadLatestCollaboration(repository, latestPending, latestGroup)
                .onFailure { e -> if (error.value.isEmpty()) error.value = e.message ?: "加载失败" }
            activityLoading.value = false
        }
        launch {
            loadDevelopmentCases(repository)
                .onSuccess { page ->
                    cases.value = page.list
                    // The counter restarts at 1 because loadDevelopmentCases always fetches the
                    // first page.
                    casesPage.intValue = 1
                    casesTotal.intValue = page.total
                    // Example: 12 items out of a total of 30 gives true. An empty page gives false
                    // even when the total is positive, so paging stops instead of retrying an
                    // empty page.
                    casesHasMore.value = page.list.size < page.total && page.list.isNotEmpty()
                    DevCaseImageCache.prefetchCases(context, Coil.imageLoader(context), page.list, limit = 8)
                }
                .onFailure { e -> casesError.value = e.message ?: "加载失败" }
            casesLoading.value = false
        }
        // This runs in the scope body rather than in a child. As a result, loading is cleared as
        // soon as the profile is done, even while other children are still running.
        loadProfile(repository)
            .onSuccess { (p, running, project) ->
                profile.value = p
                inProgress.value = running
                latestProject.value = project
            }
            .onFailure { e -> error.value = e.message ?: "加载失败" }
        loading.value = false
    }
    // This is reached only after every launched child has finished, because coroutineScope waits
    // for all of them.
    isRefreshing.value = false
}
