/*
 * Passes the quote's item id to the supplied almanac-opening callback when invoked.
 */
package com.galvono.app.ui.dashboard

import com.galvono.core.model.QuoteDto

internal class OpenAlmanacAction(
    private val onOpenAlmanac: (String) -> Unit,
    private val quote: QuoteDto
) : () -> Unit {
    override fun invoke() {
        onOpenAlmanac(quote.itemId)
    }
}
