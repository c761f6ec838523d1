/*
 * Holds an update check result: the availability flag, plus nullable version, release notes,
 * download path, size, SHA-256 hash and publish time.
 */
package com.galvono.core.model

data class UpdateCheckResponse(
    val updateAvailable: Boolean,
    val versionCode: Int?,
    val versionName: String?,
    val releaseNotes: String?,
    val downloadPath: String?,
    val fileSize: Long?,
    val sha256: String?,
    val publishedAt: String?,
)
