/*
 * Shows the ringing alarms full screen over the lock screen and turns every user action into an
 * intent for AlarmRingingService. The activity watches RingingRegistry.alarms, draws RingingScreen
 * while that list has entries and finishes once it is empty. Button taps, volume keys and spoken
 * commands all go through send; none of them change alarm state here. Spoken text goes through
 * IntentParser.parseRingCommand in handleVoice, which returns a banner string for the screen and
 * offers a sample of the exchange. The lifecycle callbacks keep RingingRegistry.fullPageVisible in
 * step with what is on screen and tell the service through ACTION_SURFACE.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvono.app.YimuApp
import com.galvono.app.dialogue.AlarmSampleCapture
import com.galvono.app.dialogue.AlarmSampleFields
import com.galvono.app.dialogue.IntentParser
import com.galvono.app.dialogue.RingCommand
import com.galvono.app.ui.components.IosFilledButton
import com.galvono.app.ui.components.IosNotice
import com.galvono.app.ui.components.IosTextButton
import com.galvono.app.ui.theme.ThemeStore
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuShapes
import com.galvono.app.ui.theme.YimuText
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
        // From API 27 the activity methods are used, and older releases use the deprecated window
        // flags; both let the page appear over the lock screen and wake the display.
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
        // Keeps the display on for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enableEdgeToEdge()
        // The alarm may already have been stopped before this point, so the page finishes without
        // drawing anything.
        if (!RingingRegistry.isRinging()) { finish(); return }

        // The safe cast means that if the application is some other type, repo is null and
        // VoiceInputDock receives null.
        val app = application as? YimuApp
        val repo = app?.repository

        setContent {
            YimuTheme {
                val ringing by RingingRegistry.alarms.collectAsState()
                // The effect is keyed on emptiness, so it runs again only when the list becomes
                // empty or non-empty. Finishing here closes the page after the last alarm stops,
                // whether a button, the voice path or the service stopped it.
                LaunchedEffect(ringing.isEmpty()) { if (ringing.isEmpty()) finish() }
                // The check is needed because the list can be empty for the frame before finish
                // takes effect, and RingingScreen calls list.first().
                if (ringing.isNotEmpty()) {
                    RingingScreen(
                        list = ringing,
                        onStop = { send(AlarmIntents.ACTION_DISMISS, it) },
                        onSnooze = { id, min -> send(AlarmIntents.ACTION_SNOOZE, id, min) },
                        onStopSeries = { send(AlarmIntents.ACTION_STOP_SERIES, it) },
                    ) { onResult ->
                        VoiceInputDock(
                            onSubmit = { text ->
                                // A null result shows nothing.
                                handleVoice(text)?.let(onResult)
                            },
                            repository = repo,
                            onListeningChange = { paused ->
                                send(
                                    if (paused) AlarmIntents.ACTION_VOICE_PAUSE
                                    else AlarmIntents.ACTION_VOICE_RESUME,
                                )
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Reads a snapshot of the ringing list, maps the parsed command to a service action and a
     * RingRecord, offers the sample, and returns RingRecord.shown for the banner. Dismiss and
     * snooze use the default ALL_IDS, so they apply to every ringing alarm. Successful dismiss and
     * disable return null, so no banner appears.
     */
    private fun handleVoice(text: String): String? {
        val state = RingingRegistry.alarms.value
        val outcome = when (val cmd = IntentParser.parseRingCommand(text)) {
            RingCommand.Dismiss -> {
                send(AlarmIntents.ACTION_DISMISS)
                RingRecord(shown = null, outcome = "dismissed", fields = AlarmSampleFields("dismiss"), reply = "")
            }
            is RingCommand.Snooze -> {
                // The minutes come from the parsed command rather than the default of 5 in send.
                send(AlarmIntents.ACTION_SNOOZE, minutes = cmd.minutes)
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
                // A series is stopped only when exactly one alarm is ringing and it repeats. Two
                // ringing alarms, or one alarm that does not repeat, fall to the else branch and
                // record "failed".
                val repeating = state.filter { it.repeating }
                if (state.size == 1 && repeating.size == 1) {
                    send(AlarmIntents.ACTION_STOP_SERIES, repeating.single().alarmId)
                    RingRecord(shown = null, outcome = "disabled", fields = AlarmSampleFields("disable"), reply = "")
                } else {
                    // 无法确定要停的是哪个闹钟，提示用户点对应按钮。
                    val reply = "有多个闹钟在响，请点对应的「以后不再响」按钮"
                    // These are positional arguments, so the prompt is both the banner text and
                    // the reply.
                    RingRecord(reply, "failed", AlarmSampleFields("disable"), reply)
                }
            }
            // The parser returned null because it recognised no command.
            null -> {
                val reply = "没听懂「$text」。可以说「关掉」或「再睡五分钟」"
                RingRecord(reply, "failed", AlarmSampleFields("none"), reply)
            }
        }
        // A sample is offered for every outcome, including the failed ones.
        offerRingSample(text, outcome)
        return outcome.shown
    }

    /** 把本次口令及其结果作为采样交给 [AlarmSampleUploader]；采集失败时传 null。 */
    private fun offerRingSample(text: String, outcome: RingRecord) {
        // The zone is read once, so the local time and the zone id in the sample agree.
        val zone = ZoneId.systemDefault()
        val sample = runCatching {
            // The time is cut to whole minutes. For example, 07:30:42 prints as 07:30, because
            // LocalDateTime.toString drops seconds that are zero.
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
    private fun send(action: String, alarmId: Long = AlarmIntents.ALL_IDS, minutes: Int = 5) {
        AlarmRingingService.send(this, action, alarmId, minutes)
    }

    /**
     * Both key down and key up are routed through the check, so a consumed volume key is also
     * swallowed on release.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (consumeVolumeKey(keyCode, event)) true else super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (consumeVolumeKey(keyCode, event)) true else super.onKeyUp(keyCode, event)

    /**
     * Returns false, which lets the normal volume handling run, when the key is not a volume key,
     * when the setting is off or when nothing is ringing. Otherwise it consumes both events, and
     * only a key-down event that shouldDismissOnVolume accepts sends a dismiss. Whether a repeated
     * event counts is left to that helper through repeatCount.
     */
    private fun consumeVolumeKey(keyCode: Int, event: KeyEvent): Boolean {
        if (!AlarmHardwareButtons.isVolumeKey(keyCode)) return false
        val dismissOnVolume = AlarmHardwareButtonsStore.volumeDismisses(this)
        if (!dismissOnVolume || !RingingRegistry.isRinging()) {
            return false
        }
        if (event.action == KeyEvent.ACTION_DOWN &&
            AlarmHardwareButtons.shouldDismissOnVolume(dismissOnVolume, ringing = true, event.repeatCount)
        ) {
            send(AlarmIntents.ACTION_DISMISS)
        }
        return true
    }

    /**
     * With SINGLE_TOP, a new launch of an instance that is already on top arrives here instead of
     * onCreate. setIntent lets onResume read the new extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_CLOSE, false)) finish()
    }

    override fun onResume() {
        super.onResume()
        // A page that is closing does not mark itself visible.
        if (intent.getBooleanExtra(EXTRA_CLOSE, false)) return
        // 全屏页可见，通知服务更新呈现方式。
        RingingRegistry.fullPageVisible = true
        AlarmRingingService.send(this, AlarmIntents.ACTION_SURFACE)
    }

    override fun onPause() {
        // 全屏页不再可见，通知服务更新呈现方式。
        RingingRegistry.fullPageVisible = false
        AlarmRingingService.send(this, AlarmIntents.ACTION_SURFACE)
        super.onPause()
    }

    override fun onDestroy() {
        // 全屏页销毁时让服务恢复语音处理。
        AlarmRingingService.send(this, AlarmIntents.ACTION_VOICE_RESUME)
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

        /**
         * NEW_TASK lets a non-activity context such as the service start the page. SINGLE_TOP
         * sends a repeat launch to the existing instance instead of creating a second one.
         */
        fun intent(context: Context): Intent =
            Intent(context, AlarmRingingActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        /** 关闭现存响铃全屏页。带 EXTRA_CLOSE 拉起 -> onCreate 里直接 finish。 */
        fun closeIntent(context: Context): Intent = intent(context).putExtra(EXTRA_CLOSE, true)
    }
}

/**
 * 闹铃响铃全屏页：关闭 / 延后 / 关闭整组重复。
 * [list] 第一项是主闹钟，其余同时在响的列在下方；[onStop] 传 -1 表示全部关闭。
 * [voicePanel] 铺在页面底部，拿到的回调用来在屏幕上显示提示横幅。
 */
@Composable
internal fun RingingScreen(
    list: List<RingingAlarm>,
    onStop: (Long) -> Unit,
    onSnooze: (Long, Int) -> Unit,
    onStopSeries: (Long) -> Unit,
    voicePanel: @Composable (onNotice: (String) -> Unit) -> Unit,
) {
    // Holds the latest banner text. It is only ever replaced, by the voice panel's callback, and
    // never cleared.
    var notice by remember { mutableStateOf<String?>(null) }
    // When this is non-null, the confirm dialog is shown for that alarm.
    var confirmStop by remember { mutableStateOf<RingingAlarm?>(null) }
    // The list must not be empty, because first() throws on an empty list; the activity checks
    // isNotEmpty before calling.
    val alarm = list.first()

    Column(
        Modifier
            .fillMaxSize()
            .background(YimuColors.background)
            .safeDrawingPadding()
    ) {
        // weight(1f) takes the remaining height and leaves the banner and voice panel pinned at
        // the bottom. Scrolling keeps the buttons reachable on short screens.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                AlarmFormat.typeName(alarm.type) + if (alarm.isSnooze) "（延后后再响）" else "",
                style = YimuText.title3.copy(color = YimuColors.textSecondary),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                AlarmFormat.hm(alarm.hour, alarm.minute),
                style = YimuText.bigNumber.copy(fontSize = 64.sp, fontWeight = FontWeight.Bold),
            )
            Text(
                alarm.label,
                textAlign = TextAlign.Center,
                style = YimuText.title2,
            )
            if (alarm.soundCaption.isNotBlank()) {
                Text(
                    alarm.soundCaption,
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .background(YimuColors.accentSoft, YimuShapes.pill)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    style = YimuText.footnote.copy(color = YimuColors.accentStrong),
                )
            }
            // The hint depends on repeating, because closing a one-time alarm removes it while a
            // repeating alarm fires again.
            Text(
                if (alarm.repeating) "关闭只结束这一次，下次照常响"
                else "点关闭后，这个一次性闹钟会从列表去掉",
                modifier = Modifier.padding(top = 4.dp),
                style = YimuText.footnote.copy(color = YimuColors.textMuted),
            )
            Spacer(Modifier.height(32.dp))
            IosFilledButton(
                "关闭",
                onClick = { onStop(alarm.alarmId) },
                modifier = Modifier.fillMaxWidth(),
                height = 56.dp,
            )
            Spacer(Modifier.height(10.dp))
            // The two snooze buttons share the row equally through weight. They pass 5 or 10
            // minutes for the main alarm only.
            Row(Modifier.fillMaxWidth()) {
                IosFilledButton(
                    "延后 5 分钟",
                    onClick = { onSnooze(alarm.alarmId, 5) },
                    modifier = Modifier.weight(1f),
                    color = YimuColors.orange,
                )
                Spacer(Modifier.width(10.dp))
                IosFilledButton(
                    "延后 10 分钟",
                    onClick = { onSnooze(alarm.alarmId, 10) },
                    modifier = Modifier.weight(1f),
                    color = YimuColors.orange,
                )
            }
            // Stopping a series is offered only for a repeating alarm, and it goes through the
            // confirm dialog rather than calling onStopSeries directly.
            if (alarm.repeating) {
                IosTextButton(
                    "以后不再响（关闭这组重复）",
                    onClick = { confirmStop = alarm },
                    color = YimuColors.down,
                )
            }
            // For example, a list of 3 shows "还有 2 个也在响" followed by rows for items 2 and 3. Each
            // row closes its own alarm by id, and "全部关闭" passes ALL_IDS.
            if (list.size > 1) {
                Spacer(Modifier.height(16.dp))
                Text("还有 ${list.size - 1} 个也在响", style = YimuText.headline)
                for (other in list.drop(1)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            AlarmFormat.hm(other.hour, other.minute) + " " + other.label,
                            modifier = Modifier.weight(1f),
                            style = YimuText.body,
                        )
                        IosTextButton("关闭", onClick = { onStop(other.alarmId) })
                    }
                }
                IosTextButton("全部关闭", onClick = { onStop(AlarmIntents.ALL_IDS) })
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "按住下方按钮说「关掉」或「再睡五分钟」，说话时铃声会暂停",
                textAlign = TextAlign.Center,
                style = YimuText.caption.copy(color = YimuColors.textMuted),
            )
        }
        // The banner sits between the scrolling content and the voice panel.
        notice?.let {
            IosNotice(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        voicePanel { notice = it }
    }

    // Both buttons clear the state first. Confirm then uses the captured target's id, so the alarm
    // chosen when the button was tapped is stopped even if the list has changed since.
    confirmStop?.let { target ->
        AlertDialog(
            onDismissRequest = { confirmStop = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmStop = null
                    onStopSeries(target.alarmId)
                }) { Text("关闭这组") }
            },
            dismissButton = {
                TextButton(onClick = { confirmStop = null }) { Text("取消") }
            },
            title = { Text("关闭这组重复闹钟？") },
            text = { Text("会关闭「${target.label}」这组重复闹钟，可以在闹钟列表里重新打开。") },
        )
    }
}
