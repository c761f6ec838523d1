/*
 * Starts the upload on a shared IO coroutine scope and returns before it runs. A null sample, or
 * an application context that is not YimuApp, means no upload is started. An exception thrown
 * while launching is caught. The upload itself stops after two seconds.
 */
package com.galvono.app.alarm

import android.content.Context
import com.galvono.app.YimuApp
import com.galvono.core.model.AlarmSampleRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * 把醒来时刻的样本交给仓库上报。
 *
 * **尽力投递、不重试**：只挂一个有硬超时的协程请求，成败都静默吞掉，不影响调用方。
 */
object AlarmSampleUploader {
    /**
     * SupervisorJob keeps one failed upload from cancelling later launches on this shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private const val TIMEOUT_MILLIS = 2_000L

    fun offer(context: Context, sample: AlarmSampleRequest?) {
        if (sample == null) return
        try {
            val repository = (context.applicationContext as? YimuApp)?.repository ?: return
            scope.launch {
                runCatching { withTimeout(TIMEOUT_MILLIS) { repository.submitAlarmSample(sample) } }
                // 失败直接丢弃，不重试。
            }
        } catch (e: Throwable) {
        }
    }
}
