/*
 * Cancels a stored pending download through the model's installer, using its download id and local
 * file name.
 */
package com.galvono.app.update

internal suspend fun cancelPendingDownload(
    model: AppUpdateViewModel,
    pending: UpdatePreferenceStore.PendingDownload,
) {
    model.installer.cancel(pending.downloadId, pending.localFileName)
}
