/*
 * Renders one row of a history list of files: a clickable card with a checkbox that animates in
 * during multi-select, a title, a line of duration, distance and point-count stats, a line of
 * modification time and size, and a divider between rows. The stats come from gpxMetadataCache,
 * keyed by path, modification time and length. On a cache miss, a produceState coroutine computes
 * them on a background dispatcher with computeGpxMetadataFast and writes them back to the cache.
 * Taps and long presses are wrapped in small function objects that pass the row's File to the
 * caller's callbacks.
 */
package com.raldavio.rec

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 元数据加载：优先使用缓存，否则在后台读取并写入缓存
 */
private suspend fun ProduceStateScope<GpxFileMetadata>.produceHistoryMetadata(
    cacheKey: String,
    file: File
) {
    // A cache hit sets the state at once and returns without reading the file. This matters when
    // cacheKey changes, because produceState keeps its old state object and would otherwise still
    // show the previous key's values.
    val cached = gpxMetadataCache[cacheKey]
    if (cached != null) {
        value = cached
        return
    }

    // The parsing runs on Dispatchers.Default so composition is not blocked. The result is cached
    // before it is published, so later recompositions or rows with the same key hit the cache. Any
    // exception leaves the current value in place, either the zero placeholder or an earlier
    // value.
    try {
        val metadata = withContext(Dispatchers.Default) {
            file.computeGpxMetadataFast()
        }
        gpxMetadataCache[cacheKey] = metadata
        value = metadata
    } catch (e: Exception) {
        // 读取失败时保留初始值
    }
}

/**
 * 长按回调类
 */
private class LongClickAction(
    val onItemLongClick: (File) -> Unit,
    val file: File
) : () -> Unit {
    /**
     * combinedClickable calls this on a long press, and it forwards the File that was bound when
     * the row was composed.
     */
    override operator fun invoke() {
        onItemLongClick(file)
    }
}

/**
 * 点击回调类
 */
private class ClickAction(
    val onItemClick: (File) -> Unit,
    val file: File
) : () -> Unit {
    /**
     * combinedClickable calls this on a tap, and it forwards the bound File, just like
     * LongClickAction.
     */
    override operator fun invoke() {
        onItemClick(file)
    }
}

