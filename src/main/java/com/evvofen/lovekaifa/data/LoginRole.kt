/*
 * Enumerates the two login roles, each paired with a lowercase path string.
 */
package com.evvofen.lovekaifa.data

enum class LoginRole(val path: String) {
    Client("client"),
    Developer("developer"),
}
