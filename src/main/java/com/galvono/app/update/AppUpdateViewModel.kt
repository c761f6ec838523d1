/*
 * Runs the in-app update flow. On creation it asks the repository for a newer release, reconciles
 * it with any download stored in UpdatePreferenceStore, and publishes a single AppUpdateUiState
 * through uiState. startDownload, ignoreCurrentVersion, install and onHostResumed move that state
 * forward. One polling coroutine, kept in pollJob, reads DownloadManager progress and hands a
 * finished file to verify and then to ReadyToInstall. Each start and each ignore increments
 * downloadOperationGeneration, so a start coroutine that resumes after a newer operation stops.
 * Blocking DownloadManager and file work runs on Dispatchers.IO, while state writes happen in
 * viewModelScope.
 */
package com.galvono.app.update

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galvono.app.update.UpdatePreferenceStore.PendingDownload
import com.galvono.core.model.UpdateCheckResponse
import com.galvono.core.repository.YimuRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateViewModel(
    application: Application,
    private val repository: YimuRepository,
    baseUrl: String
) : AndroidViewModel(application) {

    internal val preferences = UpdatePreferenceStore(application)
    internal val installer = ApkDownloadInstaller(application, baseUrl)
    /**
     * Starts as Checking and stays there until initialize, launched from init, publishes a result.
     */
    internal val _uiState = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Checking)
    val uiState: StateFlow<AppUpdateUiState> = _uiState.asStateFlow()

    /**
     * Holds at most one polling loop: poll cancels the previous job before it starts another, and
     * ignoreCurrentVersion cancels it outright.
     */
    private var pollJob: Job? = null
    /**
     * Incremented by every startDownload and ignoreCurrentVersion. A start coroutine captures its
     * value and compares it again after suspending to find out whether it has been superseded.
     */
    internal var downloadOperationGeneration: Long = 0

    init {
        viewModelScope.launch { initialize() }
    }

    /**
     * Needs a release in the current state. The Downloading state is set synchronously before
     * launching, so a second tap hits the guard below and returns instead of enqueuing twice.
     */
    fun startDownload() {
        val current = _uiState.value
        val release = current.releaseOrNull() ?: return
        if (current is AppUpdateUiState.Downloading ||
            current is AppUpdateUiState.Verifying ||
            current is AppUpdateUiState.ReadyToInstall ||
            current is AppUpdateUiState.AwaitingInstallPermission
        ) {
            return
        }
        // Example: this start captures 3; if ignoreCurrentVersion runs while the snapshot query is
        // suspended, the counter becomes 4 and the check further down ends this coroutine.
        val generation = ++downloadOperationGeneration
        _uiState.value = AppUpdateUiState.Downloading(release, progress = 0)
        viewModelScope.launch {
            val pending = preferences.pendingDownload()
            val pendingSnapshot = pending?.let {
                withContext(Dispatchers.IO) { queryDownloadSnapshot(this@AppUpdateViewModel, it.downloadId) }
            }
            // A stored download is reused only for the identical artifact and only while
            // DownloadManager still knows it and does not report it as failed. Otherwise it is
            // cancelled and a new one is started.
            val resumablePending = pending?.takeIf {
                sameArtifactAs(it.release, release) && pendingSnapshot != null &&
                    pendingSnapshot.status != DownloadManager.STATUS_FAILED
            }
            if (resumablePending == null) {
                pending?.let { discardPending(it) }
                // Enqueues, saves and polls a fresh download; a superseded one is cancelled there.
                runStartDownload(generation, release)
                return@launch
            }
            // Ignore or another start ran while this coroutine was suspended. The resumed download
            // is left alone because ignoreCurrentVersion already cancelled the stored pending download.
            if (generation != downloadOperationGeneration) return@launch
            // A resumed download keeps the file name it was saved with.
            preferences.saveDownload(resumablePending.downloadId, release, resumablePending.localFileName)
            poll(resumablePending.downloadId, release, resumablePending.localFileName)
        }
    }

    /**
     * The release is read before launching, so the version that gets ignored is the one shown when
     * the user tapped. Bumping the generation first makes any start coroutine still in flight give
     * up.
     */
    fun ignoreCurrentVersion() {
        val release = _uiState.value.releaseOrNull() ?: return
        viewModelScope.launch {
            downloadOperationGeneration += 1
            pollJob?.cancel()
            preferences.pendingDownload()?.let {
                withContext(Dispatchers.IO) { cancelIgnoredDownload(this@AppUpdateViewModel, it) }
            }
            preferences.clearDownload()
            preferences.ignore(release.versionCode)
            _uiState.value = AppUpdateUiState.Hidden
        }
    }

    /**
     * Verifies the stored file again on every call, including a retry after the permission screen,
     * so a file altered between download and install is caught.
     */
    fun install(host: Context) {
        val release = _uiState.value.releaseOrNull() ?: return
        // Prevents a second tap from starting a parallel verification of the same file.
        if (_uiState.value is AppUpdateUiState.Verifying) return
        _uiState.value = AppUpdateUiState.Verifying(release)
        viewModelScope.launch {
            // A stored download for a different artifact counts as missing, so the APK that gets
            // installed always matches the release on screen.
            val pending = preferences.pendingDownload()?.takeIf { sameArtifactAs(it.release, release) }
            if (pending == null) {
                _uiState.value = AppUpdateUiState.Error(release, "安装包不存在，请重新下载")
                return@launch
            }

            val verification = runCatching {
                withContext(Dispatchers.IO) {
                    verifyPendingApk(this@AppUpdateViewModel, release, pending)
                }
            }
            // A file that fails verification is deleted and its record cleared, so the next
            // startDownload enqueues a fresh download instead of reusing it.
            verification.exceptionOrNull()?.let { error ->
                withContext(Dispatchers.IO) { installer.cleanupFailedDownload(pending) }
                preferences.clearDownload()
                _uiState.value = AppUpdateUiState.Error(
                    release,
                    (error.message ?: "安装包校验失败") + "，请重新下载"
                )
                return@launch
            }
            val apk = verification.getOrThrow()
            // The permission check comes after verification. onHostResumed calls install again
            // once permission is granted, so the file is verified once more.
            if (!installer.canRequestPackageInstalls()) {
                _uiState.value = AppUpdateUiState.AwaitingInstallPermission(release)
                installer.openInstallPermissionSettings(host)
                return@launch
            }

            // ReadyToInstall is published before the system installer opens; if launching throws,
            // the state becomes Error with the exception message.
            _uiState.value = AppUpdateUiState.ReadyToInstall(release)
            runCatching { installer.launchInstaller(host, apk) }
                .onFailure { error ->
                    _uiState.value = AppUpdateUiState.Error(
                        release,
                        error.message ?: "无法打开系统安装界面"
                    )
                }
        }
    }

    /**
     * Relies on the host calling this on every resume; it continues only from
     * AwaitingInstallPermission, and only once the permission is granted.
     */
    fun onHostResumed(host: Context) {
        if (_uiState.value is AppUpdateUiState.AwaitingInstallPermission &&
            installer.canRequestPackageInstalls()
        ) {
            install(host)
        }
    }

    /**
     * Stale downloads are discarded before the network check. When the check fails, a restorable
     * pending download still gets shown; otherwise the state becomes Hidden.
     */
    private suspend fun initialize() {
        var pending = preferences.pendingDownload()
        // A pending download that is not newer than this build (60) is stale.
        if (pending != null && pending.release.versionCode <= 60) {
            discardPending(pending)
            pending = null
        }
        val result = runCatching { repository.checkForUpdate(60) }
        if (result.isFailure) {
            if (pending == null) {
                _uiState.value = AppUpdateUiState.Hidden
                return
            }
            if (!restorePendingDownload(pending)) _uiState.value = AppUpdateUiState.Hidden
            return
        }

        val update = result.getOrThrow()
        val release = update.toReleaseOrNull()
        if (update.updateAvailable && release == null) {
            // A server-declared new version without verified payload metadata is not installable.
            if (pending != null) {
                if (!restorePendingDownload(pending)) _uiState.value = AppUpdateUiState.Hidden
            } else {
                _uiState.value = AppUpdateUiState.Hidden
            }
            return
        }

        // A pending download for the same artifact is restored. If restoring fails, it has already
        // been discarded and the code falls through to offer the release as Available. A pending
        // download for any other artifact, or with no release offered, is cancelled.
        if (pending != null) {
            if (release != null && sameArtifactAs(pending.release, release)) {
                if (restorePendingDownload(pending)) return
            } else {
                discardPending(pending)
            }
        }
        if (release == null) {
            _uiState.value = AppUpdateUiState.Hidden
            return
        }

        // Only an exact version code match hides the offer: if 61 was ignored and the server
        // offers 62, the state becomes Available.
        val ignored = preferences.ignoredVersionCode()
        _uiState.value = if (ignored == release.versionCode) {
            AppUpdateUiState.Hidden
        } else {
            AppUpdateUiState.Available(release, installer.isActiveNetworkMetered())
        }
    }

    /**
     * Returns true when it has published a state for the pending download and false when it
     * discarded it. A null snapshot, meaning DownloadManager no longer knows the id, falls into
     * the else branch together with failed or unknown statuses; a stored file that still verifies
     * there goes straight to ReadyToInstall.
     */
    private suspend fun restorePendingDownload(pending: PendingDownload): Boolean {
        val snapshot = withContext(Dispatchers.IO) { queryDownloadSnapshot(this@AppUpdateViewModel, pending.downloadId) }
        when (snapshot?.status) {
            DownloadManager.STATUS_PENDING,
            DownloadManager.STATUS_RUNNING,
            DownloadManager.STATUS_PAUSED -> {
                _uiState.value = AppUpdateUiState.Downloading(pending.release, snapshot.progress)
                poll(pending.downloadId, pending.release, pending.localFileName)
            }
            DownloadManager.STATUS_SUCCESSFUL -> verify(pending.downloadId, pending.release, pending.localFileName)
            else -> {
                val verification = runCatching {
                    withContext(Dispatchers.IO) {
                        verifyPendingApk(this@AppUpdateViewModel, pending.release, pending)
                    }
                }
                if (verification.isSuccess) {
                    _uiState.value = AppUpdateUiState.ReadyToInstall(pending.release)
                } else {
                    discardPending(pending)
                    return false
                }
            }
        }
        return true
    }

    /**
     * Queries once a second until the download reaches a terminal status. Success hands over to
     * verify; every other terminal outcome discards the record and publishes Error.
     */
    internal fun poll(downloadId: Long, release: AppReleaseUpdate, localFileName: String) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                val snapshot = withContext(Dispatchers.IO) { queryDownloadSnapshot(this@AppUpdateViewModel, downloadId) }
                when (snapshot?.status) {
                    DownloadManager.STATUS_PENDING,
                    DownloadManager.STATUS_RUNNING,
                    DownloadManager.STATUS_PAUSED -> {
                        _uiState.value = AppUpdateUiState.Downloading(release, snapshot.progress)
                        // The delay can be cancelled, so pollJob cancellation stops the loop
                        // during the wait rather than after another query.
                        delay(1_000)
                    }
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        verify(downloadId, release, localFileName)
                        return@launch
                    }
                    // The DownloadManager reason code is put into the error message so the failure
                    // can be told apart.
                    DownloadManager.STATUS_FAILED -> {
                        val failed = PendingDownload(downloadId, release, localFileName)
                        discardPending(failed)
                        _uiState.value = AppUpdateUiState.Error(
                            release,
                            "下载失败（${snapshot.reason}），请重试"
                        )
                        return@launch
                    }
                    else -> {
                        val failed = PendingDownload(downloadId, release, localFileName)
                        discardPending(failed)
                        _uiState.value = AppUpdateUiState.Error(release, "下载任务已失效，请重试")
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Publishes Verifying, then ReadyToInstall or Error. A failure also cancels the download and
     * clears the stored record.
     */
    private suspend fun verify(downloadId: Long, release: AppReleaseUpdate, localFileName: String) {
        _uiState.value = AppUpdateUiState.Verifying(release)
        runCatching {
            withContext(Dispatchers.IO) {
                installer.verifyDownloadedAndStore(release, localFileName)
            }
        }.onSuccess {
            _uiState.value = AppUpdateUiState.ReadyToInstall(release)
        }.onFailure { error ->
            val failed = PendingDownload(downloadId, release, localFileName)
            discardPending(failed)
            _uiState.value = AppUpdateUiState.Error(
                release,
                (error.message ?: "安装包校验失败") + "，请重新下载"
            )
        }
    }

    /**
     * Cancels the download before it clears the stored record.
     */
    private suspend fun discardPending(pending: PendingDownload) {
        withContext(Dispatchers.IO) { cancelPendingDownload(this@AppUpdateViewModel, pending) }
        preferences.clearDownload()
    }

    /**
     * Release notes are not compared, so a change to the notes alone keeps an existing download
     * usable. The hash is compared ignoring case.
     */
    private fun sameArtifactAs(first: AppReleaseUpdate, second: AppReleaseUpdate) =
        first.versionCode == second.versionCode &&
            first.versionName == second.versionName &&
            first.downloadPath == second.downloadPath &&
            first.fileSize == second.fileSize &&
            first.sha256.equals(second.sha256, ignoreCase = true)

    /**
     * Each required field that is missing or invalid returns null from the whole function: a blank
     * versionName, a zero fileSize or a hash that is not 64 hex characters all count. A valid hash
     * is stored in lowercase.
     */
    private fun UpdateCheckResponse.toReleaseOrNull(): AppReleaseUpdate? {
        if (!updateAvailable) return null
        val metadata = AppReleaseUpdate(
            versionCode = versionCode ?: return null,
            versionName = versionName?.takeIf(String::isNotBlank) ?: return null,
            releaseNotes = releaseNotes,
            downloadPath = downloadPath?.takeIf(String::isNotBlank) ?: return null,
            fileSize = fileSize?.takeIf { it > 0L } ?: return null,
            sha256 = sha256?.takeIf { it.matches(Regex("[0-9a-fA-F]{64}")) }?.lowercase() ?: return null
        )
        // Only versions newer than this build (60) are offered.
        return metadata.takeIf { it.versionCode > 60 }
    }

    /**
     * Builds only AppUpdateViewModel; require throws IllegalArgumentException for any other
     * requested class.
     */
    class Factory(
        private val application: Application,
        private val repository: YimuRepository,
        private val baseUrl: String
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(AppUpdateViewModel::class.java))
            return AppUpdateViewModel(application, repository, baseUrl) as T
        }
    }
}