/**
 * 历史列表项内容
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyItemScope.HistoryListItemContent(
    items: List<File>,
    index: Int,
    selectedFiles: List<File>,
    isMultiSelectMode: Boolean,
    historyFiles: List<File>,
    onItemLongClick: (File) -> Unit,
    onItemClick: (File) -> Unit,
) {
    // index must be valid for items, or the lookup throws. isSelected is a linear List.contains
    // check, which uses File equality and so compares paths.
    val file = items[index]
    val isSelected = selectedFiles.contains(file)

    // ==========================================
    // ===== 动画计算 =====
    // ==========================================
    val multiSelectOffsetState = animateDpAsState(
        targetValue = if (isMultiSelectMode) 40.dp else 0.dp,
        animationSpec = tween(150),
        label = "multiSelectOffset"
    )
    // Each call reads the animated state where it is used, so both the offset and the end padding
    // below follow the 150 ms animation from 0 to 40 dp. For example, at 40 dp the content is
    // shifted right by 40 dp and its end padding is 56 dp, so the shifted content shrinks by the
    // same 40 dp instead of running past the right edge.
    val multiSelectOffset = { multiSelectOffsetState.value }

    // ==========================================
    // ===== 点击区域 =====
    // ==========================================
    val itemModifier = Modifier
        .fillMaxWidth()
        .combinedClickable(
            onLongClick = LongClickAction(onItemLongClick, file),
            onClick = ClickAction(onItemClick, file)
        )

    // ==========================================
    // ===== 主内容 =====
    // ==========================================
    Box(modifier = itemModifier) {
        // ===== 复选框 =====
        AnimatedVisibility(
            visible = isMultiSelectMode,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 12.dp),
            enter = fadeIn(tween(150)) + slideInHorizontally(tween(150)) { -it },
            exit = fadeOut(tween(150)) + slideOutHorizontally(tween(150)) { -it }
        ) {
            // Toggling the box calls the same onItemClick as tapping the row, so the caller
            // decides what selection means. The checked state comes only from selectedFiles.
            Checkbox(
                checked = isSelected,
                onCheckedChange = { onItemClick(file) },
                colors = CheckboxDefaults.colors(
                    checkedColor = Color(0xFF4A90E2),
                    checkmarkColor = Color.White
                )
            )
        }

        // ==========================================
        // ===== 卡片内容区域
        // ==========================================
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset(x = multiSelectOffset())
                .padding(
                    start = 16.dp,
                    top = 16.dp,
                    end = 16.dp + multiSelectOffset(),
                    bottom = 16.dp
                )
        ) {
            // ==========================================
            // 获取统计数据：初始值取自 gpxMetadataCache
            // ==========================================
            val cacheKey = remember(file) {
                // Modifying or growing the file gives a new key and forces a fresh metadata
                // computation, for example "/data/t.gpx_5000_2048" becomes
                // "/data/t.gpx_6000_4096".
                file.absolutePath + "_" + file.lastModified() + "_" + file.length()
            }
            // A row whose key is already cached shows its stats on the first frame. Otherwise it
            // shows an all-zero GpxFileMetadata until the producer finishes. The producer is
            // relaunched whenever cacheKey changes.
            val metadata by produceState(
                initialValue = gpxMetadataCache[cacheKey] ?: GpxFileMetadata(0, 0f, 0L),
                key1 = cacheKey,
                producer = { produceHistoryMetadata(cacheKey, file) }
            )

            // The title depends on the row index and the total history size, so it is recomputed
            // when either changes, for example after a deletion shifts the rows.
            val itemTitle = remember(file, index, historyFiles.size) {
                getHistoryItemTitle(
                    file,
                    index,
                    historyFiles.size
                )
            }

            Text(
                text = itemTitle,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF1E1F22)
            )

            Spacer(modifier = Modifier.height(4.dp))

            // ==========================================
            // ===== 统计信息行 =====
            val distanceText =
                if (metadata.distanceMeters >= 1000f) {
                    // From 1000 m upward the distance is shown in kilometres with two decimals, so
                    // 1234.5 becomes "1.23 km". Locale.US keeps a dot as the decimal separator
                    // whatever the device locale is.
                    String.format(
                        Locale.US,
                        "%.2f km",
                        metadata.distanceMeters / 1000f
                    )
                } else {
                    // Below 1000 m the distance is rounded to whole metres, so 850.4 becomes "850
                    // m".
                    String.format(
                        Locale.US,
                        "%.0f m",
                        metadata.distanceMeters
                    )
                }

            val durationText = formatElapsedTime(metadata.durationSeconds)

            Column(
                modifier = Modifier.padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // ===== 第一行：时间统计 =====
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The duration, distance and point-count labels share one style and are
                    // separated by thin 10 dp vertical dividers.
                    Text(
                        text = "用时: $durationText",
                        fontSize = 11.sp,
                        color = Color(0xFF5E6573),
                        fontWeight = FontWeight.Medium
                    )
                    Divider(
                        modifier = Modifier
                            .height(10.dp)
                            .width(1.dp),
                        color = Color(0xFFE2E8F0)
                    )

                    Text(
                        text = "距离: $distanceText",
                        fontSize = 11.sp,
                        color = Color(0xFF5E6573),
                        fontWeight = FontWeight.Medium
                    )
                    Divider(
                        modifier = Modifier
                            .height(10.dp)
                            .width(1.dp),
                        color = Color(0xFFE2E8F0)
                    )

                    Text(
                        text = "记录: ${metadata.pointsCount}",
                        fontSize = 11.sp,
                        color = Color(0xFF5E6573),
                        fontWeight = FontWeight.Medium
                    )
                }

                // ===== 第二行：文件信息 =====
                // 缓存日期格式化结果
                val timeText = remember(file) {
                    // The timestamp is formatted in the device's default time zone. The result is
                    // remembered per File, and since File equality compares paths, the text stays
                    // the same while the same path stays composed.
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(Date(file.lastModified()))
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "时间: $timeText",
                        fontSize = 11.sp,
                        color = Color(0xFF8A94A6)
                    )
                    Divider(
                        modifier = Modifier
                            .height(10.dp)
                            .width(1.dp),
                        color = Color(0xFFE2E8F0)
                    )

                    // File.length() returns 0 for a file that no longer exists, so the size label
                    // still renders in that case.
                    Text(
                        text = "大小: ${formatFileSize(file.length())}",
                        fontSize = 11.sp,
                        color = Color(0xFF8A94A6)
                    )
                }
            }
        }
    }

    // ==========================================
    // 列表分割线
    // ==========================================
    if (index < historyFiles.size - 1) {
        // The divider is drawn only between rows, and index is compared against historyFiles
        // rather than items. With three history files, rows 0 and 1 get a divider and row 2 does
        // not.
        Divider(
            color = Color(0xFFF1F3F5),
            thickness = 1.dp
        )
    }
}
