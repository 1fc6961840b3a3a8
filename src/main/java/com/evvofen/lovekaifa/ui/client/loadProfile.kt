/*
 * Loads the profile and then the project list, and returns a Result-wrapped Triple of the profile,
 * the number of in-progress projects and a current project.
 */
package com.evvofen.lovekaifa.ui.client

import com.evvofen.lovekaifa.data.ClientProfile
import com.evvofen.lovekaifa.data.ClientProject
import com.evvofen.lovekaifa.data.ClientRepository

suspend fun loadProfile(repository: ClientRepository): Result<Triple<ClientProfile, Int, ClientProject?>> {
    return runCatching {
        val profile = repository.profile()
        val projects = repository.projects().list
        val runningProjects = projects.count { it.status == "in-progress" }
        // Prefers the first in-progress project, otherwise the first project of any status. The
        // value is null only when there are no projects.
        val currentProject = projects.firstOrNull { it.status == "in-progress" } ?: projects.firstOrNull()
        Triple(profile, runningProjects, currentProject)
    }
}
