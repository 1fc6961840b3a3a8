/*
 * Stores each chosen tag in shared state, replacing the one held before.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState

internal class OpenCasesTagSetter(
    private val openCasesTag: MutableState<String?>,
) : (String) -> Unit {

    override fun invoke(tag: String) {
        openCasesTag.value = tag
    }
}
