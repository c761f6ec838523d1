/*
 * Checks under Robolectric that the application object already has a working repository and alarm
 * channels. It adds a uniquely named wish through the repository, then reads the wish list
 * straight from the stub backend over HTTP with the stored device id as a header. Finally it
 * removes the wish and checks that notification channels exist.
 */
package com.galvono.app

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.galvono.core.device.DeviceIdStore
import com.galvono.core.network.BackendAddress
import com.galvono.testing.StubBackend
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** YimuApp.onCreate wires the app to the backend on this machine. */
@RunWith(RobolectricTestRunner::class)
class YimuAppTest {
    @Test fun onCreateConnectsTheRepositoryWithTheStoredDeviceIdAndSetsUpAlarmChannels() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<YimuApp>()
        // The message argument shows the actual URL when the address does not point at a local
        // backend.
        assertTrue(BackendAddress.baseUrl, BackendAddress.baseUrl.startsWith("http://127.0.0.1:"))
        StubBackend.ensureRunning()

        // The nanoTime suffix makes the keyword unique, so finding it in the list proves this very
        // call stored it.
        val keyword = "心愿" + System.nanoTime()
        val wish = app.repository.addWish(keyword).wish!!
        // The wish was stored under the device id that onCreate created and kept.
        val id = DeviceIdStore(app).getOrCreate()
        val wishes = (URL(BackendAddress.baseUrl + "api/v1/me/wishes").openConnection() as HttpURLConnection).run {
            setRequestProperty("X-Device-Id", id)
            inputStream.bufferedReader().readText()
        }
        assertTrue(wishes, keyword in wishes)
        app.repository.removeWish(wish.id)

        assertTrue(app.getSystemService(NotificationManager::class.java)!!.notificationChannels.isNotEmpty())
    }
}
