/*
 * Helpers that turn cover pixel sizes into a width-to-height ratio bounded for display.
 */
package com.evvofen.lovekaifa.data

/**
 * @param aspect 宽/高；非有限值或不大于 0 时返回 1，否则限制在 [0.55, 16/9]
 */
fun clampCoverAspect(aspect: Float): Float {
    if (!aspect.isFinite() || aspect <= 0f) return 1f
    // For example, 4000x1000 gives 4.0, which is clamped to about 1.78, and 500x1000 gives 0.5,
    // which is raised to 0.55.
    return aspect.coerceIn(0.55f, 16f / 9f)
}

/** 由像素宽高计算封面宽高比；任一边不大于 1 时返回 null */
fun coverAspectFromPixels(width: Int, height: Int): Float? {
    if (width <= 1 || height <= 1) return null
    return clampCoverAspect(width.toFloat() / height)
}
