/*
 * Turns usage events into records, keeps them first in a bounded in-memory queue, then in a
 * line-per-record JSON file, and sends them in batches. A daemon worker moves queued records to
 * the file and then calls maybeSend, which picks a batch and hands it to the sender outside the
 * lock. One lock guards the file and the duplicate-check state, so append, read-and-pick and
 * removal never interleave. Records leave the file when the send gives OK or INVALID, and stay for
 * a later attempt on RETRY.
 */
package com.galvono.core.usage

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.io.File
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class UsageLogEngine(
    private val deviceId: () -> String?,
    private val directory: File,
    private val sender: (List<UsageRecord>) -> UsageSendResult,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val batchSize: Int = 50,
    private val flushIntervalMs: Long = 3600000L,
    queueCapacity: Int = 200,
    startWorker: Boolean = true,
    private val ids: () -> String = { UUID.randomUUID().toString() },
) {
    // ArrayBlockingQueue throws on a capacity below 1, so the capacity is raised to at least 1.
    private val queue = ArrayBlockingQueue<UsageRecord>(queueCapacity.coerceAtLeast(1))
    private val file = File(directory, "usage-pending.jsonl")
    // Whole numbers in props come back from the file as whole numbers, not doubles.
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val running = AtomicBoolean(true)
    private val lock = Any()
    private var lastKey = ""
    private var lastAt = Long.MIN_VALUE
    // The first timed flush counts from construction.
    private var lastAttempt = clock()

    init {
        if (startWorker) Thread({ loop() }, "usage-log").apply { isDaemon = true; start() }
    }

    fun record(event: String, props: Map<String, Any?> = emptyMap()) {
        runCatching {
            if (deviceId().isNullOrBlank() || event.isBlank()) return
            val occurred = clock()
            val safe = props.filterValues { it != null }.mapValues { it.value!! }
            val key = event + "\u0000" + safe.entries.sortedBy { it.key }.joinToString("\u0000") { "${it.key}=${it.value}" }
            // Drop the same event with the same props when repeated within a second.
            synchronized(lock) {
                // The window counts from the last kept record, e.g. kept at 1000, repeat at 1999
                // is dropped, at 2000 kept.
                if (key == lastKey && occurred - lastAt < 1000L) return
                lastKey = key
                lastAt = occurred
            }
            // When the queue is full, offer returns false and the record is lost.
            queue.offer(
                UsageRecord(
                    clientEventId = ids(),
                    event = event,
                    occurredAt = occurred,
                    props = safe,
                ),
            )
        }
    }

    fun flushToFile() {
        runCatching {
            val drained = mutableListOf<UsageRecord>()
            queue.drainTo(drained)
            if (drained.isNotEmpty()) append(drained)
        }
    }

    fun maybeSend(startup: Boolean) {
        val batch = synchronized(lock) {
            val all = runCatching { read() }.getOrElse { return }
            if (all.isEmpty()) return
            // Unless starting up, a send needs a full batch or an elapsed interval, e.g. 10 of 50
            // records after 20 of 60 minutes waits.
            if (!startup && all.size < batchSize && clock() - lastAttempt < flushIntervalMs) return
            // Set before sending, so a failed send below a full batch waits another whole
            // interval.
            lastAttempt = clock()
            all.take(batchSize)
        }
        // Sending outside the lock lets record and append go on during the network call; a
        // throwing sender counts as RETRY.
        val result = runCatching { sender(batch) }.getOrElse { UsageSendResult.RETRY }
        if (result == UsageSendResult.RETRY) return
        // Sent or rejected records are removed from the pending file.
        runCatching {
            synchronized(lock) {
                val ids = batch.map { it.clientEventId }.toSet()
                // The file is read again because append may have changed it during the send;
                // records added meanwhile have other ids and stay.
                val rest = read().filter { it.clientEventId !in ids }
                write(rest)
            }
        }
    }

    fun stop() = running.set(false)

    private fun loop() {
        var startup = true
        while (running.get()) runCatching {
            // Polling with a timeout lets maybeSend and the running check run about every half
            // second even when idle.
            val first = queue.poll(500L, TimeUnit.MILLISECONDS)
            if (first != null) {
                val drained = mutableListOf(first)
                queue.drainTo(drained)
                append(drained)
            }
            maybeSend(startup)
            startup = false
        }.onFailure {
            // An interrupt ends the worker; any other failure just starts the next pass.
            if (it is InterruptedException) return
        }
    }

    private fun append(drained: List<UsageRecord>) {
        synchronized(lock) {
            val existing = read()
            // Only the newest batchSize records are kept on disk.
            val next = (existing + drained).let {
                // E.g. with batchSize 50, 45 stored plus 10 new gives 55, and the oldest 5 are
                // dropped.
                if (it.size > batchSize) it.takeLast(batchSize) else it
            }
            write(next)
        }
    }

    private fun read(): List<UsageRecord> {
        if (!file.exists()) return emptyList()
        val lines = file.readLines().filter { it.isNotBlank() }
        if (lines.isEmpty()) return emptyList()
        // Each line holds one JSON object. A line that doesn't parse (a write cut short) is
        // skipped, and the next write leaves it out.
        return lines.mapNotNull { line -> runCatching { gson.fromJson(line, UsageRecord::class.java) }.getOrNull() }
    }

    private fun write(records: List<UsageRecord>) {
        directory.mkdirs()
        if (records.isEmpty()) {
            if (file.exists()) file.writeText("")
            return
        }
        file.writeText(records.joinToString("\n") { gson.toJson(it) } + "\n")
    }
}
