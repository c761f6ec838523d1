package com.galvono.app.update

/**
 * Private to this file; returns the installer's enqueue result unchanged.
 */
private suspend fun enqueueRelease(model: AppUpdateViewModel, release: AppReleaseUpdate): ApkDownloadInstaller.EnqueuedDownload {
    return model.installer.enqueue(release)
}
