/*
 * Asks the model's installer to cancel a saved pending download by its id and file name.
 */
package com.galvono.app.update

internal suspend fun cancelIgnoredDownload(
    model: AppUpdateViewModel,
    download: UpdatePreferenceStore.PendingDownload,
) {
    model.installer.cancel(download.downloadId, download.localFileName)
}
