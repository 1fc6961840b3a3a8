/*
 * Finds a group's first field whose name matches case-insensitively and parses its text as a
 * lenient boolean.
 */
package com.evvofen.lovekaifa.data

fun SiteConfigGroup.booleanField(name: String, default: Boolean = false): Boolean {
    return parseConfigBoolean(
        fields.firstOrNull { it.name.equals(name, ignoreCase = true) }?.value,
        default
    )
}

fun parseConfigBoolean(raw: String?, default: Boolean = false): Boolean {
    // " Yes " gives true; null, blank or unrecognised text gives default.
    return when (raw?.trim()?.lowercase().orEmpty()) {
        "" -> default
        "1", "true", "on", "yes", "y" -> true
        "0", "false", "off", "no", "n" -> false
        else -> default
    }
}
