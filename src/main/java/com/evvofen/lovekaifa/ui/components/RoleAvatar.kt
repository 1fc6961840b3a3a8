/*
 * Draws a circular role avatar. MediaUrl.resolveAvatar decides whether to show a bundled image or
 * a remote one, and MediaUrl.defaultAvatarRes picks the bundled image for the role. The local
 * branch paints that resource directly. The remote branch builds a Coil request tied to the URL
 * and hands it to AsyncImage. AvatarPlaceholder is a separate empty grey circle, with no image,
 * that uses the same size and shape.
 */
package com.evvofen.lovekaifa.ui.components

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.evvofen.lovekaifa.core.AvatarRef
import com.evvofen.lovekaifa.core.MediaUrl

/**
 * 角色头像：有网络地址则加载，无则用本地默认头像。
 * - 网络图：Coil 缓存，占位/错误兜底均为本地默认头像。
 */
@Composable
fun RoleAvatar(
    avatarUrl: String?,
    role: String?,
    nickname: String? = null,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier
) {
    // Both arguments may be null; whether that yields Local or Remote is decided by resolveAvatar,
    // not here.
    val ref = MediaUrl.resolveAvatar(avatarUrl, role)
    val shape = CircleShape
    // This is resolved even for remote avatars because the same role default is the fallback
    // image there too.
    val localRes = MediaUrl.defaultAvatarRes(role)

    when (ref) {
        is AvatarRef.Local -> {
            // This branch never reads avatarUrl. Size is applied before clip, so the crop is a
            // circle exactly size by size.
            Image(
                painter = painterResource(id = localRes),
                contentDescription = nickname,
                contentScale = ContentScale.Crop,
                modifier = modifier.size(size).clip(shape)
            )
        }
        is AvatarRef.Remote -> {
            // One painter serves as both placeholder and error image, so loading and failure both
            // show the role default.
            val localPainter = painterResource(id = localRes)
            // 以地址为 key，地址变化时重建图片节点
            key(ref.url) {
                val ctx = LocalContext.current
                // The URL is both the memory and disk cache key, so avatars sharing a URL reuse
                // one cached image. The onSuccess listener is empty; only failures are logged,
                // with the URL and error message.
                val request = ImageRequest.Builder(ctx)
                    .data(ref.url)
                    .crossfade(true)
                    .memoryCacheKey(ref.url)
                    .diskCacheKey(ref.url)
                    .listener(
                        onError = { _: ImageRequest, result: ErrorResult ->
                            Log.w("RoleAvatar", "load failed url=${ref.url} err=${result.throwable.message}")
                        },
                        onSuccess = { _: ImageRequest, _: SuccessResult -> }
                    )
                    .build()
                // The grey background is drawn beneath the image, showing through any transparent
                // pixels.
                AsyncImage(
                    model = request,
                    contentDescription = nickname,
                    contentScale = ContentScale.Crop,
                    placeholder = localPainter,
                    error = localPainter,
                    modifier = modifier.size(size).clip(shape).background(Color(0xFFE5E5E5))
                )
            }
        }
    }
}

/** 头像占位 */
@Composable
fun AvatarPlaceholder(
    size: Dp = 40.dp,
    modifier: Modifier = Modifier
) {
    // Uses the same grey and circle as the remote avatar's background, so it covers the same area
    // as a RoleAvatar of equal size.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0xFFE5E5E5)),
        contentAlignment = Alignment.Center
    ) {}
}
