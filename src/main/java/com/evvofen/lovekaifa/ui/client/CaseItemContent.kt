/*
 * Renders the case at a given index of a staggered grid as a full-width card whose click reports
 * that case to the caller.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.evvofen.lovekaifa.data.DevelopmentCase

@Composable
internal fun CaseItemContent(
    scope: LazyStaggeredGridItemScope,
    index: Int,
    items: List<DevelopmentCase>,
    onOpenCase: (DevelopmentCase) -> Unit
) {
    val dc = items[index]
    // Keyed on the case and callback, the same click lambda is kept across recompositions until
    // either one changes.
    val onClick = remember(dc, onOpenCase) { { onOpenCase(dc) } }
    TagCaseCard(dc = dc, onClick = onClick, modifier = Modifier.fillMaxWidth())
}
