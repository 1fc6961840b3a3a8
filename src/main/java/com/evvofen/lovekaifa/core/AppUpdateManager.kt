package com.evvofen.lovekaifa.core

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.evvofen.lovekaifa.data.AppVersionLatest
import com.evvofen.lovekaifa.data.AppVersionRepository

/**
 * Asks the backend whether a newer build than the installed one exists. The application calls
 * init once at start-up; before that, checkForUpdate throws.
 */
object AppUpdateManager {
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    suspend fun checkForUpdate(): AppVersionLatest? {
        val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        return AppVersionRepository().latest(currentVersionCode = PackageInfoCompat.getLongVersionCode(info).toInt())
    }
}
