/*
 * Holds a serializable development case record whose computed properties choose the list and
 * detail titles by falling back past blank fields, and derive a card aspect ratio from a fixed
 * table indexed by the id's hash, so one id always gets the same ratio.
 */
package com.evvofen.lovekaifa.data

import kotlin.math.abs
import kotlinx.serialization.Serializable

/**
 * 开发案例。
 */
@Serializable
data class DevelopmentCase(
    val id: String = "",
    val tag: String? = null,
    /** 列表卡片标题 */
    val cardTitle: String? = null,
    val coverUrl: String? = null,
    /** 详情大标题，列表兜底用「开发案例」 */
    val headline: String? = null,
    val subtitle: String? = null,
    val published: Boolean? = null,
    val authorId: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val contentBlocks: List<DevCaseContentBlock>? = null,
) {
    /** 案例列表卡片顶部文案 */
    val listTitle: String get() =
        cardTitle?.takeIf { it.isNotBlank() }
            ?: headline?.takeIf { it.isNotBlank() }
            ?: "开发案例"

    /** 案例详情页顶部大标题；空白时依次回退到卡片标题和「开发案例」 */
    val detailTitle: String get() =
        headline?.takeIf { it.isNotBlank() }
            ?: cardTitle?.takeIf { it.isNotBlank() }
            ?: "开发案例"

    /** 按 id 稳定输出卡片比例，无需额外字段 */
    val cardAspectRatio: Float get() {
        val aspects = floatArrayOf(0.72f, 0.85f, 1f, 1.15f, 0.92f, 0.78f)
        // For id "a", hashCode 97 gives 97 % 6 = 1, so the card ratio is 0.85f.
        val index = abs(id.hashCode()) % aspects.size
        return aspects[index]
    }
}
