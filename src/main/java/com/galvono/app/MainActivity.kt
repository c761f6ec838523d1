/*
 * Hosts the Compose UI with the app repository, the update view model and an open-alarms request
 * counter. Intents that carry the open-alarms extra, at launch or re-delivered later, bump that
 * counter. The UI can then react to it as a new request. The theme is initialised and the system
 * bars styled before content is set, and each resume notifies the update view model and syncs
 * recent alarms.
 */
package com.galvono.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.galvono.app.alarm.AlarmIntents
import com.galvono.app.alarm.AlarmRecents
import com.galvono.app.ui.YimuAppRoot
import com.galvono.app.ui.theme.ThemeStore
import com.galvono.app.ui.theme.YimuTheme
import com.galvono.app.update.AppUpdateViewModel
import com.galvono.core.network.BackendAddress

class MainActivity : ComponentActivity() {

    /**
     * Lazy, so the factory first runs in onCreate, after YimuApp has assigned its repository.
     */
    private val updateViewModel: AppUpdateViewModel by viewModels {
        AppUpdateViewModel.Factory(
            application,
            (application as YimuApp).repository,
            BackendAddress.baseUrl,
        )
    }

    /**
     * Compose state, so each increment recomposes YimuAppRoot with a new value, even when the same
     * request arrives twice.
     */
    private var openAlarmsRequest by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeStore.ensureInitialized(applicationContext)
        // Light bars are a starting default, and YimuTheme re-applies them through the function
        // reference once it knows the theme.
        applySystemBars(false)
        val repository = (application as YimuApp).repository
        consumeOpenAlarms(intent)
        setContent {
            YimuTheme(::applySystemBars) {
                YimuAppRoot(
                    repository,
                    updateViewModel,
                    openAlarmsRequest,
                )
            }
        }
    }

    /**
     * 透明状态栏 + 导航栏；[isDark] 控制系统栏里亮/暗图标（跟随 App 主题）。
     */
    private fun applySystemBars(isDark: Boolean) {
        val style = if (isDark) SystemBarStyle.dark(Color.TRANSPARENT)
        else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumeOpenAlarms(intent)
    }

    private fun consumeOpenAlarms(intent: Intent?) {
        // A missing extra defaults to false, and a null intent does nothing.
        if (intent?.getBooleanExtra(AlarmIntents.EXTRA_OPEN_ALARMS, false) == true) {
            // Removed so that reading the same intent again, as on recreation, does not count it a
            // second time.
            intent.removeExtra(AlarmIntents.EXTRA_OPEN_ALARMS)
            openAlarmsRequest++
        }
    }

    override fun onResume() {
        super.onResume()
        updateViewModel.onHostResumed(this)
        // 同步「响过的闹钟」记录。
        AlarmRecents.sync(this)
    }
}
