/*
 * Posts usage records as one JSON object holding an events array, tagged with the current device
 * id, and maps the HTTP outcome to a UsageSendResult. Errors thrown by execute reach the caller.
 */
package com.galvono.core.usage

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class UsageHttpSender(
    baseUrl: String,
    private val deviceId: () -> String?,
) {
    private val url = baseUrl.trimEnd('/') + "/api/v1/me/usage-events"
    private val gson = Gson()
    private val json = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .build()

    fun send(events: List<UsageRecord>): UsageSendResult {
        val id = deviceId()
        // Without a device id no request is made, and RETRY keeps the batch pending.
        if (id.isNullOrBlank()) return UsageSendResult.RETRY
        val body = gson.toJson(mapOf("events" to events)).toRequestBody(json)
        val req = Request.Builder()
            .url(url)
            .header("X-Device-Id", id)
            .post(body)
            .build()
        client.newCall(req).execute().use { r ->
            return when {
                r.isSuccessful -> UsageSendResult.OK
                // Only 400 counts as a rejected batch; any other failure, such as 500, gives
                // RETRY.
                r.code == 400 -> UsageSendResult.INVALID
                else -> UsageSendResult.RETRY
            }
        }
    }
}
