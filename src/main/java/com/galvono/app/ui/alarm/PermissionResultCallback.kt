/*
 * Bundles the permission and setup states so that a single Boolean result can be forwarded to
 * onPermissionResult.
 */
package com.galvono.app.ui.alarm

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.galvono.app.alarm.AlarmPermission
import com.galvono.app.alarm.AlarmSetupStatus

internal class PermissionResultCallback(private val context: Context, private val permissionState: MutableState<AlarmPermission?>, private val fullScreenOkState: MutableState<Boolean>, private val volumeZeroState: MutableState<Boolean>, private val setupState: MutableState<AlarmSetupStatus>, private val nowState: MutableLongState) : (Boolean) -> Unit {
    /**
     * Passes the Boolean result last, after the context and the five states in their constructor
     * order.
     */
    override fun invoke(value: Boolean) { onPermissionResult(context, permissionState, fullScreenOkState, volumeZeroState, setupState, nowState, value) }
}
