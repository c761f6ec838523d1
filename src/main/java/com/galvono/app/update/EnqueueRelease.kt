package com.galvono.app.update

/**
 * Returns the installer's enqueue result unchanged.
 */
internal suspend fun enqueueRelease(model: AppUpdateViewModel, release: AppReleaseUpdate): ApkDownloadInstaller.EnqueuedDownload {
    return model.installer.enqueue(release)
}
