/*
 * Checks AlarmScheduler's rules directly, without firing any PendingIntent. onFired moves a daily
 * alarm to the same minute of the next day and switches a one-shot off. snooze holds its length
 * between 1 and 180 minutes. discardIfOneShot deletes a disabled one-shot with no pending snooze.
 * Alarms are put into AlarmStore by AlarmTestSupport.insert, and results are read back from the
 * store and the AlarmManager shadow.
 */
package com.galvono.app.alarm

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvono.app.dialogue.RepeatRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Instant
import java.time.ZoneId

/** Rules the ringing jobs rest on: the next time after a fire, the snooze range, and which one-shots are discarded. */
@RunWith(AndroidJUnit4::class)
class AlarmSchedulerRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = AlarmTestSupport.reset()

    @Test
    fun firingMovesRepeatingToNextDaySwitchesOneShotOffAndIgnoresStaleSnooze() = runBlocking {
        val scheduler = AlarmScheduler.get(app)
        val store = AlarmStore.get(app)
        val now = System.currentTimeMillis()
        val t = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
        // Both alarms are due now, at the current local hour and minute.
        val daily = AlarmTestSupport.insert(app, now, t.hour, t.minute, rule = RepeatRule.Daily)
        val once = AlarmTestSupport.insert(app, now, t.hour, t.minute)

        // onFired returns the alarm it handled, or null when it ignores the fire.
        assertEquals(daily.id, scheduler.onFired(daily.id, isSnooze = false)!!.id)
        val moved = store.get(daily.id)!!
        // The fire time is cut to the minute and moved one local day ahead. For example,
        // 07:30:42.5 fired gives 07:30:00.000 the next day.
        val expected = t.withSecond(0).withNano(0).plusDays(1).toInstant().toEpochMilli()
        assertEquals(expected, moved.triggerAtMillis)
        assertTrue(moved.enabled)
        assertTrue(AlarmTestSupport.scheduledTo(app, AlarmReceiver::class.java).any { it.triggerAtTime == expected })

        scheduler.onFired(once.id, isSnooze = false)
        // The one-shot stays stored but is switched off, so a second fire finds it disabled.
        assertFalse(store.get(once.id)!!.enabled)
        // A second fire of the switched-off one-shot, and a snooze fire with no snooze set, are ignored.
        assertNull(scheduler.onFired(once.id, isSnooze = false))
        // The daily alarm has snoozeUntilMillis 0, so a snooze fire for it is ignored.
        assertNull(scheduler.onFired(daily.id, isSnooze = true))
    }

    @Test
    fun snoozeLengthIsHeldBetweenOneAndOneHundredEightyMinutes() = runBlocking {
        val scheduler = AlarmScheduler.get(app)
        val item = AlarmTestSupport.insert(app, System.currentTimeMillis() + 3_600_000L, 8, 0)
        // Asked minutes map to held minutes: 0→1, 10→10, 500→180. For 500 the stored value is
        // about 10,800,000 ms after before, within 2 s.
        for ((asked, held) in listOf(0 to 1, 10 to 10, 500 to 180)) {
            val before = System.currentTimeMillis()
            val until = (scheduler.snooze(item.id, asked) as AlarmScheduler.Result.Ok).item.snoozeUntilMillis
            assertEquals("asked $asked", held * 60_000.0, (until - before).toDouble(), 2_000.0)
        }
        // An unknown id yields Result.Failed rather than an exception.
        assertTrue(scheduler.snooze(9_999L, 5) is AlarmScheduler.Result.Failed)
    }

    @Test
    fun onlyARungOneShotWithoutPendingSnoozeIsDiscarded() = runBlocking {
        val scheduler = AlarmScheduler.get(app)
        val now = System.currentTimeMillis()
        // rung is a switched-off one-shot with no snooze, the only case that should be deleted.
        val rung = AlarmTestSupport.insert(app, now, 7, 0, enabled = false)
        // This one is switched off but has a snooze 300,000 ms ahead, which keeps it stored.
        val snoozed = AlarmTestSupport.insert(app, now, 7, 0, enabled = false, snoozeUntilMillis = now + 300_000L)
        val reEnabled = AlarmTestSupport.insert(app, now + 3_600_000L, 8, 0)
        // A disabled daily alarm is kept because it repeats.
        val daily = AlarmTestSupport.insert(app, now, 7, 0, rule = RepeatRule.Daily, enabled = false)

        // A true result comes with the row being deleted from the store.
        assertTrue(scheduler.discardIfOneShot(rung.id, now))
        assertNull(AlarmStore.get(app).get(rung.id))
        for (kept in listOf(snoozed, reEnabled, daily)) {
            assertFalse(scheduler.discardIfOneShot(kept.id, now))
            assertNotNull(AlarmStore.get(app).get(kept.id))
        }
    }
}
