/*
 * Shows a sliding-open attachment panel for the chat screen. It splits the items into pages of
 * eight and places them in a horizontal pager, where each page is a grid of two rows by four
 * columns, with page dots underneath. Each tile passes its item to onItemClick. The pages list is
 * remembered and keyed by items. The pager's page count and the dot row both read that same list,
 * so the grid and the dots always agree on the number of pages.
 */
package com.evvofen.lovekaifa.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.VideoCall
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 「更多功能」面板的默认功能项。 */
fun defaultChatAttachItems(): List<ChatAttachItem> = listOf(
    ChatAttachItem(id = ChatAttachIds.Image, label = "图片", icon = Icons.Outlined.Image),
    ChatAttachItem(id = ChatAttachIds.CameraPhoto, label = "拍摄", icon = Icons.Outlined.PhotoCamera),
    ChatAttachItem(id = ChatAttachIds.Video, label = "视频", icon = Icons.Outlined.Videocam),
    ChatAttachItem(id = ChatAttachIds.CameraVideo, label = "录制", icon = Icons.Outlined.Videocam),
    ChatAttachItem(id = ChatAttachIds.File, label = "文件", icon = Icons.Outlined.AttachFile),
    ChatAttachItem(id = ChatAttachIds.Voice, label = "语音通话", icon = Icons.Outlined.Mic),
    ChatAttachItem(id = ChatAttachIds.VideoCall, label = "视频通话", icon = Icons.Outlined.VideoCall)
)

/**
 * 微信样式「更多功能」面板：灰底、每页 8 项白底圆角方形 + 居中文案（两行 × 四列）。
 */
@Composable
fun ChatAttachPanel(
    visible: Boolean,
    items: List<ChatAttachItem> = defaultChatAttachItems(),
    onItemClick: (ChatAttachItem) -> Unit,
    modifier: Modifier = Modifier
) {
    /** 每页固定 8 项，多出则分页 */
    val pages = remember(items) { items.chunked(8).ifEmpty { listOf(emptyList()) } }
    // The page count is passed as a lambda that reads pages.size. With an empty items list, pages
    // holds one empty page, so the pager still has one page instead of zero. The state is created
    // outside AnimatedVisibility, so the chosen page is kept while the panel is hidden and shown
    // again.
    val pagerState = rememberPagerState(pageCount = { pages.size })

    // On show, the content grows down from the top edge while it fades in. On hide, it shrinks
    // back toward the top and fades out.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.fillMaxWidth(),
        enter = expandVertically(expandFrom = Alignment.Top) + fadeIn(),
        exit = shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut()
    ) {
        // The grey background and the vertical padding belong to the whole panel. This includes
        // the pager and the dot area below it.
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFFF7F7F7))
                .padding(top = 16.dp, bottom = 10.dp)
        ) {
            // The fixed 220dp height leaves room for both rows of cells. The 8dp contentPadding
            // keeps each page away from the side edges.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp),
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) { page ->
                val pageItems = pages[page]
                // The 12dp spacing sets the vertical gap between the two rows.
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(top = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Rows are always drawn twice and columns four times, no matter how many items
                    // the page has. Empty slots simply stay blank.
                    repeat(2) { rowIdx ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            repeat(4) { colIdx ->
                                val idx = rowIdx * 4 + colIdx
                                // getOrNull returns null for slots past the end of the page. With
                                // the seven default items, index 7 is null and its slot is left
                                // empty.
                                val item = pageItems.getOrNull(idx)
                                // weight(1f) gives all four columns the same width, even when a
                                // slot is empty. Because of this, items in a partly filled row
                                // keep their columns instead of spreading out.
                                Box(
                                    modifier = Modifier.weight(1f),
                                    contentAlignment = Alignment.TopCenter
                                ) {
                                    if (item != null) {
                                        AttachGridCell(
                                            item = item,
                                            onClick = { onItemClick(item) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // With more than one page, the panel draws one dot per page. Otherwise it draws a
            // single fixed dot.
            if (pages.size > 1) {
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    pages.indices.forEach { index ->
                        val selected = pagerState.currentPage == index
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 3.dp)
                                .size(if (selected) 7.dp else 6.dp)
                                .clip(CircleShape)
                                .background(
                                    if (selected) Color(0xFF525252) else Color(0xFFD4D4D4)
                                )
                        )
                    }
                }
            } else {
                // The lone dot uses the selected colour but the smaller 6dp size. Its spacer is
                // 6dp rather than the 8dp used above the multi-page dot row.
                Spacer(Modifier.height(6.dp))
                Box(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF525252))
                )
            }
        }
    }
}

/**
 * Draws one grid cell: a white 48dp rounded tile holding the icon, with the label below it.
 * item.enabled controls both whether the cell can be clicked and whether its icon and text are
 * drawn in grey.
 */
@Composable
private fun AttachGridCell(
    item: ChatAttachItem,
    onClick: () -> Unit
) {
    val isEnabled = item.enabled
    // A remembered interaction source is passed together with a null indication. As a result,
    // tapping a cell shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    // The clickable modifier comes before the padding, so the 2dp vertical padding is part of the
    // tap area.
    Column(
        modifier = Modifier
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = isEnabled,
                onClick = onClick
            )
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // The label doubles as the icon's content description for accessibility.
            Icon(
                imageVector = item.icon,
                contentDescription = item.label,
                modifier = Modifier.size(22.dp),
                tint = if (isEnabled) Color(0xFF1F1F1F) else Color(0xFFB0B0B0)
            )
        }
        Spacer(Modifier.height(6.dp))
        // maxLines = 1 keeps every label on a single line, so longer labels cannot push the cell
        // taller than its neighbours.
        Text(
            text = item.label,
            color = if (isEnabled) Color(0xFF525252) else Color(0xFFB0B0B0),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}
