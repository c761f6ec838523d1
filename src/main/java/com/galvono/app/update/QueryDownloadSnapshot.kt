package com.galvono.app.update

/**
 * Returns the installer's snapshot for this download id unchanged (null when the download is gone).
 */
internal suspend fun queryDownloadSnapshot(
    model: AppUpdateViewModel,
    downloadId: Long,
): ApkDownloadInstaller.DownloadSnapshot? {
    return model.installer.query(downloadId)
}
