/*
 * Starts the node stub server as a child process when a test needs it, or reuses any server that
 * already answers at baseUrl. ensureRunning is synchronized, so concurrent callers do not race to
 * start it.
 */
package com.galvono.testing

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts the backend replacement (stubs/server.js) once per test JVM, at the address that the build points the app
 * at (system property yimu.backendUrl), unless one already answers there.
 */
object StubBackend {
    val baseUrl: String get() = System.getProperty("yimu.backendUrl") ?: "http://127.0.0.1:18899/"
    private var process: Process? = null

    @Synchronized
    fun ensureRunning(): String {
        if (answers()) return baseUrl
        val port = URL(baseUrl).port.toString()
        // Walks up from the working directory to the first folder that holds stubs/server.js;
        // first throws if no folder has it.
        val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server.js").exists() }
        process = ProcessBuilder("node", "stubs/server.js")
            .directory(root)
            .redirectErrorStream(true)
            .redirectOutput(File(System.getProperty("java.io.tmpdir"), "yimu-stub-$port.log"))
            .apply { environment()["YIMU_STUB_PORT"] = port }
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.run { destroy(); waitFor() } })
        // Polls 100 times, 100 ms apart, which is about ten seconds plus request time, before
        // giving up.
        repeat(100) {
            if (answers()) return baseUrl
            Thread.sleep(100)
        }
        error("stub backend did not start at $baseUrl")
    }

    private fun answers(): Boolean = runCatching {
        val c = URL(baseUrl + "api/v1/asr/status").openConnection() as HttpURLConnection
        c.connectTimeout = 300
        c.readTimeout = 1000
        // Any status from 200 to 499 counts as up, because even a 4xx shows that a server is
        // listening; a connection failure gives false.
        c.responseCode in 200..499
    }.getOrDefault(false)
}
