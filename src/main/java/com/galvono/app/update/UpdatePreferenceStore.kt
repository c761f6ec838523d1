/*
 * Persists update state in the app_update DataStore: one ignored version code, and one in-progress
 * download record spread over eight keys. saveDownload writes the record's keys in a single edit,
 * pendingDownload rebuilds it only when every required key is present, and clearDownload removes
 * the same eight keys together. The ignored version code is separate, and clearing a download
 * leaves it untouched. Each read takes the first snapshot of the store, so callers get current
 * values rather than a stream.
 */
package com.galvono.app.update

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/** 保存已忽略版本和尚未完成安装的更新下载。 */
class UpdatePreferenceStore(private val context: Context) {
    /**
     * Returns null when no version has been ignored.
     */
    suspend fun ignoredVersionCode(): Int? = context.updateDataStore.data.first()[Keys.ignoredVersionCode]

    /**
     * Overwrites any earlier value, so only one ignored version code is remembered at a time.
     */
    suspend fun ignore(versionCode: Int) {
        context.updateDataStore.edit { it[Keys.ignoredVersionCode] = versionCode }
    }

    /**
     * All keys are written inside one edit transaction, so readers see either the whole record or
     * none of it, and a later call replaces the earlier record.
     */
    suspend fun saveDownload(downloadId: Long, release: AppReleaseUpdate, localFileName: String) {
        context.updateDataStore.edit {
            it[Keys.downloadId] = downloadId
            it[Keys.versionCode] = release.versionCode
            it[Keys.versionName] = release.versionName
            // Null notes are stored as an empty string; pendingDownload turns blank text back into
            // null.
            it[Keys.releaseNotes] = release.releaseNotes.orEmpty()
            it[Keys.downloadPath] = release.downloadPath
            it[Keys.fileSize] = release.fileSize
            it[Keys.sha256] = release.sha256
            it[Keys.localFileName] = localFileName
        }
    }

    suspend fun pendingDownload(): PendingDownload? {
        val prefs = context.updateDataStore.data.first()
        // A missing required key, for example after clearDownload, yields null for the whole
        // record; release notes are not required.
        val downloadId = prefs[Keys.downloadId] ?: return null
        val versionCode = prefs[Keys.versionCode] ?: return null
        val versionName = prefs[Keys.versionName] ?: return null
        val downloadPath = prefs[Keys.downloadPath] ?: return null
        val fileSize = prefs[Keys.fileSize] ?: return null
        val sha256 = prefs[Keys.sha256] ?: return null
        val localFileName = prefs[Keys.localFileName] ?: return null
        val release = AppReleaseUpdate(
            versionCode = versionCode,
            versionName = versionName,
            releaseNotes = prefs[Keys.releaseNotes].orEmpty().ifBlank { null },
            downloadPath = downloadPath,
            fileSize = fileSize,
            sha256 = sha256
        )
        return PendingDownload(downloadId, release, localFileName)
    }

    /**
     * Removes exactly the keys saveDownload writes, keeping the ignored version code.
     */
    suspend fun clearDownload() {
        context.updateDataStore.edit {
            it.remove(Keys.downloadId)
            it.remove(Keys.versionCode)
            it.remove(Keys.versionName)
            it.remove(Keys.releaseNotes)
            it.remove(Keys.downloadPath)
            it.remove(Keys.fileSize)
            it.remove(Keys.sha256)
            it.remove(Keys.localFileName)
        }
    }

    /**
     * Pairs the stored download id with the release it fetches and the local file name chosen for
     * it.
     */
    data class PendingDownload(
        val downloadId: Long,
        val release: AppReleaseUpdate,
        val localFileName: String
    )

    /**
     * These key names identify the persisted values, so renaming one leaves data already stored
     * under the old name unread.
     */
    private object Keys {
        val ignoredVersionCode = intPreferencesKey("ignored_version_code")
        val downloadId = longPreferencesKey("download_id")
        val versionCode = intPreferencesKey("download_version_code")
        val versionName = stringPreferencesKey("download_version_name")
        val releaseNotes = stringPreferencesKey("download_release_notes")
        val downloadPath = stringPreferencesKey("download_path")
        val fileSize = longPreferencesKey("download_file_size")
        val sha256 = stringPreferencesKey("download_sha256")
        val localFileName = stringPreferencesKey("download_local_file_name")
    }
}
