/*
 * Reports a web page that could not be opened by setting the shared action error message.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState

internal class OpenLinkUnavailableAction(
  private val actionError: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    actionError.value = "无法打开这个网页"
  }
}
