/*
 * Exercises the home screen's ordering rules directly, without composing the screen. It covers how
 * subscribed items and web links merge into one list, when a dragged card swaps with a neighbour,
 * the drag state's slop and callbacks, and the queue that serializes order saves. The coroutine
 * tests use an unconfined dispatcher, so launched work runs inline and each assertion can follow a
 * call at once.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.foundation.lazy.LazyListState
import com.galvono.core.model.QuoteDto
import com.galvono.core.model.WebLinkDto
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the home card order rests on: merging, the drag step, the drag states and the save queue. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HomeCardRulesTest {
    /**
     * Builds a quote whose item id is the given id and whose sort order is the last argument;
     * every other field is blank, null or false.
     */
    private fun q(id: String, order: Int?) =
        QuoteDto(id, "c$id", "n$id", "", "quote", null, null, null, null, null, null, null, null, false, order)

    @Test
    fun mergeHomeCards_ordersItemsAndWebLinks() {
        val items = listOf(q("1", 0), q("2", 2))
        assertEquals(items, mergeHomeCards(items, emptyList()))
        // Mixed by sortOrder; on a tie the subscribed card comes before the personal web link.
        val merged = mergeHomeCards(items, listOf(WebLinkDto(7, title = "w", url = "https://a.b", sortOrder = 2), WebLinkDto(8, itemId = "x", sortOrder = 1)))
        // The orders are 1→0, x→1, 2→2 and link 7→2, and the tie at 2 puts item 2 before link 7. A
        // link with an itemId keeps that id; one without becomes link:<id> and carries its url in
        // display.
        assertEquals(listOf("1", "x", "2", "link:7"), merged.map { it.itemId })
        assertTrue(personalWeb(merged[3]) && !personalWeb(merged[0]))
        assertEquals("https://a.b", merged[3].display?.get("url"))
        // Items without an order keep theirs, web links follow sorted.
        val unsorted = mergeHomeCards(listOf(q("2", null), q("1", 5)), listOf(WebLinkDto(9, sortOrder = 3), WebLinkDto(8, sortOrder = 0)))
        // Item 2 has no order, so both items stay as given even though item 1 has 5. Links 8
        // (order 0) and 9 (order 3) follow them in sorted order.
        assertEquals(listOf("2", "1", "link:8", "link:9"), unsorted.map { it.itemId })
    }

    @Test
    fun nextReorderStep_swapsOnlyPastTheNeighboursCentre() {
        // The slot fields are key, index, top and height: a spans 0–100, and b spans 110–190 with
        // its centre at 150.
        val a = ReorderSlot("a", 0, 0, 100)
        val slots = listOf(a, ReorderSlot("b", 1, 110, 80), ReorderSlot("h", 2, 200, 50))
        val keys = setOf("a", "b")
        // Dragging a by 110 puts its centre at 160, past b's 150, so the step names b and gives a
        // index 1. With b moved up to top 0, a's new top is 80+10=90, which leaves 110−90=20 of
        // translation.
        assertEquals(ReorderStep("b", 20f, 1), nextReorderStep(a, 110f, slots, keys))
        assertNull(nextReorderStep(a, 40f, slots, keys)) // centre 90 has not passed 150
        assertNull(nextReorderStep(a, -30f, slots, keys)) // nothing above
        assertNull(nextReorderStep(a, 300f, slots, setOf("a"))) // other rows are not cards
        val b = ReorderSlot("b", 1, 110, 80)
        // Dragging b up by 110 puts its centre at 40, above a's centre of 50, so b moves to index
        // 0. Its new top of 0 equals the dragged top, which leaves 0 of translation.
        assertEquals(ReorderStep("a", 0f, 0), nextReorderStep(b, -110f, slots, keys))
        // At −60, b's centre is 90, still below a's centre of 50, so there is no swap.
        assertNull(nextReorderStep(b, -60f, slots, keys))
    }

    @Test
    fun homeCardReorder_commitsOnlyAfterSlop() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        val reorder = HomeCardReorder(LazyListState(), scope)
        val log = mutableListOf<String>()
        reorder.onBegin = { log += "begin $it" }
        reorder.onCommit = { log += "commit" }
        reorder.onReleaseWithoutMove = { log += "release" }
        reorder.begin("a")
        reorder.begin("b") // ignored while dragging
        // Two 7-px moves total 14 px, which stays within the slop: translation stays 0, finish
        // reports no move, and onReleaseWithoutMove fires.
        reorder.dragBy(-7f); reorder.dragBy(-7f)
        assertEquals(0f, reorder.translationY)
        assertFalse(reorder.finish())
        reorder.begin("a")
        // Three moves total 21 px, past the slop, so the whole distance shows as translation and
        // finish fires onCommit.
        repeat(3) { reorder.dragBy(-7f) }
        assertEquals(-21f, reorder.translationY)
        assertTrue(reorder.finish())
        // finish clears the dragged id, so a new begin would be accepted.
        assertNull(reorder.draggingId)
        assertEquals(listOf("begin a", "release", "begin a", "commit"), log)
        scope.cancel()
    }

    @Test
    fun orderSaveQueue_newestOrderWins_andFailureRestoresSnapshot() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        val queue = OrderSaveQueue(scope)
        val before = listOf(q("1", 0), q("2", 1), q("3", 2))
        val saved = mutableListOf<List<String>>()
        val gate = CompletableDeferred<Unit>()
        var restored: List<QuoteDto>? = null
        val errors = mutableListOf<String>()
        // The first save parks on gate, keeping the queue locked while later orders arrive; every
        // later save returns at once.
        val save: suspend (List<String>) -> Unit = { saved += it; if (saved.size == 1) gate.await() }

        // The held order itself is nothing to save.
        queue.hold(before)
        queue.submit(before, save, { restored = it }, { errors += it })
        assertTrue(saved.isEmpty() && !queue.locked)

        queue.hold(before)
        // These three arrive while the first save is parked, and only the newest of the waiting
        // orders gets saved.
        queue.submit(listOf(before[1], before[0], before[2]), save, { restored = it }, { errors += it })
        queue.submit(listOf(before[1], before[2], before[0]), save, { restored = it }, { errors += it })
        queue.submit(listOf(before[2], before[1], before[0]), save, { restored = it }, { errors += it })
        assertTrue(queue.locked)
        gate.complete(Unit)
        // The middle order was overtaken while the first save ran.
        assertEquals(listOf(listOf("2", "1", "3"), listOf("3", "2", "1")), saved)
        assertFalse(queue.locked)
        assertNull(restored)

        queue.hold(before)
        // A failing save hands back the held snapshot for restoring, reports one error message and
        // then unlocks the queue.
        queue.submit(listOf(before[1], before[0], before[2]), { throw IOException("") }, { restored = it }, { errors += it })
        assertEquals(before, restored)
        assertEquals(listOf("排序没保存，请再试一次"), errors)
        assertFalse(queue.locked)
        scope.cancel()
    }
}
