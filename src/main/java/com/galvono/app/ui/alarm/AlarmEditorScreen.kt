/*
 * Renders a scrolling form that edits an AlarmEditorState in place and shows its time, kind,
 * repeat rule, label and sound. Tapping the time panel opens a 24-hour system time dialog. Chips
 * choose the kind and the repeat rule, and the rule decides whether a date button, weekday chips
 * or a day-of-month stepper appears below them. Saving turns the state into a draft with toDraft
 * and passes it to onSave. The returned string is stored in state.error and shown at the top of
 * the form, and a null return clears it. Both picker dialogs write straight into the same state
 * and also reset error.
 */
package com.galvono.app.ui.alarm

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvono.app.alarm.AlarmFormat
import com.galvono.app.alarm.AlarmSound
import com.galvono.app.alarm.AlarmSoundFiles
import com.galvono.app.dialogue.AlarmDraft
import com.galvono.app.dialogue.RepeatRule
import com.galvono.app.ui.components.IosSectionHeader
import com.galvono.app.ui.components.IosTextButton
import com.galvono.app.ui.components.iosPressable
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuShapes
import com.galvono.app.ui.theme.YimuText
import java.time.LocalDate

/**
 * 添加 / 编辑闹钟：时间、类型、重复规则、内容与铃声。
 * 一次性闹钟显示日期入口，每周 / 每月闹钟显示对应的星期或日期选择。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AlarmEditorScreen(
    state: AlarmEditorState,
    files: AlarmSoundFiles,
    defaultSound: AlarmSound,
    onBack: () -> Unit,
    onPickSound: () -> Unit,
    onSave: (AlarmDraft) -> String?,
    modifier: Modifier = Modifier,
) {
    // The Context is read during composition because the picker dialogs are built later, inside
    // click lambdas where LocalContext cannot be read.
    val context = LocalContext.current
    // The scroll state is remembered, so the scroll position survives recomposition.
    val scroll = rememberScrollState()

    Column(modifier.fillMaxSize()) {
        // The title switches between add and edit only on whether state.id is null.
        AlarmTopBar(
            title = if (state.id == null) "添加闹钟" else "编辑闹钟",
            onBack = onBack,
            actions = {
                IosTextButton(
                    text = "保存",
                    onClick = {
                        state.error = onSave(state.toDraft())
                    },
                )
            },
        )

        // weight(1f) gives the form the height left under the top bar, and verticalScroll lets
        // longer content scroll inside that space.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            // This line appears only while error is non-null. Save sets it, and the time and date
            // callbacks clear it.
            state.error?.let {
                Text(
                    text = it,
                    style = YimuText.footnote.copy(color = YimuColors.down),
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // 时间：点按弹出系统 TimePickerDialog
            IosSectionHeader(title = "时间", modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 6.dp))
            // The whole panel opens the time dialog, preloaded with the current state.hour and
            // state.minute.
            AlarmPanel(title = "选择时间", onClick = { showTimePicker(context, state) }) {
                Column(
                    Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                ) {
                    Text(
                        AlarmFormat.hm(state.hour, state.minute),
                        style = YimuText.largeTitle.copy(color = YimuColors.accentStrong),
                    )
                    Text("点按修改", style = YimuText.caption.copy(color = YimuColors.textMuted))
                }
            }

            // 类型（换行排布的 chip）
            IosSectionHeader(title = "类型", modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp))
            AlarmPanel {
                FlowRow(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    AlarmKindChips(state)
                }
            }

            // 重复
            IosSectionHeader(title = "重复", modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp))
            AlarmPanel {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        AlarmRepeatChips(state)
                    }

                    // 按 Rule 显示：一次性 → 日期；每周 → 星期；每月 → 日
                    when (state.rule) {
                        RepeatRule.Once -> {
                            // The same effective date feeds both the label and the date picker's
                            // starting day. When state.date is null, no date has been chosen, so
                            // the label gets the automatic suffix. For example, an effective date
                            // of 5 March with no choice reads "日期：3月5日（自动）".
                            val d = state.effectiveDate()
                            val dateLabel =
                                "日期：${d.monthValue}月${d.dayOfMonth}日" +
                                    if (state.date == null) "（自动）" else ""
                            IosTextButton(dateLabel, onClick = { showDatePicker(context, d, state) })
                        }
                        RepeatRule.Weekly -> {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                AlarmWeekdayChips(state)
                            }
                        }
                        RepeatRule.Monthly -> {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Decrementing wraps around. A value of 1, or anything at or below
                                // it, becomes 31; otherwise the value drops by one.
                                IosTextButton("－", onClick = {
                                    state.dayOfMonth = if (state.dayOfMonth <= 1) 31 else state.dayOfMonth - 1
                                })
                                Text("每月 ${state.dayOfMonth} 号", style = YimuText.body)
                                // Incrementing wraps the other way. A value of 31 or more becomes
                                // 1, so the two buttons keep dayOfMonth within 1..31.
                                IosTextButton("＋", onClick = {
                                    state.dayOfMonth = if (state.dayOfMonth >= 31) 1 else state.dayOfMonth + 1
                                })
                            }
                        }
                        else -> {}
                    }
                    // The hint appears only for days 29 to 31, the ones some months lack. It tells
                    // the user that in such months the alarm rings on the last day instead.
                    if (state.rule == RepeatRule.Monthly && state.dayOfMonth > 28) {
                        Text(
                            "没有 ${state.dayOfMonth} 号的月份在当月最后一天响",
                            style = YimuText.caption.copy(color = YimuColors.textMuted),
                        )
                    }
                    // The note shows only for the Weekdays rule. It states that the rule covers
                    // Monday to Friday and ignores public-holiday shifts.
                    if (state.rule == RepeatRule.Weekdays) {
                        Text(
                            "周一至周五，不含法定节假日调休",
                            style = YimuText.caption.copy(color = YimuColors.textMuted),
                        )
                    }
                }
            }

            // 内容：单行文本框，最多 30 个字符
            IosSectionHeader(title = "内容", modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp))
            // take(30) cuts typed or pasted text to its first 30 characters, so anything beyond
            // that is dropped without a message.
            OutlinedTextField(
                value = state.label,
                onValueChange = { state.label = it.take(30) },
                placeholder = { Text("告诉意牟你想说什么") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // 铃声（图标 + 标签 + 当前铃声 + 箭头，整卡可点进入铃声选择）
            IosSectionHeader(title = "铃声", modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp))
            AlarmPanel(title = "选择铃声", onClick = onPickSound) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon follows the same followsDefault switch as the name below it. The
                    // kind "daily" gets the refresh icon, "builtin" gets the star, and any other
                    // kind gets the bell.
                    val sound = if (state.followsDefault) defaultSound else state.sound
                    Icon(
                        when (sound.kind) {
                            "daily" -> Icons.Filled.Refresh
                            "builtin" -> Icons.Filled.Star
                            else -> Icons.Filled.Notifications
                        },
                        contentDescription = null,
                        tint = YimuColors.accentStrong,
                    )
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text("铃声", style = YimuText.caption.copy(color = YimuColors.textMuted))
                        // The default branch formats defaultSound with a default-name lookup over
                        // files. The own-sound branch also passes today's title, taken from the
                        // state, to editorLine.
                        val name = if (state.followsDefault) {
                            defaultSound.defaultLine(AlarmSoundNameForDefault(files))
                        } else {
                            state.sound.editorLine(state.todayTitle(files), AlarmSoundNameForOwn(files))
                        }
                        Text(
                            name,
                            style = YimuText.body,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        tint = YimuColors.textMuted,
                    )
                }
            }
        }
    }
}

/** 系统 TimePickerDialog（24 小时制），确定后写回 state 时分。 */
private fun showTimePicker(context: Context, state: AlarmEditorState) {
    // The listener runs only when the dialog is confirmed. The final true argument asks for the
    // 24-hour layout.
    TimePickerDialog(
        context,
        { _, h, m ->
            state.hour = h
            state.minute = m
            // Picking a new time clears the last save error, so a stale message does not stay next
            // to changed input.
            state.error = null
        },
        state.hour,
        state.minute,
        true,
    ).show()
}

