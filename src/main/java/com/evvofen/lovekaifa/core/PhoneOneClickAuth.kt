package com.evvofen.lovekaifa.core

import android.content.Context

/**
 * Phone one-click login through the carrier's authentication. The carrier SDK is not served by
 * any registry, so this object holds the app's side only; its login comes with the one-click job.
 */
object PhoneOneClickAuth {
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }
}
