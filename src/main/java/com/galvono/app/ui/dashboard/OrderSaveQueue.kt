/*
 * Saves a reordered quote list one request at a time and merges rapid changes so that each pass
 * saves only the newest order. If the last save fails, it rolls back to a snapshot. Callers hold,
 * submit, then releaseIfIdle, and the Compose state locked stays true while work runs or waits.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galvono.core.model.QuoteDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class OrderSaveQueue(private val scope: CoroutineScope) {
    /**
     * While this is true, a finished save keeps the lock and the snapshot.
     */
    var dragging = false
    var locked: Boolean by mutableStateOf(false)
        private set

    private var rollback: List<QuoteDto>? = null
    private var pending: List<String>? = null
    private var job: Job? = null

    fun hold(current: List<QuoteDto>) {
        // Only the first hold takes a snapshot, so the order from before the edit survives
        // repeated holds.
        if (rollback == null) {
            rollback = current.toList()
        }
        locked = true
    }

    fun releaseIfIdle() {
        if (job?.isActive == true || pending != null) return
        rollback = null
        locked = false
    }

    fun submit(
        current: List<QuoteDto>,
        save: suspend (List<String>) -> Unit,
        restore: (List<QuoteDto>) -> Unit,
        onError: (String) -> Unit,
    ) {
        val ids = current.map { it.itemId }
        // Nothing is saved when the order equals the snapshot, for example A,B,C dragged back to
        // A,B,C.
        if (rollback?.map { it.itemId } == current.map { it.itemId }) {
            releaseIfIdle()
            return
        }
        pending = ids
        locked = true
        // The running loop picks up the new ids, so saves never overlap.
        if (job?.isActive == true) return
        val restoreTo = rollback
        job = scope.launch {
            // Keep saving the newest pending order; failed holds the outcome of the last attempt.
            var failed: String? = null
            while (pending != null) {
                val next = pending.orEmpty()
                // Pending is cleared before saving, so a submit during the save makes the loop run
                // again.
                pending = null
                failed = try {
                    save(next)
                    null
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    error.message?.takeIf(String::isNotBlank) ?: "排序没保存，请再试一次"
                }
            }
            if (failed != null && pending == null && !dragging) {
                restoreTo?.let(restore)
                onError(failed)
                rollback = null
                locked = false
            } else if (!dragging && pending == null) {
                rollback = null
                locked = false
            }
            job = null
        }
    }

    private fun restoreNow(restore: (List<QuoteDto>) -> Unit) {
        rollback?.let(restore)
        rollback = null
        pending = null
        locked = false
    }
}
