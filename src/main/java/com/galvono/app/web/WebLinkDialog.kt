/*
 * Shows a dialog for entering a web link's name and address, with confirm and cancel buttons that
 * are locked while a save runs. The caller owns the title, url and saving state and gets every
 * edit through callbacks. The dialog checks the url with webLinkProblem and picks which error text
 * to show.
 */
package com.galvono.app.web

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuText

@Composable
fun WebLinkDialog(
    heading: String,
    title: String,
    url: String,
    saving: Boolean,
    serverError: String?,
    confirmText: String,
    onTitleChange: (String) -> Unit,
    onUrlChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Recomputed from the current url on every recomposition; a non-null result disables the
    // confirm button.
    val problem = webLinkProblem(url)
    val urlFocus = remember { FocusRequester() }
    // Runs once, on first composition, to put focus on the url field; any exception from the focus
    // request is swallowed so the dialog still opens.
    LaunchedEffect(Unit) { runCatching { urlFocus.requestFocus() } }
    // Keyed on saving and onDismiss so the lambda sees their current values; back presses and
    // outside taps do nothing while saving is true.
    val dismissDialog = remember(saving, onDismiss) {
        { if (!saving) onDismiss() }
    }

    AlertDialog(
        onDismissRequest = dismissDialog,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = problem == null && !saving) { Text(if (saving) "正在保存" else confirmText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving) { Text("取消") }
        },
        title = { Text(heading) },
        text = {
            val shown = serverError ?: problem
            Column {
                OutlinedTextField(
                    value = title,
                    onValueChange = { if (it.length <= 40) onTitleChange(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("链接名称") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = url,
                    onValueChange = onUrlChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(urlFocus),
                    label = { Text("https://...") },
                    singleLine = true,
                )
                // A server error takes precedence over the local url problem, and a blank message
                // adds no spacer or text.
                if (!shown.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(shown, color = YimuColors.down, style = YimuText.caption)
                }
            }
        },
    )
}
