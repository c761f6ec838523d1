/*
 * Fills the web-link edit fields from one quote, clears any earlier edit error, and then marks
 * that quote as the one being edited.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.galvono.app.web.webLink
import com.galvono.core.model.QuoteDto
import kotlin.text.take

internal class EditWebLinkAction(
    private val quote: QuoteDto,
    private val editTitleState: MutableState<String>,
    private val editUrlState: MutableState<String>,
    private val editErrorState: MutableState<String?>,
    private val editingWebLinkState: MutableState<QuoteDto?>
) : () -> Unit {
    override fun invoke() {
        // The title is cut to at most 40 characters, so a 55-character name keeps only its first
        // 40.
        editTitleState.value = quote.name.take(40)
        // When no link can be built, the URL field gets an empty string instead of null.
        editUrlState.value = webLink(quote.cardType, quote.display, valueText = quote.valueText).orEmpty()
        editErrorState.value = null
        editingWebLinkState.value = quote
    }
}
