/*
 * Wraps a per-item content-type function so it can be looked up by index in a fixed list.
 */
package com.evvofen.lovekaifa.ui.client

internal class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
