/*
 * Enqueues a release download on the IO dispatcher, saves it in preferences, then hands it to
 * poll, rechecking downloadOperationGeneration between steps so that a newer operation makes this
 * one undo its download and return.
 */
package com.galvono.app.update

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun AppUpdateViewModel.runStartDownload(
    operationGeneration: Long,
    release: AppReleaseUpdate
) {
    fun reportFailure(error: Exception) {
        // A superseded operation's failure is dropped so it cannot overwrite the newer operation's
        // state.
        if (operationGeneration == downloadOperationGeneration) {
            _uiState.value = AppUpdateUiState.Error(
                release,
                error.message ?: "下载启动失败，请稍后重试"
            )
        }
    }

    try {
        val download = withContext(Dispatchers.IO) { enqueueRelease(this@runStartDownload, release) }
        if (operationGeneration != downloadOperationGeneration) {
            withContext(Dispatchers.IO) {
                cancelStaleDownload(this@runStartDownload, download)
            }
            return
        }
        try {
            preferences.saveDownload(download.id, release, download.localFileName)
        } catch (error: Exception) {
            // NonCancellable lets cleanup finish during cancellation before the save error reaches
            // reportFailure.
            withContext(NonCancellable + Dispatchers.IO) { discardFailedDownload(this@runStartDownload, download) }
            throw error
        }
        if (operationGeneration != downloadOperationGeneration) {
            withContext(NonCancellable + Dispatchers.IO) { removeStaleDownload(this@runStartDownload, download) }
            preferences.clearDownload()
            return
        }
        poll(download.id, release, download.localFileName)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        reportFailure(error)
    }
}
