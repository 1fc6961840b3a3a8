/*
 * Moves chosen views down by the status-bar height plus a small gap, so call controls clear the
 * status bar and cutout when the page draws edge to edge. statusBarHeightPx supplies the height.
 * padTopViews keeps each view's original top margin in a view tag and reapplies base plus bar plus
 * gap after the next layout pass and on every insets dispatch.
 */
package com.evvofen.lovekaifa.ui.call

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 通话全屏页铺满窗口时，为不被状态栏/刘海遮住控件，需把顶栏等区域整体下移状态栏高度。
 */
internal object CallWindowInsets {
    private val TAG_BASE_TOP: Int = "call_insets_base_top".hashCode()

    /**
     * Tries the live root insets first, then the platform status_bar_height dimen, then 24dp; a
     * zero reading before the view is attached still gives a usable height.
     */
    fun statusBarHeightPx(view: View): Int {
        val insets = ViewCompat.getRootWindowInsets(view)?.getInsets(WindowInsetsCompat.Type.statusBars())
        val fromInsets = insets?.top ?: 0
        if (fromInsets > 0) return fromInsets
        @SuppressLint("DiscouragedApi", "InternalInsetResource")
        val id = view.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (id > 0) return view.resources.getDimensionPixelSize(id)
        return (24f * view.resources.displayMetrics.density).toInt()
    }

    /**
     * @param extraDp 在状态栏高度之外再留出的间距（与刘海/圆角区不贴边）
     */
    fun padTopViews(root: View, views: Array<View?>, extraDp: Float = 8f) {
        val extraPx = (extraDp * root.resources.displayMetrics.density).toInt()
        val targets = views.mapNotNull { v ->
            v ?: return@mapNotNull null
            val p = v.layoutParams as? ViewGroup.MarginLayoutParams ?: return@mapNotNull null
            // The first call stores the layout's own top margin in the tag and later calls reuse
            // it, so calling this again never stacks offsets.
            val base = (v.getTag(TAG_BASE_TOP) as? Int) ?: p.topMargin.also { v.setTag(TAG_BASE_TOP, it) }
            v to base
        }.toMap()

        fun apply(statusTop: Int) {
            for ((v, base) in targets) {
                val p = v.layoutParams as ViewGroup.MarginLayoutParams
                p.topMargin = base + statusTop + extraPx
                v.layoutParams = p
            }
        }

        root.post { apply(statusBarHeightPx(root)) }
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            apply(if (statusTop > 0) statusTop else statusBarHeightPx(root))
            insets
        }
        ViewCompat.requestApplyInsets(root)
    }
}
