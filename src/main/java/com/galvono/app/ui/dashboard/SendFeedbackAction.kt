/*
 * A suspending callable that sends text to the repository with the feedbackId fixed at
 * construction, which may be null.
 */
package com.galvono.app.ui.dashboard

import com.galvono.core.repository.YimuRepository

internal class SendFeedbackAction(private val repository: YimuRepository, private val feedbackId: Long?) {
    suspend operator fun invoke(text: String) {
        repository.sendFeedback(text, feedbackId)
    }
}
