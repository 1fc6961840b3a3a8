package com.evvofen.lovekaifa.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the app's started activities, so the app knows whether it is in the foreground.
 */
object AppActivityTracker {
    private val started = AtomicInteger(0)

    val isInForeground: Boolean
        get() = started.get() > 0

    fun install(app: Application) {
        // The count is the installing app's: none of its activities has started yet (an earlier
        // app in the same VM, as under Robolectric, leaves its own count behind).
        started.set(0)
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                started.incrementAndGet()
            }

            override fun onActivityStopped(activity: Activity) {
                started.updateAndGet { (it - 1).coerceAtLeast(0) }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
