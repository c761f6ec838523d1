package com.galvono.app.update

/**
 * Private to this file, so the same name elsewhere does not clash.
 */
private suspend fun cancelEnqueuedDownload(
    model: AppUpdateViewModel,
    enqueued: ApkDownloadInstaller.EnqueuedDownload,
) {
    model.installer.cancel(enqueued.id, enqueued.localFileName)
}
