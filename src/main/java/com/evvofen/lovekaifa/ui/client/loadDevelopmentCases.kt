/*
 * Fetches the first page of development cases, twelve per page, and returns any thrown error as a
 * failed Result instead of rethrowing it.
 */
package com.evvofen.lovekaifa.ui.client

import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.DevelopmentCase
import com.evvofen.lovekaifa.data.PaginatedList

suspend fun loadDevelopmentCases(repository: ClientRepository): Result<PaginatedList<DevelopmentCase>> {
    return runCatching {
        repository.listDevelopmentCases(page = 1, pageSize = 12)
    }
}
