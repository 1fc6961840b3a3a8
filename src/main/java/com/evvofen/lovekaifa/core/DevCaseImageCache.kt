package com.evvofen.lovekaifa.core

import android.content.Context
import coil.ImageLoader
import coil.request.ImageRequest
import com.evvofen.lovekaifa.data.DevelopmentCase
import com.evvofen.lovekaifa.data.DevelopmentCaseRecommendCard

/**
 * 开发案例图片：展示与预取用同一请求，缓存键为解析后的地址，预取过的图展示时直接命中缓存。
 */
object DevCaseImageCache {

    fun imageRequest(
        context: Context,
        url: String,
        variant: MediaUrl.ImageVariant = MediaUrl.ImageVariant.Original,
    ): ImageRequest {
        val resolved = MediaUrl.resolve(url, variant) ?: url
        return ImageRequest.Builder(context)
            .data(resolved)
            .memoryCacheKey(resolved)
            .diskCacheKey(resolved)
            .build()
    }

    fun prefetch(
        context: Context,
        loader: ImageLoader,
        urls: List<String>,
        variant: MediaUrl.ImageVariant = MediaUrl.ImageVariant.Original,
    ) {
        urls.filter { it.isNotBlank() }.distinct().forEach { loader.enqueue(imageRequest(context, it, variant)) }
    }

    /** 封面与正文配图，按顺序最多预取 [limit] 张。 */
    fun prefetchCases(context: Context, loader: ImageLoader, cases: List<DevelopmentCase>, limit: Int = 12) {
        val urls = cases.flatMap { dc ->
            listOfNotNull(dc.coverUrl) +
                dc.contentBlocks.orEmpty().filter { it.type.equals("image", true) }.mapNotNull { it.url }
        }
        prefetch(context, loader, urls.filter { it.isNotBlank() }.distinct().take(limit))
    }

    /** 推荐卡片以缩略图展示叠放封面。 */
    fun prefetchRecommendCard(context: Context, loader: ImageLoader, card: DevelopmentCaseRecommendCard) {
        prefetch(context, loader, card.cases.mapNotNull { it.coverUrl }, MediaUrl.ImageVariant.Thumb)
    }
}
