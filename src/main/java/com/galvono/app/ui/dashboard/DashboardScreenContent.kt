package com.galvono.app.ui.dashboard

import androidx.compose.runtime.Composable
import com.galvono.app.update.AppUpdateUiState
import com.galvono.core.repository.YimuRepository

/**
 * Composable content of the whole dashboard. All inputs, the update state among them, are fixed
 * when this is built, so changed values need a new instance.
 */
internal class DashboardScreenContent(
    val repository: YimuRepository,
    val onSearch: () -> Unit,
    val onSettings: () -> Unit,
    val onVoice: (String) -> Unit,
    val onBack: () -> Unit,
    val updateState: AppUpdateUiState,
    val onDownloadUpdate: () -> Unit,
    val onIgnoreUpdate: () -> Unit,
    val onInstallUpdate: () -> Unit,
    val onOpenAlmanac: (String) -> Unit,
    val onOpenAlarms: () -> Unit,
    val homeNotice: String?,
    val focusItemId: String?,
    val onHomeNoticeConsumed: () -> Unit,
    val onFocusItemConsumed: () -> Unit,
) {
    @Composable
    operator fun invoke() =
        DashboardScreen(repository, onSearch, onSettings, onVoice, onBack, updateState, onDownloadUpdate, onIgnoreUpdate, onInstallUpdate, onOpenAlmanac, onOpenAlarms, homeNotice, focusItemId, onHomeNoticeConsumed, onFocusItemConsumed)
}
