/*
 * Click handler that opens a client group with its id and name, and does nothing when the id is
 * blank.
 */
package com.evvofen.lovekaifa.ui.client

import com.evvofen.lovekaifa.data.ClientGroup

internal class OpenGroupAction(
    private val id: String,
    private val onOpenGroup: (String, String?) -> Unit,
    private val item: ClientGroup,
) : () -> Unit {
    override fun invoke() {
        if (id.isNotBlank()) onOpenGroup(id, item.name)
    }
}
