/*
 * Checks that usage events recorded on a UsageLogEngine end up as lines in usage-pending.jsonl in
 * a temp directory and are uploaded to a MockWebServer through UsageHttpSender. Each test builds
 * its own engine with startWorker = false, so lines reach the file only on flushToFile and uploads
 * happen only on maybeSend, called in that order. The server and the directory are created and
 * removed around every test.
 */
package com.galvono.core.usage

import java.io.File
import java.nio.file.Files
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class UsageLogTest {
    private val server = MockWebServer()
    private lateinit var dir: File

    @Before fun setUp() { server.start(); dir = Files.createTempDirectory("usage").toFile() }
    @After fun tearDown() { server.shutdown(); dir.deleteRecursively() }

    private fun engine(): UsageLogEngine {
        val sender = UsageHttpSender(server.url("/").toString()) { "dev-1" }
        return UsageLogEngine({ "dev-1" }, dir, sender::send, startWorker = false)
    }

    /**
     * Counts only non-blank lines, so a trailing newline is not counted as an event; readLines
     * throws if the file was never written.
     */
    private fun pending() = File(dir, "usage-pending.jsonl").readLines().filter { it.isNotBlank() }.size

    @Test fun recordsGoToThePendingFileAndUploadDropsThemOn2xxAnd400ButKeepsThemOn500() {
        val engine = engine()
        engine.record("open", mapOf("screen" to "home"))
        engine.record("open", mapOf("screen" to "home")) // same event within a second: dropped
        engine.record("tap")
        engine.flushToFile()
        assertEquals(2, pending())

        server.enqueue(MockResponse().setResponseCode(500))
        engine.maybeSend(startup = true)
        // A 500 leaves both lines in place, so the same batch can be retried.
        assertEquals(2, pending())
        val req = server.takeRequest()
        assertEquals("/api/v1/me/usage-events", req.path)
        assertEquals("dev-1", req.getHeader("X-Device-Id"))
        assertTrue(req.body.readUtf8().contains("\"event\":\"open\""))

        server.enqueue(MockResponse().setResponseCode(400))
        engine.maybeSend(startup = true)
        // After the 400 the file is empty, so a rejected batch is not kept for another try.
        assertEquals(0, pending())

        engine.record("again")
        engine.flushToFile()
        server.enqueue(MockResponse().setResponseCode(204))
        engine.maybeSend(startup = true)
        assertEquals(0, pending())
    }

    @Test fun aLineCutShortIsSkippedAndTheRestStillGoesOut() {
        val engine = engine()
        // Leaves a JSON line cut off partway through, with no closing brace.
        File(dir, "usage-pending.jsonl").writeText("{\"clientEventId\":\"a\",\"ev\n")
        engine.record("tap")
        engine.flushToFile()
        // Only the tap line is left, so the broken line was not kept alongside it.
        assertEquals(1, pending())
        assertTrue(File(dir, "usage-pending.jsonl").readText().contains("\"event\":\"tap\""))

        server.enqueue(MockResponse().setResponseCode(204))
        engine.maybeSend(startup = true)
        assertEquals(0, pending())
    }
}
