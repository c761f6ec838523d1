package com.galvono.core.usage

/**
 * Each record is stored as one JSON line. Sent records are removed by clientEventId.
 */
data class UsageRecord(
    val clientEventId: String,
    val event: String,
    val occurredAt: Long,
    val props: Map<String, Any> = emptyMap(),
)
