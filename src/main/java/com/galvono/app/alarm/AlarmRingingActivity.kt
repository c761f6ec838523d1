package com.galvono.app.alarm

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.galvono.app.YimuApp
import com.galvono.app.dialogue.AlarmSampleCapture
import com.galvono.app.dialogue.AlarmSampleFields
import com.galvono.app.dialogue.IntentParser
import com.galvono.app.dialogue.RingCommand
import com.galvono.app.ui.theme.ThemeStore
import com.galvono.app.ui.theme.YimuTheme
import com.galvono.app.ui.voice.VoiceInputDock
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID

/** 全屏响铃页：稍后/关闭/以后不再响，并可用语音口令操作。 */
class AlarmRingingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 带关闭指令启动时直接结束。
        if (intent.getBooleanExtra(EXTRA_CLOSE, false)) {
            finish()
            return
        }
        ThemeStore.ensureInitialized(applicationContext)
        // setShowWhenLocked and setTurnScreenOn exist from API 27. Older releases use the window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enableEdgeToEdge()
        // The lock-screen and screen-on flags are applied first. If nothing is still ringing when
        // the page starts, it closes at once.
        if (!RingingRegistry.isRinging()) { finish(); return }

        val app = application as? YimuApp
        val repo = app?.repository

        setContent {
            YimuTheme {
                val ringing by RingingRegistry.alarms.collectAsState()
                // Keyed on emptiness, so this restarts only when the list becomes empty or
                // non-empty, and the page closes when the last alarm stops.
                LaunchedEffect(ringing.isEmpty()) { if (ringing.isEmpty()) finish() }
                if (ringing.isNotEmpty()) {
                    RingingScreen(
                        alarms = ringing,
                        onDismiss = { send("com.galvono.app.alarm.ACTION_DISMISS", it) },
                        onSnooze = { id, min -> send("com.galvono.app.alarm.ACTION_SNOOZE", id, min) },
                        onStopSeries = { send("com.galvono.app.alarm.ACTION_STOP_SERIES", it) },
                    ) { onResult ->
                        VoiceInputDock(
                            onText = { text ->
                                val shown = handleVoice(text)
                                onResult(shown)
                            },
                            repository = repo,
                            onVoicePauseChange = { paused ->
                                send(
                                    if (paused) "com.galvono.app.alarm.ACTION_VOICE_PAUSE"
                                    else "com.galvono.app.alarm.ACTION_VOICE_RESUME",
                                )
                            },
                        )
                    }
                }
            }
        }
    }

    private fun handleVoice(text: String): String? {
        val state = RingingRegistry.alarms.value
        val parser = IntentParser
        val outcome = when (val cmd = parser.parseRingCommand(text)) {
            RingCommand.Dismiss -> {
                send("com.galvono.app.alarm.ACTION_DISMISS")
                // Dismissing shows no text; the page closes once the list is empty.
                RingRecord(shown = null, outcome = "dismissed", fields = AlarmSampleFields("dismiss"), reply = "")
            }
            is RingCommand.Snooze -> {
                send("com.galvono.app.alarm.ACTION_SNOOZE", minutes = cmd.minutes)
                // The snooze reply is spoken rather than shown. With 10 minutes it reads
                // "好的，10分钟后再叫你".
                val reply = "好的，${cmd.minutes}分钟后再叫你"
                TtsHelper.speak(this, reply)
                RingRecord(
                    shown = null,
                    outcome = "snoozed",
                    fields = AlarmSampleFields("snooze", minutes = cmd.minutes),
                    reply = reply,
                )
            }
            RingCommand.StopSeries -> {
                val repeating = state.filter { it.repeating }
                // Stopping a series by voice only works when exactly one alarm is ringing and it
                // repeats. Otherwise the target is ambiguous and a hint is shown.
                if (state.size == 1 && repeating.size == 1) {
                    send("com.galvono.app.alarm.ACTION_STOP_SERIES", repeating.single().alarmId)
                    RingRecord(shown = null, outcome = "disabled", fields = AlarmSampleFields("disable"), reply = "")
                } else {
                    // 无法确定要停的是哪个闹钟，提示用户点对应按钮。
                    val reply = "有多个闹钟在响，请点对应的「以后不再响」按钮"
                    // A failed command passes the reply as shown, so the dock displays it.
                    RingRecord(reply, "failed", AlarmSampleFields("disable"), reply)
                }
            }
            null -> {
                val reply = "没听懂「$text」。可以说「关掉」或「再睡五分钟」"
                RingRecord(reply, "failed", AlarmSampleFields("none"), reply)
            }
        }
        offerRingSample(text, outcome)
        return outcome.shown
    }

    /** 把本次口令及其结果作为采样交给 [AlarmSampleUploader]；采集失败时传 null。 */
    private fun offerRingSample(text: String, outcome: RingRecord) {
        val zone = ZoneId.systemDefault()
        // If capturing the sample throws, null is still passed to the uploader.
        val sample = runCatching {
            AlarmSampleCapture.ringing(
                utterance = text,
                shown = outcome.reply,
                outcome = outcome.outcome,
                fields = outcome.fields,
                localDateTime = LocalDateTime.now(zone).truncatedTo(ChronoUnit.MINUTES).toString(),
                timeZoneId = zone.id,
                idempotencyKey = UUID.randomUUID().toString(),
            )
        }.getOrNull()
        AlarmSampleUploader.offer(this, sample)
    }

    /** 把动作分发给响铃前台服务。 */
    private fun send(action: String, alarmId: Long = -1L, minutes: Int = 5) {
        AlarmRingingService.send(this, action, alarmId, minutes)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (consumeVolumeKey(keyCode, event)) true else super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (consumeVolumeKey(keyCode, event)) true else super.onKeyUp(keyCode, event)

    private fun consumeVolumeKey(keyCode: Int, event: KeyEvent): Boolean {
        if (!AlarmHardwareButtons.isVolumeKey(keyCode)) return false
        val dismissOnVolume = AlarmHardwareButtonsStore.volumeDismisses(this)
        if (!dismissOnVolume || !RingingRegistry.isRinging()) {
            return false
        }
        if (event.action == KeyEvent.ACTION_DOWN &&
            AlarmHardwareButtons.shouldDismissOnVolume(dismissOnVolume, ringing = true, event.repeatCount)
        ) {
            send("com.galvono.app.alarm.ACTION_DISMISS")
        }
        // While volume-dismiss is on and an alarm rings, every volume key event is consumed,
        // including key-up and repeats, so the volume never changes. Only a down event can
        // dismiss.
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, getIntent keeps returning the first launch intent and onResume would never
        // see EXTRA_CLOSE.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_CLOSE, false)) finish()
    }

    override fun onResume() {
        super.onResume()
        // onNewIntent runs before onResume and stores the new intent, so a close request arriving
        // while the page is open skips the surface update here and the page finishes instead.
        if (intent.getBooleanExtra(EXTRA_CLOSE, false)) return
        // 全屏页可见，通知服务更新呈现方式。
        RingingRegistry.setFullPageVisible(true)
        AlarmRingingService.send(this, "com.galvono.app.alarm.ACTION_SURFACE")
    }

    override fun onPause() {
        // 全屏页不再可见，通知服务更新呈现方式。
        RingingRegistry.setFullPageVisible(false)
        AlarmRingingService.send(this, "com.galvono.app.alarm.ACTION_SURFACE")
        super.onPause()
    }

    override fun onDestroy() {
        // 全屏页销毁时让服务恢复语音处理。
        AlarmRingingService.send(this, "com.galvono.app.alarm.ACTION_VOICE_RESUME")
        super.onDestroy()
    }

    /** 一句口令的执行结果：shown 为要显示的文本（无则为 null），
     *  reply 为回复文本，outcome/fields 为采样字段。 */
    private data class RingRecord(
        val shown: String?,
        val outcome: String,
        val fields: AlarmSampleFields,
        val reply: String,
    )

    companion object {
        private const val EXTRA_CLOSE = "com.galvono.app.alarm.EXTRA_CLOSE"

        fun intent(context: Context): Intent =
            Intent(context, AlarmRingingActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        /** 关闭现存响铃全屏页。带 EXTRA_CLOSE 拉起 -> onCreate 里直接 finish。 */
        fun closeIntent(context: Context): Intent = intent(context).putExtra(EXTRA_CLOSE, true)
    }
}