/** 系统 DatePickerDialog；最早可选日期为打开编辑器的时刻。 */
private fun showDatePicker(context: Context, current: LocalDate, state: AlarmEditorState) {
    // DatePickerDialog counts months from zero. The code passes monthValue - 1 in and stores mo +
    // 1 back, so choosing March delivers mo = 2, which is stored as month 3.
    val picker = DatePickerDialog(
        context,
        { _, y, mo, d ->
            state.date = LocalDate.of(y, mo + 1, d)
            state.error = null
        },
        current.year,
        current.monthValue - 1,
        current.dayOfMonth,
    )
    // minDate takes epoch milliseconds, so days before the editor was opened cannot be picked. The
    // bound is set one second before that opening instant.
    picker.datePicker.minDate = state.openedAtMillis - 1000L
    picker.show()
}

/** 胶囊选择 chip：选中态用强调色填充。 */
@Composable
internal fun AlarmChoiceChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Modifier order matters here. The outer vertical padding stays transparent and outside the
    // tap area. clip comes before background, so the fill follows the pill shape. iosPressable
    // comes before the inner padding, so the whole pill, padding included, responds to taps.
    Box(
        modifier = Modifier
            .padding(vertical = 4.dp)
            .defaultMinSize(minWidth = 40.dp, minHeight = 40.dp)
            .clip(YimuShapes.pill)
            .background(if (selected) YimuColors.accentStrong else YimuColors.fill)
            .iosPressable(onClickLabel = text, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When selected, the text switches to the surface color so it stays readable on the accent
        // fill.
        Text(
            text = text,
            style = YimuText.subheadline.copy(
                color = if (selected) YimuColors.surface else YimuColors.textPrimary,
            ),
        )
    }
}
