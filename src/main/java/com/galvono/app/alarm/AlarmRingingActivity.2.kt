package com.galvono.app.alarm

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
import com.galvono.app.ui.components.IosFilledButton
import com.galvono.app.ui.components.IosNotice
import com.galvono.app.ui.components.IosTextButton
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuShapes
import com.galvono.app.ui.theme.YimuText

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
    var notice by remember { mutableStateOf<String?>(null) }
    // Holds the alarm that was tapped, not an index. The dialog still targets that alarm if the
    // list changes while it is open.
    var confirmStop by remember { mutableStateOf<RingingAlarm?>(null) }
    // The list must not be empty: first() throws on an empty list. The first entry is the one
    // shown large, and the only one that can be snoozed.
    val alarm = list.first()

    Column(
        Modifier
            .fillMaxSize()
            .background(YimuColors.Background)
            .safeDrawingPadding()
    ) {
        // weight(1f) gives the scroll area only the height that is left. That keeps the notice and
        // voicePanel pinned at the bottom. Arrangement.Center only takes effect when the content
        // is shorter than that area.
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
                style = YimuText.Title3.copy(color = YimuColors.TextSecondary),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                AlarmFormat.hm(alarm.hour, alarm.minute),
                style = YimuText.BigNumber.copy(fontSize = 64.sp, fontWeight = FontWeight.Bold),
            )
            Text(
                alarm.label,
                textAlign = TextAlign.Center,
                style = YimuText.Title2,
            )
            if (alarm.soundCaption.isNotBlank()) {
                Text(
                    alarm.soundCaption,
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .background(YimuColors.AccentSoft, YimuShapes.Pill)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    style = YimuText.Footnote.copy(color = YimuColors.AccentStrong),
                )
            }
            Text(
                if (alarm.repeating) "关闭只结束这一次，下次照常响"
                else "点关闭后，这个一次性闹钟会从列表去掉",
                modifier = Modifier.padding(top = 4.dp),
                style = YimuText.Footnote.copy(color = YimuColors.TextMuted),
            )
            Spacer(Modifier.height(32.dp))
            IosFilledButton(
                "关闭",
                onClick = { onStop(alarm.alarmId) },
                modifier = Modifier.fillMaxWidth(),
                height = 56.dp,
            )
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth()) {
                // The snooze length is passed in minutes, together with the main alarm's id.
                IosFilledButton(
                    "延后 5 分钟",
                    onClick = { onSnooze(alarm.alarmId, 5) },
                    modifier = Modifier.weight(1f),
                    color = YimuColors.Orange,
                )
                Spacer(Modifier.width(10.dp))
                IosFilledButton(
                    "延后 10 分钟",
                    onClick = { onSnooze(alarm.alarmId, 10) },
                    modifier = Modifier.weight(1f),
                    color = YimuColors.Orange,
                )
            }
            // Stopping the whole series is offered only for repeating alarms, and only after
            // confirmation.
            if (alarm.repeating) {
                IosTextButton(
                    "以后不再响（关闭这组重复）",
                    onClick = { confirmStop = alarm },
                    color = YimuColors.Down,
                )
            }
            if (list.size > 1) {
                Spacer(Modifier.height(16.dp))
                // Counts the other alarms besides the main one. For example, 3 ringing alarms show
                // "还有 2 个也在响".
                Text("还有 ${list.size - 1} 个也在响", style = YimuText.Headline)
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
                            style = YimuText.Body,
                        )
                        IosTextButton("关闭", onClick = { onStop(other.alarmId) })
                    }
                }
                // -1L is the "stop all" value for onStop. This button only appears when more than
                // one alarm is ringing.
                IosTextButton("全部关闭", onClick = { onStop(-1L) })
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "按住下方按钮说「关掉」或「再睡五分钟」，说话时铃声会暂停",
                textAlign = TextAlign.Center,
                style = YimuText.Caption.copy(color = YimuColors.TextMuted),
            )
        }
        notice?.let {
            IosNotice(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        // Each call replaces the previous message, so only the latest notice is shown.
        voicePanel { notice = it }
    }

    // The dialog sits outside the Column, so it overlays the whole page. On confirm, the state is
    // cleared before onStopSeries runs, so the dialog closes whatever the callback does.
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
