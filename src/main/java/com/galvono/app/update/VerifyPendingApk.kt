/*
 * Returns the installer's verified APK file for this release, found by the pending download's
 * local file name.
 */
package com.galvono.app.update

import java.io.File

internal suspend fun verifyPendingApk(
    model: AppUpdateViewModel,
    release: AppReleaseUpdate,
    pending: UpdatePreferenceStore.PendingDownload,
): File {
    return model.installer.verifiedApkForInstall(release, pending.localFileName)
}
