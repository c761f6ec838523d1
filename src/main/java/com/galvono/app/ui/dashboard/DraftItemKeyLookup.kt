/*
 * Maps a list index to the key of the draft at that index.
 */
package com.galvono.app.ui.dashboard

import com.galvono.core.model.LlmDraftDto

internal class DraftItemKeyLookup(
    private val key: (LlmDraftDto) -> Any,
    private val items: List<LlmDraftDto>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
