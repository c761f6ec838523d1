package com.galvono.app.update

/**
 * Cancels a download whose record could not be saved.
 */
internal suspend fun discardFailedDownload(model: AppUpdateViewModel, enqueued: ApkDownloadInstaller.EnqueuedDownload) {
    model.installer.cancel(enqueued.id, enqueued.localFileName)
}
