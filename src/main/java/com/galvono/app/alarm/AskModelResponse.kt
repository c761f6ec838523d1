/*
 * Passes the alarm text, the local time as an ISO string and the zone id to the repository, and
 * turns any thrown error into null.
 */
package com.galvono.app.alarm

import com.galvono.core.model.AlarmIntentResponse
import com.galvono.core.repository.YimuRepository
import java.time.LocalDateTime
import java.time.ZoneId

/** Best-effort model call: any failure yields null. */
suspend fun askModelResponse(
    repository: YimuRepository,
    text: String,
    now: LocalDateTime,
    zone: ZoneId,
): AlarmIntentResponse? = try {
    repository.interpretAlarm(text, now.toString(), zone.id)
} catch (_: Throwable) {
    null
}
