/*
 * Renders the alarm assistant's current state as a scrollable, dismissible banner, and draws
 * nothing while the assistant's ui flow holds null. The composable collects that flow and keeps
 * its own snapshot of the phone setup state. That snapshot is refreshed on every resume and after
 * every notification permission result. Each button sends the user's intent back to the assistant
 * (choose, applyQuickFix, undo, close, retryAfterPermission), opens a system settings page, or
 * calls the caller's onOpenAlarms, so the banner holds no alarm logic itself. One permission
 * launcher is shared by the assistant's permission button and the setup step buttons.
 */
package com.galvono.app.ui.alarm

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.galvono.app.alarm.AlarmAssistant
import com.galvono.app.alarm.AlarmAutostartStore
import com.galvono.app.alarm.AlarmPermission
import com.galvono.app.alarm.AlarmPermissions
import com.galvono.app.alarm.AlarmSetup
import com.galvono.app.alarm.AlarmSetupStep
import com.galvono.app.ui.components.iosPressable
import com.galvono.app.ui.components.IosTextButton
import com.galvono.app.ui.components.IosFilledButton
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuShapes
import com.galvono.app.ui.theme.YimuText

/**
 * AlarmAssistant 的输出视图 —— 把它说的话和能办的事显示在横幅里。
 * 没有内容可说时(ui 为 null)什么都不画。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AlarmAssistantBanner(onOpenAlarms: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on context, so recompositions reuse the same assistant instance and it is fetched
    // again only when the context changes.
    val assistant = remember(context) { AlarmAssistant.get(context) }
    val ui by assistant.ui.collectAsState()

    // 手机设置的当前状态 —— 进门采一回，之后回到前台或授权结束时重采。
    val setupState = remember { mutableStateOf(AlarmSetup.current(context)) }

    // Called from the launcher result, from the resume effect and from the autostart confirmation
    // button, so the step buttons never show a stale pending list for long.
    fun reloadSetup() {
        setupState.value = AlarmSetup.current(context)
    }

    // launcher 必须在下面的提前返回之前无条件组合。
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        // 权限给了就续上操作;拒了就进通知设置页让用户自己开。
        if (granted) assistant.retryAfterPermission()
        else AlarmPermissions.open(context, AlarmPermissions.notificationSettings(context))
        // Runs after both branches: after a grant the notification step may already be cleared,
        // and after a denial the state is read again on the next resume anyway.
        reloadSetup()
    }

    // Read before the early return below so the resume effect can be keyed on it even when ui is
    // null.
    val permission = ui?.permission

    // 用户去系统设置补权限回来(ON_RESUME)时重采设置状态;
    // 之前缺过权限、且此刻已不缺时，续上被暂停的操作。
    LifecycleResumeEffect(permission) {
        // Because the effect is keyed on permission, it also runs again when the assistant starts
        // or stops asking for a permission, not only on ON_RESUME.
        reloadSetup()
        // For example, the assistant asked for a permission, the user turned it on in system
        // settings and came back: missing now returns null, so the paused operation resumes. With
        // no pending permission, nothing is retried.
        if (permission != null && AlarmPermissions.missing(context) == null) {
            assistant.retryAfterPermission()
        }
        // The effect has nothing to release, but the API requires a pause/dispose block.
        onPauseOrDispose {}
    }

    // The early return comes after every remember, launcher and effect, so their composition order
    // stays the same whether ui is null or not.
    val shown = ui ?: return

    // The when covers every Tone, so adding a tone forces a colour choice here. Asking and Working
    // share blue.
    val tint = when (shown.tone) {
        AlarmAssistant.Tone.Asking, AlarmAssistant.Tone.Working -> YimuColors.blue
        AlarmAssistant.Tone.Success -> YimuColors.accentStrong
        AlarmAssistant.Tone.Info -> YimuColors.textSecondary
        AlarmAssistant.Tone.Error -> YimuColors.down
    }

    // Modifier order matters here. The first padding is a margin outside the tint, and heightIn
    // caps the banner at 300dp before verticalScroll, so long content scrolls inside it. The last
    // padding sits inside the tinted area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .background(tint.copy(alpha = 0.08f), YimuShapes.result)
            .heightIn(max = 300.dp)
            .verticalScroll(rememberScrollState())
            .padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            if (shown.tone == AlarmAssistant.Tone.Working) {
                // The spinner and the icon have the same 18dp size and 12dp top padding, so
                // switching to or from Working does not shift the message.
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .size(18.dp),
                    color = tint,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(
                    Icons.Default.Alarm, null,
                    modifier = Modifier.padding(top = 12.dp).size(18.dp), tint = tint,
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                shown.message,
                style = YimuText.subheadline.copy(color = YimuColors.textPrimary),
                modifier = Modifier
                    .weight(1f)
                    .padding(top = 10.dp, bottom = 4.dp),
            )
            // Gives the 18dp close icon a 48dp minimum touch target.
            Box(
                modifier = Modifier
                    .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                    .iosPressable(contentDescription = "关闭提示", onClick = { assistant.close() }),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Close, "关闭提示", modifier = Modifier.size(18.dp), tint = YimuColors.textMuted)
            }
        }

        // 助手在等用户回答时的提示行
        if (shown.tone == AlarmAssistant.Tone.Asking) {
            Text(
                "按住下方按钮回答，或点「算了」",
                style = YimuText.caption.copy(color = YimuColors.textMuted),
                modifier = Modifier.padding(start = 26.dp),
            )
        }

        // 手机设置引导的文案 —— 说得出缺哪项
        val missGuide = if (shown.remindSetup)
            // The guide text is computed only when the assistant asks for setup reminders. A null
            // result also hides the step buttons and the overlay hint further down.
            AlarmSetup.reminderWithSteps(setupState.value, AlarmPermissions.vendorGuide()) else null
        missGuide?.let {
            Text(
                it,
                style = YimuText.caption.copy(color = YimuColors.orange),
                modifier = Modifier.padding(start = 26.dp, top = 2.dp, bottom = 2.dp),
            )
        }

        if (shown.choices.isNotEmpty()) {
            // 会话在等用户从屏幕上挑一个选项，竖排列出
            Column(
                modifier = Modifier.padding(start = 18.dp),
            ) {
                // Each label calls choose with its own choice object, so labels do not need to be
                // unique.
                shown.choices.forEach { choice ->
                    IosTextButton(choice.label, onClick = { assistant.choose(choice) }, color = YimuColors.blue)
                }
            }
        }

        // 能办的事(续上被暂停的操作) + 权限去开 + 顺手修改 + 撤销 + 收束
        FlowRow(
            modifier = Modifier.padding(start = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            shown.permission?.let { perm ->
                IosFilledButton(
                    text = "去开启${perm.title}",
                    onClick = {
                        // 通知权限 33+ 走系统框;其余的直进该项所在的系统页。
                        if (perm == AlarmPermission.NOTIFICATIONS && Build.VERSION.SDK_INT >= 33) {
                            // The grant or denial comes back to the launcher callback above, not
                            // to this onClick.
                            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            AlarmPermissions.open(context, AlarmPermissions.settingsIntent(context, perm))
                        }
                    },
                )
                // Lets the user resume by hand when the automatic retry on resume did not find the
                // permission granted.
                IosTextButton("继续设置", onClick = assistant::retryAfterPermission)
            }

            // 手机设置引导 —— 每个缺项一个按钮。
            // 传入的回调用于申请通知权限:33+ 走系统框，否则进通知设置页。
            missGuide?.let {
                // Every pending step gets the same callback. Below API 33 there is no runtime
                // notification permission to request, so it opens the notification step's settings
                // instead.
                setupState.value.pending.forEach { step ->
                    AlarmSetupStepButton(step) {
                        if (Build.VERSION.SDK_INT >= 33) {
                            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            AlarmSetup.open(context, AlarmSetupStep.NOTIFICATIONS)
                        }
                    }
                }
                // 自启动项读不到系统状态，只能由用户自己确认已打开。
                if (AlarmSetupStep.AUTOSTART in setupState.value.pending) {
                    // After recording the confirmation, reloadSetup reads the setup state again so
                    // the banner updates without waiting for a resume.
                    IosTextButton(
                        text = "我已在手机设置里打开",
                        onClick = { AlarmAutostartStore.confirm(context); reloadSetup() },
                    )
                }
            }

            // 顺手改一笔 —— 按钮自己说清楚改什么
            shown.quickFix?.let { fix ->
                IosTextButton(fix.label, onClick = { assistant.applyQuickFix(fix) })
            }

            // 撤销刚办成的那个闹钟
            shown.undoAlarmId?.let { id ->
                IosTextButton("撤销", onClick = { assistant.undo(id) }, color = YimuColors.down)
            }

            // Navigation is left to the caller through onOpenAlarms.
            if (shown.showListButton) {
                IosTextButton("查看全部", onClick = onOpenAlarms)
            }

            // 等用户回答时，可以直接放弃这次会话
            if (shown.tone == AlarmAssistant.Tone.Asking) {
                // Calls close, the same action as the close icon, so giving up and dismissing end
                // the session the same way.
                IosTextButton("算了", onClick = { assistant.close() }, color = YimuColors.textSecondary)
            }
        }

        // 悬浮窗权限还没给时，解释放行后的效果
        if (missGuide != null && AlarmSetupStep.OVERLAY in setupState.value.pending) {
            // Shown only when the setup guide is visible and the overlay step is still pending.
            Text(
                AlarmSetup.OVERLAY_HINT,
                style = YimuText.caption2.copy(color = YimuColors.textSecondary),
                modifier = Modifier.padding(
                    start = 26.dp, top = 2.dp, end = 12.dp, bottom = 4.dp,
                ),
            )
        }
    }
}
