package com.galvono.app.update

/**
 * Cancels a saved download whose operation was superseded during the save.
 */
internal suspend fun removeStaleDownload(
    model: AppUpdateViewModel,
    enqueued: ApkDownloadInstaller.EnqueuedDownload,
) {
    model.installer.cancel(enqueued.id, enqueued.localFileName)
}
