/*
 * Holds one process-wide engine built by start and forwards calls to it; before start, or if
 * building fails, record and onBackground do nothing and never throw.
 */
package com.galvono.core.usage

import java.io.File

object UsageLog {
    @Volatile private var engine: UsageLogEngine? = null

    fun start(directory: File, deviceId: () -> String?, baseUrl: String) {
        if (engine != null) return
        runCatching {
            val sender = UsageHttpSender(baseUrl, deviceId)
            engine = UsageLogEngine(deviceId, directory, sender::send)
        }.onFailure {
            engine = null
        }
    }

    fun record(event: String, props: Map<String, Any?> = emptyMap()) {
        runCatching { engine?.record(event, props) }
    }

    fun onBackground() {
        runCatching { engine?.flushToFile() }
    }
}
