/*
 * Holds one release's version, notes, download path, size and SHA-256 digest.
 */
package com.galvono.app.update

data class AppReleaseUpdate(
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String?,
    val downloadPath: String,
    val fileSize: Long,
    val sha256: String,
)
