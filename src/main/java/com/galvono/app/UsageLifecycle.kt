package com.galvono.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.galvono.core.usage.UsageLog

/**
 * Counts started activities; when the last one stops the app has gone to the background, and
 * [UsageLog.onBackground] writes the pending events to disk.
 */
object UsageLifecycle : Application.ActivityLifecycleCallbacks {
    private var started = 0

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        started = (started - 1).coerceAtLeast(0)
        if (started == 0 && !activity.isChangingConfigurations) UsageLog.onBackground()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
