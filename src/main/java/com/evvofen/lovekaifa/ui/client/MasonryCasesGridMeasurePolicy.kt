/*
 * Arranges children in two equal-width columns: each is measured at the fixed column width with
 * unbounded height, then assigned in order to the column whose running bottom is lower. Positions
 * are collected first and applied in the placement block.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

/**
 * 两列瀑布流布局：每项等宽，依次追加到当前较矮的一列（高度相同时放左列）。
 */
internal object MasonryCasesGridMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        if (measurables.isEmpty()) {
            // With no children, the layout reports zero height and the incoming max width, clamped
            // to non-negative.
            return layout(constraints.maxWidth.coerceAtLeast(0), 0) {}
        }
        val gap = CaseGap.roundToPx()
        // Example: a maxWidth of 300 with a gap of 12 gives columns 144 wide, at x 0 and x 156.
        val columnWidth = ((constraints.maxWidth - gap) / 2).coerceAtLeast(0)
        val childConstraints = Constraints(
            minWidth = columnWidth,
            maxWidth = columnWidth,
            minHeight = 0,
            maxHeight = Constraints.Infinity,
        )
        val placeables = measurables.map { it.measure(childConstraints) }

        val columnY = intArrayOf(0, 0)
        val columnX = intArrayOf(0, columnWidth + gap)
        val xs = IntArray(placeables.size)
        val ys = IntArray(placeables.size)
        placeables.forEachIndexed { i, placeable ->
            val column = if (columnY[0] <= columnY[1]) 0 else 1
            xs[i] = columnX[column]
            ys[i] = columnY[column]
            // Each item adds its height plus one gap, so columnY always holds that column's next
            // free y.
            columnY[column] += placeable.height + gap
        }
        // 去掉最后一项之后多加的间距
        val gridHeight = maxOf(columnY[0], columnY[1]).let { if (it > gap) it - gap else 0 }
        // Example: heights 100 then 80 with a gap of 12 leave columnY at 112 and 92, so the grid
        // height is 100.
        return layout(constraints.maxWidth, gridHeight.coerceAtLeast(0)) {
            placeables.forEachIndexed { i, placeable ->
                placeable.placeRelative(xs[i], ys[i])
            }
        }
    }
}
