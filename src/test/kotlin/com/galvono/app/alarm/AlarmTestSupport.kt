package com.galvono.app.alarm

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galvono.app.YimuApp
import com.galvono.app.dialogue.Recurrence
import com.galvono.app.dialogue.RepeatRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer

/** Resets the process-wide alarm singletons between Robolectric tests and waits for background work. */
object AlarmTestSupport {

    fun reset() {
        // YimuApp.onCreate reschedules all alarms in the background: let that finish first.
        val app = ApplicationProvider.getApplicationContext<Context>()
        if (app is YimuApp) {
            val scope = YimuApp::class.java.getDeclaredField("appScope").apply { isAccessible = true }.get(app) as CoroutineScope
            runBlocking { scope.coroutineContext[Job]!!.children.toList().joinAll() }
        }
        // Each test gets a fresh application and files dir; the singletons must not keep the old one.
        for (owner in listOf(AlarmStore::class.java, AlarmScheduler::class.java)) {
            owner.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        RingingRegistry.clear()
        RingingRegistry.fullPageVisible = false
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Any sound source "plays" for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
    }

    /** Polls [probe] (running the main looper between tries) until it gives a non-null value. */
    fun <T : Any> await(timeoutMs: Long = 5_000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    fun insert(
        context: Context,
        triggerAtMillis: Long,
        hour: Int,
        minute: Int,
        rule: RepeatRule = RepeatRule.Once,
        enabled: Boolean = true,
        snoozeUntilMillis: Long = 0L,
        label: String = "起床",
    ): AlarmItem = runBlocking {
        AlarmStore.get(context).insert(
            AlarmItem(
                triggerAtMillis = triggerAtMillis, hour = hour, minute = minute, label = label, enabled = enabled,
                repeatRule = rule, weekdaysMask = if (rule == RepeatRule.Weekly) Recurrence.ALL_DAYS_MASK else 0,
                snoozeUntilMillis = snoozeUntilMillis,
            ),
        )
    }

    /** The scheduled AlarmManager entries whose PendingIntent goes to [receiver]. */
    fun scheduledTo(context: Context, receiver: Class<*>): List<ShadowAlarmManager.ScheduledAlarm> {
        val manager = context.getSystemService(AlarmManager::class.java)
        return shadowOf(manager).scheduledAlarms.filter {
            it.operation != null && shadowOf(it.operation).savedIntent.component?.className == receiver.name
        }
    }
}
