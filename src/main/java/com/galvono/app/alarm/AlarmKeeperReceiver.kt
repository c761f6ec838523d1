/*
 * Handles the keep broadcast off the main thread: it re-registers active alarms through the
 * scheduler, then lets AlarmKeeperService.sync start or stop the keeper.
 */
package com.galvono.app.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.launch

// 心跳与划掉任务后的延迟重启都投到这里：先把闹钟重新登记一遍，再按清单照料守护服务。
class AlarmKeeperReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != AlarmIntents.ACTION_KEEP) return
        val app = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns, and the finally block calls
        // finish even when rearming or syncing throws.
        val pending = goAsync()
        AlarmScheduler.backgroundScope.launch {
            try {
                AlarmScheduler.get(app).rearmActive()
                AlarmKeeperService.sync(app)
            } catch (t: Throwable) {
                Log.e(TAG, "keep failed", t)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val TAG = "AlarmKeeper"
    }
}
