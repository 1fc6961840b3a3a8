package com.evvofen.lovekaifa.ui.call

/**
 * Private top-level class, visible only inside this file.
 */
private data class Tile(
    val id: String,
    val name: String,
    val avatar: String?,
    val role: String?,
    val isLocal: Boolean,
    val status: String,
    val waiting: Boolean,
    val mediaConnected: Boolean = false,
)
