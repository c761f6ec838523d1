package com.galvono.app.update

/**
 * Cancels a download enqueued for an operation that was superseded meanwhile.
 */
internal suspend fun cancelStaleDownload(model: AppUpdateViewModel, enqueued: ApkDownloadInstaller.EnqueuedDownload) {
    model.installer.cancel(enqueued.id, enqueued.localFileName)
}
