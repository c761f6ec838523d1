/*
 * Flattens release notes and extracts the release from any update state carrying one.
 */
package com.galvono.app.update

/**
 * Each whitespace run becomes one space, so " a\n  b " gives "a b"; null or blank notes give null.
 */
fun collapsedReleaseNotes(notes: String?): String? =
    notes
        ?.split(Regex("\\s+"))
        ?.filter(String::isNotEmpty)
        ?.joinToString(" ")
        ?.takeIf(String::isNotEmpty)

fun AppUpdateUiState.releaseOrNull(): AppReleaseUpdate? = when (this) {
    is AppUpdateUiState.Available -> release
    is AppUpdateUiState.Downloading -> release
    is AppUpdateUiState.Verifying -> release
    is AppUpdateUiState.ReadyToInstall -> release
    is AppUpdateUiState.AwaitingInstallPermission -> release
    is AppUpdateUiState.Error -> release
    AppUpdateUiState.Checking,
    AppUpdateUiState.Hidden -> null
}
