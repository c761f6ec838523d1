/*
 * Shows the current action error as a notice in a lazy list item, with a fixed fallback text when
 * the error is null.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galvono.app.ui.components.IosNotice

internal class ActionErrorNoticeItem(
  private val actionError: MutableState<String?>,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    IosNotice(actionError.value ?: "操作失败")
  }
}
