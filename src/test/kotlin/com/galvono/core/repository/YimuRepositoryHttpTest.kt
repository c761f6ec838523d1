package com.galvono.core.repository

import androidx.test.core.app.ApplicationProvider
import com.galvono.core.device.DeviceIdStore
import com.galvono.core.network.ApiClient
import com.galvono.core.network.BackendAddress
import com.galvono.testing.StubBackend
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The device id is created once, kept, and sent as X-Device-Id on repository calls.
 * Repository calls with no screen of their own, against the backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class YimuRepositoryHttpTest {
    private val server = MockWebServer().apply { start() }
    private val context: android.content.Context = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = server.shutdown()

    @Test fun repositoryCallsCarryTheStoredDeviceId() = runBlocking {
        // Before the store is warmed, requests go out as "pending".
        val cold = DeviceIdStore(context)
        server.enqueue(MockResponse().setBody("""{"items":[]}"""))
        YimuRepository(ApiClient(context, server.url("/").toString(), cold).api).getDashboard()
        assertEquals("pending", server.takeRequest().getHeader("X-Device-Id"))

        val first = DeviceIdStore(context).apply { warmCacheBlocking() }
        val id = first.cached
        assertNotNull(id)
        assertTrue(id!!.startsWith("android-"))
        // A new store (as after a restart) reads the kept id instead of making another.
        val again = DeviceIdStore(context)
        assertEquals(id, again.getOrCreate())

        val repository = YimuRepository(ApiClient(context, server.url("/").toString(), again).api)
        server.enqueue(MockResponse().setBody("""{"items":[],"wishes":null}"""))
        val dashboard = repository.getDashboard()
        assertEquals(emptyList<Any>(), dashboard.wishes)
        val request = server.takeRequest()
        assertEquals("/api/v1/me/dashboard", request.path)
        assertEquals(id, request.getHeader("X-Device-Id"))

        // A blank keyword and no category leave both out of the query.
        server.enqueue(MockResponse().setBody("""{"items":[],"page":0,"size":20,"total":0}"""))
        repository.search("  ")
        assertEquals("/api/v1/catalog?page=0&size=20", server.takeRequest().path)
    }

    @Test fun quotesWishesWeatherAndLikeAgainstTheBackend() = runBlocking {
        StubBackend.ensureRunning()
        val client = ApiClient(context, BackendAddress.baseUrl, DeviceIdStore(context).apply { warmCacheBlocking() })
        val repository = YimuRepository(client.api)

        assertEquals(emptyList<Any>(), repository.getQuotes(emptyList()))
        assertEquals(listOf("fx.usdcny", "weather.local"), repository.getQuotes(listOf("101", "170")).map { it.code })
        // The ETag of a reply, sent back as If-None-Match, gets a 304 with no body while nothing changed.
        val etag = client.api.quotes("101,170").headers()["ETag"]
        assertNotNull(etag)
        val unchanged = client.api.quotes("101,170", etag)
        assertEquals(304, unchanged.code())
        assertNull(unchanged.body())

        val latitude = 20 + (System.nanoTime() % 1000) / 100.0
        assertTrue(repository.reportWeatherLocation(latitude, 121.47))
        assertFalse(repository.reportWeatherLocation(latitude, 121.47))
        // The location changed the weather quote, so the old ETag no longer matches.
        assertEquals(200, client.api.quotes("101,170", etag).code())
        assertNotNull(repository.getQuotes(listOf("170")).single().valueNum)

        // Tests in one JVM share the device id (DataStore instances are per process), so keys are unique per run.
        val keyword = "黄金" + System.nanoTime()
        val added = repository.addWish(keyword)
        assertEquals("ADDED", added.outcome)
        assertTrue(keyword in repository.listWishes().map { it.keyword })
        repository.removeWish(added.wish!!.id)

        repository.setQuoteLiked("101", true)
        assertEquals(true, repository.getQuotes(listOf("101")).single().display?.get("liked"))
    }
}
