package com.galvono.app.ui.dashboard

import androidx.compose.runtime.Composer
import com.galvono.app.update.AppUpdateUiState
import com.galvono.core.repository.YimuRepository

/**
 * Composable content that takes a Composer and the changed bitmask. All update inputs are fixed
 * when this is built, so changed values need a new instance.
 */
final class DashboardUpdateContent(
    val repository: YimuRepository,
    val onCheck: Function0<*>,
    val onDismiss: Function0<*>,
    val onSelect: Function1<*, *>,
    val onOpenSettings: Function0<*>,
    val updateState: AppUpdateUiState,
    val onRetry: Function0<*>,
    val onSkip: Function0<*>,
    val onDownload: Function0<*>,
    val onAction: Function1<*, *>,
    val onLater: Function0<*>,
    val versionName: String,
    val notes: String,
    val onConfirm: Function0<*>,
    val onCancel: Function0<*>,
    val versionCode: Int,
    val currentCode: Int,
    val targetCode: Int,
) : (Composer, Int) -> Any? {
    /**
     * composer and changed go last, after the update inputs.
     */
    override fun invoke(composer: Composer, changed: Int): Any? =
        dashboardUpdateContent(repository, onCheck, onDismiss, onSelect, onOpenSettings, updateState, onRetry, onSkip, onDownload, onAction, onLater, versionName, notes, onConfirm, onCancel, versionCode, currentCode, targetCode, composer, changed)
}
