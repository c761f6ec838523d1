/*
 * Tests how the scheduler mirrors alarms to the system clock app in each reliability mode, what
 * start-up rescheduling does with missed alarms, the foreground keeper service with its heartbeat,
 * and hiding the app from recents. Each test inserts alarms straight into AlarmStore and then
 * drives scheduler calls or service lifecycle steps. Results are read back from Robolectric
 * shadows: started activities for clock intents, AlarmManager entries filtered by receiver,
 * notifications and task flags. The started-activity and started-service queues empty as they are
 * read, so tests read them in order and sometimes drain them on purpose to isolate the next
 * effect.
 */
package com.galvono.app.alarm

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.provider.AlarmClock
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvono.app.dialogue.RepeatRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import java.time.Instant
import java.time.ZoneId

/** Reliability modes, reschedule at start, the keeper service and hiding from recents. */
@RunWith(AndroidJUnit4::class)
class AlarmKeeperReliabilityTest {
    /**
     * Robolectric gives each test a fresh application, so this context and the alarm singletons
     * must be reset together, which setUp does.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same zone turns trigger millis into the hour and minute stored with each alarm, so the
     * two always agree within a test.
     */
    private val zone = ZoneId.systemDefault()

    /**
     * Without this reset, a test could see alarms, registry entries or a scheduler bound to an
     * earlier test's application.
     */
    @Before
    fun setUp() = AlarmTestSupport.reset()

    /** The system-clock requests the app started since the last call. */
    private fun clockRequests(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action?.startsWith("android.intent.action.") == true }.toList()

    /**
     * This builds a one-shot alarm 3,600,000 ms ahead. At 07:20 local it stores hour 8, minute 20
     * and the default label 起床. At 23:30 the zoned time rolls to hour 0 of the next day.
     */
    private fun inAnHour(): AlarmItem {
        val at = System.currentTimeMillis() + 3_600_000L
        val time = Instant.ofEpochMilli(at).atZone(zone)
        return AlarmTestSupport.insert(app, at, time.hour, time.minute)
    }

