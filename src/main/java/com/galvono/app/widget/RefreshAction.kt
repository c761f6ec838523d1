/*
 * Glance action that redraws the widget instance identified by glanceId by calling update on a new
 * YimuWidget, and it ignores parameters.
 */
package com.galvono.app.widget

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class RefreshAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        YimuWidget().update(context, glanceId)
    }
}
