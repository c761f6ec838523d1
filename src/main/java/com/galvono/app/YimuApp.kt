/*
 * Builds the shared repository from an API client tied to the device id, and starts offline usage
 * logging. It then reloads and reschedules alarms on a background IO coroutine. The :keeper
 * process returns early, so its repository stays uninitialised.
 */
package com.galvono.app

import android.app.Application
import android.os.Build
import android.util.Log
import androidx.work.Configuration
import com.galvono.app.alarm.AlarmNotifier
import com.galvono.app.alarm.AlarmScheduler
import com.galvono.app.alarm.AlarmStore
import com.galvono.core.device.DeviceIdStore
import com.galvono.core.network.ApiClient
import com.galvono.core.network.BackendAddress
import com.galvono.core.repository.YimuRepository
import com.galvono.core.usage.UsageLog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class YimuApp : Application(), Configuration.Provider {

    /**
     * Reading it before onCreate finishes, or in the :keeper process, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: YimuRepository
        private set

    /**
     * SupervisorJob keeps one failed child from cancelling the others. IO suits the disk loading.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // :keeper 进程不做仓库/闹钟初始化。
        if (runningInKeeperProcess()) return
        val deviceIdStore = DeviceIdStore(this)
        // Blocks until the device-id cache is filled, before the client and usage log that read it
        // are built.
        deviceIdStore.warmCacheBlocking()
        val client = ApiClient(
            this,
            BackendAddress.baseUrl,
            deviceIdStore,
        )
        repository = YimuRepository(client.api)

        // 离线使用日志。
        UsageLog.start(
            filesDir,
            deviceIdStore::cached,
            BackendAddress.baseUrl,
        )
        registerActivityLifecycleCallbacks(UsageLifecycle)

        // 离线闹钟：建通道，并在后台把闹钟全部重新排定。
        AlarmNotifier.ensureChannels(this)
        appScope.launch {
            // 先从磁盘加载闹钟，再重新排定。
            try {
                AlarmStore.get(this@YimuApp).ensureLoaded()
                AlarmScheduler.get(this@YimuApp).rescheduleAll()
            } catch (e: Throwable) {
                Log.e("YimuApp", "alarm reschedule failed", e)
            }
        }
    }

    // WorkManager starts on first use with this configuration (the widget's Glance sessions run as its work).
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    private fun runningInKeeperProcess(): Boolean {
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            File("/proc/self/cmdline").readText().substringBefore('\u0000')
        }
        return name.endsWith(":keeper")
    }
}