    @Test
    fun sureMirrorsToSystemClockAndHandoffHandsOverOnlyWhenSwiped() {
        // This is the only stored alarm, so switching to SURE should mirror exactly one
        // system-clock alarm.
        val item = inAnHour()
        val scheduler = AlarmScheduler.get(app)

        // applyReliability suspends, and runBlocking lets it finish before the shadow queue is
        // read.
        runBlocking { scheduler.applyReliability(AlarmReliability.SURE) }
        // clockRequests drains the queue, so single() fails if the switch started no clock intent
        // or several of them.
        val set = clockRequests().single()
        assertEquals(AlarmClock.ACTION_SET_ALARM, set.action)
        assertEquals(item.hour, set.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals(item.minute, set.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        // The message is compared verbatim and ends with the inserted alarm's label.
        assertEquals("掌知天下 · 起床", set.getStringExtra(AlarmClock.EXTRA_MESSAGE))

        // Leaving SURE takes the copy back; HANDOFF by itself mirrors nothing.
        runBlocking { scheduler.applyReliability(AlarmReliability.HANDOFF) }
        // Earlier requests were already drained, so this list holds only what the HANDOFF switch
        // caused: one dismiss and no new set.
        assertEquals(listOf(AlarmClock.ACTION_DISMISS_ALARM), clockRequests().map { it.action })
        // The mode is persisted, and the keeper and rescheduleAll read it in the later steps.
        assertEquals(AlarmReliability.HANDOFF, AlarmReliabilityStore.get(app))

        // The task is swiped away: the keeper hands the alarms to the system clock and arms a quick restore.
        val keeper = Robolectric.buildService(AlarmKeeperService::class.java).create().startCommand(0, 1)
        // This discards whatever creating and starting the keeper launched, so the next check sees
        // only the effect of onTaskRemoved.
        clockRequests()
        // Calling onTaskRemoved directly is how the swipe from recents is simulated here.
        keeper.get().onTaskRemoved(Intent())
        assertEquals(listOf(AlarmClock.ACTION_SET_ALARM), clockRequests().map { it.action })
        // The handedOff flag is what tells the next start that copies are sitting in the system
        // clock.
        assertTrue(AlarmReliabilityStore.handedOff(app))
        // The quick restore is told apart from the RTC_WAKEUP heartbeat by its
        // ELAPSED_REALTIME_WAKEUP type.
        assertTrue(AlarmTestSupport.scheduledTo(app, AlarmKeeperReceiver::class.java).any { it.type == AlarmManager.ELAPSED_REALTIME_WAKEUP })

        // Next start takes the handed-off copies back.
        runBlocking { scheduler.rescheduleAll() }
        // With the flag set, rescheduleAll dismisses the handed-off copy and starts no new clock
        // request.
        assertEquals(listOf(AlarmClock.ACTION_DISMISS_ALARM), clockRequests().map { it.action })
        assertFalse(AlarmReliabilityStore.handedOff(app))
    }

    @Test
    fun rescheduleAtStartDropsMissedOneShotMovesRepeatingAndPostsMissedNotice() {
        val now = System.currentTimeMillis()
        val twoHoursAgo = Instant.ofEpochMilli(now - 2 * 3_600_000L).atZone(zone)
        // Both missed alarms lie 7,200,000 ms before the captured now. The daily one below has the
        // same time, so only the repeat rule separates them.
        val missedOnce = AlarmTestSupport.insert(app, now - 2 * 3_600_000L, twoHoursAgo.hour, twoHoursAgo.minute, label = "开会")
        val missedDaily = AlarmTestSupport.insert(app, now - 2 * 3_600_000L, twoHoursAgo.hour, twoHoursAgo.minute, rule = RepeatRule.Daily, label = "吃药")
        val future = inAnHour()

        // rescheduleAll returns the alarms it found missed. The future alarm must not be among
        // them.
        val missed = runBlocking { AlarmScheduler.get(app).rescheduleAll() }
        assertEquals(setOf(missedOnce.id, missedDaily.id), missed.map { it.id }.toSet())
        val store = AlarmStore.get(app)
        // The missed one-shot is deleted from the store, not just switched off.
        assertNull(runBlocking { store.get(missedOnce.id) })
        val daily = runBlocking { store.get(missedDaily.id)!! }
        assertTrue(daily.enabled && daily.triggerAtMillis > now)
        val armed = AlarmTestSupport.scheduledTo(app, AlarmReceiver::class.java).map { it.triggerAtTime }.toSet()
        // Comparing sets of trigger times shows that exactly the two live alarms are armed and the
        // deleted one-shot left no entry.
        assertEquals(setOf(daily.triggerAtMillis, future.triggerAtMillis), armed)

        // The notice is looked up by its fixed id. "android.title" is the Notification.EXTRA_TITLE
        // key.
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(AlarmIntents.MISSED_NOTIFICATION_ID)
        assertEquals("有闹钟没有按时响", notice.extras.getString("android.title"))
    }

    @Test
    fun keeperShowsNextAlarmKeepsHeartbeatAndStopsWhenNoneLeft() {
        val item = inAnHour()
        // startCommand with start id 1 runs onStartCommand, which must put the keeper in the
        // foreground.
        val controller = Robolectric.buildService(AlarmKeeperService::class.java).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(AlarmIntents.KEEPER_NOTIFICATION_ID, service.lastForegroundNotificationId)
        assertTrue(service.lastForegroundNotification.extras.getCharSequence("android.text").toString().contains("起床"))
        // single() requires exactly one keeper entry at this point: the RTC_WAKEUP heartbeat.
        val heartbeat = AlarmTestSupport.scheduledTo(app, AlarmKeeperReceiver::class.java).single()
        assertEquals(AlarmManager.RTC_WAKEUP, heartbeat.type)

        // The heartbeat fires: the receiver re-arms the alarm and brings the keeper back.
        AlarmScheduler.get(app).disarm(item.id)
        while (shadowOf(app).nextStartedService != null) Unit // only the start that the heartbeat brings counts
        // Sending the PendingIntent delivers it to AlarmKeeperReceiver as AlarmManager would.
        heartbeat.operation!!.send()
        // The receiver's work finishes asynchronously. await idles the main looper between tries
        // until a keeper start shows up, skipping other services.
        AlarmTestSupport.await {
            generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == AlarmKeeperService::class.java.name }
        }
        // After the heartbeat, exactly one AlarmReceiver entry exists again, at the alarm's own
        // trigger time.
        assertEquals(listOf(item.triggerAtMillis), AlarmTestSupport.scheduledTo(app, AlarmReceiver::class.java).map { it.triggerAtTime })

        // The last alarm is switched off: the keeper is asked to stop and leaves the foreground.
        runBlocking { AlarmScheduler.get(app).setEnabled(item.id, false) }
        // Switching off the last alarm sends the keeper another start intent. last() takes the
        // newest keeper intent left in the queue.
        val stop = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == AlarmKeeperService::class.java.name }
        // Robolectric does not deliver started intents by itself, so the stop request is handed to
        // onStartCommand as start id 2.
        controller.withIntent(stop).startCommand(0, 2)
        assertTrue(service.isStoppedBySelf)
        assertTrue(service.isForegroundStopped)
        // Only the heartbeat type is checked here, so a pending quick-restore entry would not fail
        // this assertion.
        assertTrue(AlarmTestSupport.scheduledTo(app, AlarmKeeperReceiver::class.java).none { it.type == AlarmManager.RTC_WAKEUP })
    }

    @Test
    fun appIsHiddenFromRecentsWhileAnAlarmIsActiveExceptInHandoff() {
        val task = ShadowAppTask.newInstance()
        // The shadow ActivityManager returns this task, so AlarmRecents has a task whose
        // excluded-from-recents flag it can set.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
        inAnHour()
        // sync reads the alarms and the mode at each call, so it has to run again after the mode
        // changes.
        AlarmRecents.sync(app)
        assertTrue(shadowOf(task).isExcludedFromRecents)
        AlarmReliabilityStore.set(app, AlarmReliability.HANDOFF)
        AlarmRecents.sync(app)
        assertFalse(shadowOf(task).isExcludedFromRecents)
    }
}
