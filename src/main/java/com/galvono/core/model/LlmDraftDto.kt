/*
 * Describes one draft, where id, keyword and status must be given and every other field has a
 * default.
 */
package com.galvono.core.model

/**
 * revisionCount defaults to 0 and maxRevisions to 3, urgent defaults to false, and the remaining
 * nullable fields default to null.
 */
data class LlmDraftDto(
    val id: Long,
    val keyword: String,
    val status: String,
    val title: String? = null,
    val body: String? = null,
    val valueText: String? = null,
    val unit: String? = null,
    val cardType: String? = null,
    val contentUpdatedAt: String? = null,
    val revisionCount: Int = 0,
    val maxRevisions: Int = 3,
    val urgent: Boolean = false,
    val source: String? = null,
    val notice: String? = null,
    val waitingSeconds: Long? = null,
    val activity: String? = null,
    val trace: String? = null
)
