/*
 * Serializable project specification; every field has a default, so missing keys decode as backend
 * category and level B.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class ProjectSpec(
    val projectName: String = "",
    val category: String = "backend",
    val budget: String = "",
    val level: String = "B",
    val estimatedPrice: String = "",
    val estimatedDuration: String = "",
    val requirementsMd: String = ""
)
