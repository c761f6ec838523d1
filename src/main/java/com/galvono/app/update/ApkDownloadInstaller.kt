package com.galvono.app.update

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.URI
import java.security.MessageDigest

/**
 * The device side of an update: the system DownloadManager fetches the APK into the app's external
 * files, the SHA-256 check copies it into private storage, and the system installer opens it
 * through the app's FileProvider.
 */
class ApkDownloadInstaller(
    private val app: Application,
    private val baseUrl: String,
) {
    private val downloadManager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /** Status is a DownloadManager.STATUS_* value, progress 0..100, reason DownloadManager's COLUMN_REASON. */
    data class DownloadSnapshot(val status: Int, val progress: Int, val reason: Int)

    data class EnqueuedDownload(val id: Long, val localFileName: String)

    /** Null when DownloadManager no longer knows the download. */
    fun query(downloadId: Long): DownloadSnapshot? =
        downloadManager.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            val soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            DownloadSnapshot(
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                progress = if (total > 0) (soFar * 100 / total).toInt().coerceIn(0, 100) else 0,
                reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)),
            )
        }

    /** The file is named after the release's versionName; a leftover file of that name is removed first. */
    fun enqueue(release: AppReleaseUpdate): EnqueuedDownload {
        val localFileName = "yimu-${release.versionName.replace(Regex("[^0-9A-Za-z._-]"), "_")}.apk"
        downloadedFile(localFileName).delete()
        storedFile(localFileName).delete()
        val request = DownloadManager.Request(Uri.parse(URI(baseUrl).resolve(release.downloadPath).toString()))
            .setTitle("一目 ${release.versionName}")
            .setMimeType(APK_MIME_TYPE)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, localFileName)
        return EnqueuedDownload(downloadManager.enqueue(request), localFileName)
    }

    /** Removes the download from DownloadManager and deletes its file in both places. */
    fun cancel(downloadId: Long, localFileName: String) {
        runCatching { downloadManager.remove(downloadId) }
        downloadedFile(localFileName).delete()
        storedFile(localFileName).delete()
    }

    fun cleanupFailedDownload(pending: UpdatePreferenceStore.PendingDownload) =
        cancel(pending.downloadId, pending.localFileName)

    /**
     * Checks the downloaded file's size and SHA-256 against the release, then copies it into private
     * storage, where install finds it. Throws with the reason when it does not match.
     */
    fun verifyDownloadedAndStore(release: AppReleaseUpdate, localFileName: String): File {
        val downloaded = downloadedFile(localFileName)
        check(downloaded.isFile) { "安装包不存在" }
        checkMatches(downloaded, release)
        val stored = storedFile(localFileName)
        stored.parentFile?.mkdirs()
        val partial = File(stored.parentFile, "$localFileName.part")
        downloaded.copyTo(partial, overwrite = true)
        checkMatches(partial, release)
        check(partial.renameTo(stored) || (stored.delete() && partial.renameTo(stored))) { "安装包保存失败" }
        return stored
    }

    /** The stored APK, checked again so a file changed since the download is never installed. */
    fun verifiedApkForInstall(release: AppReleaseUpdate, localFileName: String): File {
        val stored = storedFile(localFileName)
        check(stored.isFile) { "安装包不存在" }
        checkMatches(stored, release)
        return stored
    }

    fun canRequestPackageInstalls(): Boolean = app.packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettings(host: Context) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
        if (host !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        host.startActivity(intent)
    }

    fun launchInstaller(host: Context, apk: File) {
        val uri = FileProvider.getUriForFile(app, FILE_PROVIDER_AUTHORITY, apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (host !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        host.startActivity(intent)
    }

    fun isActiveNetworkMetered(): Boolean =
        runCatching { (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered }
            .getOrDefault(false)

    private fun downloadedFile(localFileName: String) =
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), localFileName)

    private fun storedFile(localFileName: String) = File(File(app.filesDir, "updates"), localFileName)

    private fun checkMatches(file: File, release: AppReleaseUpdate) {
        check(file.length() == release.fileSize) { "安装包大小不符" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        check(actual.equals(release.sha256, ignoreCase = true)) { "安装包校验失败" }
    }

    private companion object {
        const val FILE_PROVIDER_AUTHORITY = "com.galvono.app.fileprovider"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
