/*
 * Models the update screen as a closed set of states, so a `when` over it can cover every case;
 * Hidden and Checking carry no data, while every other state keeps the AppReleaseUpdate it
 * concerns.
 */
package com.galvono.app.update

sealed interface AppUpdateUiState {
    data object Hidden : AppUpdateUiState

    data object Checking : AppUpdateUiState

    /**
     * Also records whether the current network is metered.
     */
    data class Available(
        val release: AppReleaseUpdate,
        val meteredNetwork: Boolean,
    ) : AppUpdateUiState

    data class Downloading(
        val release: AppReleaseUpdate,
        val progress: Int,
    ) : AppUpdateUiState

    data class Verifying(
        val release: AppReleaseUpdate,
    ) : AppUpdateUiState

    data class ReadyToInstall(
        val release: AppReleaseUpdate,
    ) : AppUpdateUiState

    data class AwaitingInstallPermission(
        val release: AppReleaseUpdate,
    ) : AppUpdateUiState

    /**
     * Keeps the release alongside the failure message.
     */
    data class Error(
        val release: AppReleaseUpdate,
        val message: String,
    ) : AppUpdateUiState
}
