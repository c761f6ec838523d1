/*
 * Tests the ringing path end to end. AlarmScheduler.create arms an AlarmManager entry, and firing
 * its PendingIntent makes the receiver start AlarmRingingService with ACTION_RING. Robolectric
 * only records startService calls, so each request is taken from the shadow queue with started and
 * handed to a ServiceController as a start command. Observations come from RingingRegistry, the
 * foreground notification, the private player field read by reflection, AlarmStore and scheduled
 * entries. Work that finishes off the main thread is awaited by polling.
 */
package com.galvono.app.alarm

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.media.MediaPlayer
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvono.app.dialogue.AlarmDraft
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.ZoneId

/** An alarm rings at its time, and dismiss / snooze / stop the series / power key, through receiver and service. */
@RunWith(AndroidJUnit4::class)
class AlarmRingingServiceTest {
    /**
     * reset in setUp rebuilds the singletons against this test's application.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = AlarmTestSupport.reset()

    /** The next intent the code started for the ringing service with [action] (others, e.g. the keeper's, are skipped). */
    private fun started(action: String): Intent = AlarmTestSupport.await {
        generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.component?.className == AlarmRingingService::class.java.name && it.action == action }
    }

    /**
     * The request is first sent the way production code sends it, then delivered as start id 2.
     * With the defaults it carries id -1 and 5 minutes.
     */
    private fun command(controller: ServiceController<AlarmRingingService>, action: String, id: Long = -1L, minutes: Int = 5) {
        AlarmRingingService.send(app, action, id, minutes)
        controller.withIntent(started(action)).startCommand(0, 2)
    }

    /**
     * This reads the private field by reflection. It is null once ringing has stopped, and
     * renaming the field breaks these tests.
     */
    private fun player(service: AlarmRingingService): MediaPlayer? =
        AlarmRingingService::class.java.getDeclaredField("player").apply { isAccessible = true }.get(service) as MediaPlayer?

    @Test
    fun scheduledAlarmFiresRingsAndDismissDropsTheOneShot() {
        // The draft is resolved one minute after now. The cast fails the test if the resolution is
        // not Ok.
        val res = AlarmTimeCalculator.resolve(AlarmDraft(relativeMinutes = 1), System.currentTimeMillis(), ZoneId.systemDefault())
            as AlarmTimeCalculator.Resolution.Ok
        val item = (runBlocking { AlarmScheduler.get(app).create(AlarmScheduler.NewAlarm(res, AlarmType.ALARM, "起床")) }
            as AlarmScheduler.Result.Ok).item
        // single() requires that creating the alarm armed exactly one AlarmReceiver entry.
        val alarm = AlarmTestSupport.scheduledTo(app, AlarmReceiver::class.java).single()
        assertEquals(item.triggerAtMillis, alarm.triggerAtTime)

        // The device's part: AlarmManager fires the PendingIntent at its time.
        alarm.operation!!.send()
        // The ring intent the receiver sent becomes the service's first start command.
        val controller = Robolectric.buildService(AlarmRingingService::class.java, started(AlarmIntents.ACTION_RING))
            .create().startCommand(0, 1)
        val service = controller.get()

        // The fired alarm is the only registry entry, under its stored id and label.
        val ringing = RingingRegistry.alarms.value.single()
        assertEquals(item.id, ringing.alarmId)
        assertEquals("起床", ringing.label)
        assertFalse("a fired one-shot is switched off", runBlocking { AlarmStore.get(app).get(item.id)!!.enabled })
        assertEquals(AlarmIntents.RINGING_NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        // The notification must use the ringing channel, and its full-screen intent must open the
        // ringing page.
        assertEquals(AlarmIntents.RINGING_CHANNEL_ID, notification.channelId)
        assertEquals(
            AlarmRingingActivity::class.java.name,
            shadowOf(notification.fullScreenIntent).savedIntent.component!!.className,
        )
        // Empty source: the system alarm tone, looping.
        val player = player(service)!!
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        assertTrue(player.isLooping)

        // A second alarm rings too: the notification, like the ringing page, names and snoozes the first.
        val second = AlarmTestSupport.insert(app, System.currentTimeMillis() + 120_000, 9, 0, label = "吃药")
        // This Playback has an empty source, no gap and no caption.
        AlarmRingingService.ring(app, second, isSnooze = false, playback = AlarmSoundFiles.Playback("", 0L, ""))
        controller.withIntent(started(AlarmIntents.ACTION_RING)).startCommand(0, 2)
        val both = shadowOf(service).lastForegroundNotification
        // The title counts the ringing alarms, and the text names the first one.
        assertEquals("2 个闹钟在响", both.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("起床", both.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The 5-minute snooze action targets the first alarm's id, not the second's.
        val snooze = both.actions.single { it.title == "延后 5 分钟" }
        assertEquals(item.id, shadowOf(snooze.actionIntent).savedIntent.getLongExtra(AlarmIntents.EXTRA_ALARM_ID, 0))

        // Dismiss with the default id -1 clears both ringing alarms at once.
        command(controller, AlarmIntents.ACTION_DISMISS)
        assertTrue(RingingRegistry.alarms.value.isEmpty())
        assertNull(player(service))
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The service starts the ringing page with EXTRA_CLOSE so an open page closes itself.
        val close = shadowOf(app).nextStartedActivity
        assertEquals(AlarmRingingActivity::class.java.name, close.component!!.className)
        assertTrue(close.getBooleanExtra("com.galvono.app.alarm.EXTRA_CLOSE", false))
        // The dismissed one-shot leaves the list.
        AlarmTestSupport.await { runBlocking { AlarmStore.get(app).get(item.id) }.let { if (it == null) true else null } }
    }

    @Test
    fun snoozeVoicePauseStopSeriesAndPowerKey() {
        val now = System.currentTimeMillis()
        // A daily alarm one minute ahead at 7:30, which must survive being rung.
        val daily = AlarmTestSupport.insert(app, now + 60_000, 7, 30, rule = RepeatRule.Daily)
        val builtin = "android.resource://${app.packageName}/1"
        // A built-in resource source with a 1,000 ms gap and a caption, which is passed on to the
        // registry entry.
        AlarmRingingService.ring(app, daily, isSnooze = false, playback = AlarmSoundFiles.Playback(builtin, 1_000L, "今天的铃声 · 宝宝"))
        val controller = Robolectric.buildService(AlarmRingingService::class.java, started(AlarmIntents.ACTION_RING))
            .create().startCommand(0, 1)
        val service = controller.get()
        assertEquals("今天的铃声 · 宝宝", RingingRegistry.alarms.value.single().soundCaption)
        // A builtin tone is replayed after its gap instead of looping.
        assertFalse(player(service)!!.isLooping)

        // The voice pause and resume commands move the player between PAUSED and STARTED without
        // releasing it.
        command(controller, AlarmIntents.ACTION_VOICE_PAUSE)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player(service)!!).state)
        command(controller, AlarmIntents.ACTION_VOICE_RESUME)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(service)!!).state)

        // 500 minutes is held to the 180-minute limit.
        command(controller, AlarmIntents.ACTION_SNOOZE, daily.id, 500)
        // The registry empties at once, while the store update finishes later, hence the await
        // below.
        assertTrue(RingingRegistry.alarms.value.isEmpty())
        val until = AlarmTestSupport.await {
            runBlocking { AlarmStore.get(app).get(daily.id)!!.snoozeUntilMillis }.takeIf { it > 0 }
        }
        // 180 × 60,000 = 10,800,000 ms after now. now was read before ringing, so a 5,000 ms
        // tolerance covers the delay.
        assertEquals(180 * 60_000.0, (until - now).toDouble(), 5_000.0)
        // The snooze is armed right after it is stored.
        AlarmTestSupport.await { AlarmTestSupport.scheduledTo(app, AlarmReceiver::class.java).firstOrNull { it.triggerAtTime == until } }
        // After the snooze, nothing rings and the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Destroying the instance makes the next ring start a fresh service.
        controller.destroy()

        // Ringing again: the screen goes off (power key) while the ringing page is lit -> dismissed.
        AlarmRingingService.ring(app, daily, isSnooze = true, playback = AlarmSoundFiles.Playback("", 0L, ""))
        val again = Robolectric.buildService(AlarmRingingService::class.java, started(AlarmIntents.ACTION_RING))
            .create().startCommand(0, 1)
        // The test marks the ringing page as lit, which the power-key path checks.
        RingingRegistry.fullPageVisible = true
        // With the setting off first, a screen-off alone must leave the alarm ringing.
        AlarmHardwareButtonsStore.setPowerDismisses(app, false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // The probe returns at once. The call only idles the main looper so the broadcast is
        // delivered.
        AlarmTestSupport.await { true }
        assertTrue("power dismiss switched off", RingingRegistry.isRinging())
        AlarmHardwareButtonsStore.setPowerDismisses(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        AlarmTestSupport.await { true }
        assertFalse(RingingRegistry.isRinging())
        // Dismissing by the power key also stops the service.
        assertTrue(shadowOf(again.get()).isStoppedBySelf)
        again.destroy()

        // "以后不再响" switches the repeating series off.
        AlarmRingingService.ring(app, daily, isSnooze = false, playback = AlarmSoundFiles.Playback("", 0L, ""))
        val third = Robolectric.buildService(AlarmRingingService::class.java, started(AlarmIntents.ACTION_RING))
            .create().startCommand(0, 1)
        // Stop-series is sent with the daily alarm's id, and the series is switched off in the
        // store asynchronously.
        command(third, AlarmIntents.ACTION_STOP_SERIES, daily.id)
        AlarmTestSupport.await { runBlocking { AlarmStore.get(app).get(daily.id)!! }.takeIf { !it.enabled } }
        assertTrue(RingingRegistry.alarms.value.isEmpty())
    }
}
