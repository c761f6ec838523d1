/*
 * Draws one recommended catalog item as a row inside a column and sends its add button to
 * addRecommendation. The shared list, loading, error and draft states pass through unchanged,
 * followed by the item itself. The pendingCode state drives both the row's saving indicator and
 * whether the row can be tapped.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.galvono.core.model.CatalogItemDto
import com.galvono.core.model.LlmDraftDto
import com.galvono.core.model.QuoteDto
import com.galvono.core.model.WishDto
import com.galvono.core.repository.YimuRepository

import kotlinx.coroutines.CoroutineScope

internal class RecommendationItemContent(
  private val rec: CatalogItemDto,
  private val scope: CoroutineScope,
  private val repository: YimuRepository,
  private val orderSave: OrderSaveQueue,
  private val pendingCode: MutableState<String?>,
  private val requestVersion: MutableIntState,
  private val items: MutableState<List<QuoteDto>>,
  private val wishes: MutableState<List<WishDto>>,
  private val drafts: MutableState<List<LlmDraftDto>>,
  private val loading: MutableState<Boolean>,
  private val refreshing: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val closedDraftIds: MutableState<Set<Long>>,
  private val recommendations: MutableState<List<CatalogItemDto>>,
  private val actionError: MutableState<String?>,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    // Saving is shown only on the row whose code equals pendingCode. For example, with pendingCode
    // "A", row "A" shows saving while rows "A" and "B" are both disabled.
    RecommendationRow(
      rec = rec,
      saving = pendingCode.value == rec.code,
      // Rows can only be added while no other add is pending.
      enabled = pendingCode.value == null,
      onAdd = {
        addRecommendation(
          scope,
          pendingCode,
          repository,
          requestVersion,
          items,
          wishes,
          drafts,
          orderSave,
          loading,
          refreshing,
          error,
          closedDraftIds,
          recommendations,
          actionError,
          rec,
        )
      },
    )
  }
}
