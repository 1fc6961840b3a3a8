/*
 * Holds a serializable requirement draft and renders it as Markdown-style text. The title falls
 * back from the project name, to the summary, to a fixed placeholder.
 */
package com.evvofen.lovekaifa.core

import kotlinx.serialization.Serializable

@Serializable
data class RequirementDraft(
    val id: String,
    val projectName: String = "",
    val productType: String = "iOS App",
    val summary: String = "",
    val features: List<String> = emptyList(),
    val launchStage: String = "验证想法",
    val updatedAt: Long = 0L,
) {
    val displayName: String
        get() {
            val name = projectName.trim()
            if (name.isNotEmpty()) return name
            val intent = summary.trim()
            // A summary used as the title is cut to its first 24 characters, so a 30-character
            // summary yields only its first 24.
            if (intent.isNotEmpty()) return intent.take(24)
            return "未命名需求"
        }

    /**
     * True when the name or summary has non-whitespace text, or any feature exists.
     */
    val isMeaningful: Boolean
        get() = projectName.isNotBlank() || summary.isNotBlank() || features.isNotEmpty()

    fun formattedText(): String = buildList {
        add("# $displayName")
        add("")
        add("- 产品形态：$productType")
        add("- 当前阶段：$launchStage")
        val intent = summary.trim()
        // Each section appears only when it has content and is preceded by a blank line.
        if (intent.isNotEmpty()) {
            add("")
            add("## 需求描述")
            add(intent)
        }
        if (features.isNotEmpty()) {
            add("")
            add("## 功能清单")
            features.forEach { add("- $it") }
        }
    }.joinToString("\n")
}
