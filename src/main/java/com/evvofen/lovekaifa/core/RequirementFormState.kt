package com.evvofen.lovekaifa.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

/**
 * The detailed requirement form's fields, as Compose state; it maps to and from a RequirementDraft.
 */
class RequirementFormState {
    /** The draft this form was opened from or last saved as; null for a new requirement. */
    var editingDraftId by mutableStateOf<String?>(null)
    var projectName by mutableStateOf("")
    var productType by mutableStateOf(BLANK.productType)
    var summary by mutableStateOf("")
    var features by mutableStateOf<List<String>>(emptyList())
    var launchStage by mutableStateOf(BLANK.launchStage)

    fun toDraft(): RequirementDraft = RequirementDraft(
        id = editingDraftId ?: UUID.randomUUID().toString(),
        projectName = projectName,
        productType = productType,
        summary = summary,
        features = features,
        launchStage = launchStage,
    )

    fun load(draft: RequirementDraft) {
        editingDraftId = draft.id
        projectName = draft.projectName
        productType = draft.productType
        summary = draft.summary
        features = draft.features
        launchStage = draft.launchStage
    }

    fun reset() {
        load(BLANK)
        editingDraftId = null
    }

    private companion object {
        /** The draft's own defaults. */
        val BLANK = RequirementDraft(id = "")
    }
}
