/*
 * Declares the two root destinations the app navigates between.
 */
package com.evvofen.lovekaifa

/**
 * 根导航：登录 → 首页。
 */
sealed interface AppRoute {
    data object Login : AppRoute
    data object Home : AppRoute
}
