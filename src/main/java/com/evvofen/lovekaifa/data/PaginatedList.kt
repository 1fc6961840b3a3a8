package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * One page of a list endpoint: `page` is 1-based; missing keys decode as an empty first page.
 */
@Serializable
data class PaginatedList<T>(
    val list: List<T> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 20,
)
