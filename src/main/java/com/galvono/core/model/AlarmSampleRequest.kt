/*
 * Describes one session turn by index: texts, time, zone, source and outcome; extracted and
 * finalFields may be null.
 */
package com.galvono.core.model

data class AlarmSampleRequest(
    val sessionId: String,
    val turnIndex: Int,
    val userText: String,
    val priorAsk: String,
    val reply: String,
    val phoneNow: String,
    val zone: String,
    val source: String,
    val extracted: String?,
    val outcome: String,
    val finalFields: String?,
)
