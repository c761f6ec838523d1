/*
 * Shows an alarm readiness panel built from an AlarmSetupStatus. When the status is complete, it
 * shows one compact ready row with a test button. Otherwise it shows a headed panel with the
 * finished steps, a button for each pending step, the test button, and extra hints for the overlay
 * and autostart steps. The notifications step goes to the caller's callback, and every other step
 * goes to AlarmSetup.open. Confirming autostart records it in AlarmAutostartStore before calling
 * onConfirmed.
 */
package com.galvono.app.ui.alarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.galvono.app.alarm.AlarmAutostartStore
import com.galvono.app.alarm.AlarmPermissions
import com.galvono.app.alarm.AlarmSetup
import com.galvono.app.alarm.AlarmSetupStatus
import com.galvono.app.alarm.AlarmSetupStep
import com.galvono.app.ui.components.IosSectionHeader
import com.galvono.app.ui.components.IosTextButton
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuText

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AlarmReadinessSection(
    status: AlarmSetupStatus,
    onNotifications: () -> Unit,
    onTest: () -> Unit,
    onConfirmed: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // In the complete branch the header and step lists are skipped, and the caller's modifier goes
    // to the panel itself rather than to an outer Column.
    if (status.complete) {
        // Everything is set up: a single compact row with the test button.
        AlarmPanel(modifier) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    AlarmSetup.READY,
                    modifier = Modifier.weight(1f),
                    style = YimuText.footnote.copy(color = YimuColors.textPrimary),
                )
                IosTextButton("1 分钟后响铃测试", onTest)
            }
        }
    } else {
        Column(modifier) {
            IosSectionHeader(
                "能不能按时响",
                Modifier.padding(start = 4.dp, bottom = 6.dp),
            )
            AlarmPanel {
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    // Finished steps are joined into a single line, so with no finished steps
                    // there is no bare check mark.
                    if (status.done.isNotEmpty()) {
                        Text(
                            "✓ " + status.done.joinToString("、") { it.doneLabel },
                            style = YimuText.caption.copy(color = YimuColors.accentStrong),
                        )
                    }
                    // The buttons wrap onto more lines when they don't fit, with pending steps in
                    // list order and the test button always last.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        status.pending.forEach { step -> AlarmSetupStepButton(step, onNotifications) }
                        IosTextButton("1 分钟后响铃测试", onTest)
                    }
                    // Each hint appears only while its step is still pending.
                    if (status.pending.contains(AlarmSetupStep.OVERLAY)) {
                        Text(
                            AlarmSetup.OVERLAY_HINT,
                            modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
                            style = YimuText.caption2.copy(color = YimuColors.textSecondary),
                        )
                    }
                    if (status.pending.contains(AlarmSetupStep.AUTOSTART)) {
                        PhoneBackgroundSteps(onConfirmed)
                    }
                }
            }
        }
    }
}

@Composable
fun PhoneBackgroundSteps(onConfirmed: () -> Unit) {
    val context = LocalContext.current
    // No vendor-specific guide for this phone: show nothing.
    val guide = AlarmPermissions.vendorGuide() ?: return
    Text(
        guide,
        modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
        style = YimuText.caption2.copy(color = YimuColors.textSecondary),
    )
    // The confirmation is stored before onConfirmed runs, so the store is already updated when the
    // caller reacts.
    val open: () -> Unit = {
        AlarmAutostartStore.confirm(context)
        onConfirmed()
    }
    IosTextButton("我已在手机设置里打开", open)
}

@Composable
fun AlarmSetupStepButton(step: AlarmSetupStep, onNotifications: () -> Unit) {
    val context = LocalContext.current
    // The notifications step goes to the caller's callback, and every other step is opened through
    // AlarmSetup with this composition's context.
    val onClick: () -> Unit = {
        if (step == AlarmSetupStep.NOTIFICATIONS) onNotifications()
        else AlarmSetup.open(context, step)
    }
    IosTextButton(step.button, onClick)
}
