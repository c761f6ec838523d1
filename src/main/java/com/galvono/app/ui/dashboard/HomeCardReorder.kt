/*
 * Drag-to-reorder controller for a lazy list of cards. begin marks a card and starts a coroutine
 * that ticks about every 16 ms; dragBy feeds finger deltas; finish stops the drag and reports the
 * result. Finger deltas build up until they pass touchSlop, and after that they move translationY
 * directly. Both dragBy and the loop call settle, which asks nextReorderStep for a swap and hands
 * it to onMove; the loop also auto-scrolls near the viewport edges. All state is shared between
 * these paths and is reset in begin and finish.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 首页板块拖拽排序。
 *
 * · [begin] 进入拖拽态；位移越过 [touchSlop] 后才进入落位态，`translationY` 直接由拖动量驱动。
 * · 落位态下由 [nextReorderStep] 判定与邻卡换位，经 [onMove] 交给调用方执行。
 * · 用 LazyListState.scroll 驱动边缘自动滚，并按实际滚动量校正 `translationY`。
 */
class HomeCardReorder(
    val listState: LazyListState,
    private val scope: CoroutineScope,
) {
    var draggingId by mutableStateOf<String?>(null)
        private set
    /** 位移越过此值(px)才进入拖拽落位 */
    var touchSlop = 18f
    /** 被拖卡片相对其布局位置的位移 */
    var translationY by mutableFloatStateOf(0f)
        private set

    var quoteIds: () -> Set<String> = { emptySet() }
    var onBegin: (String) -> Unit = {}
    var onMove: (String, String) -> Boolean = { _, _ -> false }
    var onCommit: () -> Unit = {}
    var onReleaseWithoutMove: () -> Unit = {}

    /** 位移是否已越过 touchSlop，进入拖拽落位 */
    private var moved = false
    private var pendingLazyIndex: Int? = null
    private var loop: Job? = null
    private var pendingY = 0f      // 未越阈值前的累计位移（越阈值时据此定 translationY，避免跳变）
    private var dragDirection = 0f  // 最近一次手指位移方向，用于仅向拖动方向触发自动滚动

    fun begin(id: String) {
        // A begin while a drag is active is ignored; finish must run first.
        if (draggingId != null) return
        draggingId = id; translationY = 0f; pendingY = 0f
        moved = false; pendingLazyIndex = null; dragDirection = 0f
        onBegin(id)
        // Cancelling first keeps only one ticking loop alive.
        loop?.cancel()
        loop = scope.launch {
            while (isActive && draggingId != null) {
                // 仅在已进入落位态(moved)后才边缘自动滚并判定换位
                if (moved) {
                    autoScroll()
                    settle()
                }
                delay(16)
            }
        }
    }

    fun dragBy(dy: Float) {
        if (draggingId == null) return
        dragDirection = dy
        if (!moved) {
            pendingY += dy
            // Example: with touchSlop 18, deltas of 10 then 9 give pendingY 19, so moved turns on
            // and translationY becomes 19.
            if (abs(pendingY) >= touchSlop) {
                moved = true
                translationY = pendingY   // 越阈值那帧：用累计量定位（锚着手指，不跳变）
            }
        } else {
            translationY += dy
        }
        settle()
    }

    /** 返回“是否发生了落位” */
    fun finish(): Boolean {
        loop?.cancel(); loop = null
        // Captured before the reset below clears moved.
        val landed = moved
        draggingId = null; translationY = 0f; pendingY = 0f; moved = false
        pendingLazyIndex = null
        dragDirection = 0f
        if (landed) onCommit() else onReleaseWithoutMove()
        return landed
    }

    private fun settle() {
        val id = draggingId ?: return
        if (!moved) return
        // Nothing happens while the dragged card is scrolled out of view.
        val me = listState.layoutInfo.visibleItemsInfo.find { it.key == id } ?: return
        val pending = pendingLazyIndex
        // After a swap, checks are skipped until the layout shows the card at the target index, so
        // a stale layout cannot swap again.
        if (pending != null && me.index != pending) return
        pendingLazyIndex = null
        val live = listState.layoutInfo.visibleItemsInfo
            .mapNotNull { (it.key as? String)?.let { key -> ReorderSlot(key, it.index, it.offset, it.size) } }
        val liveMe = live.find { it.key == id } ?: return
        val intent = nextReorderStep(liveMe, translationY, live, quoteIds()) ?: return
        // When onMove refuses, the state stays as it is and the same step is tried again on the
        // next call.
        if (!onMove(id, intent.targetKey)) return
        // 记下目标索引：列表布局到达该索引前不再判定；同时按新位置校正位移，保持卡片跟手。
        pendingLazyIndex = intent.pendingIndex
        translationY = intent.translationY
    }

    /**
     * 边缘自动滚：被拖卡片进入视口上/下边缘带时，按进入深度定速向拖动方向滚动。
     * 通过 LazyListState.scroll 执行，并按实际滚动量校正 translationY。
     */
    private suspend fun autoScroll() {
        val id = draggingId ?: return
        val layout = listState.layoutInfo
        val me = layout.visibleItemsInfo.firstOrNull { it.key == id } ?: return
        val vStart = layout.viewportStartOffset.toFloat()
        val vEnd = layout.viewportEndOffset.toFloat()
        val cardTop = me.offset + translationY
        val cardBottom = cardTop + me.size
        val dy = when {
            // Example: with vStart 0, edgePx 72, maxSpeed 28 and cardTop 36 while dragging upward,
            // dy = -28 × 36/72 = -14 px for this tick; the clamp caps the speed at 28.
            dragDirection < 0f && cardTop < vStart + edgePx -> {
                -maxSpeed * ((vStart + edgePx - cardTop) / edgePx).coerceIn(0f, 1f)
            }
            dragDirection > 0f && cardBottom > vEnd - edgePx -> {
                maxSpeed * ((cardBottom - (vEnd - edgePx)) / edgePx).coerceIn(0f, 1f)
            }
            else -> 0f
        }
        // A zero dragDirection gives zero here, so a still finger never scrolls.
        if (dy == 0f) return
        // 实际滚动了多少就校正多少，使被拖卡片保持在手指下
        var consumed = 0f
        listState.scroll { consumed = scrollBy(dy) }
        // The amount consumed can be less than dy at either end of the list.
        if (consumed != 0f) translationY += consumed
    }

    /** 触发自动滚的边缘带高(px)；自动滚每帧最大位移(px) */
    var edgePx = 72f
    /**
     * Applied once per loop tick, so the speed in time depends on the 16 ms delay.
     */
    var maxSpeed = 28f
}
