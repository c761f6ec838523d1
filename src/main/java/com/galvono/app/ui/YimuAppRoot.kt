/*
 * Builds the app's navigation graph and connects each screen's callbacks to navigation calls,
 * update actions on the view model and one shared repository. The dashboard is the start
 * destination. Search and web-find screens return to it by writing a notice and a focus item id
 * into the dashboard entry's saved state and then popping back; the dashboard removes those keys
 * once it has handled them. Update UI state is collected once here and passed down to the
 * dashboard.
 */
package com.galvono.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.galvono.app.alarm.rememberAlarmAwareVoiceSubmit
import com.galvono.app.ui.alarm.AlarmListScreen
import com.galvono.app.ui.dashboard.AlmanacScreen
import com.galvono.app.ui.dashboard.DashboardScreen
import com.galvono.app.ui.search.FindWebScreen
import com.galvono.app.ui.search.SearchScreen
import com.galvono.app.ui.settings.SettingsScreen
import com.galvono.app.update.AppUpdateViewModel
import com.galvono.core.repository.YimuRepository

@Composable
fun YimuAppRoot(
    repository: YimuRepository,
    updateViewModel: AppUpdateViewModel,
    openAlarmsRequest: Int = 0,
) {
    // Remembered across recompositions; every navigation lambda below captures this same
    // controller.
    val nav = rememberNavController()
    val state by updateViewModel.uiState.collectAsState()

    // Keyed on the counter, so the effect reruns only when the value changes: 0 means no request,
    // and a caller bumping it from 1 to 2 asks again. The route check avoids stacking a second
    // alarm list on top of the current one.
    LaunchedEffect(openAlarmsRequest) {
        if (openAlarmsRequest > 0 && nav.currentDestination?.route != Routes.Alarms) {
            nav.navigate(Routes.Alarms)
        }
    }

    NavHost(navController = nav, startDestination = Routes.Dashboard) {
        composable(Routes.Dashboard) { backStackEntry ->
            val onVoice = rememberAlarmAwareVoiceSubmit { query -> nav.navigate(Routes.search(query = query)) }
            // These keys are set by returnHome. They stay in saved state until the consumed
            // callbacks remove them, so without that removal a later recomposition would show the
            // same notice again.
            val homeNotice = backStackEntry.savedStateHandle.get<String>("homeNotice")
            val focusItemId = backStackEntry.savedStateHandle.get<String>("focusItemId")
            DashboardScreen(
                repository = repository,
                onSearch = { nav.navigate(Routes.search()) },
                onSettings = { nav.navigate(Routes.Settings) },
                onVoice = onVoice,
                onBack = {},
                updateState = state,
                onDownloadUpdate = updateViewModel::startDownload,
                onIgnoreUpdate = updateViewModel::ignoreCurrentVersion,
                onInstallUpdate = { updateViewModel.install(nav.context) },
                onOpenAlmanac = { itemId -> nav.navigate(Routes.almanac(itemId)) },
                onOpenAlarms = { nav.navigate(Routes.Alarms) },
                homeNotice = homeNotice,
                focusItemId = focusItemId,
                onHomeNoticeConsumed = { backStackEntry.savedStateHandle.remove<String>("homeNotice") },
                onFocusItemConsumed = { backStackEntry.savedStateHandle.remove<String>("focusItemId") },
            )
        }
        // A missing itemId falls back to an empty string, and orEmpty also covers a null arguments
        // bundle.
        composable(
            Routes.Almanac,
            arguments = listOf(navArgument("itemId") { type = NavType.StringType; defaultValue = "" }),
        ) { backStackEntry ->
            val itemId = backStackEntry.arguments?.getString("itemId").orEmpty()
            AlmanacScreen(repository, itemId, onBack = { nav.popBackStack() })
        }
        composable(Routes.Settings) {
            SettingsScreen(repository, onBack = { nav.popBackStack() }, onOpenAlarms = { nav.navigate(Routes.Alarms) })
        }
        composable(Routes.Alarms) {
            AlarmListScreen(onBack = { nav.popBackStack() })
        }
        // Without parameters, autoVoice is false and q is empty. Because q is nullable, a null
        // query reaches the screen as an empty string after orEmpty.
        composable(
            Routes.Search,
            arguments = listOf(
                navArgument("autoVoice") { type = NavType.BoolType; defaultValue = false },
                navArgument("q") { type = NavType.StringType; defaultValue = ""; nullable = true },
            ),
        ) { backStackEntry ->
            val autoVoice = backStackEntry.arguments?.getBoolean("autoVoice") ?: false
            val initialQuery = backStackEntry.arguments?.getString("q").orEmpty()
            SearchScreen(
                repository = repository,
                onBack = { nav.popBackStack() },
                onReturnHome = { notice, focusId -> returnHome(nav, notice, focusId) },
                onSearchWeb = { query -> nav.navigate(Routes.findWeb(query)) },
                autoVoice = autoVoice,
                initialQuery = initialQuery,
                onOpenAlarms = { nav.navigate(Routes.Alarms) },
            )
        }
        composable(
            Routes.FindWeb,
            arguments = listOf(
                navArgument("q") { type = NavType.StringType; defaultValue = ""; nullable = true },
            ),
        ) { backStackEntry ->
            val query = backStackEntry.arguments?.getString("q").orEmpty()
            FindWebScreen(
                repository = repository,
                query = query,
                onBack = { nav.popBackStack() },
                onReturnHome = { notice, focusId -> returnHome(nav, notice, focusId) },
            )
        }
    }
}

// Hands the notice and focused item back to the dashboard entry, then pops to it.
private fun returnHome(nav: NavHostController, notice: String?, focusId: String?) {
    // getBackStackEntry throws if no Dashboard entry is on the back stack.
    val dashboardEntry = nav.getBackStackEntry(Routes.Dashboard)
    // Blank or null values are skipped rather than written. A notice of "  " leaves any earlier
    // homeNotice as it was instead of clearing it.
    if (!notice.isNullOrBlank()) dashboardEntry.savedStateHandle["homeNotice"] = notice
    if (!focusId.isNullOrBlank()) dashboardEntry.savedStateHandle["focusItemId"] = focusId
    // inclusive = false keeps the dashboard and pops only the entries above it. For example, from
    // Dashboard → Search → FindWeb, both Search and FindWeb are removed.
    nav.popBackStack(Routes.Dashboard, inclusive = false)
}
