/*
 * Drives AppUpdateViewModel end to end under Robolectric. Each test builds a model against the
 * stub backend and polls its uiState by idling the main looper. Downloads are played by the test:
 * it takes the single pending request from the shadow DownloadManager, fetches its URI, writes the
 * bytes to the request's destination and marks it successful. setUp resets state that outlives a
 * test, so each test starts with no stored update data and no install permission. The tests cover
 * the check, the verified download, the permission detour and the installer hand-off; a corrupted
 * download and ignoring a version; and a retry after the stored download disappeared.
 */
package com.galvono.app.update

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.galvono.app.ui.update.AppUpdateBanner
import com.galvono.core.device.DeviceIdStore
import com.galvono.core.network.ApiClient
import com.galvono.core.network.BackendAddress
import com.galvono.core.repository.YimuRepository
import com.galvono.testing.StubBackend
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import com.galvono.testing.mainThreadComposeRule

/**
 * The app update through the real AppUpdateViewModel against the backend replacement's release (61 "1.6.1"). The device's
 * DownloadManager is played by the test: a request is queued once enqueued (PlayedDownloadManager), and the test
 * fetches the file from the enqueued URI into the request's destination and reports the status.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [AppUpdateViewModelTest.PlayedDownloadManager::class])
class AppUpdateViewModelTest {
    @get:Rule val compose = mainThreadComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val downloads get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Set by newModel so that await's timeout message can print the state of the latest model.
     */
    private lateinit var model: AppUpdateViewModel

    @Implements(DownloadManager::class)
    class PlayedDownloadManager : ShadowDownloadManager() {
        /**
         * queuedIds counts only PENDING rows, so every request the model enqueues stays "queued"
         * until finishDownload marks it successful or it is removed.
         */
        @Implementation
        override fun enqueue(request: DownloadManager.Request): Long =
            super.enqueue(request).also { shadowOf(request).status = DownloadManager.STATUS_PENDING }
    }

    @Before fun setUp() {
        StubBackend.ensureRunning()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false) // a static of the shadow, kept across tests
        // Clears the update DataStore so that nothing an earlier test stored carries over into
        // this one.
        runBlocking { app.updateDataStore.edit { it.clear() } }
        // FileProvider keeps its roots per authority in a static map, which would outlive this test's directories.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * Builds the real repository stack (ApiClient with a DeviceIdStore) against the stub backend's
     * base URL, and passes the same base URL to the factory.
     */
    private fun newModel(): AppUpdateViewModel {
        val repository = YimuRepository(ApiClient(app, BackendAddress.baseUrl, DeviceIdStore(app)).api)
        return AppUpdateViewModel.Factory(app, repository, BackendAddress.baseUrl)
            .create(AppUpdateViewModel::class.java).also { model = it }
    }

    /**
     * Runs up to 500 rounds. Each round advances the main looper by 100 ms, checks the condition,
     * and sleeps 10 ms of real time so HTTP threads can progress. It returns the first non-null
     * value, or fails after about 50 s of looper time.
     */
    private fun <T : Any> await(what: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            what()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out in state ${model.uiState.value}")
    }

    /**
     * A state of another subtype casts to null, so polling goes on until the wanted subtype
     * appears.
     */
    private inline fun <reified S : AppUpdateUiState> awaitState(): S = await { model.uiState.value as? S }

    /**
     * The sequence is lazy, so each row is read before moveToNext advances the same cursor. `use`
     * closes the cursor once the list is built.
     */
    private fun queuedIds(): List<Long> = downloads.query(DownloadManager.Query()).use { c ->
        generateSequence { if (c.moveToNext()) c else null }
            .filter { it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_PENDING }
            .map { it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }.toList()
    }

    /** Plays DownloadManager for the queued request: fetches its URI into its destination, then reports success. */
    private fun finishDownload(tamper: Boolean = false): URL {
        // singleOrNull is null for zero or several pending requests, so this waits until exactly
        // one download is queued.
        val request = shadowOf(shadowOf(downloads).getRequest(await { queuedIds().singleOrNull() }))
        val url = URL(request.uri.toString())
        val bytes = url.readBytes()
        // Adds one to the middle byte, so the size is unchanged but the SHA-256 differs (for a
        // 1000-byte file, byte 500 changes).
        if (tamper) bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
        // The destination must be a path URI. Its directory is created because the model only
        // chooses the path.
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        // Equal total and received sizes make the download read as complete.
        request.totalSize = bytes.size.toLong()
        request.bytesSoFar = bytes.size.toLong()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        return url
    }

    @Test fun checkDetailsDownloadVerifyAndInstallFromTheBanner() {
        val model = newModel()
        // The model's check is kicked off before the test waits for an offer.
        model.onHostResumed(app)
        val offered = awaitState<AppUpdateUiState.Available>().release
        // Walks up from the working directory until stubs/release/yimu-61.apk exists, so the test
        // runs from either the module or the repository root. If no such file exists, first()
        // throws.
        val apk = generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs/release/yimu-61.apk") }.first { it.exists() }
        // Lowercase hex, two digits per byte, as the release's sha field holds it.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        // Release notes are taken from the offer itself, so only version, path, size and hash are
        // pinned here.
        assertEquals(AppReleaseUpdate(61, "1.6.1", offered.releaseNotes, "downloads/yimu-61.apk", apk.length(), sha), offered)

        compose.setContent {
            val state by model.uiState.collectAsState()
            AppUpdateBanner(state, model::startDownload, model::ignoreCurrentVersion, { model.install(app) })
        }
        // The first click opens the details, which name the target version. The second click
        // starts the download.
        compose.onNodeWithText("更新").performClick()
        compose.onNodeWithText("更新到 1.6.1").assertExists()
        compose.onNodeWithText("立即更新").performClick()
        awaitState<AppUpdateUiState.Downloading>()
        // The download URL is the base URL joined with the release's relative path.
        assertEquals(BackendAddress.baseUrl + "downloads/yimu-61.apk", finishDownload().toString())
        awaitState<AppUpdateUiState.ReadyToInstall>()

        // Without the unknown-sources permission, install goes to its settings page first.
        compose.onNodeWithText("安装").performClick()
        awaitState<AppUpdateUiState.AwaitingInstallPermission>()
        // nextStartedActivity pops the recorded intent, so the later await sees only intents
        // started after this one.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // Back with the permission: resuming hands the verified APK to the installer through the FileProvider.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Resuming with the permission now granted is what continues the pending install.
        model.onHostResumed(app)
        // The hand-off is not immediate, so this polls until an activity start is recorded.
        await { shadowOf(app).nextStartedActivity }.let { install ->
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("com.galvono.app.fileprovider", install.data!!.authority)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
        // Handing the APK to the installer leaves the model in ReadyToInstall.
        assertTrue(model.uiState.value is AppUpdateUiState.ReadyToInstall)
    }

    @Test fun aTamperedApkFailsTheCheckAndAnIgnoredVersionStaysHidden() {
        val model = newModel()
        // The offer arrives without onHostResumed being called.
        val release = awaitState<AppUpdateUiState.Available>().release
        model.startDownload()
        finishDownload(tamper = true)
        assertEquals(AppUpdateUiState.Error(release, "安装包校验失败，请重新下载"), awaitState<AppUpdateUiState.Error>())
        // A failed check also drops the stored pending download.
        assertNull(runBlocking { UpdatePreferenceStore(app).pendingDownload() })

        // Retry downloads afresh; ignoring while it runs cancels the download and hides this version.
        model.startDownload()
        // Waits for the retry's request so that ignoring hits a running download.
        await { queuedIds().singleOrNull() }
        model.ignoreCurrentVersion()
        awaitState<AppUpdateUiState.Hidden>()
        // Cancelling removes the request, so no pending rows remain.
        await { queuedIds().takeIf { it.isEmpty() } }
        newModel()
        await { model.uiState.value.takeIf { it != AppUpdateUiState.Checking } }
        assertEquals(AppUpdateUiState.Hidden, model.uiState.value)
    }

    @Test fun retryAfterTheStoredDownloadVanishedStartsAFreshOne() {
        val model = newModel()
        awaitState<AppUpdateUiState.Available>()
        model.startDownload()
        finishDownload()
        awaitState<AppUpdateUiState.ReadyToInstall>()
        // No installer on this device: the install fails and the verified download stays stored.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // With activity checking on, startActivity throws when nothing resolves the intent. That
        // makes install fail here.
        shadowOf(app).checkActivities(true)
        model.install(app)
        awaitState<AppUpdateUiState.Error>()
        assertNull(shadowOf(app).nextStartedActivity)
        // Meanwhile DownloadManager forgets the download (cleared by the user).
        val stored = runBlocking { UpdatePreferenceStore(app).pendingDownload() }!!
        downloads.remove(stored.downloadId)

        model.startDownload()
        val fresh = await { queuedIds().singleOrNull() }
        // A different id shows that the model did not reuse the removed download.
        assertTrue(fresh != stored.downloadId)
        assertTrue(model.uiState.value is AppUpdateUiState.Downloading)
        finishDownload()
        awaitState<AppUpdateUiState.ReadyToInstall>()
    }
}
