package com.evvofen.lovekaifa.core

import androidx.annotation.DrawableRes

/**
 * Where an avatar comes from: a bundled role picture, or a resolved remote URL.
 */
sealed class AvatarRef {
    data class Local(@DrawableRes val resId: Int) : AvatarRef()

    data class Remote(val url: String) : AvatarRef()
}
