/*
 * Draws an outline whose top and bottom edges are rows of triangular teeth and whose left and
 * right sides are straight.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.ceil

/** 上下两侧锯齿形轮廓 */
internal class InvoiceZigzagShape(
    private val toothH: Float,
    private val toothW: Float = 14f,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val path = Path()
        val w = size.width
        val h = size.height
        // A zero or negative size returns a plain rectangle with sizes clamped at zero, so no
        // zigzag path is built.
        if (w <= 0f || h <= 0f) return Outline.Rectangle(Rect(0f, 0f, w.coerceAtLeast(0f), h.coerceAtLeast(0f)))
        // The tooth count is rounded up, so each tooth is at most toothW wide; for example, w=100
        // and toothW=14 give n=8 and tw=12.5.
        val n = ceil(w / toothW).toInt().coerceAtLeast(1)
        val tw = w / n
        path.moveTo(0f, toothH)
        for (i in 0 until n) {
            val x = i * tw
            path.lineTo(x + tw / 2f, 0f)
            path.lineTo(x + tw, toothH)
        }
        path.lineTo(w, h - toothH)
        // The bottom teeth are traced from right to left, so the path forms one continuous loop
        // before it closes.
        for (i in n downTo 1) {
            val x = i * tw
            path.lineTo(x - tw / 2f, h)
            path.lineTo(x - tw, h - toothH)
        }
        path.close()
        return Outline.Generic(path)
    }
}
